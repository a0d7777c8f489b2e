/*
 * Shows a prebuilt list of views as ViewPager pages. Each view is added to the container when its
 * page is created and removed when the page is destroyed.
 */
package com.core.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * View分页适配器，titles可为空
 */
public class BaseViewPagerAdapter extends PagerAdapter {
    private List<View> views;
    private String[] titles;

    public BaseViewPagerAdapter(List<View> views) {
        this(views, null);
    }

    public BaseViewPagerAdapter(List<View> views, String[] titles) {
        this.views = views;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so instantiateItem is never called with it.
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself as the page key, so identity is enough to match
        // a view to its page.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The same View object serves its position every time, so it is added and removed rather
        // than rebuilt. It must have no other parent when added, or addView throws.
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are optional and may be shorter than the view list. Any position past their end,
        // such as position 3 with three titles, gets null.
        return titles != null && position < titles.length ? titles[position] : null;
    }
}
