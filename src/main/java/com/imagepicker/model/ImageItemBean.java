package com.imagepicker.model;

/**
 * 相册中的一张图片；name 和 path 都为空时表示拍照入口
 */
public class ImageItemBean {
    public String name;
    public String path;
}
