/*
 * Declares the app's server calls for Retrofit, each bound to a path constant in AppConstants.URL
 * and returning an RxJava Observable of CoreResponse. Read calls use GET with a caller-built
 * parameter map, or no parameters at all. Calls that change data POST a RequestBody that the
 * caller builds. Retrofit sends the request only when the returned Observable is subscribed.
 */
package com.torvevel.lyprint.api;

import com.google.gson.JsonObject;
import com.core.http.response.CoreResponse;
import com.tellenex.bean.UserLoginBean;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.ui.community.bean.FeedBean;
import com.torvevel.lyprint.ui.community.bean.LabelBean;
import com.torvevel.lyprint.ui.home.bean.BannerBean;
import com.torvevel.lyprint.ui.home.bean.FontBean;
import com.torvevel.lyprint.ui.home.bean.WebPrintIndexBean;
import com.torvevel.lyprint.ui.mine.bean.StatisticsInfoBean;
import com.torvevel.lyprint.ui.mine.bean.TutorialBean;
import com.torvevel.lyprint.ui.mine.bean.VersionBean;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * App 接口：查询用 GET + QueryMap，修改用 POST + JSON，上传的文件作为请求体
 */
public interface IAppApi {

    @GET(AppConstants.URL.BANNER_LIST)
    Observable<CoreResponse<List<BannerBean>>> getBannerList(@QueryMap Map<String, Object> map);

    /**
     * Takes no parameters, and its result is an untyped JsonObject, so callers read fields by
     * name.
     */
    @GET(AppConstants.URL.USER_STATUS)
    Observable<CoreResponse<JsonObject>> checkUserStatus();

    @GET(AppConstants.URL.VERSION_LIST)
    Observable<CoreResponse<List<VersionBean>>> checkVersion(@QueryMap Map<String, Object> map);

    @GET(AppConstants.URL.LABEL_LIST)
    Observable<CoreResponse<List<LabelBean>>> getLabelList(@QueryMap Map<String, Object> map);

    /**
     * The CoreResponse here is raw, so any data in the reply is not parsed into a type.
     */
    @POST(AppConstants.URL.ADD_FEED)
    Observable<CoreResponse> addFeed(@Body RequestBody body);

    /**
     * The file name travels as a URL query parameter, while the file content is the whole request
     * body rather than a multipart part.
     */
    @POST(AppConstants.URL.UPLOAD_FILE)
    Observable<CoreResponse<JsonObject>> uploadFile(@Query("fileName") String fileName, @Body RequestBody file);

    /**
     * Uses the same request shape as uploadFile: the name goes in the query and the Word file is
     * the body. The reply is an untyped JsonObject.
     */
    @POST(AppConstants.URL.WORD_TO_PDF)
    Observable<CoreResponse<JsonObject>> wordToPdf(@Query("fileName") String fileName, @Body RequestBody file);

    @GET(AppConstants.URL.USER_INFO)
    Observable<CoreResponse<UserLoginBean>> getUserInfo(@QueryMap Map<String, Object> map);

    @GET(AppConstants.URL.STATISTICS_INFO)
    Observable<CoreResponse<StatisticsInfoBean>> getStatisticsInfo(@QueryMap Map<String, Object> map);

    /**
     * This is the only POST that returns a JsonObject instead of a raw response.
     */
    @POST(AppConstants.URL.ADD_FRIEND)
    Observable<CoreResponse<JsonObject>> addFriend(@Body RequestBody body);

    @POST(AppConstants.URL.SHIELD_USER)
    Observable<CoreResponse> shieldUser(@Body RequestBody body);

    /**
     * The three feed list calls differ only in path and parameters, and all parse to FeedBean
     * lists whose equality is by feedId.
     */
    @GET(AppConstants.URL.FEED_LIST)
    Observable<CoreResponse<List<FeedBean>>> getFeedByType(@QueryMap Map<String, Object> map);

    @GET(AppConstants.URL.USER_FEED_LIST)
    Observable<CoreResponse<List<FeedBean>>> getFeedByUserId(@QueryMap Map<String, Object> map);

    @GET(AppConstants.URL.FAVORITE_FEED_LIST)
    Observable<CoreResponse<List<FeedBean>>> getFavoriteFeedList(@QueryMap Map<String, Object> map);

    @POST(AppConstants.URL.FEED_LIKE)
    Observable<CoreResponse> addFeedLike(@Body RequestBody body);

    @POST(AppConstants.URL.DELETE_FEED)
    Observable<CoreResponse> deleteFeed(@Body RequestBody body);

    /**
     * The font list and the web print index both take no parameters.
     */
    @GET(AppConstants.URL.FONT_LIST)
    Observable<CoreResponse<List<FontBean>>> getFonts();

    @GET(AppConstants.URL.WEB_PRINT_INDEX)
    Observable<CoreResponse<List<WebPrintIndexBean>>> getWebPrintIndex();

    @GET(AppConstants.URL.TUTORIAL_LIST)
    Observable<CoreResponse<List<TutorialBean>>> getTutorialList(@QueryMap Map<String, Object> map);

    @POST(AppConstants.URL.SAVE_PRINT_HISTORY)
    Observable<CoreResponse> savePrintHistory(@Body RequestBody body);
}
