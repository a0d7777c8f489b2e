/*
 * Starts every Glide request from the application context, so loads are not tied to an activity or
 * fragment lifecycle. The load variants differ only in the transformation and placeholder they
 * apply before loading into the given ImageView.
 */
package com.core.widget.imageloader;

import android.widget.ImageView;

import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

/**
 * 图片加载（Glide，绑定Application）
 */
public class CoreImageLoader {

    public static RequestManager glide() {
        return Glide.with(Utils.getApp());
    }

    public static void load(String url, ImageView imageView) {
        glide().load(url).into(imageView);
    }

    /**
     * 圆形图片，如头像
     */
    public static void loadCirecle(String url, int placeholder, ImageView imageView) {
        // The same placeholder drawable is shown while loading and when the load fails.
        glide().load(url)
                .apply(RequestOptions.circleCropTransform().placeholder(placeholder).error(placeholder))
                .into(imageView);
    }

    /**
     * 圆角图片
     * @param radius 圆角半径，px
     */
    public static void loadRoundedCorners(String url, int radius, ImageView imageView) {
        // Glide's RoundedCorners rejects a radius of 0 or less, and no placeholder or error image
        // is set for this variant.
        glide().load(url)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(radius)))
                .into(imageView);
    }
}
