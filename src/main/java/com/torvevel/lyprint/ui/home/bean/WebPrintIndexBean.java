/*
 * Holds one web print entry: its icon, display name and page URL.
 */
package com.torvevel.lyprint.ui.home.bean;

/**
 * 网页打印入口
 */
public class WebPrintIndexBean {
    private String icon;
    private String name;
    private String url;

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
