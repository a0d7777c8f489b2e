/*
 * Hosts two feed pages in a ViewPager and keeps a CommonTabLayout in step with it. Tab taps move
 * the pager without animation, and page swipes move the tab highlight, so each side drives the
 * other. The fragment registers with RxBus in onCreate and unregisters in onDestroy, so its
 * subscriber method receives events only while the fragment exists. The title-right view opens the
 * publish route through the router. When the bus later reports a finished post, the fragment
 * switches to the second page and asks that page to reload.
 */
package com.torvevel.lyprint.ui.community.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ObjectUtils;
import com.core.base.BaseFragmentPagerAdapter;
import com.core.base.CoreFragment;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxViewHelper;
import com.core.util.EventStatisticsUtils;
import com.core.widget.TabEntity;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.torvevel.lyprint.R;
import com.router.Router;

import java.util.ArrayList;

/**
 * 首页-动态
 */
public class CommunityFragment extends CoreFragment implements View.OnClickListener {
    private CommonTabLayout tabsFeed;
    private ViewPager viewpager;
    private View titleRight;
    /**
     * Kept so the bus handler can reach the second page. Its order matches the tab titles: index 0
     * is the label feeds, index 1 is the newest-feed list.
     */
    private ArrayList<Fragment> fragments;

    public static CommunityFragment newInstance() {
        return new CommunityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister call in onDestroy so the bus subscription lives exactly as
        // long as the fragment.
        RxBus.register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onUserVisible() {
        super.onUserVisible();
    }

    @Override
    protected void initView() {
        super.initView();
        tabsFeed = findViewById(R.id.tabs_feed);
        viewpager = findViewById(R.id.viewpager);
        titleRight = findViewById(R.id.title_right);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Passes this fragment as the click handler for titleRight, which is why onClick checks
        // for that id.
        RxViewHelper.setRxViewClicks(this, titleRight);
    }

    @Override
    public void init() {
        super.init();
        // Tab data, adapter titles and the fragment list are built in the same order, so position
        // n means the same page in the tab bar, the adapter and fragments.
        tabsFeed.setTabData(getTabs());

        fragments = getFragments();
        viewpager.setAdapter(new BaseFragmentPagerAdapter(getChildFragmentManager(), fragments, getTabTitle()));
        tabsFeed.setOnTabSelectListener(getTabSelectListener());
        viewpager.addOnPageChangeListener(getPageChangeListener());
        tabsFeed.setCurrentTab(0);
        // With only two pages, a limit of 2 keeps both attached instead of letting the pager
        // destroy the one that is off screen.
        viewpager.setOffscreenPageLimit(2);
    }

    private String[] getTabTitle() {
        return new String[]{getString(R.string.hot_feed), getString(R.string.newest_feed)};
    }

    private OnTabSelectListener getTabSelectListener() {
        return new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // False disables the scroll animation. The pager's onPageSelected then sets the
                // tab that is already chosen.
                viewpager.setCurrentItem(position, false);
            }

            @Override
            public void onTabReselect(int position) {

            }
        };
    }

    private ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moves the tab highlight when the user swipes between pages.
                tabsFeed.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    private ArrayList<CustomTabEntity> getTabs() {
        TabEntity hotTab = new TabEntity(getString(R.string.hot_feed), 0, 0);
        TabEntity newestTab = new TabEntity(getString(R.string.newest_feed), 0, 0);
        // Only two entries are added; the capacity of 4 only sizes the backing array.
        ArrayList<CustomTabEntity> list = new ArrayList<>(4);
        list.add(hotTab);
        list.add(newestTab);
        return list;
    }

    private ArrayList<Fragment> getFragments() {
        ArrayList<Fragment> list = new ArrayList<>(2);
        list.add(LabelFeedFragment.newInstance());
        // addFeedCompleted casts index 1 to FeedListFragment, so this slot must keep that type and
        // stay at this position.
        list.add(FeedListFragment.newInstance(FeedListFragment.TYPE_NEWEST, ""));
        return list;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right) {
            EventStatisticsUtils.onEvent("21");
            Router.navigation("/app/feedadd");//发布动态
        }
    }

    /**
     * Runs on the main thread when the bus posts this tag; the payload string is ignored. The page
     * switch and refresh are deferred by 300 ms, posted on the tab view.
     */
    @Subscribe(tags = {@Tag("APP_ADD_FEED_COMPLETED")}, thread = EventThread.MAIN_THREAD)
    public void addFeedCompleted(String str) {
        //刷新最新动态
        tabsFeed.postDelayed(() -> {
            viewpager.setCurrentItem(1);
            // fragments stays null until init has run, so an event arriving earlier only switches
            // the page.
            if (ObjectUtils.isNotEmpty(fragments)) {
                FeedListFragment listFragment = (FeedListFragment) fragments.get(1);
                // A refresh is posted only after the list has started a load. Otherwise
                // FeedListFragment's own refreshData performs the first fetch when the page
                // becomes visible.
                if (listFragment.isLoaded) {
                    RxBus.post("APP_REFRESH_NEWST_FEED");
                }
            }
        }, 300);
    }

    @Override
    public void onDestroy() {
        RxBus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_community;
    }

}
