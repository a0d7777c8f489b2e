/*
 * Holds one tutorial's title, cover image URL and content URL.
 */
package com.torvevel.lyprint.ui.mine.bean;

/**
 * 使用教程
 */
public class TutorialBean {
    private String title;
    private String coverUrl;
    private String contentUrl;

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }
}
