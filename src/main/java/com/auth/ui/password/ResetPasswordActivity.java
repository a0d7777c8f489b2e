/*
 * Lets a user reset a forgotten password with a phone number, an SMS code and a new password typed
 * twice. Text watchers on the mobile, code and password fields call setButtonEnabled. That enables
 * the confirm button only when the mobile matches a simple phone pattern and the code and password
 * are non-empty. The send-code button follows mobile validity unless a countdown is running.
 * Clicks reach onClick through RxViewHelper, which hands off to resetPwd, getCode or finish.
 * getCode, mGetCodeRunnable and setButtonEnabled share mGetCodeRefreshTime as countdown state, and
 * onDestroy clears the handler's pending ticks.
 */
package com.auth.ui.password;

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
import com.auth.base.BaseActivity;
import com.auth.ui.login.LoginActivity;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.tellenex.bean.UserBean;
import com.tellenex.bean.UserLoginBean;
import com.core.CoreConstants;
import com.core.base.CoreApplication;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreActivityManager;
import com.core.util.CoreUtil;
import com.core.widget.TitleBar;
import com.router.Router;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

@Route(path = "/auth/resetpassword")
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private TitleBar titleBar;
    private EditText editMobile;
    private EditText editCode;
    private TextView btnCode;
    private EditText editPassword;
    private EditText editConfirmPassword;
    private Button btnOk;

    /**
     * Countdown in seconds. 60 means no countdown has started yet, 1 to 59 means a countdown is
     * running, and 0 means it has ended or the request failed.
     */
    private int mGetCodeRefreshTime = 60;
    /**
     * 验证码倒计时刷新handler
     */
    private Handler mGetCodeHandler = new Handler();
    private AuthService authService = new AuthService();

    /**
     * Attached to the mobile, code and password fields only, so typing in the confirm-password
     * field does not change button state.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable editable) {
            setButtonEnabled();
        }
    };



    @Override
    protected int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    @Override
    public void initView() {
        titleBar = findViewById(R.id.title_bar);
        editMobile = findViewById(R.id.edit_mobile);
        editCode = findViewById(R.id.edit_code);
        btnCode = findViewById(R.id.btn_code);
        editPassword = findViewById(R.id.edit_password);
        editConfirmPassword = findViewById(R.id.edit_confirm_password);
        btnOk = findViewById(R.id.btn_ok);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Routes clicks on the confirm button, the send-code button and the title bar's left view
        // to onClick.
        RxViewHelper.setRxViewClicks(this, btnOk, btnCode, titleBar.getLeftView());

        editCode.addTextChangedListener(textWatcher);
        editMobile.addTextChangedListener(textWatcher);
        editPassword.addTextChangedListener(textWatcher);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
    }


    /**
     * Recomputes both buttons from the current field text. The confirm button gets 4dp elevation
     * when enabled and 0 when disabled.
     */
    private void setButtonEnabled() {
        boolean validMobile = RegexUtils.isMobileSimple(editMobile.getText());
        boolean isEmptyCode = StringUtils.isEmpty(editCode.getText());
        boolean isEmptyPassword = StringUtils.isEmpty(editPassword.getText());
        btnOk.setEnabled(validMobile && !isEmptyCode && !isEmptyPassword);
        float newElevation = btnOk.isEnabled() ? 4 : 0;
        CoreUtil.setElevationDp(btnOk, newElevation);
        // While a countdown runs (1 to 59), the send button keeps the disabled state set by the
        // runnable. At 42, for example, editing the mobile does not re-enable it. At 60 or 0 it
        // follows mobile validity.
        if (mGetCodeRefreshTime > 0 && mGetCodeRefreshTime < 60) return;
        btnCode.setEnabled(validMobile);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            resetPwd();
        } else if (v.getId() == R.id.btn_code) {
            getCode();
        } else if (v.getId() == titleBar.getTitleLeftId()) {
            finish();
        }
    }

    /**
     * 重置密码
     */
    private void resetPwd() {
        String mobile = editMobile.getText().toString(); // 手机号
        String password = editPassword.getText().toString();
        String confirmPassword = editConfirmPassword.getText().toString();
        String code = editCode.getText().toString();

        // Checks run in order: length, confirm not empty, then confirm equals password. The first
        // failure shows a toast and returns before any request. Length must be 6 to 16 inclusive,
        // so a 5-character password stops here with the format tip.
        if (password.length() < 6 || password.length() > 16) {
            ToastUtils.showShort(R.string.password_format_tip);
            return;
        }
        if (ObjectUtils.isEmpty(confirmPassword)) {
            ToastUtils.showShort(R.string.please_confirm_pwd);
            // Puts the cursor at the end of the confirm field; when that field is empty, this is
            // position 0.
            editConfirmPassword.setSelection(editConfirmPassword.getText().toString().length());
            return;
        }
        if (!ObjectUtils.equals(confirmPassword, password)) {
            ToastUtils.showShort(R.string.password_no_eq);
            editConfirmPassword.setSelection(editConfirmPassword.getText().toString().length());
            return;
        }
        // The progress dialog opens before the request and is dismissed in both onSuccess and
        // onFail.
        showProgress(getString(R.string.setting_password));
        authService.resetPwd(mobile, password, code).subscribe(new ResponseSubscriber<CoreResponse>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                // Registers the subscription through the activity's addDisposable.
                addDisposable(disposable);
            }

            @Override
            public void onSuccess(CoreResponse entity) {
                dismissProgress();
                if (entity.isSuccess()) {
                    ToastUtils.showShort(R.string.set_success);
                    finish();
                } else {
                    // The server answered but rejected the reset, so its head message is shown and
                    // the screen stays open.
                    ToastUtils.showShort(entity.getHead().getMsg());
                }
            }

            @Override
            public void onFail(int reCode, String reMsg) {
                dismissProgress();
            }
        });
    }

    /**
     * Builds a subscriber that passes a login result and the given login type to loginSuccess;
     * onFail does nothing.
     */
    private ResponseSubscriber<UserLoginBean> getLoginResponse(final String loginType) {
        return new ResponseSubscriber<UserLoginBean>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                addDisposable(disposable);
            }
            @Override
            public void onSuccess(UserLoginBean entity) {
                loginSuccess(entity, loginType);
            }
            @Override
            public void onFail(int reCode, String reMsg) {}
        };
    }

    /**
     * Stores the access and refresh tokens, user id, login way and user in CoreApplication. It
     * saves the account info under "ACCOUNT_INFO", which UpdatePasswordActivity reads back after a
     * password change. It then opens the main route and finishes LoginActivity and this activity.
     */
    private void loginSuccess(UserLoginBean userLoginBean, String type) {
        dismissProgress();
        UserBean user = userLoginBean.getUserInfoDto();
        CoreApplication.setToken(userLoginBean.getTokenDto().getAccesstoken());
        CoreApplication.setRefreshToken(userLoginBean.getTokenDto().getRefreshtoken());
        CoreApplication.setUserId(user.getUserId());
        CoreApplication.setLoginWay(type);
        CoreApplication.setUser(user);
        CoreApplication.spPut("ACCOUNT_INFO", userLoginBean.getAccountInfoDto());
        Router.navigation("/app/main");
        CoreActivityManager.getInstance().finishActivity(LoginActivity.class);
        CoreActivityManager.getInstance().finishActivity(ResetPasswordActivity.class);
    }

    /**
     * 开始60s倒计时，获取验证码
     */
    private void getCode() {
        // Reset to 60 before posting. The first tick shows "59s" and the last shows "0s". The tick
        // after that re-enables the button, so the cycle lasts about 60 seconds. A failed request
        // ends it at the next tick.
        mGetCodeRefreshTime = 60;
        // Runs the first tick at once, which drops the counter to 59 before the SMS request is
        // sent.
        mGetCodeHandler.post(mGetCodeRunnable);
        final String mobile = editMobile.getText().toString();
        // The mobile is captured as final so the callback below can use it to open picture
        // verification.
        authService.getSmsCode(AuthConstant.GET_SMSCODE_FROM.LOGIN, mobile, "")
                .subscribe(new ResponseSubscriber<CoreResponse>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        super.onSubscribe(disposable);
                        addDisposable(disposable);
                    }

                    @Override
                    public void onSuccess(CoreResponse entity) {
                        if (!entity.isSuccess()) {
                            int errorCode = entity.getHead().getRet();
                            // A picture-code-invalid or too-many-sends result opens picture
                            // verification with the mobile and from set to BIND, then still falls
                            // through to the toast. An empty mobile returns before both the
                            // navigation and the toast.
                            if (CoreConstants.REQUEST_RET.PICCODE_INVALID == errorCode || CoreConstants.REQUEST_RET.SMS_SEND_TOO_MUCH == errorCode) {
                                // 显示图片验证码
                                if (StringUtils.isEmpty(mobile)) return;
                                Router.build("/auth/picverification")
                                        .withString("mobile", mobile)
                                        .withInt("from", AuthConstant.GET_SMSCODE_FROM.BIND)
                                        .navigation();
                            }
                            String errorMsg = entity.getHead().getMsg();
                            // Shows the server message, or the unknown-error text followed by the
                            // ret code when the message is empty. A rejected send leaves the
                            // countdown running; only onFail stops it.
                            ToastUtils.showShort(ObjectUtils.isEmpty(errorMsg) ? getString(R.string.unknow_error)
                                    + entity.getHead().getRet() : errorMsg);
                        }
                    }

                    @Override
                    public void onFail(int reCode, String reMsg) {
                        ToastUtils.showShort(reMsg);
                        // Setting the counter to 0 makes the next tick take the else branch, which
                        // re-enables the button and restores the send text.
                        mGetCodeRefreshTime = 0;
                    }
                });
    }

    /**
     * 验证码刷新Runnable
     */
    private Runnable mGetCodeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mGetCodeRefreshTime > 0) {
                mGetCodeRefreshTime--;
                if (btnCode != null) {
                    btnCode.setEnabled(false);
                    // Decrements before showing, so 60 becomes "59s" on the first tick and 1
                    // becomes "0s" on the last.
                    btnCode.setText(String.format(Locale.getDefault(), "%ss", String.valueOf(mGetCodeRefreshTime)));
                }
                mGetCodeHandler.postDelayed(this, 1000L);
            } else {
                if (btnCode != null) {
                    btnCode.setEnabled(true);
                    btnCode.setText(R.string.send);
                }
                // Removes any copy of this runnable still queued on the handler, so no further
                // tick follows.
                mGetCodeHandler.removeCallbacks(this);
            }
        }
    };

    @Override
    public void onDestroy() {
        // 注销handler的runnable回调
        mGetCodeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
