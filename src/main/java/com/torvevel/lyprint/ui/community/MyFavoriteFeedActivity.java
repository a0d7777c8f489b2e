/*
 * Shows a paged, pull-to-refresh list of feeds, either the current user's own feeds or the feeds
 * they have liked. The mode is chosen once from the "feedCount" extra: a count switches to "my
 * feeds" and shows the number, while its absence means favorites. ListPageHelper calls loadData
 * for each page, and both requests page with a cursor, the id of the last feed received. A
 * FEED_LIST_DATA_CHANGE event carrying a feed as JSON replaces the matching item and refreshes its
 * row.
 */
package com.torvevel.lyprint.ui.community;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ObjectUtils;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreJsonUtil;
import com.core.util.CoreUtil;
import com.core.util.list.ListPageHelper;
import com.core.widget.TitleBar;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.community.adapter.FeedItemAdapter;
import com.torvevel.lyprint.ui.community.bean.FeedBean;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/app/favoritefeedlist")
public class MyFavoriteFeedActivity extends CoreActivity implements ListPageHelper.OnDataLoadListener, View.OnClickListener {

    private TitleBar titleBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout layoutRefresh;
    private List<FeedBean> data = new ArrayList<>();
    private ListPageHelper<FeedBean> listPageHelper;
    /**
     * Cursor for the next request: the feed id of the last item of the previous page, and empty
     * for the first page.
     */
    private String lastId = "";
    private View layoutFeedNum;
    private TextView textFeedNum;
    /**
     * -1 means no count was passed, which selects favorites mode in init.
     */
    private int myFeedCount = -1;
    // 是否是查看我的动态
    private boolean isMyFeed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RxBus.register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_favorite_feed;
    }

    @Override
    protected void initView() {
        super.initView();
        titleBar = findViewById(R.id.title_bar);
        recyclerView = findViewById(R.id.recyclerView);
        layoutRefresh = findViewById(R.id.layout_refresh);
        layoutFeedNum = findViewById(R.id.layout_feed_num);
        textFeedNum = findViewById(R.id.text_feed_num);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        FeedItemAdapter feedItemAdapter = new FeedItemAdapter(data);
        listPageHelper = new ListPageHelper<>(recyclerView);
        // The helper shares the data list with the adapter and calls back into loadData through
        // this listener.
        listPageHelper.with(layoutRefresh).with(data).with(feedItemAdapter).with(this).init();
    }

    @Override
    protected void setListener() {
        super.setListener();
        RxViewHelper.setRxViewClicks(this, titleBar.getLeftView());
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (ObjectUtils.isNotEmpty(bundle)) {
            // getInt falls back to -1, so a missing key and an explicit -1 both end up in
            // favorites mode.
            myFeedCount = bundle.getInt("feedCount", -1);
        }
        if (myFeedCount == -1) {
            layoutFeedNum.setVisibility(View.GONE);
            isMyFeed = false;
        } else {
            textFeedNum.setText(String.valueOf(myFeedCount));
            layoutFeedNum.setVisibility(View.VISIBLE);
            isMyFeed = true;
        }
        titleBar.getTitleText().setText(isMyFeed ? "我的动态" : "我的喜欢");
        // Triggers the first page load once the mode and title are settled.
        listPageHelper.onRefresh();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == titleBar.getTitleLeftId()) {
            finish();
        }
    }

    @Override
    public void loadData(boolean firstPage) {
        // The cursor is cleared whenever the helper is on its first page, so a refresh starts over
        // instead of continuing after the last loaded feed.
        if (listPageHelper.getPageIndex() == listPageHelper.getFirstPage()) {
            lastId = "";
        }
        if (isMyFeed) {
            AppApiService.getFeedByUserId(ApexmicApp.getCurrentUserId(), listPageHelper.getPageIndex(), listPageHelper.getPageSize(), lastId)
                    .subscribe(getResponseSubscriber());
        } else {
            AppApiService.getFavoriteFeedList(listPageHelper.getPageIndex(), listPageHelper.getPageSize(), lastId)
                    .subscribe(getResponseSubscriber());
        }
    }

    private ResponseSubscriber<List<FeedBean>> getResponseSubscriber() {
        return new ResponseSubscriber<List<FeedBean>>() {
            @Override
            public void onSuccess(List<FeedBean> data) {
                // An empty page leaves the cursor where it was; otherwise it moves to the id of
                // the page's last feed before the helper merges the items.
                if (!ObjectUtils.isEmpty(data)) {
                    FeedBean feedBean = data.get(data.size() - 1);
                    lastId = feedBean.getFeedId();
                }
                listPageHelper.ensureList(data);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // Only ends the refresh state, so the list keeps what it had and the cursor stays
                // unchanged.
                listPageHelper.setSwipeRefreshLoadedState();
            }
        };
    }

    @Subscribe(tags = {
            @Tag("FEED_LIST_DATA_CHANGE")
    }, thread = EventThread.MAIN_THREAD)
    public void dataChange(String json) {
        FeedBean feedBean = CoreJsonUtil.toObject(json, FeedBean.class);
        if (ObjectUtils.isEmpty(feedBean)) {
            return;
        }
        // The lookup uses FeedBean equality, and if no item is found at the resulting index the
        // event is ignored.
        int index = data.indexOf(feedBean);

        FeedBean item = CoreUtil.getListItem(index, data);
        if (ObjectUtils.isEmpty(item)) {
            return;
        }
        // The item is replaced only when the feed ids match, but its row is redrawn either way.
        if (feedBean.getFeedId().equals(item.getFeedId())) {
            data.set(index, feedBean);
        }
        recyclerView.getAdapter().notifyItemChanged(index);
    }

    @Override
    public void onDestroy() {
        RxBus.unregister(this);
        super.onDestroy();
    }
}
