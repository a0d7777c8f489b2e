/*
 * Builds and caches the HTTP clients: a plain OkHttpClient with fixed timeouts, a copy of it that
 * adds TokenInterceptor, and a Retrofit on the token client that is rebuilt when the API base URL
 * changes. createApi serves Retrofit interfaces. get and getWithoutToken run blocking GETs that
 * return the body or an empty string, and download streams a file to disk with progress. The lazy
 * getters are synchronized, so concurrent first calls share one instance.
 */
package com.core.http;

import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.core.CoreConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求：Retrofit接口以CoreConstants.BaseUrl.API()为根地址，请求头带jwttoken（TokenInterceptor）
 */
public class RxHttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    //带token的client
    private static OkHttpClient tokenClient;
    //不带token的client，用于刷新token和下载
    private static OkHttpClient client;

    private static Retrofit retrofit;

    private static synchronized OkHttpClient tokenClient() {
        if (tokenClient == null) {
            // Built from client() with newBuilder, so it keeps the same timeouts and connection
            // pool and only adds the interceptor.
            tokenClient = client().newBuilder()
                    .addInterceptor(new TokenInterceptor())
                    .build();
        }
        return tokenClient;
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * 域名变更（CoreConstants.BaseUrl.reset）后重新创建Retrofit
     */
    private static synchronized Retrofit retrofit() {
        String baseUrl = CoreConstants.BaseUrl.API();
        // Compares the stored base URL with the current one on every call. After the API domain
        // changes, the next createApi therefore gets a Retrofit bound to the new host.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(tokenClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static <T> T createApi(Class<T> service) {
        return retrofit().create(service);
    }

    public static RequestBody toRequestBody(String json) {
        return RequestBody.create(JSON, json);
    }

    /**
     * 同步GET，失败时返回空字符串
     */
    public static String get(String url) {
        // Blocking, so it must run off the main thread, where Android rejects network calls.
        return execute(tokenClient(), url);
    }

    /**
     * 同步GET，不经过TokenInterceptor
     */
    public static String getWithoutToken(String url) {
        return execute(client(), url);
    }

    private static String execute(OkHttpClient okHttpClient, String url) {
        // try-with-resources closes the response on every path. A non-2xx status, a missing body
        // and any exception all give the empty string, so callers cannot tell a failure from an
        // empty body.
        try (Response response = okHttpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            return response.isSuccessful() && body != null ? body.string() : "";
        } catch (Exception e) {
            LogUtils.e(e);
            return "";
        }
    }

    public static void download(String url, String dirPath, OnDownloadListener listener) {
        download(url, dirPath, listener, false);
    }

    /**
     * 下载到 dirPath + 文件名，回调在主线程
     * @param isCover 本地已有同名文件时是否重新下载覆盖，false时直接回调成功
     */
    public static void download(String url, String dirPath, OnDownloadListener listener, boolean isCover) {
        // Callbacks go through a main-looper Handler because OkHttp runs onResponse and onFailure
        // on its own threads.
        Handler handler = new Handler(Looper.getMainLooper());
        // The local name comes from the URL, so two URLs that end in the same file name share one
        // local file.
        File file = new File(dirPath, FileUtils.getFileName(url));
        if (!isCover && file.exists()) {
            handler.post(listener::onDownloadSuccess);
            return;
        }
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL. That case
            // is reported as a failure instead of reaching the caller.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            handler.post(listener::onDownloadFailed);
            return;
        }
        // Uses the plain client, so no token header is sent, and enqueue keeps the transfer off
        // the calling thread.
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e(e);
                handler.post(listener::onDownloadFailed);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("download failed: " + response.code());
                    }
                    // Starts from an empty file. On any failure the catch below deletes it, so a
                    // partial download does not stay on disk.
                    FileUtils.createFileByDeleteOldFile(file);
                    // contentLength is -1 when the size is unknown. Then no progress is reported,
                    // only the final success or failure.
                    long total = body.contentLength();
                    long sum = 0;
                    int lastProgress = -1;
                    byte[] buf = new byte[8192];
                    try (InputStream is = body.byteStream(); OutputStream os = new FileOutputStream(file)) {
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            os.write(buf, 0, len);
                            sum += len;
                            if (total > 0) {
                                // Integer percent computed in long, so large files do not
                                // overflow; 4096 of 10240 bytes gives 40. A callback is posted
                                // only when the value changes, so there are at most 101 progress
                                // posts.
                                int progress = (int) (sum * 100 / total);
                                if (progress != lastProgress) {
                                    lastProgress = progress;
                                    // progress is a fresh local on each pass, so each posted
                                    // lambda reports the value from its own pass.
                                    handler.post(() -> listener.onDownloading(progress));
                                }
                            }
                        }
                    }
                    // Posted after both streams are closed, so the file is complete when the
                    // listener runs.
                    handler.post(listener::onDownloadSuccess);
                } catch (Exception e) {
                    LogUtils.e(e);
                    FileUtils.delete(file);
                    handler.post(listener::onDownloadFailed);
                }
            }
        });
    }
}
