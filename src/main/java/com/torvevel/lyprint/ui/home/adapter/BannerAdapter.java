/*
 * Turns each BannerBean into an image page for a BaseBannerAdapter, loading its picture through
 * CoreImageLoader and handing the item's jump value to CommonUtils on tap.
 */
package com.torvevel.lyprint.ui.home.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.core.base.BaseBannerAdapter;
import com.core.widget.imageloader.CoreImageLoader;
import com.torvevel.lyprint.ui.home.bean.BannerBean;
import com.torvevel.lyprint.utils.CommonUtils;

import java.util.List;

public class BannerAdapter extends BaseBannerAdapter<BannerBean> {
    public BannerAdapter(Context context, List<BannerBean> list, ViewPager viewPager) {
        super(context, list, viewPager);
    }

    @Override
    public View getView(BannerBean item, int pos) {
        ImageView imageView = new ImageView(getContext());
        // FIT_XY stretches the picture to the page size without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        CoreImageLoader.load(item.getPic(),imageView);
        imageView.setOnClickListener(view ->{
            // Items with jump type 100 show their picture but ignore taps; any other type passes
            // its jump value to jumpPage.
            if(item.getJumpType() != 100){
                CommonUtils.jumpPage(item.getJumpVal(),"");
            }
        });
        return imageView;
    }
}
