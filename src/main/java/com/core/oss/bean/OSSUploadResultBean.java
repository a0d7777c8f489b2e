/*
 * Outcome of one upload, fixed at construction: remote address, source path and a success flag.
 */
package com.core.oss.bean;

/**
 * 上传结果，失败时url为null
 */
public class OSSUploadResultBean {
    private String url;
    private String localPath;
    private boolean success;

    public OSSUploadResultBean(String url, String localPath, boolean success) {
        this.url = url;
        this.localPath = localPath;
        this.success = success;
    }
}
