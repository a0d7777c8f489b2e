/*
 * Upload target read from JSON, which builds unique object keys under its directory.
 */
package com.core.oss.bean;

import java.util.UUID;

/**
 * OSS上传配置：endPoint、bucket和文件存放目录
 */
public class OSSBean {
    private String endPoint;
    private String bucket;
    private String dir;

    public String getEndPoint() {
        return endPoint;
    }

    public String getBucket() {
        return bucket;
    }

    /**
     * 上传的key：目录 + 随机文件名 + 扩展名，如 feed/xxx.png
     */
    public String getObjectKey(String fileExtension) {
        // A missing or empty dir gives no prefix, and a slash is added only when absent. For
        // example, dir "feed" and extension "png" give "feed/" + 32 hex characters + ".png".
        String prefix = dir == null || dir.isEmpty() ? "" : (dir.endsWith("/") ? dir : dir + "/");
        String suffix = fileExtension == null || fileExtension.isEmpty() ? "" : "." + fileExtension;
        return prefix + UUID.randomUUID().toString().replace("-", "") + suffix;
    }
}
