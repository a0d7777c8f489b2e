/*
 * Shows an image captcha for a phone number and, once the user types the captcha text, asks the
 * server to send an SMS code to that number. init reads the "mobile" and "from" extras and loads
 * the first captcha image. The change button reloads the image, and the OK button sends the typed
 * text with mobile and from to AuthService.getSmsCode. A text watcher enables the OK button only
 * while the input is non-empty. A successful response shows a toast and closes the screen; any
 * other response shows the server message, or the ret code when the message is empty.
 */
package com.auth.ui.picverification;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.auth.R;
import com.auth.api.AuthService;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.CoreConstants;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.core.widget.imageloader.CoreImageLoader;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

@Route(path = "/auth/picverification")
public class PicVerificationActivity extends CoreActivity implements View.OnClickListener {
    private AuthService authService = new AuthService();
    private EditText editImgCode;
    private TextView btnChange;
    private Button btnOk;
    private ImageView picCode;
    /**
     * Phone number from the extras. It is used both as the captcha's phone query parameter and in
     * getSmsCode, and stays null when the extras lack "mobile".
     */
    private String mobile;
    /**
     * Passed unchanged to getSmsCode; it is 0 when the extras have "mobile" but no "from", since
     * Bundle.getInt defaults to 0.
     */
    private int from;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pic_verification;
    }

    @Override
    public void initView() {
        editImgCode = findViewById(R.id.edit_img_code);
        btnChange = findViewById(R.id.btn_change);
        btnOk = findViewById(R.id.btn_ok);
        picCode = findViewById(R.id.pic_code);
    }

    @Override
    protected void setListener() {
        // This activity is passed as the click listener for both buttons, and the returned
        // disposables are kept by the activity.
        addDisposables(RxViewHelper.setRxViewClicks(this, btnChange, btnOk));
        editImgCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text, even one space, enables the button and raises it to 4dp; clearing the
                // field drops it to 0dp and disables it.
                boolean btnEnable = !StringUtils.isEmpty(s.toString());
                float dp = 0F;
                if (btnEnable) {
                    dp = 4F;
                }
                CoreUtil.setElevationDp(btnOk, dp);
                btnOk.setEnabled(btnEnable);
            }
        });

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Without a "mobile" extra the method returns before any image is requested, so the
        // picture stays blank until the change button is pressed.
        if (bundle == null || !bundle.containsKey("mobile")) {
            return;
        }
        mobile = bundle.getString("mobile");
        from = bundle.getInt("from");
        loadImageCode();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            getCode();
        } else if (id == R.id.btn_change) {
            loadImageCode();
        }
    }

    /**
     * 加载验证图片
     */
    private void loadImageCode() {
        // The t parameter is the current time in milliseconds, so each load builds a different
        // URL. Two taps a moment apart give two t values, so an image cached under the first URL
        // is not reused. API() resolves the base domain lazily.
        CoreImageLoader.load(CoreConstants.BaseUrl.API() + String.format(Locale.getDefault(),
                "/zuul/api/sms/smscenter/v1/sms/getcaptcha?phone=%s&t=%s",
                mobile, String.valueOf(System.currentTimeMillis())), picCode);
    }

    /**
     * 获取短信验证码
     */
    private void getCode() {
        String code = editImgCode.getText().toString();
        // The empty check is repeated here, so getCode never sends an empty captcha even if it is
        // reached while the field is empty.
        if (StringUtils.isEmpty(code)) {
            ToastUtils.showShort("请输入图片验证码");
            return;
        }
        authService.getSmsCode(from, mobile, code).subscribe(new ResponseSubscriber<CoreResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                // The request's disposable joins the activity's other disposables.
                addDisposable(d);
            }

            @Override
            public void onSuccess(CoreResponse data) {
                // Only a successful response closes the screen; on failure the user stays on it to
                // retry or change the image.
                if (data.isSuccess()) {
                    ToastUtils.showShort("已发送验证码");
                    finish();
                    return;
                }
                String msg = data.getHead().getMsg();
                // When the head message is empty, the ret code is shown instead, e.g. ret 16 shows
                // "未知错误：16".
                ToastUtils.showShort(ObjectUtils.isEmpty(msg) ? "未知错误：" + data.getHead().getRet() : msg);
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
            }
        });
    }
}
