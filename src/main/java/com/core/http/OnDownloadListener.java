/*
 * Receives progress and the outcome from RxHttpClient.download, which posts each call through a
 * main-looper Handler.
 */
package com.core.http;

/**
 * 下载回调，均在主线程执行
 */
public interface OnDownloadListener {
    void onDownloadSuccess();

    /**
     * @param progress 下载进度百分比
     */
    void onDownloading(int progress);

    void onDownloadFailed();
}
