/*
 * Configures a WebView and writes its content to a PDF file. initWebview turns on scripts, DOM
 * storage and local file access, installs a JS bridge, and broadcasts each finished page load on
 * RxBus. printPDFFile drives the WebView's PrintDocumentAdapter by hand, in the order onStart,
 * onLayout, onWrite, onFinish. It lays the page out on A4 with no margins, writes all pages or one
 * page to the target file, and reports once, on the main thread.
 */
package com.torvevel.lyprint.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.core.rxjava.RxBus;
import com.tellenex.constants.RxEventTag;
import com.torvevel.lyprint.widget.web.ApexmicJS;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * WebView 设置，以及把页面通过打印适配器写成 A4 的 PDF 文件
 */
public class WebUtils {

    @SuppressLint("SetJavaScriptEnabled")
    public static WebView initWebview(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A fixed 100% text zoom keeps the system font size setting from rescaling the page and
        // its printed layout.
        settings.setTextZoom(100);
        // 页面内的跳转留在当前 WebView 中，加载完成时通知等待页面的界面
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The loaded URL is posted as the event payload, so a listener can tell which page
                // finished.
                RxBus.post(RxEventTag.App.PAGE_LOAD_FINISH, url);
            }
        });
        // Scripts in the page reach the ApexmicJS object under the name ApexmicJS.NAME.
        webView.addJavascriptInterface(new ApexmicJS(), ApexmicJS.NAME);
        return webView;
    }

    /**
     * 整个页面写成 PDF
     */
    public static void printPDFFile(String savePdfPath, WebView webView, OnLoadPdfListener listener) {
        // The value -1 selects every page.
        printPDFFile(-1, savePdfPath, webView, listener);
    }

    /**
     * page 为 -1 时写出全部页，否则只写出该页（从 0 开始）。结果只回调一次，在主线程。
     */
    public static void printPDFFile(int page, String savePdfPath, WebView webView, OnLoadPdfListener listener) {
        // All listener calls are posted to this handler, so listeners run on the main thread
        // whatever thread the adapter callbacks use.
        Handler main = new Handler(Looper.getMainLooper());
        // This flag makes the listener fire at most once, even if more than one failure path runs.
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable fail = () -> {
            if (!done.getAndSet(true)) main.post(listener::onFail);
        };
        File file = new File(savePdfPath);
        // Creates the target folder first, so opening the file in MODE_CREATE does not fail on a
        // missing parent.
        FileUtils.createOrExistsDir(file.getParentFile());
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(file.getName());
        // Lays the page out on A4 media at 240 by 240 dpi, in colour, with no minimum margins.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(CommonUtils.getA4Size())
                .setResolution(new PrintAttributes.Resolution("id", Context.PRINT_SERVICE, 240, 240))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // PrintDocumentAdapter expects onStart before onLayout, and onFinish after the last write,
        // which close performs.
        adapter.onStart();
        // Passes null as the old attributes because this is the first layout. Writing starts only
        // from onLayoutFinished, after the layout is known.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor descriptor;
                try {
                    // MODE_TRUNCATE makes an existing file at the path be overwritten, not
                    // appended to.
                    descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    LogUtils.e(e);
                    fail.run();
                    return;
                }
                // For example, page 2 becomes PageRange(2, 2), the third page, and -1 becomes
                // ALL_PAGES.
                PageRange[] pages = {page < 0 ? PageRange.ALL_PAGES : new PageRange(page, page)};
                adapter.onWrite(pages, descriptor, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] writtenPages) {
                        // The descriptor is closed and the adapter finished before success is
                        // posted, so the file is complete when the listener runs.
                        close();
                        if (!done.getAndSet(true)) main.post(listener::onSuccess);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        close();
                        fail.run();
                    }

                    @Override
                    public void onWriteCancelled() {
                        close();
                        fail.run();
                    }

                    // A failed close is only logged, and onFinish still runs. Every write outcome
                    // calls close before reporting.
                    private void close() {
                        try {
                            descriptor.close();
                        } catch (IOException e) {
                            LogUtils.e(e);
                        }
                        adapter.onFinish();
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                // Layout failed before any file was opened, so there is no descriptor to close.
                fail.run();
            }

            @Override
            public void onLayoutCancelled() {
                fail.run();
            }
        }, new Bundle());
    }

    /**
     * Receives the outcome of printPDFFile at most once, on the main thread.
     */
    public interface OnLoadPdfListener {

        void onSuccess();

        void onFail();
    }
}
