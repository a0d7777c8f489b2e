/*
 * Feeds a BaseBannerAdapter pages that are each a fresh inflation of one fixed activity layout,
 * built the same way for every BannerBean item.
 */
package com.torvevel.lyprint.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.core.base.BaseBannerAdapter;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.home.bean.BannerBean;

import java.util.List;

public class ActivityAdapter extends BaseBannerAdapter<BannerBean> {
    public ActivityAdapter(Context context, List<BannerBean> list, ViewPager viewPager) {
        super(context, list, viewPager);
    }

    @Override
    public View getView(BannerBean item, int pos) {
        // With a null root, the layout's own root layout params are dropped.
        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_activity_item,null,false);
    }
}
