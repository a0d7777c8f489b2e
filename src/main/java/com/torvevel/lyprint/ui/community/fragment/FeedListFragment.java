/*
 * Shows one paged feed list, configured by a type and a label id that come through the fragment
 * arguments. ListPageHelper owns the refresh layout, the shared data list and the adapter, and
 * calls back into loadData for each page. loadData requests that page from AppApiService, using
 * the last feed id of the previous page as a cursor, and returns the results to the helper. A
 * first load is tried from init, onResume, becoming visible and network recovery, but only while
 * nothing has loaded and the list is empty. Bus events patch items in place: download counts,
 * whole feed objects and follow states.
 */
package com.torvevel.lyprint.ui.community.fragment;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.ObjectUtils;
import com.core.base.CoreFragment;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxBus;
import com.core.util.CoreJsonUtil;
import com.core.util.CoreUtil;
import com.core.util.list.ListPageHelper;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.community.adapter.FeedItemAdapter;
import com.torvevel.lyprint.ui.community.bean.FeedBean;
import com.torvevel.lyprint.ui.home.bean.AttentionStatusBean;
import com.torvevel.lyprint.widget.NetworkDisableView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态列表
 */
public class FeedListFragment extends CoreFragment implements ListPageHelper.OnDataLoadListener {
    private SwipeRefreshLayout layoutRefresh;
    private RecyclerView recyclerView;
    private ListPageHelper<FeedBean> listPageHelper;
    private NetworkDisableView view_network_disable;
    /**
     * The same list instance is handed to the adapter and ListPageHelper in initView and is edited
     * in place by the bus handlers, so it is not reassigned.
     */
    private List<FeedBean> data = new ArrayList<>();
    /**
     * These values are sent to the API unchanged as the feed type.
     */
    public static int TYPE_NEWEST = 0;        //最新
    public static int TYPE_HOT = 1;            //最热

    private int type;
    /**
     * Paging cursor: the feed id of the last item of the previous page, reset to empty whenever
     * the helper is on its first page.
     */
    private String lastId = "";
    private String labelid = ""; //用来标识标签
    /**
     * Set true when a request starts and back to false on failure. refreshData therefore retries
     * only after a failed or never-started load, and CommunityFragment reads it to decide whether
     * to post a refresh.
     */
    public boolean isLoaded = false;

    /**
     * 实例化
     *
     * @param type    0、最新；1、最热
     * @param labelid 标签id，空字符串表示全部
     */
    public static FeedListFragment newInstance(int type, String labelid) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("labelid", labelid);
        FeedListFragment fragment = new FeedListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RxBus.register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();
        recyclerView = findViewById(R.id.recyclerView);
        layoutRefresh = findViewById(R.id.layout_refresh);
        view_network_disable = findViewById(R.id.view_network_disable);
        Bundle bundle = getArguments();
        assert bundle != null;
        type = bundle.getInt("type");
        // The default of "" keeps labelid non-null if the key is missing.
        labelid = bundle.getString("labelid", "");

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        FeedItemAdapter adapter = new FeedItemAdapter(data);
        listPageHelper = new ListPageHelper<>(recyclerView);
        // The helper receives the refresh layout, the shared list, the adapter, and this fragment
        // as the listener whose loadData it calls.
        listPageHelper.with(layoutRefresh)
                .with(data)
                .with(adapter)
                .with(this)
                .init();
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    public void init() {
        super.init();
        // init, onResume, onUserVisible and network recovery all go through refreshData. Its guard
        // makes repeated calls do nothing once a load has started or data is present.
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onUserVisible() {
        super.onUserVisible();
        refreshData();
    }

    @Subscribe(tags = {@Tag("APP_REFRESH_NEWST_FEED")}, thread = EventThread.MAIN_THREAD)
    public void refresh(String str) {
        // Only the newest-feed page reacts; TYPE_HOT pages inside LabelFeedFragment receive the
        // same event but skip it. The helper check covers events that arrive before initView has
        // run.
        if (TYPE_NEWEST == type && ObjectUtils.isNotEmpty(listPageHelper)) {
            listPageHelper.onRefresh();
        }
    }

    private void refreshData() {
        // For example, on resume after a successful load, isLoaded is true, so nothing happens.
        // After a failed load, isLoaded is false and the list may be empty, so the next resume or
        // visibility change retries.
        if (!isLoaded && ObjectUtils.isNotEmpty(listPageHelper) && ObjectUtils.isEmpty(data)) {
            listPageHelper.onRefresh();
        }
    }

    /**
     * 动态下载数变化，刷新列表中对应条目
     *
     * @param feedId 动态id
     */
    @Subscribe(tags = {@Tag("FEED_DOWNLOAD_NUM_CHANGE")}, thread = EventThread.MAIN_THREAD)
    public void feedDownLoadNumChange(String feedId) {

        // This bean holds only the id and serves as the lookup key for indexOf. Matching therefore
        // depends on how FeedBean.equals treats a bean holding just an id.
        FeedBean feedBean = new FeedBean();
        feedBean.setFeedId(feedId);

        if (ObjectUtils.isEmpty(feedBean)) {
            return;
        }

        int pos = data.indexOf(feedBean);
        FeedBean item = CoreUtil.getListItem(pos, data);
        if (ObjectUtils.isEmpty(item)) {
            return;
        }

        // Adds exactly one per event, so a count of 5 becomes 6, and then only that row is
        // rebound.
        item.setDownLoadNum(item.getDownLoadNum() + 1);
        data.set(pos, item);
        recyclerView.getAdapter().notifyItemChanged(pos);
    }

    /**
     * 动态数据变化后，更新列表中对应条目
     */
    @Subscribe(tags = {@Tag("FEED_LIST_DATA_CHANGE")}, thread = EventThread.MAIN_THREAD)
    public void dataChange(String feedJson) {
        // The payload is a whole feed serialized as JSON. It replaces the stored entry found
        // through the same indexOf lookup.
        FeedBean feedBean = CoreJsonUtil.toObject(feedJson, FeedBean.class);
        if (ObjectUtils.isEmpty(feedBean)) {
            return;
        }
        int pos = data.indexOf(feedBean);
        FeedBean item = CoreUtil.getListItem(pos, data);
        if (ObjectUtils.isEmpty(item)) {
            return;
        }

        // The entry is replaced only when the ids match, but the row at pos is rebound either way.
        if (feedBean.getFeedId().equals(item.getFeedId())) {
            data.set(pos, feedBean);
        }

        recyclerView.getAdapter().notifyItemChanged(pos);
    }

    /**
     * 动态页的关注状态改变时，逻辑统一处理
     */
    @Subscribe(tags = {@Tag("ATTENTION_STATUS_CHANGE")}, thread = EventThread.MAIN_THREAD)
    public void onAttentionStatusChange(String json) {
        // Every row by the given user gets the new status, since one user can author many feeds.
        // That is why the whole list is rebound rather than single rows.
        AttentionStatusBean attentionStatusBean = CoreJsonUtil.toObject(json, AttentionStatusBean.class);
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getUserId().equals(attentionStatusBean.getUserId())) {
                data.get(i).setStates(attentionStatusBean.getStatus());
            }
        }
        if (ObjectUtils.isNotEmpty(recyclerView)
                && ObjectUtils.isNotEmpty(recyclerView.getAdapter())) {
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.postInvalidate();
        }
    }

    @Override
    public void loadData(boolean isRefresh) {
        // Set before the response arrives, so refreshData does not start a second first-page load
        // while this one is in flight.
        isLoaded = true;
        // On the first page, which is a refresh, the cursor is cleared so the request does not
        // continue from an old last id.
        if (listPageHelper.getPageIndex() == listPageHelper.getFirstPage()) {
            lastId = "";
        }
        AppApiService.getFeedByType(type, listPageHelper.getPageIndex(),
                listPageHelper.getPageSize(), lastId, labelid)
                .subscribe(new ResponseSubscriber<List<FeedBean>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(List<FeedBean> datas) {
                        if (!ObjectUtils.isEmpty(datas)) {
                            // For example, a page whose last item has id A sets lastId to A for
                            // the next page request. An empty page leaves the cursor unchanged.
                            lastId = datas.get(datas.size() - 1).getFeedId();
                        }
                        listPageHelper.ensureList(datas);
                    }

                    @Override
                    public void onFail(int code, String errMsg) {
                        // Stops the refresh indicator and clears isLoaded so the next refreshData
                        // call can retry.
                        listPageHelper.setSwipeRefreshLoadedState();
                        isLoaded = false;
                    }
                });
    }


    @Override
    public void onDestroy() {
        RxBus.unregister(this);
        // The view is null if initView never ran.
        if (view_network_disable != null) {
            view_network_disable.onDestory();
        }

        super.onDestroy();
    }

    @Subscribe(tags = {@Tag("NETWORK_CHANGE")}, thread = EventThread.MAIN_THREAD)
    public void onNetworkChange(String flag) {
        // Only the "TRUE" flag, and only while visible, leads to a retry, which still has to pass
        // refreshData's guard.
        if ("TRUE".equals(flag)) {
            if (isVisible()) {
                refreshData();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feed_list;
    }
}
