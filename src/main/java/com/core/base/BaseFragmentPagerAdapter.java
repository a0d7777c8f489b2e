/*
 * Gives FragmentPagerAdapter a fixed list of fragments, with optional titles looked up at the same
 * position.
 */
package com.core.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Fragment分页适配器，页标题取titles
 * 使用setUserVisibleHint方式，切换页面时CoreFragment回调onUserVisible
 */
public class BaseFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<? extends Fragment> fragments;
    private String[] titles;

    public BaseFragmentPagerAdapter(FragmentManager fm, List<? extends Fragment> fragments, String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so getItem is never reached with it.
        return fragments == null ? 0 : fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles may be null or shorter than the fragment list. A position past the end, such as
        // position 2 with two titles, gets no title instead of an index error.
        return titles != null && position < titles.length ? titles[position] : null;
    }
}
