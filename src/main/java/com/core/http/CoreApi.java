/*
 * Declares one Retrofit endpoint and a static wrapper that builds it through RxHttpClient. The
 * wrapper runs the request on the io scheduler, delivers the result on the main thread and turns
 * any error into an empty completion.
 */
package com.core.http;

import com.core.http.response.CoreResponse;
import com.core.rxjava.RxSchedulersHelper;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 公共接口
 */
public class CoreApi {

    public interface Api {
        @GET("/zuul/api/feed/v1/feed/adddownload")
        Observable<CoreResponse> addDownload(@Query("feedid") String feedId);
    }

    /**
     * 动态下载数+1，结果不处理（失败时静默结束）
     */
    public static Observable<CoreResponse> addDownload(String feedId) {
        return RxHttpClient.createApi(Api.class)
                .addDownload(feedId)
                .compose(RxSchedulersHelper.io_main())
                .onErrorResumeNext(Observable.empty());
    }
}
