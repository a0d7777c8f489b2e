/*
 * Shows the signed-in user's account page: ID label, code id, phone number, password state and the
 * WeChat, Weibo and QQ bindings. init loads the cached account list stored as JSON under
 * "ACCOUNT_INFO", and each onResume draws it through initAccountInfo. bind and unbind call
 * AuthService. On success they change that same in-memory list, write it back under the same key,
 * and redraw. The phone and password buttons send the displayed number on to other screens.
 */
package com.auth.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.auth.R;
import com.auth.api.AuthService;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.tellenex.bean.AccountInfoBean;
import com.tellenex.bean.ThirdPartUserInfo;
import com.tellenex.bean.UserBean;
import com.core.CoreConstants;
import com.core.base.CoreActivity;
import com.core.base.CoreApplication;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreJsonUtil;
import com.core.widget.TitleBar;
import com.router.Router;

import io.reactivex.disposables.Disposable;

import java.util.List;

@Route(path = "/auth/accountinfo")
public class AccountInfoActivity extends CoreActivity implements View.OnClickListener {

    /**
     * This text, shown in the hint color, marks any third-party row that has no matching entry.
     */
    private static final String unBindStr = "未绑定";
    private TitleBar titleBar;
    private TextView textIdName;
    private TextView textCodeId;
    private TextView btnUpdateMobile;
    private TextView textMobile;
    private TextView btnSetPassword;
    private TextView textWxName;
    private TextView textWeiboName;
    private TextView textQqName;
    private String idName;
    private AuthService authService = new AuthService();
    /**
     * Holds one entry per login way, such as "bymobile" or "byqq". It is read once in init, then
     * changed in place by bind and unbind before each write-back.
     */
    private List<AccountInfoBean> accountInfoBeanList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_info;
    }

    @Override
    public void initView() {
        titleBar = findViewById(R.id.title_bar);
        textIdName = findViewById(R.id.text_id_name);
        textCodeId = findViewById(R.id.text_code_id);
        btnUpdateMobile = findViewById(R.id.btn_update_mobile);
        textMobile = findViewById(R.id.text_mobile);
        btnSetPassword = findViewById(R.id.btn_set_password);
        textWxName = findViewById(R.id.text_wx_name);
        textWeiboName = findViewById(R.id.text_weibo_name);
        textQqName = findViewById(R.id.text_qq_name);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // The listener registered for these views, including the title bar's left view, is this
        // activity's onClick.
        RxViewHelper.setRxViewClicks(this, btnUpdateMobile, btnSetPassword, textQqName, textWeiboName, textWxName,
                titleBar.getLeftView());
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The "ID" default applies only when extras exist but have no "idName". With no extras
            // at all, the label keeps its layout text.
            idName = bundle.getString("idName", "ID");
            textIdName.setText(idName);
        }
        // The list comes from prefs only here. Later resumes redraw from memory and do not read
        // the stored JSON again.
        accountInfoBeanList = CoreJsonUtil.toList(CoreApplication.sp().getString("ACCOUNT_INFO"), AccountInfoBean.class);
        UserBean userBean = CoreApplication.getCurrentUser();
        // This line dereferences the current user directly, so a signed-in user must exist before
        // the page opens.
        textCodeId.setText(userBean.getCodeId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every resume, so bind and unbind results and the first load all pass through
        // one rendering path.
        initAccountInfo();
    }

    /**
     * 按登录方式刷新手机号、密码状态和第三方账号的显示
     */
    private void initAccountInfo() {
        // A null list returns early and leaves every row as laid out. An empty one still resets
        // the third-party rows to unbound.
        if (accountInfoBeanList == null) {
            return;
        }
        AccountInfoBean bean_wx = null;
        AccountInfoBean bean_sina = null;
        AccountInfoBean bean_qq = null;
        // The phone entry is drawn at once. Each third-party entry is remembered, and a later
        // entry with the same login way replaces an earlier one. Unknown login ways are skipped,
        // and a null login way throws NullPointerException from the string switch.
        for (AccountInfoBean bean : accountInfoBeanList) {
            String loginway = bean.getLoginway();
            switch (loginway) {
                case "bymobile":
                    textMobile.setText(bean.getName());
                    // Depending on whether a password is set, the button shows either "修改" in the
                    // primary color or "未设置" in the hint color.
                    if (bean.getIsSetupPwd() == CoreConstants.BOOLEAN.TRUE) {
                        btnSetPassword.setText("修改");
                        btnSetPassword.setTextColor(getResources().getColor(R.color.colorPrimary));
                    } else {
                        btnSetPassword.setText("未设置");
                        btnSetPassword.setTextColor(getResources().getColor(R.color.text_hint));
                    }
                    break;
                case "byweixin":
                    bean_wx = bean;
                    break;
                case "bysina":
                    bean_sina = bean;
                    break;
                case "byqq":
                    bean_qq = bean;
                    break;
            }
        }
        // A row whose login way did not appear gets null here, so it is drawn as unbound.
        setThirdPartAccountItem(textWxName, bean_wx);
        setThirdPartAccountItem(textWeiboName, bean_sina);
        setThirdPartAccountItem(textQqName, bean_qq);
    }

    private void setThirdPartAccountItem(TextView textView, AccountInfoBean bean) {
        // ObjectUtils.isEmpty treats null as empty, which is how a missing binding ends up in the
        // unbound state.
        if (ObjectUtils.isEmpty(bean)) {
            textView.setTextColor(getResources().getColor(R.color.text_hint));
            textView.setText(unBindStr);
        } else {
            textView.setTextColor(getResources().getColor(R.color.text_title));
            textView.setText(bean.getName());
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The title bar's left id is checked first, and a match closes the page.
        if (titleBar.getTitleLeftId() == viewId) {
            finish();
        } else if (R.id.btn_update_mobile == viewId) {//修改手机
            // Passes whatever the phone TextView shows. With no "bymobile" entry, that is still
            // the text from the layout.
            Router.build("/auth/verifymobile")
                    .withString("mobile", textMobile.getText().toString())
                    .navigation();
        } else if (R.id.btn_set_password == viewId) {//设置密码
            Router.build("/auth/updatepassword")
                    .withString("mobile", textMobile.getText().toString())
                    .navigation();
        }
    }

    /**
     * 解除第三方账号绑定
     */
    private void unbind(ThirdPartUserInfo thirdPartUserInfo) {
        // The spinner stays up until onSuccess or onFail dismisses it. The subscription is passed
        // to addDisposable.
        showProgress("正在解除绑定...");
        authService.unbindAccount(
                thirdPartUserInfo.getLoginway(),
                thirdPartUserInfo.getUnionid(),
                thirdPartUserInfo.getOpenid())
                .subscribe(new ResponseSubscriber<CoreResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(CoreResponse response) {
                        dismissProgress();
                        if (response.isSuccess()) {
                            ToastUtils.showShort("解绑成功");
                            // Removes this login way's entry from the list, and the returned bean
                            // is not used. The shorter list is then saved and redrawn, so the row
                            // shows as unbound.
                            getAccountInfoByLoginWay(thirdPartUserInfo.getLoginway());
                            CoreApplication.spPut("ACCOUNT_INFO", accountInfoBeanList);
                            initAccountInfo();
                        } else {
                            String errorMsg = response.getHead().getMsg();
                            if (ObjectUtils.isEmpty(errorMsg)) {
                                // When the server message is empty, the return code is shown
                                // instead. For example, an empty message with ret 1002 shows
                                // "未知错误：1002".
                                errorMsg = "未知错误：" + response.getHead().getRet();
                            }
                            ToastUtils.showShort(errorMsg);
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // A transport failure only hides the spinner. Unlike bind, it shows no
                        // toast.
                        dismissProgress();
                    }
                });
    }

    /**
     * 绑定第三方账号
     */
    private void bind(ThirdPartUserInfo thirdPartUserInfo) {
        showProgress("正在绑定...");
        // No SMS code is collected on this page, so an empty string goes out as validatorcode.
        authService.bindAccount(
                thirdPartUserInfo.getAccount(),
                thirdPartUserInfo.getLoginway(),
                "",
                thirdPartUserInfo.getName(),
                thirdPartUserInfo.getUnionid(),
                thirdPartUserInfo.getOpenid())
                .subscribe(new ResponseSubscriber<CoreResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(CoreResponse response) {
                        dismissProgress();
                        if (response.isSuccess()) {
                            ToastUtils.showShort("绑定成功");
                            // The new entry is appended without removing an older one for the same
                            // login way. Because initAccountInfo keeps the last entry per login
                            // way, the new name is the one shown.
                            AccountInfoBean accountInfo = new AccountInfoBean();
                            accountInfo.setName(thirdPartUserInfo.getName());
                            accountInfo.setLoginway(thirdPartUserInfo.getLoginway());
                            accountInfo.setAccount(thirdPartUserInfo.getAccount());
                            accountInfoBeanList.add(accountInfo);
                            CoreApplication.spPut("ACCOUNT_INFO", accountInfoBeanList);
                            initAccountInfo();
                        } else {
                            ToastUtils.showShort(response.getHead().getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        dismissProgress();
                        ToastUtils.showShort("绑定失败");
                    }
                });
    }

    //统一获取 accountinfobean 同时将这个bean在list里删掉
    private AccountInfoBean getAccountInfoByLoginWay(String unbindLoginWay) {
        // Returns the first entry whose login way matches, after removing it from the list. If
        // nothing matches, or the list is null or empty, it returns a new empty bean and never
        // null. For example, with [bymobile, byqq] and "byqq", the list becomes [bymobile]; with
        // "byweixin", the list is unchanged. An entry with a null login way makes equals throw
        // NullPointerException.
        AccountInfoBean ret_bean = null;
        if (ObjectUtils.isEmpty(accountInfoBeanList)) {
            return new AccountInfoBean();
        }
        for (AccountInfoBean bean : accountInfoBeanList) {
            if (bean.getLoginway().equals(unbindLoginWay)) {
                ret_bean = bean;
                break;
            }
        }
        if (!ObjectUtils.isEmpty(ret_bean)) {
            accountInfoBeanList.remove(ret_bean);
        } else {
            ret_bean = new AccountInfoBean();
        }
        return ret_bean;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
