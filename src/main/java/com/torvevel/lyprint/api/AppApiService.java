/*
 * Static entry points for the app's HTTP calls. Each method calls one IAppApi endpoint obtained
 * from RxHttpClient and applies the io_main scheduler transformer. Most read calls fill a
 * parameter map and pass it directly. Write calls wrap a map or bean as a JSON body through json.
 * The two file calls send the raw file as an octet-stream body together with its name. Paged lists
 * start from the shared map built by page.
 */
package com.torvevel.lyprint.api;

import com.google.gson.JsonObject;
import com.core.http.RxHttpClient;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxSchedulersHelper;
import com.core.util.CoreJsonUtil;
import com.tellenex.bean.UserLoginBean;
import com.torvevel.lyprint.ui.community.bean.FeedBean;
import com.torvevel.lyprint.ui.community.bean.LabelBean;
import com.torvevel.lyprint.ui.home.bean.BannerBean;
import com.torvevel.lyprint.ui.home.bean.FontBean;
import com.torvevel.lyprint.ui.home.bean.PrintHostoryBean;
import com.torvevel.lyprint.ui.home.bean.WebPrintIndexBean;
import com.torvevel.lyprint.ui.mine.bean.StatisticsInfoBean;
import com.torvevel.lyprint.ui.mine.bean.TutorialBean;
import com.torvevel.lyprint.ui.mine.bean.VersionBean;

import io.reactivex.Observable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * App 接口。返回 bean 的方法已经 handleResult 解包，返回 CoreResponse 的由调用方判断 isSuccess。
 */
public class AppApiService {

    /**
     * Requested afresh by every method rather than kept in a field.
     */
    private static IAppApi api() {
        return RxHttpClient.createApi(IAppApi.class);
    }

    /**
     * Turns a map or bean into a JSON string with CoreJsonUtil and wraps it as the body. Every
     * write call except the two file uploads uses it.
     */
    private static RequestBody json(Object body) {
        return RxHttpClient.toRequestBody(CoreJsonUtil.toString(body));
    }

    private static Map<String, Object> page(int pageIndex, int pageSize, String lastId) {
        // page(1, 20, null) gives pageIndex 1, pageSize 20 and a lastId entry holding null, which
        // HashMap allows.
        Map<String, Object> map = new HashMap<>();
        map.put("pageIndex", pageIndex);
        map.put("pageSize", pageSize);
        map.put("lastId", lastId);
        return map;
    }

    /**
     * 轮播图，type: index-首页 activity-活动弹窗
     */
    public static Observable<List<BannerBean>> getBannerList(String type) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        // Every bean-returning method applies io_main first and handleResult second.
        return api().getBannerList(map)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    /**
     * 用户状态，data.isLogout 为 1 时账号已停用
     */
    public static Observable<CoreResponse<JsonObject>> checkUserStatus() {
        // The data stays a raw JsonObject, so callers read isLogout by key.
        return api().checkUserStatus()
                .compose(RxSchedulersHelper.io_main());
    }

    /**
     * 版本列表，channel 为 App 渠道或 "firmware"
     */
    public static Observable<List<VersionBean>> checkVersion(String channel) {
        Map<String, Object> map = new HashMap<>();
        map.put("channel", channel);
        return api().checkVersion(map)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    public static Observable<List<LabelBean>> getLabelList(int type) {
        Map<String, Object> map = new HashMap<>();
        // type is an int here, while getBannerList's type is a String.
        map.put("type", type);
        return api().getLabelList(map)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    /**
     * 发布动态，图片已是上传后的网络地址
     */
    public static Observable<CoreResponse> addFeed(List<String> picUrls, List<String> labelIds, String content) {
        Map<String, Object> map = new HashMap<>();
        // The lists go into the map unchanged, so they serialize as JSON arrays.
        map.put("pics", picUrls);
        map.put("labelIds", labelIds);
        map.put("content", content);
        return api().addFeed(json(map))
                .compose(RxSchedulersHelper.io_main());
    }

    /**
     * 上传文件，成功时 data.url 为文件地址
     */
    public static Observable<CoreResponse<JsonObject>> uploadFile(String localPath) {
        File file = new File(localPath);
        // Sends the file's bare name with a body that OkHttp reads from disk when the request is
        // written, so /a/b/photo.jpg goes as photo.jpg. The generic octet-stream type leaves the
        // format to that name.
        return api().uploadFile(file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .compose(RxSchedulersHelper.io_main());
    }

    /**
     * Word 转 PDF，成功时 data.url 为 PDF 地址
     */
    public static Observable<CoreResponse<JsonObject>> wordToPdf(String localFilePath) {
        File file = new File(localFilePath);
        // Built the same way as uploadFile, so the Word format is known only from the extension in
        // the file name.
        return api().wordToPdf(file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .compose(RxSchedulersHelper.io_main());
    }

    /**
     * Returns a UserLoginBean, not the UserBean profile class.
     */
    public static Observable<UserLoginBean> getUserInfo(String userId) {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        return api().getUserInfo(map)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    public static Observable<StatisticsInfoBean> getStatisticsInfo(String userId) {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        return api().getStatisticsInfo(map)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    /**
     * 关注，isFriend: 0-关注 1-取消关注；data.status 为新的关注状态
     */
    public static Observable<CoreResponse<JsonObject>> addFriend(int isFriend, String userId) {
        Map<String, Object> map = new HashMap<>();
        // The int goes through unchanged, unlike shieldUser and addFeedLike, which turn a boolean
        // into 1 or 0.
        map.put("isFriend", isFriend);
        map.put("userId", userId);
        return api().addFriend(json(map))
                .compose(RxSchedulersHelper.io_main());
    }

    /**
     * 屏蔽用户，shield 为 false 时取消屏蔽
     */
    public static Observable<CoreResponse> shieldUser(boolean shield, String userId) {
        Map<String, Object> map = new HashMap<>();
        // true sends 1 and false sends 0, the same encoding as UserBean.isShield.
        map.put("isShield", shield ? 1 : 0);
        map.put("userId", userId);
        return api().shieldUser(json(map))
                .compose(RxSchedulersHelper.io_main());
    }

    public static Observable<List<FeedBean>> getFeedByUserId(String userId, int pageIndex, int pageSize, String lastId) {
        // The paging keys come first, then userId joins the same map.
        Map<String, Object> map = page(pageIndex, pageSize, lastId);
        map.put("userId", userId);
        return api().getFeedByUserId(map)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    /**
     * 我喜欢的动态
     */
    public static Observable<List<FeedBean>> getFavoriteFeedList(int pageIndex, int pageSize, String lastId) {
        // Sends only the paging keys, with no user id.
        return api().getFavoriteFeedList(page(pageIndex, pageSize, lastId))
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    /**
     * 动态列表，type: 0-最新 1-热门；labelId 为空时不限标签
     */
    public static Observable<List<FeedBean>> getFeedByType(int type, int pageIndex, int pageSize, String lastId, String labelId) {
        Map<String, Object> map = page(pageIndex, pageSize, lastId);
        map.put("type", type);
        // labelId is put whatever its value, so the value the caller passes alone selects the
        // filter.
        map.put("labelId", labelId);
        return api().getFeedByType(map)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    /**
     * 点赞，like 为 false 时取消点赞
     */
    public static Observable<CoreResponse> addFeedLike(boolean like, String feedId) {
        Map<String, Object> map = new HashMap<>();
        // Uses the same 1 or 0 encoding as shieldUser.
        map.put("isLike", like ? 1 : 0);
        map.put("feedId", feedId);
        return api().addFeedLike(json(map))
                .compose(RxSchedulersHelper.io_main());
    }

    public static Observable<CoreResponse> deleteFeed(String feedId) {
        Map<String, Object> map = new HashMap<>();
        map.put("feedId", feedId);
        return api().deleteFeed(json(map))
                .compose(RxSchedulersHelper.io_main());
    }

    public static Observable<List<FontBean>> getFonts() {
        // Sends no parameters and no paging.
        return api().getFonts()
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    public static Observable<List<WebPrintIndexBean>> getWebPrintIndex() {
        return api().getWebPrintIndex()
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    /**
     * 使用教程，category: SOFTWARE-软件 HARDWARE-打印机
     */
    public static Observable<List<TutorialBean>> getTutorialList(String category) {
        Map<String, Object> map = new HashMap<>();
        map.put("category", category);
        return api().getTutorialList(map)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    public static Observable<CoreResponse> savePrintHistory(PrintHostoryBean bean) {
        // The whole bean is serialized as the body, so its field names become the JSON keys.
        return api().savePrintHistory(json(bean))
                .compose(RxSchedulersHelper.io_main());
    }
}
