/*
 * Holds one banner or promotion entry: picture URL, jump type and jump target.
 */
package com.torvevel.lyprint.ui.home.bean;

/**
 * 轮播图/活动。jumpType 100 表示不跳转，其余按 jumpVal 跳转。
 */
public class BannerBean {
    private String pic;
    private int jumpType;
    private String jumpVal;

    public String getPic() {
        return pic;
    }

    public int getJumpType() {
        return jumpType;
    }

    public String getJumpVal() {
        return jumpVal;
    }
}
