/*
 * Passes a prepared list of page views to BaseViewPagerAdapter, adding no behavior of its own.
 */
package com.torvevel.lyprint.ui.home.adapter;

import android.view.View;

import com.core.base.BaseViewPagerAdapter;

import java.util.List;

public class PrintPreviewPicAdapter extends BaseViewPagerAdapter{

    public PrintPreviewPicAdapter(List<View> views) {
        super(views);
    }
}
