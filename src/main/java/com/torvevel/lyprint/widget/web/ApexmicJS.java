/*
 * Bridges a WebView page to native code: the page calls the annotated methods through the injected
 * interface. versionCheck and feedChange forward the page's raw string onto RxBus under app event
 * tags without parsing it. chooseImage opens the image picker over whatever Activity is on top.
 * The static getTriggerParam is not exposed to the page; native code uses it to build the JSON the
 * page receives after the picked images are uploaded.
 */
package com.torvevel.lyprint.widget.web;

import android.webkit.JavascriptInterface;

import com.blankj.utilcode.util.ActivityUtils;
import com.core.rxjava.RxBus;
import com.core.util.CoreJsonUtil;
import com.router.Router;
import com.tellenex.constants.RxEventTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * H5 与原生的桥，WebUtils.initWebview 以 window.apexmic 注入页面
 */
public class ApexmicJS {
    /**
     * Name the object is registered under in the page; the JavaScript side must use exactly this
     * string.
     */
    public static final String NAME = "apexmic";

    /**
     * 检测新版本，params 为 {"showDialog":true,"channel":"..."}
     */
    @JavascriptInterface
    public void versionCheck(String params) {
        // @JavascriptInterface methods are invoked on the WebView's bridge thread, not the main
        // thread, so this post happens off the UI thread.
        RxBus.post(RxEventTag.App.VERSION_CHECK, params);
    }

    /**
     * 页面里动态有变化（点赞、评论等），feedJson 为变化后的动态
     */
    @JavascriptInterface
    public void feedChange(String feedJson) {
        RxBus.post(RxEventTag.App.FEED_LIST_DATA_CHANGE, feedJson);
    }

    /**
     * 选图片，页面所在的 Activity 上传后以 window.piui.trigger(getTriggerParam(extra, urls)) 回传
     */
    @JavascriptInterface
    public void chooseImage(String extra, int maxCount) {
        // A maxCount of 0 or less becomes a single pick with maxCount 1; for example 9 gives
        // isSingle false and maxCount 9.
        Router.build("/imgpicker/imagepicker")
                .withString("extra", extra)
                .withBoolean("isSingle", maxCount <= 1)
                .withInt("maxCount", Math.max(maxCount, 1))
                .navigation(ActivityUtils.getTopActivity(), 98);
    }

    /**
     * window.piui.trigger 的参数：{"extra":"...","pics":["url",...]}，Gson 会转义其中的单引号
     */
    public static String getTriggerParam(String extra, List<String> urls) {
        Map<String, Object> param = new HashMap<>();
        param.put("extra", extra);
        param.put("pics", urls);
        // Keys come out in HashMap order, which is not fixed, so the page should read the fields
        // by name.
        return CoreJsonUtil.toString(param);
    }
}
