/*
 * Holds a user profile from a third-party login, built from a string map and turned into an
 * account name by getAccount. The constructor copies map fields with fallbacks for openid and the
 * access token. loginway, phone and validatorcode start as null and are set only through setters.
 */
package com.tellenex.bean;

import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

public class ThirdPartUserInfo {
    private String unionid;
    private String loginway;
    private String openid;
    private String name;
    private String headpic;
    private String sex;
    private String accesstoken;
    private String phone;
    private String validatorcode;

    /**
     * An absent or empty "openid" falls back to "uid". The token tries "access_token" first, then
     * "accessToken".
     */
    public ThirdPartUserInfo(Map<String, String> data) {
        this.unionid = data.get("uid");
        this.name = data.get("name");
        this.sex = data.get("gender");
        this.headpic = data.get("iconurl");
        this.openid = data.get("openid");
        if (TextUtils.isEmpty(this.openid)) {
            this.openid = this.unionid;
        }
        this.accesstoken = data.get("access_token");
        if (TextUtils.isEmpty(this.accesstoken)) {
            this.accesstoken = data.get("accessToken");
        }
    }

    /**
     * loginway must be set first, or equals is called on null. For example, openid "abc" with
     * "byqq" gives "abc_sadais_qq", and with "byweixin" gives "abc_sadais_wx". replace removes
     * every "by" in the value, not just the prefix.
     */
    public String getAccount() {
        String loginway = this.loginway.equals("byweixin")
            ? "wx" : this.loginway;
        return String.format(Locale.getDefault(), "%s_sadais_%s",
                getOpenid(), loginway.replace("by", ""));
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getLoginway() {
        return loginway;
    }

    public void setLoginway(String loginway) {
        this.loginway = loginway;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadpic() {
        return headpic;
    }

    public void setHeadpic(String headpic) {
        this.headpic = headpic;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getValidatorcode() {
        return validatorcode;
    }

    public void setValidatorcode(String validatorcode) {
        this.validatorcode = validatorcode;
    }

}
