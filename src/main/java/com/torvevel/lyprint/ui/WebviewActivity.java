/*
 * Hosts a WebView page whose URL, title and title visibility come from intent extras, and connects
 * it to native code. Images returned by the picker are uploaded with one request per file. Shared
 * counters collect the results until every request has answered, and the collected URLs then go to
 * the page through a JavaScript trigger call. RxBus events for a page reload or a changed feed
 * download count are forwarded to the page's changeUI handler. A network status view hides or
 * shows the WebView as connectivity changes.
 */
package com.torvevel.lyprint.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.CoreConstants;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreActivityManager;
import com.core.util.CoreUtil;
import com.core.widget.TitleBar;
import com.google.gson.JsonObject;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.community.bean.FeedBean;
import com.torvevel.lyprint.utils.WebUtils;
import com.torvevel.lyprint.widget.NetworkDisableView;
import com.torvevel.lyprint.widget.web.ApexmicJS;
import com.router.Router;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Route(path = "/app/commonweb")
public class WebviewActivity extends CoreActivity implements View.OnClickListener {
    private TitleBar titleBar;
    private NetworkDisableView view_network_disable;
    private WebView webview;

    private String url;
    private String pageTitle;
    private boolean showTitle;

    /**
     * Upload state shared by all requests of one uploadFiles call; it is reset at the start of
     * that call and read when the last response arrives.
     */
    private int uploadCount = 0;
    private boolean uploadFail = false;
    private List<String> uploadSuccessPics = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RxBus.register(this);
    }

    @Override
    protected void onDestroy() {
        RxBus.unregister(this);
        view_network_disable.onDestory();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initView() {
        super.initView();
        titleBar = findViewById(R.id.title_bar);
        webview = findViewById(R.id.webView);
        // Keeps the WebView returned by WebUtils in place of the one found in the layout.
        webview = WebUtils.initWebview(webview);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Passes this activity and the title bar's left view to RxViewHelper; onClick handles
        // clicks by the title_left id.
        RxViewHelper.setRxViewClicks(this, titleBar.getLeftView());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url", "");
            pageTitle = extras.getString("title", "");
            showTitle = extras.getBoolean("showTitle", false);

            initTitle();

            try {
                // Decodes a percent-encoded URL extra; if decoding throws, the undecoded string is
                // loaded instead.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            webview.loadUrl(url);
        }

        // Starts hidden when offline; the network view's onConnected callback shows it again.
        if (!NetworkUtils.isConnected()) {
            webview.setVisibility(View.GONE);
        }

        view_network_disable = findViewById(R.id.view_network_disable);
        view_network_disable.setOnReloadListener(new NetworkDisableView.OnPageListener() {
            @Override
            public void onReload() {
                webview.reload();
            }

            @Override
            public void onConnected() {
                initTitle();
                webview.setVisibility(View.VISIBLE);
            }

            @Override
            public void disConnected() {
                initTitle();
                webview.setVisibility(View.GONE);
            }
        });
    }

    private void initTitle() {
        // The title appears only when a non-empty title was passed and showTitle is true;
        // otherwise the bar is hidden.
        if (ObjectUtils.isNotEmpty(pageTitle) && showTitle) {
            titleBar.setTitleText(pageTitle);
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // 首页未运行且已登录时,返回前跳转首页
        if (!CoreActivityManager.getInstance().isActivityRunning(MainActivity.class) && CoreUtil.isLogin()) {
            Router.navigation("/app/main");
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results go further, and of those only the image picker request code
        // starts an upload.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // 图片选择返回
        if (requestCode == CoreConstants.ACTIVITY_REQUEST_CODE.IMAGEPICKER) {
            uploadFiles(data);
        }
    }

    private void uploadFiles(Intent data) {
        List<String> unUploadPath = data.getStringArrayListExtra("pics");
        String onePicPath = data.getStringExtra("pic");
        String extra = data.getStringExtra("extra");

        // When the list extra is missing or empty, the single pic extra is wrapped in a
        // one-element list.
        if (ObjectUtils.isEmpty(unUploadPath)) {
            unUploadPath = new ArrayList<>();
            unUploadPath.add(onePicPath);
        }

        uploadCount = 0;
        uploadSuccessPics.clear();
        uploadFail = false;
        showProgress("图片上传中");

        final List<String> uploadPaths = unUploadPath;
        // Starts every upload at once; success and failure both call fileUploadComplete with the
        // same total, so the batch ends only after every callback has run.
        for (String path : uploadPaths) {
            AppApiService.uploadFile(path).subscribe(new ResponseSubscriber<CoreResponse<JsonObject>>() {
                @Override
                public void onSuccess(CoreResponse<JsonObject> entity) {
                    fileUploadComplete(extra, uploadPaths.size(), entity);
                }

                @Override
                public void onFail(int errorCode, String msg) {
                    fileUploadComplete(extra, uploadPaths.size(), null);
                }
            });
        }
    }

    private void fileUploadComplete(String extra, int uploadTotalCount, CoreResponse<JsonObject> entity) {
        uploadCount++;
        // Example: three files with one failure give uploadCount 3, two URLs in uploadSuccessPics
        // and uploadFail true, so the toast shows and the page still receives the two URLs.
        boolean isUploadComplete = (uploadCount == uploadTotalCount);

        if (ObjectUtils.isNotEmpty(entity) && entity.isSuccess()) {
            // A successful response is read as carrying a url string in its data object.
            String url = entity.getData().get("url").getAsString();
            uploadSuccessPics.add(url);
        } else {
            uploadFail = true;
        }

        if (isUploadComplete) {
            // 更新UI操作需要主线程执行
            new Handler(getMainLooper()).post(() -> {
                dismissProgress();

                if (uploadFail) {
                    ToastUtils.showShort("上传失败，请重新尝试");
                }

                trigger(ApexmicJS.getTriggerParam(extra, uploadSuccessPics));
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 触发H5事件
     */
    public void trigger(String params) {
        // 需要主线程执行
        runOnUiThread(() -> {
            // Wraps params in single quotes as the argument of window.piui.trigger.
            String format = String.format(Locale.getDefault(), "javascript: window.piui.trigger('%s');", params);
            // evaluateJavascript exists from KitKat on; older versions run the script by loading
            // it as a javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webview.evaluateJavascript(format, null);
            } else {
                webview.loadUrl(format);
            }
        });
    }

    /**
     * h5更新ui
     *
     * @param param 参数
     */
    @Subscribe(tags = {@Tag("PAGE_RELOAD")})
    public void onPageReload(String param) {
        // 更新UI操作需要主线程执行
        runOnUiThread(() -> {
            String format;
            // An empty parameter triggers changeUI with no argument; otherwise the parameter is
            // passed as a quoted string.
            if (ObjectUtils.isEmpty(param)) {
                format = "javascript: window.piui.triggerHandler('changeUI');";
            } else {
                format = String.format(Locale.getDefault(), "javascript: window.piui.triggerHandler('changeUI','%s');", param);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webview.evaluateJavascript(format, null);
            } else {
                webview.loadUrl(format);
            }
        });
    }

    /**
     * Delivered on the main thread; passes the feed id to the page as the changeUI parameter.
     */
    @Subscribe(tags = {@Tag("FEED_DOWNLOAD_NUM_CHANGE")}, thread = EventThread.MAIN_THREAD)
    public void feedDownLoadNumChange(String feedbeanid) {
        FeedBean feedBean = new FeedBean();
        feedBean.setFeedId(feedbeanid);
        if (ObjectUtils.isEmpty(feedBean)) {
            return;
        }
        // 以feedId作为参数通知H5更新
        onPageReload(feedbeanid);
    }
}
