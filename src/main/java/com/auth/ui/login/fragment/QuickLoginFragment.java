/*
 * Runs the mobile-and-SMS-code login screen: it requests a verification code, drives a
 * sixty-second resend countdown on the code button, enables the login button when the inputs
 * allow, and hands the code to the hosting LoginActivity. mGetCodeRefreshTime is the state shared
 * by getCode, the countdown runnable and setButtonEnabled: 60 means no countdown is under way,
 * values from 1 to 59 mean one is running, and 0 means it has ended or was cut short. The phone
 * number is pushed to the activity on each edit and read back when the fragment becomes visible.
 * onDestroy drops any pending countdown ticks.
 */
package com.auth.ui.login.fragment;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.auth.AuthConstant;
import com.auth.R;
import com.auth.api.AuthService;
import com.auth.ui.login.LoginActivity;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.CoreConstants;
import com.core.base.CoreFragment;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.router.Router;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

public class QuickLoginFragment extends CoreFragment implements View.OnClickListener {

    private EditText editMobile;
    private EditText editCode;
    private Button btnLogin;
    private TextView btnCode;
    private TextView text_user_agreement;
    private TextView text_privacy_policy;
    private CheckBox checkBox;
    private View layout_check;

    /**
     * Starts at 60 so setButtonEnabled controls the code button before any request; each getCode
     * call resets it to 60.
     */
    private int mGetCodeRefreshTime = 60;
    /**
     * Built without a looper argument, it posts to the looper of the thread that created the
     * fragment, where the countdown updates the button.
     */
    private Handler mGetCodeHandler = new Handler();
    private AuthService authService = new AuthService();

    public static QuickLoginFragment newInstance() {
        return new QuickLoginFragment();
    }

    @Override
    public void onUserVisible() {
        super.onUserVisible();
        if (getActivity() instanceof LoginActivity) {
            String mobile = ((LoginActivity) getActivity()).getMobile();
            // Setting the text fires textWatcher, so both buttons are recomputed for the restored
            // number.
            editMobile.setText(mobile);
            editMobile.setSelection(editMobile.getText().toString().length());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_quick_login;
    }

    @Override
    protected void initView() {
        editMobile = findViewById(R.id.edit_mobile);
        editCode = findViewById(R.id.edit_code);
        btnCode = findViewById(R.id.btn_code);
        btnLogin = findViewById(R.id.btn_login);

        text_user_agreement = findViewById(R.id.text_user_agreement);
        text_privacy_policy = findViewById(R.id.text_privacy_policy);
        checkBox = findViewById(R.id.checkbox);
        layout_check = findViewById(R.id.layout_check);

    }

    @Override
    protected void setListener() {
        addDisposables(RxViewHelper.setRxViewClicks(this, btnLogin, btnCode, text_user_agreement, text_privacy_policy,layout_check));

        editMobile.addTextChangedListener(textWatcher);
        editCode.addTextChangedListener(textWatcher);
    }

    /**
     * Attached to both fields, so typing in either one refreshes the login button and, when no
     * countdown runs, the code button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setButtonEnabled();
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            login();
        } else if (id == R.id.btn_code) {
            getCode();
        } else if (id == R.id.text_user_agreement) {
            Router.build("/app/commonweb").withBoolean("showTitle", true).withString("title", getResources().getString(R.string.user_agreement)).withString("url", getResources().getString(R.string.user_agreement_url)).navigation();
        } else if (id == R.id.text_privacy_policy) {
            Router.build("/app/commonweb").withBoolean("showTitle", true).withString("title", getResources().getString(R.string.privacy_policy)).withString("url", getResources().getString(R.string.privacy_policy_url)).navigation();
        }  else if (id == R.id.layout_check) {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    private void login() {
        // Only the trimmed code is sent; the mobile reaches the activity through setMobile on each
        // edit.
        if (!checkNull()) return;
        if (!checkBox.isChecked()) {
            ToastUtils.showShort("请先阅读《用户协议》和《隐私政策》");
            return;
        }
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).smsCodeLogin(editCode.getText().toString().trim());
        }
    }

    /**
     * Checks the trimmed fields in order and toasts for the first empty one.
     */
    private boolean checkNull() {
        if (StringUtils.isEmpty(editMobile.getText().toString().trim())) {
            ToastUtils.showShort("手机号不能为空");
            return false;
        }

        if (StringUtils.isEmpty(editCode.getText().toString().trim())) {
            ToastUtils.showShort("验证码不能为空");
            return false;
        }
        return true;
    }

    private void setButtonEnabled() {
        String mobile = editMobile.getText().toString();
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).setMobile(mobile);
        }
        // Example: a number that passes the pattern with an empty code keeps login disabled at 0dp
        // elevation, yet enables the code button when no countdown runs.
        boolean isPhone = RegexUtils.isMobileSimple(mobile);
        boolean isCode = !StringUtils.isEmpty(editCode.getText().toString());
        btnLogin.setEnabled(isPhone && isCode);
        CoreUtil.setElevationDp(btnLogin, btnLogin.isEnabled() ? 4f : 0f);
        // While 1 to 59 seconds remain, the code button belongs to the runnable, so edits must not
        // re-enable it mid-countdown; at 60 or 0 it follows whether the number matches.
        if (mGetCodeRefreshTime > 0 && mGetCodeRefreshTime < 60) {
            return;
        }
        btnCode.setEnabled(isPhone);
    }

    private void getCode() {
        // Without a connection nothing is sent and no countdown starts.
        if (!NetworkUtils.isConnected()) {
            ToastUtils.showShort("无网络，请检查网络设置");
            return;
        }
        String mobile = editMobile.getText().toString();
        // The countdown starts before the request and runs its full length whatever the response,
        // unless the request fails: onFail ends it at the next tick.
        mGetCodeRefreshTime = 60;
        mGetCodeHandler.post(mGetCodeRunnable);
        // The request carries the raw, untrimmed text of the mobile field.
        authService.getSmsCode(AuthConstant.GET_SMSCODE_FROM.LOGIN, mobile, "").subscribe(new ResponseSubscriber<CoreResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                // Registering the disposable ties the request to the fragment's other
                // subscriptions.
                addDisposable(d);
            }
            @Override
            public void onSuccess(CoreResponse response) {
                // A successful response shows nothing; only a non-success head is reported.
                if (!response.isSuccess()) {
                    int result = response.getHead().getRet();
                    // For these two return codes the picture-verification screen opens with the
                    // mobile and the login source, and the message toast below still shows; with
                    // an empty mobile the method returns early and shows nothing. The countdown
                    // keeps running in both cases.
                    if (CoreConstants.REQUEST_RET.PICCODE_INVALID == result || CoreConstants.REQUEST_RET.SMS_SEND_TOO_MUCH == result) {
                        //需要进行图片验证
                        String editMobileStr = editMobile.getText().toString();
                        if (!StringUtils.isEmpty(editMobileStr)) {
                            Router.build("/auth/picverification").withString("mobile", editMobileStr).withInt("from", AuthConstant.GET_SMSCODE_FROM.LOGIN).navigation();
                        } else {
                            return;
                        }
                    }
                    String msg = response.getHead().getMsg();
                    // When the head has no message, the toast shows a fixed prefix followed by the
                    // numeric return code.
                    ToastUtils.showShort(!ObjectUtils.isEmpty(msg) ? msg : "未知错误：" + response.getHead().getRet());
                }
            }

            @Override
            public void onFail(int status, String message) {
                ToastUtils.showShort(message);
                // Zero makes the next tick re-enable the button and reset its label, ending the
                // countdown early.
                mGetCodeRefreshTime = 0;
            }
        });
    }

    private Runnable mGetCodeRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace from 60: the first tick runs at once and shows 59s, each later tick one second
            // on lowers it down to 0s, and the tick after that, about 60 seconds from the start,
            // re-enables the button.
            if (mGetCodeRefreshTime > 0) {
                mGetCodeRefreshTime--;
                if (btnCode != null) {
                    btnCode.setEnabled(false);
                    btnCode.setText(String.format(Locale.getDefault(), "%ss", String.valueOf(mGetCodeRefreshTime)));
                }
                mGetCodeHandler.postDelayed(this, 1000);
            } else {
                if (btnCode != null) {
                    btnCode.setEnabled(true);
                    btnCode.setText("发送");
                }
                // The loop stays stopped until getCode posts the runnable again.
                mGetCodeHandler.removeCallbacks(this);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Clearing every callback stops a running countdown from rescheduling itself and touching
        // btnCode after the fragment is destroyed.
        mGetCodeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
