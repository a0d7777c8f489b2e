/*
 * Profile data for a user. The identity fields have getters only, while the follow state and
 * shield flag also have setters so they can change after loading.
 */
package com.tellenex.bean;

/**
 * 用户信息
 */
public class UserBean {
    private String userId;
    private String codeId;
    private String nickName;
    private String userPic;
    private String sex;
    /**
     * 关注状态：0 未关注，1 已关注，2 互相关注
     */
    private int isFriend;
    /**
     * 是否已屏蔽：0 否，1 是
     */
    private int isShield;

    public String getUserId() {
        return userId;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getUserPic() {
        return userPic;
    }

    public String getSex() {
        return sex;
    }

    public int getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public int getIsShield() {
        return isShield;
    }

    /**
     * AppApiService.shieldUser sends the same 0 or 1 encoding.
     */
    public void setIsShield(int isShield) {
        this.isShield = isShield;
    }
}
