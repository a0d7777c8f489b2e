/*
 * Holds an access token and refresh token pair, readable only through getters, with no setters.
 */
package com.tellenex.bean;

/**
 * 登录返回的token
 */
public class TokenBean {
    private String accesstoken;
    private String refreshtoken;

    public String getAccesstoken() {
        return accesstoken;
    }

    public String getRefreshtoken() {
        return refreshtoken;
    }
}
