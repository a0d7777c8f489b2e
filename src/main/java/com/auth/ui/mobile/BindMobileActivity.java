/*
 * Binds a mobile number to a third-party login. The screen takes a ThirdPartUserInfo, passed as a
 * JSON string in the extras, and lets the user type a number and request an SMS code. Both values
 * are then submitted inside that object as a third-party login. A TextWatcher on both inputs
 * recomputes button states through setButtonEnabled, while mGetCodeRunnable, posted on
 * mGetCodeHandler, counts mGetCodeRefreshTime down and holds the send button while it runs. A
 * successful login stores the returned user and account data in CoreApplication and opens the main
 * screen, and onDestroy clears any pending ticks.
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

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.auth.AuthConstant;
import com.auth.R;
import com.auth.api.AuthService;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.tellenex.bean.ThirdPartUserInfo;
import com.tellenex.bean.UserBean;
import com.tellenex.bean.UserLoginBean;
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

import java.util.Locale;

/**
 * describe：绑定手机
 */
@Route(path = "/auth/bindmobile")
public class BindMobileActivity extends CoreActivity implements View.OnClickListener {

    private TitleBar titleBar;
    private EditText editMobile;
    private EditText editCode;
    private TextView btnCode;
    private Button btnOk;

    /**
     * Seconds left on the send-code countdown: 60 before any request or right after a reset, 1 to
     * 59 while counting, and 0 once finished or after a failed request. Both setButtonEnabled and
     * mGetCodeRunnable read it.
     */
    private int mGetCodeRefreshTime = 60;      //获取验证码刷新时间
    /**
     * Built with the no-argument constructor while the activity is constructed, so the countdown
     * ticks run on that thread's looper, where the views are touched.
     */
    private Handler mGetCodeHandler = new Handler();
    /**
     * Filled from the extras in init. It stays null when no extras arrive, and bindMobile then
     * returns without doing anything.
     */
    private ThirdPartUserInfo thirdPartUserInfo;

    private AuthService authService = new AuthService();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Sets the enter animation so the screen slides in from the bottom; finish plays the
        // matching slide-out.
        overridePendingTransition(R.anim.push_bottom_in, 0);
        super.onCreate(savedInstanceState);

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_mobile;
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
        // The send button, the OK button and the title bar's right view are routed through
        // RxViewHelper to onClick, and the right view closes the screen.
        RxViewHelper.setRxViewClicks(this, btnCode, btnOk, titleBar.getRightView());
        editCode.addTextChangedListener(textWatcher);
        editMobile.addTextChangedListener(textWatcher);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String json = bundle.getString("thirdPartUserInfo");
            // The extra is a JSON string that is parsed into the bean; bindMobile later writes the
            // phone and code into this same object.
            thirdPartUserInfo = CoreJsonUtil.toObject(json, ThirdPartUserInfo.class);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            bindMobile();
        } else if (id == R.id.btn_code) {
            getCode();
        } else if (id == titleBar.getTitleRightId()) {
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

        // OK needs a number that passes the simple mobile pattern and any non-empty code; the
        // code's length is not checked.
        btnOk.setEnabled(isMobileSimple && !isEmpty);
        // An enabled OK button is raised to 4dp of elevation, and a disabled one lies flat at 0.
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
     * 绑定手机号
     */
    private void bindMobile() {
        if (thirdPartUserInfo == null) {
            return;
        }
        showProgress("绑定中");

        String phone = editMobile.getText().toString();
        String code = editCode.getText().toString();

        // The typed values go into the bean itself, and loginSuccess later reads the login way
        // from this same object.
        thirdPartUserInfo.setPhone(phone);
        thirdPartUserInfo.setValidatorcode(code);

        authService.loginByThirdPart(thirdPartUserInfo)
                .subscribe(new ResponseSubscriber<UserLoginBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(UserLoginBean data) {
                        loginSuccess(data);
                    }

                    @Override
                    public void onFail(int errorCode, String message) {
                        loginFail(errorCode, message);
                    }
                });
    }

    private void loginSuccess(UserLoginBean userLoginBean) {
        dismissProgress();
        // The response carries both the user record and the account info. The account info is
        // saved under ACCOUNT_INFO, the key UpdateMobileActivity later reads back as a list.
        UserBean userBean = userLoginBean.getUserInfoDto();
        CoreApplication.setUserId(userBean.getUserId());
        CoreApplication.setLoginWay(thirdPartUserInfo.getLoginway());
        CoreApplication.setUser(userBean);
        CoreApplication.spPut("ACCOUNT_INFO", userLoginBean.getAccountInfoDto());
        // This screen is not finished here; the main screen is only opened on top of it.
        Router.navigation("/app/main");
    }

    private void loginFail(int errorCode, String message) {
        dismissProgress();
        // A failed login only closes the progress dialog and logs the message, so the user sees no
        // toast.
        LogUtils.e(message);
    }

    /**
     * 获取验证码
     */
    private void getCode() {
        // The countdown starts before the request; a failed request ends it at the next tick. The
        // first tick runs at once and shows 59s.
        mGetCodeRefreshTime = 60;
        mGetCodeHandler.post(mGetCodeRunnable);

        String mobile = editMobile.getText().toString();
        // The code is requested with the LOGIN type and an empty third argument, using whatever
        // number is currently typed.
        authService.getSmsCode(AuthConstant.GET_SMSCODE_FROM.LOGIN, mobile, "").subscribe(new ResponseSubscriber<CoreResponse>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                addDisposable(disposable);
            }

            @Override
            public void onSuccess(CoreResponse response) {
                // A successful send leaves the countdown running. Only onFail resets it, so a
                // refusal reported in the response still keeps the button locked for the full
                // minute.
                if (response.isSuccess()) {

                    return;
                }
                //人机交互验证处理
                int retCode = response.getHead().getRet();
                // Either code sends the user to the picture-check screen with the number and the
                // LOGIN origin, and the toast below still follows.
                if (CoreConstants.REQUEST_RET.PICCODE_INVALID == retCode || CoreConstants.REQUEST_RET.SMS_SEND_TOO_MUCH == retCode) {
                    //手机号为空时不跳转
                    if (StringUtils.isEmpty(mobile)) {
                        // With an empty number this returns before the toast as well, so nothing
                        // is shown in this case.
                        return;
                    }
                    Router.build("/auth/picverification")
                            .withString("mobile", mobile)
                            .withInt("from", AuthConstant.GET_SMSCODE_FROM.LOGIN)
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
            // Trace from 60: the first run shows 59s, and each later run, one second apart, lowers
            // the count by one. The run that reaches 0 shows 0s, and the run a second after that
            // re-enables the button with 发送, so the countdown takes about 61 runs.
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
        // Drops every pending tick on this handler, so no runnable touches the views after the
        // activity is destroyed.
        mGetCodeHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

}
