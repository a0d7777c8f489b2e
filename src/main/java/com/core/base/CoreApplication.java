/*
 * Keeps the application instance, starts the utility library, and wraps the default SPUtils store
 * for login data: token, refresh token, user id, login way and the user object. The user object is
 * stored as JSON and parsed back on read. The tokenInvalid flag lives only in memory;
 * RxSchedulersHelper.handleResult raises it, and saving a new token clears it.
 */
package com.core.base;

import android.app.Application;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.core.CoreConstants;
import com.core.util.CoreJsonUtil;
import com.tellenex.bean.UserBean;

/**
 * 基础Application，登录信息存放在默认SPUtils中（与CoreConstants.BaseUrl读取域名的是同一个）
 */
public class CoreApplication extends Application {
    private static CoreApplication instance;
    /**
     * 上次请求返回token无效(ret 2/3)时为true，下次请求前先刷新token
     */
    private static boolean tokenInvalid;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned in onCreate, so getInstance returns null until the application has been
        // created.
        instance = this;
        Utils.init(this);
    }

    public static CoreApplication getInstance() {
        return instance;
    }

    public static SPUtils sp() {
        return SPUtils.getInstance();
    }

    /**
     * 非String的值以JSON保存，读取时用CoreJsonUtil解析
     */
    public static void spPut(String key, Object value) {
        // Strings are stored as they are and everything else as JSON. For example, a UserBean
        // becomes JSON text that getCurrentUser parses back into a UserBean.
        sp().put(key, value instanceof String ? (String) value : CoreJsonUtil.toString(value));
    }

    public static String getToken() {
        return sp().getString(CoreConstants.SPKEY.TOKEN);
    }

    public static void setToken(String token) {
        sp().put(CoreConstants.SPKEY.TOKEN, token);
        // A newly saved token clears the flag raised by a ret 2 or 3 response.
        tokenInvalid = false;
    }

    public static void setRefreshToken(String refreshToken) {
        sp().put(CoreConstants.SPKEY.REFRESH_TOKEN, refreshToken);
    }

    public static boolean isTokenInvalid() {
        return tokenInvalid;
    }

    public static void setTokenInvalid(boolean invalid) {
        tokenInvalid = invalid;
    }

    public static void setUserId(String userId) {
        sp().put(CoreConstants.SPKEY.USERID, userId);
    }

    public static String getCurrentUserId() {
        return sp().getString(CoreConstants.SPKEY.USERID);
    }

    public static void setLoginWay(String loginWay) {
        sp().put(CoreConstants.SPKEY.LOGINWAY, loginWay);
    }

    public static void setUser(UserBean user) {
        spPut(CoreConstants.SPKEY.USERINFO, user);
    }

    /**
     * 未登录时为null
     */
    public static UserBean getCurrentUser() {
        return CoreJsonUtil.toObject(sp().getString(CoreConstants.SPKEY.USERINFO), UserBean.class);
    }
}
