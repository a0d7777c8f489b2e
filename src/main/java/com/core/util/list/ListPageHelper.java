/*
 * Runs a paged RecyclerView list with optional pull-to-refresh and an empty-state placeholder.
 * Callers chain the with methods, then call init, which sets the layout manager and adapter,
 * attaches a MugenLoadUtil scroll watcher and registers the refresh listener. A pull-down
 * (onRefresh) resets paging and calls loadData(true); scrolling near the end (onLoadMore) calls
 * loadData(false). Each request's result must come back through ensureList, or at least
 * setSwipeRefreshLoadedState. That call clears the loading flags, merges the page into the shared
 * data list, advances pageIndex and swaps the placeholder adapter in or out. While a flag stays
 * set, isLoading blocks further refreshes and load-more checks.
 */
package com.core.util.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.ObjectUtils;
import com.core.R;

import java.util.List;

/**
 * 文件描述：列表页面管理辅助类
 * 1.管理带有下拉刷新的列表
 * 2.统一Recycleview+多类型Adapter+Mugen分页列表管理
 */
public class ListPageHelper<T> implements IMugenCallbacks, SwipeRefreshLayout.OnRefreshListener {

    /**
     * 列表加载接口
     */
    public interface OnDataLoadListener {

        /**
         * 加载数据
         * @param isRefresh 是否为刷新页面，下拉刷新时，参数为true
         */
        void loadData(boolean isRefresh);

    }

    private RecyclerView recyclerView;
    /**
     * 下拉刷新
     */
    private SwipeRefreshLayout pullToRefreshView;
    /**
     * 列表Adapter
     */
    private RecyclerView.Adapter adapter;
    /**
     * 网络请求成功的数据，添加到data属性上
     */
    private List<T> data;
    /**
     * 数据加载监听，回调
     */
    private OnDataLoadListener loadListener;
    /**
     * 列表布局管理器
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * 是否正在刷新
     */
    private boolean isRefreshing;
    /**
     * 是否已全部加载完毕
     */
    private boolean hasLoadedAllItems;
    /**
     * 正在加载更多
     */
    private boolean isLoadingMore;
    /**
     * 是否显示空布局视图
     */
    private boolean isShowEmptyView = true;
    /**
     * 分页加载分侧类
     */
    private MugenLoadUtil mMugenLoadUtil;
    /**
     * 空数据提示列表Adapter
     */
    private EmptyListAdapter emptyListAdapter;
    /**
     * 分页大小，默认20
     */
    private int pageSize = 20;
    /**
     * 当前页
     */
    private int pageIndex = 1;
    /**
     * 第一页
     */
    private int firstPage = 1;
    /**
     * 设置距离最底部item多少个时，执行加载更多操作。默认1
     */
    private int loadMoreOffset = 1;

    /**
     * 列表管理构造方法
     * @param recyclerView
     */
    public ListPageHelper(RecyclerView recyclerView) {
        // Only stores the view; nothing is attached until init runs.
        this.recyclerView = recyclerView;
    }

    /************************************************************************************************************
     *   辅助列表构造方法
     * **********************************************************************************************************
     */

    public ListPageHelper<T> with(SwipeRefreshLayout pullToRefreshView) {
        this.pullToRefreshView = pullToRefreshView;
        return this;
    }

    public ListPageHelper<T> with(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public ListPageHelper<T> with(OnDataLoadListener loadListener) {
        this.loadListener = loadListener;
        return this;
    }

    public ListPageHelper<T> with(List<T> data) {
        this.data = data;
        return this;
    }

    /**
     * Offsets scale with columns: a 3-span grid gets 4 (one row plus one item) and a 2-span
     * staggered grid gets 4 (two rows). Other managers keep the current offset, 1 by default.
     */
    public ListPageHelper with(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            if (layoutManager instanceof GridLayoutManager) {
                setLoadMoreOffset(((GridLayoutManager) layoutManager).getSpanCount() + 1);
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                setLoadMoreOffset(((StaggeredGridLayoutManager) layoutManager).getSpanCount() * 2);
            }
        }
        return this;
    }

    /**
     * 所有参数设置完毕，进行列表初始化
     * @return this Self
     */
    public ListPageHelper init() {

        // Without a supplied manager, a vertical LinearLayoutManager is created from the
        // RecyclerView's context.
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
            // 解决嵌套RecycleView，子项高度不固定问题  解决LinearLayoutManager
            // Inconsistency detected. Invalid view holder adapter positionViewHolder异常
            layoutManager.setAutoMeasureEnabled(true);
        }
        // The manager must be set before the adapter so the list can lay out its first rows.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // 解决调用 notifyItemChanged 闪烁问题,取消默认动画
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // 初始化加载更多
        mMugenLoadUtil = MugenLoadUtil.newInstance(recyclerView, this);
        // 下拉刷新
        setPullToRefreshView(pullToRefreshView);
        // After this, the scroll watcher is live, so setIsLoadMoreEnabled may be called.
        return this;
    }

    /**
     * 创建GridLayoutManager
     * @return
     */
    public GridLayoutManager setGridLayoutManager(int spanCount) {
        // Replaces the manager on the view and in the field at once, but leaves loadMoreOffset
        // unchanged, unlike with(LayoutManager).
        GridLayoutManager mLayoutManager = new GridLayoutManager(recyclerView.getContext(), spanCount);
        // 设置列表管理者
        recyclerView.setLayoutManager(mLayoutManager);
        layoutManager = mLayoutManager;
        return mLayoutManager;
    }

    /**
     * 设置下拉刷新控件
     */
    public void setPullToRefreshView(SwipeRefreshLayout pullToRefreshView) {
        this.pullToRefreshView = pullToRefreshView;
        // 下拉刷新
        if (pullToRefreshView != null) {
            pullToRefreshView.setColorSchemeColors(pullToRefreshView.getResources()
                    .getColor(R.color.colorPrimary));
            // Registering this helper routes each pull-down gesture to onRefresh.
            pullToRefreshView.setOnRefreshListener(this);
        }
    }

    /**
     * 重新设置列表数据Adapter
     * @param adapter 数据Adapter
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The field is updated even when either is null, so showEmptyView and ensureList later
        // work with this adapter.
        this.adapter = adapter;
        if (recyclerView == null || adapter == null) {
            return;
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * 销毁对象
     */
    public void destroy() {
        // Only the listener is cleared, so later refresh or load-more triggers reach loadData and
        // do nothing; loading flags and data stay as they are.
        loadListener = null;
    }

    /**
     * 设置是否启用加载更多
     * @param isLoadMoreEnabled 是否开启加载更多
     */
    public void setIsLoadMoreEnabled(boolean isLoadMoreEnabled) {
        // Depends on init having created mMugenLoadUtil. The scroll watcher reads the flag on
        // every check, so the change applies to the next scroll.
        mMugenLoadUtil.setIsLoadMoreEnabled(isLoadMoreEnabled);
    }

    //***********************************************************************************************
    //****************************************加载数据**********************************************
    //***********************************************************************************************

    /**
     * 下拉刷新数据
     */
    @Override
    public synchronized void onRefresh() {
        // A pull-down during any load is ignored. pageIndex and hasLoadedAllItems then stay as
        // they are.
        if (isLoading()) {
            return;
        }
        hasLoadedAllItems = false;
        // Resetting pageIndex first makes isFirstPage true when ensureList receives this response,
        // so old data is cleared.
        pageIndex = getFirstPage();
        // isRefreshing is set only when a refresh view exists; without one, isLoading stays false
        // during a refresh.
        setSwipeRefreshLoadingState();
        loadData(true);
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        // Counts rows of the adapter currently attached, which may be the one-row placeholder
        // rather than the data adapter.
        int listCount = ObjectUtils.isNotEmpty(recyclerView.getAdapter()) ? recyclerView.getAdapter().getItemCount() : 0;
        // 页数大于第一页 且 列表数量不小于分页大小 才继续加载，否则不加载
        if (pageIndex <= getFirstPage() || listCount < getPageSize()) {
            return;
        }
        // Set before the callback so the scroll watcher's isLoading check blocks repeat triggers
        // until the response arrives.
        isLoadingMore = true;
        showLoadMoreView(true);
        loadData(false);
    }

    /**
     * A null listener, for example after destroy, makes this a no-op.
     */
    private void loadData(final boolean isRefresh) {
        if (loadListener != null) {
            loadListener.loadData(isRefresh);
        }
    }

    private void setSwipeRefreshLoadingState() {
        if (pullToRefreshView != null) {
            isRefreshing = true;
            pullToRefreshView.setRefreshing(true);
        }
    }

    // 每条网络请求操作结束时，必须调用此方法
    public void setSwipeRefreshLoadedState() {
        // Clears both load-more and refresh state, so whichever request finished, isLoading
        // becomes false.
        showLoadMoreView(false);
        // 停止刷新
        if (isLoadingMore) {
            isLoadingMore = false;
        }
        isRefreshing = false;
        if (pullToRefreshView != null) {
            pullToRefreshView.setRefreshing(false);
        }
    }

    // 控制加载更多Loading状态显示（当前未显示任何视图）
    private void showLoadMoreView(boolean isLoadingMore) {
        if (!isLoadingMore || !mMugenLoadUtil.isLoadMoreEnabled()) {
            return;
        }
    }

    //***********************************************************************************************
    //****************************************空布局**********************************************
    //***********************************************************************************************

    /**
     * 设置空布局显示状态
     * @param text 空数据状态文案
     */
    public void setEmptyView(String text) {
        // Changes only the placeholder's content; it appears once showEmptyView attaches that
        // adapter.
        emptyListAdapter().refresh(new EmptyListBean(R.mipmap.common_bg_blank, text));
    }

    /**
     * 设置空布局显示状态
     * @param icon        空数据状态图标
     * @param text        空数据状态文案
     */
    public void setEmptyView(int icon, String text) {
        emptyListAdapter().refresh(new EmptyListBean(icon, text));
    }

    /**
     * Create new instance of emptyView will be used for the replacement.
     */
    public EmptyListAdapter emptyListAdapter() {
        // Created lazily, so setEmptyView called before any empty result still configures the
        // adapter used later.
        if (emptyListAdapter == null) {
            emptyListAdapter = new EmptyListAdapter();
        }
        return emptyListAdapter;
    }

    /**
     * 设置是否显示空布局，默认显示
     * @param isShowEmptyView
     */
    public void setShowEmptyView(boolean isShowEmptyView) {
        this.isShowEmptyView = isShowEmptyView;
    }

    /**
     * 显示空布局
     */
    private void showEmptyView() {
        // 如果数据为空
        if (isShowEmptyView && (ObjectUtils.isEmpty(adapter)
                || adapter.getItemCount() == 0)) {
            // The placeholder replaces the data adapter only while the data adapter is missing or
            // has no rows.
            recyclerView.setAdapter(emptyListAdapter());
        } else if (recyclerView.getAdapter() != adapter) {
            // Reattaches the data adapter once it has rows again, and only if something else is
            // attached, to avoid resetting the view.
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * 确定当前页数据
     * @param list
     */
    public void ensureList(List<T> list) {
        // Loading state is cleared first, so even when there is no adapter, later loads are not
        // blocked.
        setSwipeRefreshLoadedState();
        if (adapter == null) {
            return;
        }
        int listCount = ObjectUtils.isEmpty(list) ? 0 : list.size();
        // 首页刷新，需要清空已加载数据
        if (isFirstPage() && ObjectUtils.isNotEmpty(data)) {
            data.clear();
        }
        if (listCount > 0) {
            // 1、追加本页数据
            if (data != null) {
                // Rows reach the screen only if this list is the same one the adapter reads, since
                // data is appended here and the adapter is just notified.
                data.addAll(list);
            }

            // 2、首页数据时滚动到列表顶部
            if (isFirstPage()) {
                // That helper posts the scroll 100 ms later, after the new rows are laid out.
                MugenLoadUtil.scrollToPositionWithOffset(recyclerView, 0, 0);
            }
        }
        // 刷新
        adapter.notifyDataSetChanged();
        // Placeholder swapping depends on the adapter's count after the notify above.
        showEmptyView();
        // A null list leaves pageIndex where it was and keeps paging open, so the same page can be
        // requested again.
        if (list == null) {
            hasLoadedAllItems = false;
        } else if (listCount > 0) { // list != null && list.size() > 0
            // Example: firstPage 1 with 20 rows delivered makes pageIndex 2, the page to request
            // next; with load-more disabled it stays 1, so onLoadMore's gate always stops.
            if (mMugenLoadUtil.isLoadMoreEnabled()) {
                pageIndex++;
            }
            hasLoadedAllItems = false;
        } else {
            // list != null && list.size() == 0
            hasLoadedAllItems = true;
        }
    }

    //***********************************************************************************************
    //****************************************获取Value set/get**********************************************
    //***********************************************************************************************

    @Override
    public boolean isLoading() {
        // True during either kind of load; both onRefresh and the scroll watcher skip work while
        // this holds.
        return isLoadingMore || isRefreshing;
    }

    @Override
    public boolean hasLoadedAllItems() {
        return hasLoadedAllItems;
    }

    @Override
    public int getLoadMoreOffset() {
        return this.loadMoreOffset;
    }

    public void setLoadMoreOffset(int loadMoreOffset) {
        this.loadMoreOffset = loadMoreOffset;
    }

    public int getFirstPage() {
        return firstPage;
    }

    public void setFirstPage(int firstPage) {
        this.firstPage = firstPage;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * 是否为首页数据
     * @return
     */
    public boolean isFirstPage() {
        // pageIndex is the next page to request, so after a first page loads (1 becomes 2) this
        // returns false.
        return pageIndex == firstPage;
    }

    public boolean isShowEmptyView() {
        return isShowEmptyView;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        // Used only by the onLoadMore gate, which compares it with the total row count.
        this.pageSize = pageSize;
    }

}
