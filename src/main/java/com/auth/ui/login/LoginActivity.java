/*
 * Login screen, routed at /auth/login, with several sign-in paths. A UMVerify one-key carrier
 * login starts automatically from init. SMS-code and password login are public methods that the
 * hosted tab fragments can call, and WeChat login runs through UMShareAPI. Every path ends in an
 * AuthService call whose result reaches a ResponseSubscriber from getLoginResponse, tagged with a
 * login way string. On success the tokens and user are stored in CoreApplication and /app/main is
 * opened; on failure the error is shown as a toast.
 */
package com.auth.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.auth.R;
import com.auth.api.AuthService;
import com.auth.ui.config.AuthPageConfig;
import com.auth.ui.config.BaseUIConfig;
import com.auth.ui.login.fragment.PasswordLoginFragment;
import com.auth.ui.login.fragment.QuickLoginFragment;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.tellenex.bean.ThirdPartUserInfo;
import com.tellenex.bean.UserBean;
import com.tellenex.bean.UserLoginBean;
import com.core.base.BaseFragmentPagerAdapter;
import com.core.base.CoreActivity;
import com.core.base.CoreApplication;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.core.widget.TabEntity;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.router.Router;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.umverify.UMVerifyHelper;
import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.model.UMTokenRet;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Route(path = "/auth/login")
public class LoginActivity extends CoreActivity implements View.OnClickListener {
    private CommonTabLayout registerLoginTabs;
    private ViewPager viewpager;
    private View viewWxLogin;

    /**
     * Phone number for SMS and password login. It starts empty and changes only through setMobile.
     */
    private String mobile="";

    /**
     * Tab order must match the fragment order added in init, because tab positions and pager
     * positions are used interchangeably by the two listeners.
     */
    private String[] mTabTitles = {"快速登录", "密码登录"};

    /**
     * 页面配置管理
     */
    private AuthPageConfig mUIConfig;


    private AuthService authService = new AuthService();


    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        registerLoginTabs = findViewById(R.id.register_login_tabs);
        viewpager = findViewById(R.id.viewpager);
        viewWxLogin = findViewById(R.id.view_wx_login);
    }

    @Override
    protected void setListener() {
        // Registers the WeChat button's click subscription with the activity's disposables;
        // onClick handles the view_wx_login id.
        addDisposables(RxViewHelper.setRxViewClicks(this, viewWxLogin));
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);


        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
        List<Fragment> fragmentList = new ArrayList<>();
        // Creates one TabEntity per title with both icon ids set to 0.
        for (int i = 0; i < mTabTitles.length; i++) {
            tabEntities.add(new TabEntity(mTabTitles[i], 0, 0));
        }
        registerLoginTabs.setTabData(tabEntities);
        //加载快速登录和密码登录页面
        fragmentList.add(QuickLoginFragment.newInstance());


        // Pager position 0 is QuickLoginFragment and position 1 is PasswordLoginFragment, in step
        // with mTabTitles.
        fragmentList.add(PasswordLoginFragment.newInstance());
        viewpager.setAdapter(new BaseFragmentPagerAdapter(getSupportFragmentManager(), fragmentList, mTabTitles));
        //添加监听
        registerLoginTabs.setOnTabSelectListener(getTabSelectListener());
        // Each listener drives the other widget, so selecting a tab moves the pager and swiping
        // the pager moves the tab.
        viewpager.addOnPageChangeListener(getPageChangeListener());
        viewpager.setCurrentItem(0);
        // Runs last, after tabs and pages exist, so the one-key page is requested as soon as the
        // screen is set up.
        sdkInit();
    }




    /**
     * The listener is built before getInstance because it is passed in there. The page config is
     * then applied before getLoginToken opens the page.
     */
    public void sdkInit() {
        mTokenResultListener = new UMTokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                // 关闭加载提示
                mPhoneNumberAuthHelper.hideLoginLoading();
                try {
                    UMTokenRet umTokenRet = UMTokenRet.fromJson(ret);
                    // Only codes 600001 and 600000 are acted on, and any other code is ignored.
                    // 600001 triggers checkEnvAvailable(1), and 600000 carries the token sent to
                    // the server.
                    if ("600001".equals(umTokenRet.getCode())) {
                        mPhoneNumberAuthHelper.checkEnvAvailable(1);
                    }

                    if ("600000".equals(umTokenRet.getCode())) {

                        onKeyLogin(umTokenRet.getToken());
                    }
                } catch (Exception e) {
                    // A response that cannot be parsed is only printed, and the loading indicator
                    // has already been hidden above.
                    e.printStackTrace();
                }
            }

            @Override
            public void onTokenFailed(String ret) {
                // Hides progress, closes the SDK page and releases the config, which leaves this
                // activity's own login tabs on screen.
                dismissProgress();
                mPhoneNumberAuthHelper.quitLoginPage();
                mUIConfig.release();
            }
        };

// 创建授权实例
        mPhoneNumberAuthHelper = UMVerifyHelper.getInstance(this, mTokenResultListener);

// 设置SDK密钥
        mPhoneNumberAuthHelper.setAuthSDKInfo("YOUR_AUTH_SDK_SECRET");

        mPhoneNumberAuthHelper.setAuthListener(mTokenResultListener);
        // Keeps the returned AuthPageConfig so loginSuccess, onTokenFailed and onResume can reach
        // it later.
        mUIConfig = BaseUIConfig.init(this, mPhoneNumberAuthHelper);
        mUIConfig.configAuthPage();
        // Requests the token with a 5000 ms timeout, and the result arrives in
        // mTokenResultListener.
        mPhoneNumberAuthHelper.getLoginToken(this, 5000);

    }

    private void onKeyLogin(String token) {
        showProgress("登录中...");
        // One-key login reports the login way "bymobile", the same value used for SMS and password
        // login.
        authService.oneKeyLogin(token)
                .subscribe(getLoginResponse("bymobile"));
    }


    /**
     * 快速登录和密码登录的tab切换
     */
    private OnTabSelectListener getTabSelectListener() {
        return new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewpager.setCurrentItem(position);
            }

            // Reselecting the current tab does nothing.
            @Override
            public void onTabReselect(int position) {

            }
        };
    }

    private ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                registerLoginTabs.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }


    @Override
    public void onClick(View v) {

        // Only the WeChat view is handled, and clicks from any other view are ignored.
        if (v.getId() == R.id.view_wx_login) {
            authLogin(SHARE_MEDIA.WEIXIN);
        }
    }


    /**
     * 授权登录
     */
    private void authLogin(SHARE_MEDIA platform) {
        // Returns silently when CoreUtil.isInstall reports that the platform app is missing, so no
        // progress or error is shown.
        if (!CoreUtil.isInstall(this, platform)) return;
        // Deletes the stored authorization for the platform first, so fetching the user info
        // starts from a new authorization.
        UMShareAPI.get(this).deleteOauth(this, platform, null);
        UMShareAPI.get(this).getPlatformInfo(this, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                LogUtils.e("onStart");
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> map) {
                LogUtils.e("onComplete： " + action);
                // Only a completed authorization goes on to the server. onError and onCancel just
                // log, and no progress dialog is open yet in those cases.
                thirdPartLogin(platform, map);

            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                LogUtils.e("onError: " + action);
                t.printStackTrace();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                LogUtils.e("onCancel：" + action);
            }
        });
    }

    private ThirdPartUserInfo thirdPartUserInfo;


    /**
     * 第三方登录
     */
    private void thirdPartLogin(SHARE_MEDIA platform, Map<String, String> map) {

        // Maps platform to login way: WEIXIN gives "byweixin", SINA gives "bysina", and any other
        // platform falls back to "byqq".
        String loginWay = "byqq";
        if (platform == SHARE_MEDIA.WEIXIN) loginWay = "byweixin";
        else if (SHARE_MEDIA.SINA == platform) loginWay = "bysina";
        // The user data map is wrapped and kept in a field before it is sent to loginByThirdPart.
        thirdPartUserInfo = new ThirdPartUserInfo(map);
        thirdPartUserInfo.setLoginway(loginWay);
        showProgress("登录中...");
        authService.loginByThirdPart(thirdPartUserInfo)
                .subscribe(getLoginResponse(loginWay));
    }


    /**
     * Set to true by smsCodeLogin and passwordLogin and cleared by every success or failure,
     * including the one-key and third-party responses.
     */
    private boolean isLogining;

    /**
     * Uses the stored mobile, which is still "" if setMobile was never called.
     */
    public void smsCodeLogin(String smsCode) {
        isLogining = true;
        showProgress("登录中...");
        authService.loginBySmsCode(getMobile(), smsCode)
                .subscribe(getLoginResponse("bymobile"));
    }

    public void passwordLogin(String password) {
        isLogining = true;
        showProgress("登录中...");

        authService.loginByPassword(getMobile(), password)
                .subscribe(getLoginResponse("bymobile"));
    }

    /**
     * Each request gets a new subscriber that captures loginType for loginSuccess. Its disposable
     * is added to the activity so the request can be disposed along with it.
     */
    private ResponseSubscriber<UserLoginBean> getLoginResponse(String loginType) {
        return new ResponseSubscriber<UserLoginBean>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                addDisposable(disposable);

            }

            @Override
            public void onSuccess(UserLoginBean responseBody) {
                loginSuccess(responseBody, loginType);
            }

            @Override
            public void onFail(int code, String error) {
                loginFail(code, error);
            }
        };
    }


    private void loginSuccess(UserLoginBean responseBody, String loginWay) {
        isLogining = false;
        dismissProgress();
        // Releases the one-key page config when one exists, whichever login path succeeded.
        if (ObjectUtils.isNotEmpty(mUIConfig)) {
            mUIConfig.release();
        }
        responseBody.getAccountStatusDto();
        // Assumes the response has non-null user info and token DTOs; if either is null, the
        // getters below throw before anything is stored.
        UserBean userBean = responseBody.getUserInfoDto();
        CoreApplication.setToken(responseBody.getTokenDto().getAccesstoken());
        CoreApplication.setRefreshToken(responseBody.getTokenDto().getRefreshtoken());
        CoreApplication.setUserId(userBean.getUserId());
        CoreApplication.setLoginWay(loginWay);
        CoreApplication.setUser(userBean);
        //手机号绑定信息
        CoreApplication.spPut("ACCOUNT_INFO", responseBody.getAccountInfoDto());

        // The main screen is opened first, and then ActivityUtils.finishAllActivities is called.
        Router.navigation("/app/main");
        ActivityUtils.finishAllActivities();
    }


    private void loginFail(int code, String error) {
        dismissProgress();
        isLogining = false;
        // The server's error text is shown to the user and also logged. The code is not used.
        ToastUtils.showShort(error);
        LogUtils.e(error);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to UMShareAPI, which is how the WeChat authorization reaches
        // the UMAuthListener in authLogin.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 禁用侧滑
     */
    @Override
    protected boolean swipeBackEnable() {
        return false;
    }


    /**
     * Both fields are assigned in sdkInit, which init calls.
     */
    private UMVerifyHelper mPhoneNumberAuthHelper;
    private UMTokenResultListener mTokenResultListener;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relies on init having run sdkInit, which sets mUIConfig, before the first onResume.
        mUIConfig.onResume();
    }
}
