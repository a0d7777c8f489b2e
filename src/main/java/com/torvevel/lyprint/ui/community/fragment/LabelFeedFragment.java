/*
 * Fetches a label list from the API and builds a sliding-tab pager from it. The first page is a
 * hot feed for all labels, followed by one hot-feed page for each label. The load starts in init
 * and can be repeated through refreshData on network recovery while the fragment is visible, for
 * example when the pager still has no adapter. Nothing appears until the request succeeds; a
 * failure leaves the pager empty.
 */
package com.torvevel.lyprint.ui.community.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ObjectUtils;
import com.core.base.BaseFragmentPagerAdapter;
import com.core.base.CoreFragment;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxBus;
import com.flyco.tablayout.SlidingTabLayout;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.community.bean.LabelBean;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class LabelFeedFragment extends CoreFragment {

    private SlidingTabLayout tabsLabel;
    private ViewPager viewpager;

    public static LabelFeedFragment newInstance() {
        return new LabelFeedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RxBus.register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();
        tabsLabel = findViewById(R.id.tabs_label);
        viewpager = findViewById(R.id.viewpager);
    }

    @Override
    public void onDestroy() {
        RxBus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void setListener() {
        super.setListener();
    }


    @Override
    public void init() {
        super.init();
        loadLabels();
    }

    private void refreshData() {
        if (ObjectUtils.isEmpty(viewpager)) {
            return;
        }

        if (ObjectUtils.isEmpty(viewpager.getAdapter())
                || ObjectUtils.isEmpty(0 == viewpager.getAdapter().getCount())) {
            loadLabels();
        }
    }

    /**
     * 加载标签数据
     */
    private void loadLabels() {
        AppApiService.getLabelList(2).subscribe(new ResponseSubscriber<List<LabelBean>>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                addDisposable(d);
            }

            @Override
            public void onSuccess(List<LabelBean> labelBeans) {
                // A null or empty result still produces the single all-labels page.
                if (ObjectUtils.isEmpty(labelBeans)) {
                    labelBeans = new ArrayList<>();
                }
                int labelsSize = labelBeans.size();
                // Both lists are sized labelsSize + 1 for the leading all-labels entry and are
                // appended in the same order, so tab titles line up with pages.
                List<String> labels = new ArrayList<>(labelsSize + 1);
                labels.add(getString(R.string.label_type_all));
                List<Fragment> fragments = new ArrayList<>(labelsSize + 1);
                fragments.add(FeedListFragment.newInstance(FeedListFragment.TYPE_HOT, ""));
                for (LabelBean bean : labelBeans) {
                    labels.add(bean.getName());
                    fragments.add(FeedListFragment.newInstance(FeedListFragment.TYPE_HOT, bean.getId()));
                }
                // The limit equals the page count, so every label page stays attached once created
                // instead of being rebuilt on swipes.
                viewpager.setOffscreenPageLimit(fragments.size());
                // Passing an array of labelsSize still returns all labelsSize + 1 titles, because
                // toArray allocates a new array when the given one is too short.
                viewpager.setAdapter(new BaseFragmentPagerAdapter(getChildFragmentManager(), fragments,
                        labels.toArray(new String[labelsSize])));
                // The adapter is set first so the tab layout can build its tabs and titles from
                // it.
                tabsLabel.setViewPager(viewpager);
                tabsLabel.setCurrentTab(0);

            }

            @Override
            public void onFail(int code, String errMsg) {
            }
        });
    }

    @Subscribe(tags = {@Tag("NETWORK_CHANGE")}, thread = EventThread.MAIN_THREAD)
    public void onNetworkChange(String flag) {
        if ("TRUE".equals(flag)) {
            if (isVisible()) {
                refreshData();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_label_feed;
    }
}
