/*
 * Holds a name, a preview image resource id and a GPUImage filter, all set once in the
 * constructor. getFilter returns the same filter object every time rather than a new one.
 */
package com.imagepicker.model;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * 滤镜项：名称、缩略图和滤镜（为空表示原图）
 */
public class ImageFilterBean {
    private String name;
    private int resId;
    private GPUImageFilter filter;

    public ImageFilterBean(String name, int resId, GPUImageFilter filter) {
        this.name = name;
        this.resId = resId;
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }
}
