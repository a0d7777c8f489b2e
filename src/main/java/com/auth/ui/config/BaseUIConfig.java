package com.auth.ui.config;

import android.app.Activity;

import com.umeng.umverify.UMVerifyHelper;

/**
 * 一键登录授权页配置的基类
 */
public abstract class BaseUIConfig implements AuthPageConfig {
    protected Activity mContext;
    protected UMVerifyHelper mAuthHelper;

    public BaseUIConfig(Activity context, UMVerifyHelper authHelper) {
        mContext = context;
        mAuthHelper = authHelper;
    }

    /**
     * The login page uses the custom layout page.
     */
    public static AuthPageConfig init(Activity context, UMVerifyHelper authHelper) {
        return new CustomXmlConfig(context, authHelper);
    }

    @Override
    public void onResume() {
    }

    /**
     * Drops the page registrations and the token listener, so a released page gets no more results.
     */
    @Override
    public void release() {
        mAuthHelper.setAuthListener(null);
        mAuthHelper.removeAuthRegisterXmlConfig();
        mAuthHelper.removeAuthRegisterViewConfig();
    }
}
