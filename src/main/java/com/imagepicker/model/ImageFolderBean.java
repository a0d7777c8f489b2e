/*
 * A plain mutable holder whose three fields the picker fills directly, without accessors.
 */
package com.imagepicker.model;

import java.util.List;

/**
 * 相册文件夹：封面、名称和其中的图片
 */
public class ImageFolderBean {
    public ImageItemBean cover;
    public String name;
    public List<ImageItemBean> images;
}
