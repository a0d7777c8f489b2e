/*
 * Getter and setter holder for one bound login account, with its account, login way, display name
 * and password flag, and no logic.
 */
package com.tellenex.bean;

/**
 * 账号绑定信息，以JSON列表保存在SP "ACCOUNT_INFO"
 */
public class AccountInfoBean {
    private String account;
    /**
     * 登录方式，取值参考 CoreConstants.LOGINWAY
     */
    private String loginway;
    private String name;
    /**
     * 是否已设置密码：1 是
     */
    private int isSetupPwd;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getLoginway() {
        return loginway;
    }

    public void setLoginway(String loginway) {
        this.loginway = loginway;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A new instance holds 0, so a password counts as set only once the value is 1.
     */
    public int getIsSetupPwd() {
        return isSetupPwd;
    }

    public void setIsSetupPwd(int isSetupPwd) {
        this.isSetupPwd = isSetupPwd;
    }
}
