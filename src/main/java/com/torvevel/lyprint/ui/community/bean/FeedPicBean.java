/*
 * Holds one picture URL of a feed.
 */
package com.torvevel.lyprint.ui.community.bean;

/**
 * 动态图片
 */
public class FeedPicBean {
    private String pic;

    public String getPic() {
        return pic;
    }
}
