/*
 * Answers the scroll watcher's questions before it asks for another page.
 */
package com.core.util.list;

/**
 * 文件描述：Mugen铭感框架，监听加载回调接口定义
 */
public interface IMugenCallbacks {

    void onLoadMore();

    boolean isLoading();

    boolean hasLoadedAllItems();

    int getLoadMoreOffset();
}
