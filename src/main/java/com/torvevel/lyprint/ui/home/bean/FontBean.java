/*
 * Holds one downloadable font's display name, icon URL and file URL.
 */
package com.torvevel.lyprint.ui.home.bean;

/**
 * 可下载字体，url 的文件名即本地字体文件名
 */
public class FontBean {
    private String name;
    private String icon;
    private String url;

    public String getName() {
        return name;
    }

    /**
     * Only the name has a setter, so it can be changed after parsing.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }
}
