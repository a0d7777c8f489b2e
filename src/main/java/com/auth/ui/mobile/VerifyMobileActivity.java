/*
 * Verifies the current mobile number by SMS before it is changed. The number arrives in the mobile
 * extra and prefills the input, then the user requests a code and submits it. On success the
 * screen hands over to /auth/updatemobile and closes. setButtonEnabled runs on every text change,
 * and after each code request mGetCodeRunnable on mGetCodeHandler counts mGetCodeRefreshTime down
 * once a second, keeping the send button locked meanwhile.
 */
package com.auth.ui.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.auth.AuthConstant;
import com.auth.R;
import com.auth.api.AuthService;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.CoreConstants;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.core.widget.TitleBar;
import com.router.Router;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

/**
 * describe：验证手机号，输入手机验证码
 */
@Route(path = "/auth/verifymobile")
public class VerifyMobileActivity extends CoreActivity implements View.OnClickListener {

    private TitleBar titleBar;
    private EditText editMobile;
    private EditText editCode;
    private TextView btnCode;
    private Button btnOk;

    /**
     * 60 means no countdown since the last reset, 1 to 59 a running one, and 0 a finished or
     * failed one.
     */
    private int mGetCodeRefreshTime = 60;      //获取验证码刷新时间
    private Handler mGetCodeHandler = new Handler();

    private AuthService authService = new AuthService();

    /**
     * Set only in init from the extras. verifyMobile sends this value, not whatever is currently
     * typed.
     */
    private String mobile;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_verify_mobile;
    }

    @Override
    public void initView() {
        titleBar = findViewById(R.id.title_bar);
        editMobile = findViewById(R.id.edit_mobile);
        editCode = findViewById(R.id.edit_code);
        btnCode = findViewById(R.id.btn_code);
        btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Here the title bar's left view closes the screen.
        RxViewHelper.setRxViewClicks(this, btnCode, btnOk, titleBar.getLeftView());
        editCode.addTextChangedListener(textWatcher);
        editMobile.addTextChangedListener(textWatcher);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mobile = bundle.getString("mobile");
        }
        // Without extras the field stays null and the input is left empty.
        editMobile.setText(mobile);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            verifyMobile();
        } else if (id == R.id.btn_code) {
            getCode();
        } else if (id == titleBar.getTitleLeftId()) {
            finish();
        }
    }

    /**
     * 监听手机号输入
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable etstr) {
            setButtonEnabled();
        }
    };

    /**
     * 设置按钮状态
     */
    private void setButtonEnabled() {
        boolean isMobileSimple = RegexUtils.isMobileSimple(editMobile.getText());
        boolean isEmpty = StringUtils.isEmpty(editCode.getText());
        // OK needs a number that passes the simple mobile pattern and a non-empty code; it is
        // raised to 4dp when enabled and lies flat at 0 otherwise.
        btnOk.setEnabled(isMobileSimple && !isEmpty);
        float elevation = btnOk.isEnabled() ? 4 : 0;
        CoreUtil.setElevationDp(btnOk, elevation);

        // While 1 to 59 seconds remain, the countdown holds the send button, so typing must not
        // re-enable it. At 60 or 0 the button follows the number check.
        if (mGetCodeRefreshTime > 0 && mGetCodeRefreshTime < 60) {
            return;
        }
        btnCode.setEnabled(isMobileSimple);
    }

    /**
     * 验证手机号
     */
    private void verifyMobile() {
        showProgress("验证中");
        String code = editCode.getText().toString();
        // Sends the number held in the field together with the typed code, so editing the input
        // does not change which number is verified.
        authService.verifyMobile(mobile, code).subscribe(new ResponseSubscriber<CoreResponse>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                addDisposable(disposable);
            }

            @Override
            public void onSuccess(CoreResponse response) {
                dismissProgress();
                if (response.isSuccess()) {
                    // Finishing after opening the update screen removes this step from the back
                    // stack.
                    Router.navigation("/auth/updatemobile");
                    finish();
                } else {
                    ToastUtils.showShort(response.getHead().getMsg());
                }
            }

            @Override
            public void onFail(int errorCode, String message) {
                dismissProgress();
                ToastUtils.showShort(message);
            }
        });
    }

    /**
     * 获取验证码
     */
    private void getCode() {
        // The countdown starts before the request; a failed request ends it at the next tick. The
        // first tick shows 59s at once.
        mGetCodeRefreshTime = 60;
        mGetCodeHandler.post(mGetCodeRunnable);

        // This local shadows the field, so the code goes to the typed number, which can differ
        // from the number verifyMobile sends.
        String mobile = editMobile.getText().toString();
        authService.getSmsCode(AuthConstant.GET_SMSCODE_FROM.BIND, mobile, "").subscribe(new ResponseSubscriber<CoreResponse>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                addDisposable(disposable);
            }

            @Override
            public void onSuccess(CoreResponse response) {
                // A successful send leaves the countdown running. Only onFail resets it, so a
                // refusal reported in the response still keeps the button locked.
                if (response.isSuccess()) {

                    return;
                }
                //人机交互验证处理
                int retCode = response.getHead().getRet();
                // Either code sends the user to the picture-check screen with the typed number and
                // the BIND origin, followed by the toast below.
                if (CoreConstants.REQUEST_RET.PICCODE_INVALID == retCode || CoreConstants.REQUEST_RET.SMS_SEND_TOO_MUCH == retCode) {
                    //手机号为空时不跳转
                    if (StringUtils.isEmpty(mobile)) {
                        return;
                    }
                    Router.build("/auth/picverification")
                            .withString("mobile", mobile)
                            .withInt("from", AuthConstant.GET_SMSCODE_FROM.BIND)
                            .navigation();
                }
                String msg = response.getHead().getMsg();
                // Without a message, the toast falls back to the raw code; for example, ret 1001
                // shows 未知错误：1001.
                ToastUtils.showShort(ObjectUtils.isEmpty(msg) ? "未知错误：" + response.getHead().getRet() : msg);
            }

            // Network failures show their message and end the countdown.
            @Override
            public void onFail(int errorCode, String message) {
                ToastUtils.showShort(message);
                mGetCodeRefreshTime = 0;
            }
        });
    }

    /**
     * 验证码倒计时Runnable
     */
    private Runnable mGetCodeRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace from 60: the first run shows 59s, later runs follow at one-second steps, the
            // run reaching 0 shows 0s, and the next one re-enables the button with 发送.
            if (mGetCodeRefreshTime > 0) {
                //继续倒计时
                mGetCodeRefreshTime--;
                if (btnCode != null) {
                    btnCode.setEnabled(false);
                    btnCode.setText(String.format(Locale.getDefault(), "%ss", String.valueOf(mGetCodeRefreshTime)));
                }
                mGetCodeHandler.postDelayed(this, 1000);
            } else {
                //倒计时结束
                if (btnCode != null) {
                    btnCode.setEnabled(true);
                    btnCode.setText("发送");
                }
                mGetCodeHandler.removeCallbacks(this);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Drops every pending tick on this handler, so no runnable reaches the views after the
        // activity is destroyed.
        mGetCodeHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

}
