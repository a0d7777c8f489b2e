/*
 * Reports a change in whether the current user follows another user, keyed by that user's id.
 */
package com.torvevel.lyprint.ui.home.bean;

/**
 * 关注状态变化，status 0-未关注 1-已关注 2-互相关注
 */
public class AttentionStatusBean {
    private String userId;
    private int status;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
