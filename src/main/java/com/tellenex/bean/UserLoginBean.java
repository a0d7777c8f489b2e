/*
 * Groups the parts of a login result as a plain holder with getters and setters: user profile, a
 * list of account entries, account status and token.
 */
package com.tellenex.bean;

import java.util.List;

public class UserLoginBean {
    private UserBean userInfoDto;
    /**
     * The list of account entries; it stays null until set.
     */
    private List<AccountInfoBean> accountInfoDto;
    private AccountStatusBean accountStatusDto;
    private TokenBean tokenDto;

    public UserBean getUserInfoDto() {
        return userInfoDto;
    }

    public void setUserInfoDto(UserBean userInfoDto) {
        this.userInfoDto = userInfoDto;
    }

    public List<AccountInfoBean> getAccountInfoDto() {
        return accountInfoDto;
    }

    public void setAccountInfoDto(List<AccountInfoBean> accountInfoDto) {
        this.accountInfoDto = accountInfoDto;
    }

    public AccountStatusBean getAccountStatusDto() {
        return accountStatusDto;
    }

    public void setAccountStatusDto(AccountStatusBean accountStatusDto) {
        this.accountStatusDto = accountStatusDto;
    }

    public TokenBean getTokenDto() {
        return tokenDto;
    }

    public void setTokenDto(TokenBean tokenDto) {
        this.tokenDto = tokenDto;
    }
}
