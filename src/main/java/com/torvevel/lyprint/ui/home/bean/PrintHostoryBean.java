/*
 * Collects one print record for saving to the server. Title has both a getter and a setter. Every
 * other field has only a setter, so nothing in this class reads those fields back.
 */
package com.torvevel.lyprint.ui.home.bean;

import java.util.List;

/**
 * 打印记录。type 1-文档 0-图片；subType 0-本地文件 1-网络文件
 */
public class PrintHostoryBean {
    private String title;
    /**
     * The size is a long, so files larger than 2 GB in bytes still fit.
     */
    private long size;
    private String fileType;
    private int type;
    private int subType;
    private String dataUrl;
    /**
     * Holds a list of URLs, unlike dataUrl, which is a single string.
     */
    private List<String> fileUrls;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public void setFileUrls(List<String> fileUrls) {
        this.fileUrls = fileUrls;
    }
}
