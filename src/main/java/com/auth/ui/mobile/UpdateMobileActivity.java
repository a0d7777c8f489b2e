/*
 * Changes the account's mobile number. The user types a new number, requests an SMS code and
 * submits both through bindAccount with the login way bymobile. setButtonEnabled recomputes the
 * button states on every text change. After each request, a one-second countdown in
 * mGetCodeRunnable, driven by mGetCodeHandler and mGetCodeRefreshTime, locks the send button. When
 * the change succeeds, the account list stored under ACCOUNT_INFO is rewritten so that its
 * bymobile entry carries the new number, and the screen closes.
 */
package com.auth.ui.mobile;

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
 * describe：修改手机号，输入新手机号以及验证码
 */
@Route(path = "/auth/updatemobile")
public class UpdateMobileActivity extends CoreActivity implements View.OnClickListener {

    private TitleBar titleBar;
    private EditText editMobile;
    private EditText editCode;
    private TextView btnCode;
    private Button btnOk;

    /**
     * Countdown in seconds. 60 means no countdown since the last reset, 1 to 59 a running one and
     * 0 a finished one.
     */
    private int mGetCodeRefreshTime = 60;      //获取验证码刷新时间
    /**
     * Built with the no-argument constructor during construction, so the ticks run on that
     * thread's looper alongside the views they update.
     */
    private Handler mGetCodeHandler = new Handler();

    private AuthService authService = new AuthService();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_update_mobile;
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
        // On this screen the title bar's left view is the close button, whereas the bind screen
        // uses the right one.
        RxViewHelper.setRxViewClicks(this, btnCode, btnOk, titleBar.getLeftView());
        editCode.addTextChangedListener(textWatcher);
        editMobile.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            updateMobile();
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
        // As on the bind and verify screens, the tick owns the send button while a countdown runs,
        // so typing must not re-enable it. At 60 or 0 it follows the number check.
        if (mGetCodeRefreshTime == 0 || mGetCodeRefreshTime == 60) {
            btnCode.setEnabled(isMobileSimple);
        }
        // OK needs a number that passes the simple mobile pattern and a non-empty code. Its
        // elevation then becomes 4dp, or 0 when disabled.
        btnOk.setEnabled(isMobileSimple && !isEmpty);
        float elevation = btnOk.isEnabled() ? 4 : 0;
        CoreUtil.setElevationDp(btnOk, elevation);
    }

    /**
     * 修改手机号
     */
    private void updateMobile() {
        showProgress("更换中...");

        String mobile = editMobile.getText().toString();
        String code = editCode.getText().toString();

        // The new number is passed as both the first and the fourth argument, with bymobile as the
        // login way and empty strings for the last two.
        authService.bindAccount(mobile, "bymobile", code, mobile, "", "").subscribe(new ResponseSubscriber<CoreResponse>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                addDisposable(disposable);
            }

            @Override
            public void onSuccess(CoreResponse response) {
                dismissProgress();
                if (response.isSuccess()) {
                    //更换成功，更新本地账号列表（替换手机号）
                    List<AccountInfoBean> accountList = CoreJsonUtil.toList(CoreApplication.sp().getString("ACCOUNT_INFO"), AccountInfoBean.class);
                    // Takes the existing bymobile entry out of the list so that the add below
                    // replaces it rather than duplicating it. For example, [wechat A, bymobile
                    // old] becomes [wechat A] here and [wechat A, bymobile new] after the add.
                    AccountInfoBean accountInfoBean = getMobileAccount(accountList);
                    accountInfoBean.setAccount(mobile);
                    accountInfoBean.setLoginway("bymobile");
                    accountInfoBean.setName(mobile);

                    // The updated entry is appended at the end, so its position in the list can
                    // change.
                    accountList.add(accountInfoBean);
                    CoreApplication.spPut("ACCOUNT_INFO", accountList);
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
     * 从本地账号列表中取出手机号对应的实体（并移出列表），没有则新建
     */
    private AccountInfoBean getMobileAccount(List<AccountInfoBean> accountList) {
        // An empty list yields a fresh bean that belongs to no list, and the caller then appends
        // it as the only bymobile entry.
        if (ObjectUtils.isEmpty(accountList)) {
            return new AccountInfoBean();
        }

        AccountInfoBean accountInfoBean = null;
        // The loop does not break, so with several bymobile entries the last one wins. Only that
        // one is removed below, and any earlier ones stay in the list.
        for (AccountInfoBean bean : accountList) {
            if ("bymobile".equals(bean.getLoginway())) {
                accountInfoBean = bean;
            }
        }

        if (!ObjectUtils.isEmpty(accountInfoBean)) {
            accountList.remove(accountInfoBean);

        } else {
            accountInfoBean = new AccountInfoBean();
        }

        return accountInfoBean;

    }

    /**
     * 获取验证码
     */
    private void getCode() {
        // The countdown starts before the request; a failed request ends it at the next tick. The
        // first tick shows 59s at once.
        mGetCodeRefreshTime = 60;
        mGetCodeHandler.post(mGetCodeRunnable);

        String mobile = editMobile.getText().toString();
        // The code is requested with the LOGIN type, but the picture-check screen below is opened
        // with BIND as its origin.
        authService.getSmsCode(AuthConstant.GET_SMSCODE_FROM.LOGIN, mobile, "").subscribe(new ResponseSubscriber<CoreResponse>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                addDisposable(disposable);
            }

            @Override
            public void onSuccess(CoreResponse response) {
                // A successful send leaves the countdown running. Only onFail resets it, so a
                // refusal reported in the response still locks the button for the full minute.
                if (response.isSuccess()) {
                    return;
                }
                //人机交互验证处理
                int retCode = response.getHead().getRet();
                // Either code sends the user to the picture-check screen with the typed number
                // before the toast below is shown.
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
            // Trace from 60: the first run shows 59s and each later run, one second apart, lowers
            // the count by one. The run that reaches 0 shows 0s, and the next run re-enables the
            // button with 发送.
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
        // Drops every pending tick on this handler, so the countdown never updates the views after
        // destruction.
        mGetCodeHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

}
