/*
 * Shows a list of items as ViewPager pages, and subclasses build each page's view in getView. With
 * two or more items the count is effectively endless, each position maps back to an item by
 * modulo, and a runnable started in the constructor moves forward one page every INTERVAL
 * milliseconds until the pager gets another adapter. With zero or one item the count is the real
 * size and no timer runs.
 */
package com.core.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * 轮播图适配器：多于一张时循环显示（position % size），每3秒自动翻页
 */
public abstract class BaseBannerAdapter<T> extends PagerAdapter {
    private static final long INTERVAL = 3000;
    private Context context;
    private List<T> list;
    private ViewPager viewPager;

    /**
     * Reposts itself after every tick, so the single post in the constructor keeps it running, and
     * the adapter check is its only exit. While the pager is detached from its window the page
     * stays put, but the timer keeps ticking.
     */
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // 换了适配器后停止
            if (viewPager.getAdapter() != BaseBannerAdapter.this) {
                return;
            }
            if (viewPager.isAttachedToWindow()) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
            viewPager.postDelayed(this, INTERVAL);
        }
    };

    public BaseBannerAdapter(Context context, List<T> list, ViewPager viewPager) {
        this.context = context;
        this.list = list;
        this.viewPager = viewPager;
        if (getSize() > 1) {
            viewPager.postDelayed(autoScroll, INTERVAL);
        }
    }

    public abstract View getView(T item, int pos);

    public Context getContext() {
        return context;
    }

    private int getSize() {
        return list == null ? 0 : list.size();
    }

    @Override
    public int getCount() {
        // Two or more items report Integer.MAX_VALUE, so swiping forward never reaches an end. For
        // example, 3 items give Integer.MAX_VALUE, 1 item gives 1 and 0 items give 0.
        return getSize() > 1 ? Integer.MAX_VALUE : getSize();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Maps the virtual position back to an item: with 3 items, position 7 gives 7 % 3 = 1.
        // getSize is at least 1 here, because a zero count means the pager never asks for a page.
        int pos = position % getSize();
        View view = getView(list.get(pos), pos);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
