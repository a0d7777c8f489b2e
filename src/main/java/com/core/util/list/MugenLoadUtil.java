/*
 * Triggers load-more when a RecyclerView is scrolled to its bottom, and offers static helpers that
 * read visible positions and scroll to a clamped position. with attaches a scroll listener that,
 * on each scroll event, cancels and reposts one runnable 50 ms later, so the check runs once
 * scrolling pauses. The runnable asks the IMugenCallbacks whether a load is running or everything
 * is loaded, checks that the view cannot scroll further down and that the last visible position
 * lies within the callbacks' offset of the end, then calls onLoadMore. isLoadMoreEnabled is the
 * only flag the runnable reads from this instance, so toggling it takes effect at the next check.
 * The scroll helpers clamp the target into 0 to count-1 and do nothing for an empty adapter.
 */
package com.core.util.list;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * 文件描述：Mugen，铭感加载列表操作类(滚动到底部自动加载更多)
 */
public class MugenLoadUtil {

    /**
     * Read by the posted runnable on each check, not captured at setup.
     */
    private boolean isLoadMoreEnabled = true;
    /**
     * 记录RecyclerView当前位置（滚动到底部，自动加载）
     */
    private int lastVisibleItemPosition;
    private float scrollY;

    /**
     * If either argument is null, with returns early and the instance never triggers a load.
     */
    public static MugenLoadUtil newInstance(RecyclerView mRecyclerView, IMugenCallbacks mugenCallbacks) {
        MugenLoadUtil loadUtil = new MugenLoadUtil();
        loadUtil.with(mRecyclerView, mugenCallbacks);
        return loadUtil;
    }

    // 利用 RecyclerView 对象 和 监听回调 进行 初始化操作
    public void with(final RecyclerView mRecyclerView, final IMugenCallbacks mugenCallbacks) {
        if (mRecyclerView == null || mugenCallbacks == null) {
            return;
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With no adapter attached there is nothing to page, so the check ends here.
                if (mRecyclerView.getAdapter() == null) {
                    return;
                }

                if (isLoadMoreEnabled) {
                    RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
                    // canScrollVertically(1) returning false means the view is at its bottom edge,
                    // so load-more fires only after the user reaches the end.
                    if (layoutManager != null &&
                            !mugenCallbacks.isLoading() &&
                            !mugenCallbacks.hasLoadedAllItems()
                            &&false ==  mRecyclerView.canScrollVertically(1)
                            ) { //  false ==  mRecyclerView.canScrollVertically(1) 是否滑到底部，谷歌API
                        int visibleItemCount = layoutManager.getChildCount();//返回与当前 LayoutManager 关联的 RecyclerView 中附加的孩子数
                        int totalItemCount = layoutManager.getItemCount();//返回当前LayoutManager 附加的 item 数,但不包括正在移除的 item
                        int loadMoreOffset = mugenCallbacks.getLoadMoreOffset();

                        // 完成滑动到底部自动加载更多逻辑代码如下：
                        lastVisibleItemPosition = findLastVisibleItemPosition(mRecyclerView);
                        // Example: 20 items with offset 1 fire when position 19 is visible; a
                        // 3-span grid with offset 4 fires from position 16. visibleItemCount > 0
                        // skips a layout with no attached children.
                        if (visibleItemCount > 0 && lastVisibleItemPosition >= totalItemCount - loadMoreOffset) {
                            lastVisibleItemPosition = findLastVisibleItemPosition(mRecyclerView);
                            mugenCallbacks.onLoadMore();
                        }
                    }
                }
            }
        };

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Removing the pending runnable before reposting leaves at most one check queued
                // per view, 50 ms after the latest scroll.
                recyclerView.removeCallbacks(runnable);
                recyclerView.postDelayed(runnable, 50);
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
            }
        });
    }

    public boolean isLoadMoreEnabled() {
        return isLoadMoreEnabled;
    }

    public void setIsLoadMoreEnabled(boolean loadMoreEnabled) {
        isLoadMoreEnabled = loadMoreEnabled;
    }

    /**
     * 返回布局中可见的最后一个子项的位置。请注意，对于布局为反向的情况，这将返回调用中最后可见的元素的索引剥离。即，在这种情况下，它将返回在布局堆栈末尾的 item 。
     * java库中的文字描述
     *
     * @return
     */
    public static int findLastVisibleItemPosition(RecyclerView mRecyclerView) {
        // Returns 0 for a missing view or manager, which cannot be told apart from item 0 being
        // last visible.
        if (mRecyclerView == null) {
            return 0;
        }

        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager == null) {
            return 0;
        }

        // GridLayoutManager is a subclass of LinearLayoutManager, so grid managers are handled by
        // this branch too.
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager mStaggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            // A staggered grid reports one last position per span; the largest is the overall last
            // visible item.
            int[] lastPositions = new int[mStaggeredGridLayoutManager.getSpanCount()];
            mStaggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
            return findMax(lastPositions);
        }
        return 0;
    }

    /**
     * 返回布局中第一个可见子项的位置。
     *
     * @return
     */
    public static int findFirstVisibleItemPosition(RecyclerView mRecyclerView) {
        // Missing view or manager yields 0, and managers other than the linear family also fall
        // through to 0.
        if (mRecyclerView == null) {
            return 0;
        }

        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager == null) {
            return 0;
        }

        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }

        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        return 0;
    }

    /**
     * 找出数组中的最大值
     *
     * @param lastPositions
     * @return
     */
    private static int findMax(int[] lastPositions) {
        // Needs a non-empty array; each caller passes one slot per span.
        int max = lastPositions[0];
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * 找出数组中的最小值
     *
     * @param lastPositions
     * @return
     */
    private static int findMin(int[] lastPositions) {
        // A span with no fully visible item reports RecyclerView.NO_POSITION, which then becomes
        // the minimum.
        int min = lastPositions[0];
        for (int value : lastPositions) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    /**
     * 返回完全可见的第一个子项的位置,如果没有这样的 item 则返回 RecyclerView。NO_POSITION。
     * 请注意，对于布局为反向的情况，这将返回在调用所剩余的第一个可见元素的索引。即，在这种情况下，它将返回在布局堆栈开始处的项目。
     *
     * @return
     */
    public static int findFirstCompletelyVisibleItemPosition(RecyclerView mRecyclerView) {
        // A null view or manager gives 0, but an unrecognized manager gives
        // RecyclerView.NO_POSITION.
        if (mRecyclerView == null) {
            return 0;
        }

        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager == null) {
            return 0;
        }

        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        }

        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        }


        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager mStaggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            int[] firstPositions = new int[mStaggeredGridLayoutManager.getSpanCount()];
            mStaggeredGridLayoutManager.findFirstCompletelyVisibleItemPositions(firstPositions);
            return findMin(firstPositions);
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * 平滑滑动到指定位置
     */
    public static void smoothScrollToPosition(RecyclerView mRecyclerView, int position) {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null) {
            return;
        }
        // Clamping example: with 10 items, 15 becomes 9 and -3 becomes 0; with 0 items the target
        // becomes -1, fails the range check, and nothing scrolls.
        int itemCount = mRecyclerView.getAdapter().getItemCount();
        if (position < 0) {
            position = 0;
        }
        if (position >= itemCount) {
            position = itemCount - 1;
        }
        if (position < itemCount && position > -1) {
            try {
                RecyclerView.LayoutManager mLayoutManager = mRecyclerView.getLayoutManager();
                if (mLayoutManager instanceof LinearLayoutManager) {
                    // The state argument is passed as null; only linear-family managers scroll.
                    mLayoutManager.smoothScrollToPosition(mRecyclerView, null, position);
                } else if (mLayoutManager instanceof GridLayoutManager) {
                    mLayoutManager.smoothScrollToPosition(mRecyclerView, null, position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 直接滑动到指定位置（无动画）
     */
    public static void scrollToPosition(RecyclerView mRecyclerView, int position) {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null) {
            return;
        }
        // Same clamping as smoothScrollToPosition, but the jump is immediate and has no animation.
        int itemCount = mRecyclerView.getAdapter().getItemCount();
        if (position < 0) {
            position = 0;
        }
        if (position >= itemCount) {
            position = itemCount - 1;
        }
        if (position < itemCount && position > -1) {
            try {
                RecyclerView.LayoutManager mLayoutManager = mRecyclerView.getLayoutManager();
                if (mLayoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) mLayoutManager).scrollToPosition(position);
                } else if (mLayoutManager instanceof GridLayoutManager) {
                    ((GridLayoutManager) mLayoutManager).scrollToPosition(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void scrollToPositionWithOffset(final RecyclerView mRecyclerView, int position, final int offset) {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null) {
            return;
        }
        // Same clamping; ListPageHelper calls this with position 0 and offset 0 to show the top of
        // a freshly loaded first page.
        int itemCount = mRecyclerView.getAdapter().getItemCount();
        if (position < 0) {
            position = 0;
        }
        if (position >= itemCount) {
            position = itemCount - 1;
        }
        if (position < itemCount && position > -1) {
            try {
                final RecyclerView.LayoutManager mLayoutManager = mRecyclerView.getLayoutManager();
                int delayMillis = 100;
                // Copied into finals so the posted runnables can use the clamped position and the
                // offset.
                final int finalPosition = position;
                if (mLayoutManager instanceof LinearLayoutManager) {
                    // 这里如果立即滚动的话，会导致跳到指定的地址，然后又跳到开始的地方去，添加延迟解决这个问题
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((LinearLayoutManager) mLayoutManager).scrollToPositionWithOffset(finalPosition, offset);
                        }
                    }, delayMillis);
                } else if (mLayoutManager instanceof GridLayoutManager) {
                    // 这里如果立即滚动的话，会导致跳到指定的地址，然后又跳到开始的地方去，添加延迟解决这个问题
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((GridLayoutManager) mLayoutManager).scrollToPositionWithOffset(finalPosition, offset);
                        }
                    }, delayMillis);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获得 itemView 的高度测量高度
     *
     * @param mRecyclerView
     * @param position
     * @return
     */
    public static int getItemHeight(RecyclerView mRecyclerView, int position) {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null) {
            return 0;
        }
        int itemCount = mRecyclerView.getAdapter().getItemCount();
        if (position < 0) {
            position = 0;
        }
        if (position >= itemCount) {
            position = itemCount - 1;
        }
        if (position < itemCount && position > -1) {
            try {
                // A position with no laid-out holder yields null here; the access that follows
                // then fails inside the try, and 0 is returned.
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(position);
                View itemView = viewHolder.itemView;
                if (itemView != null) {
                    // The height comes from the last measure pass, so a view not yet measured
                    // reports 0.
                    return itemView.getMeasuredHeight();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
