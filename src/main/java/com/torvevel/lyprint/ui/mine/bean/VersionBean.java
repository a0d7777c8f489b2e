/*
 * Holds one channel's version string and download URL, as returned by the version check.
 */
package com.torvevel.lyprint.ui.mine.bean;

/**
 * 版本信息。App 渠道的 version 形如 "1.0.1"，固件渠道 "firmware" 为整数。
 */
public class VersionBean {
    private String channelName;
    private String version;
    private String url;

    public String getChannelName() {
        return channelName;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
