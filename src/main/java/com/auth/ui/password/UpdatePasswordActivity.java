/*
 * Changes the password for the mobile passed in the "mobile" intent extra and shows that number
 * masked. Watchers on the code, password and confirm fields enable the confirm button once the
 * code is non-empty, the password is 6 to 15 characters and the confirm field is non-empty.
 * resetPwd then also requires both passwords to match. A successful change marks the "bymobile"
 * entry of the stored "ACCOUNT_INFO" list as having a password. The send-code countdown works as
 * in ResetPasswordActivity: getCode and mGetCodeRunnable share mGetCodeRefreshTime, and onDestroy
 * clears the handler.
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
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.tellenex.bean.AccountInfoBean;
import com.core.CoreConstants;
import com.core.base.CoreActivity;
import com.core.base.CoreApplication;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreJsonUtil;
import com.core.util.CoreUtil;
import com.core.widget.TitleBar;
import com.router.Router;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Locale;

/**
 * 修改密码
 */
@Route(path = "/auth/updatepassword")
public class UpdatePasswordActivity extends CoreActivity implements View.OnClickListener {
    private TitleBar titleBar;
    private EditText editCode;
    private TextView btnCode;
    private EditText editPassword;
    private TextView textCurrentMobile;
    private EditText editConfirmPassword;
    private Button btnOk;

    /**
     * Set from the intent extra in init and stays null when there are no extras. It is used as-is
     * for both the SMS and the reset request.
     */
    private String mobile;
    /**
     * Countdown in seconds: 60 before any send, 1 to 59 while counting, 0 when finished or failed.
     */
    private int mGetCodeRefreshTime = 60;
    /**
     * 验证码倒计时刷新handler
     */
    private Handler mGetCodeHandler = new Handler();
    private AuthService authService = new AuthService();

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            setButtonEnabled();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_update_password;
    }

    @Override
    protected void initView() {
        super.initView();
        titleBar = findViewById(R.id.title_bar);
        editCode = findViewById(R.id.edit_code);
        btnCode = findViewById(R.id.btn_code);
        editPassword = findViewById(R.id.edit_password);
        textCurrentMobile = findViewById(R.id.text_current_mobile);
        editConfirmPassword = findViewById(R.id.edit_confirm_password);
        btnOk = findViewById(R.id.btn_ok);
    }

    @Override
    protected void setListener() {
        super.setListener();
        RxViewHelper.setRxViewClicks(this, btnOk, btnCode, titleBar.getLeftView());

        editCode.addTextChangedListener(textWatcher);
        editPassword.addTextChangedListener(textWatcher);
        editConfirmPassword.addTextChangedListener(textWatcher);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle data = getIntent().getExtras();
        if (data != null) {
            mobile = data.getString("mobile");
        }
        // A missing or non-matching mobile only skips the label. The field keeps its value and is
        // still sent with later requests.
        if (StringUtils.isEmpty(mobile)) return;
        if (!RegexUtils.isMobileSimple(mobile)) return;
        // Replaces indices 3 to 6 with four asterisks, so an 11-digit number keeps its first three
        // and last four digits visible.
        StringBuffer stringBuffer = new StringBuffer(mobile).replace(3, 7, "****");
        String phone = stringBuffer.toString();
        // Appends "%s" to the resource text, so the label reads as that text directly followed by
        // the masked number.
        textCurrentMobile.setText(String.format(Locale.getDefault(), getString(R.string.current_bind_mobile) + "%s", phone));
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
     * Only the confirm button is handled here; the send-code button is driven only by the
     * countdown runnable.
     */
    private void setButtonEnabled() {
        boolean isEmptyCode = StringUtils.isEmpty(editCode.getText());
        boolean passwordsValid = passwordIsValid();
        btnOk.setEnabled(!isEmptyCode && passwordsValid);
        float newElevation = btnOk.isEnabled() ? 4 : 0;
        CoreUtil.setElevationDp(btnOk, newElevation);
    }

    private boolean passwordIsValid() {
        String password = editPassword.getText().toString();
        String confirmPassword = editConfirmPassword.getText().toString();
        // The checks "> 5" and "< 16" allow 6 to 15 characters. A 16-character password, for
        // example, keeps the button disabled.
        boolean lengthValid = !StringUtils.isEmpty(password) && password.length() > 5 && password.length() < 16;
        boolean confirmNotEmpty = !StringUtils.isEmpty(confirmPassword);
        return lengthValid && confirmNotEmpty;
    }

    private void resetPwd() {
        String password = editPassword.getText().toString();
        String confirmPassword = editConfirmPassword.getText().toString();

        // Matching is the only check at click time, because length and non-empty fields were
        // already enforced by the button state.
        if (!StringUtils.equals(confirmPassword, password)) {
            ToastUtils.showShort(R.string.password_no_eq);
            return;
        }
        String code = editCode.getText().toString();
        showProgress(getString(R.string.setting_password));
        authService.resetPwd(mobile, password, code).subscribe(new ResponseSubscriber<CoreResponse>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                addDisposable(disposable);
            }

            @Override
            public void onSuccess(CoreResponse entity) {
                dismissProgress();
                if (entity.isSuccess()) {
                    // Reads the JSON list stored under "ACCOUNT_INFO", sets isSetupPwd to TRUE on
                    // each entry whose login way is "bymobile", and writes the list back. Only a
                    // success reply updates storage and closes the screen.
                    String dataJson = CoreApplication.sp().getString("ACCOUNT_INFO");
                    List<AccountInfoBean> accountInfoList = CoreJsonUtil.toList(dataJson, AccountInfoBean.class);
                    for (AccountInfoBean infoBean : accountInfoList) {
                        if ("bymobile".equals(infoBean.getLoginway())) {
                            infoBean.setIsSetupPwd(CoreConstants.BOOLEAN.TRUE);
                        }
                    }
                    CoreApplication.spPut("ACCOUNT_INFO", accountInfoList);
                    ToastUtils.showShort(getString(R.string.set_success));
                    finish();
                }
            }

            @Override
            public void onFail(int reCode, String reMsg) {
                dismissProgress();
            }
        });
    }

    /**
     * 开始60s倒计时，获取验证码
     */
    private void getCode() {
        // Reset to 60 before posting. Ticks show "59s" down to "0s", then the send text returns
        // after about 60 seconds, or at the next tick when the request fails.
        mGetCodeRefreshTime = 60;
        mGetCodeHandler.post(mGetCodeRunnable);
        // Sends the code to the mobile taken from the intent, with the source set to LOGIN.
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
                            // Same handling as in ResetPasswordActivity. It opens picture
                            // verification with from set to BIND for an invalid picture code or
                            // too many sends, then shows the message. An empty mobile skips both.
                            if (CoreConstants.REQUEST_RET.PICCODE_INVALID == errorCode || CoreConstants.REQUEST_RET.SMS_SEND_TOO_MUCH == errorCode) {
                                // 显示图片验证码
                                if (StringUtils.isEmpty(mobile)) return;
                                Router.build("/auth/picverification")
                                        .withString("mobile", mobile)
                                        .withInt("from", AuthConstant.GET_SMSCODE_FROM.BIND)
                                        .navigation();
                            }
                            String errorMsg = entity.getHead().getMsg();
                            ToastUtils.showShort(ObjectUtils.isEmpty(errorMsg) ? getString(R.string.unknow_error)
                                    + entity.getHead().getRet() : errorMsg);
                        }
                    }

                    @Override
                    public void onFail(int reCode, String reMsg) {
                        ToastUtils.showShort(reMsg);
                        // Ends the countdown at the next tick, which re-enables the button with
                        // the send text.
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
                    // Shows the value after decrementing: "59s" on the first tick, "0s" on the
                    // last.
                    btnCode.setText(String.format(Locale.getDefault(), "%ss", String.valueOf(mGetCodeRefreshTime)));
                }
                mGetCodeHandler.postDelayed(this, 1000L);
            } else {
                if (btnCode != null) {
                    btnCode.setEnabled(true);
                    btnCode.setText(getString(R.string.send));
                }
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
