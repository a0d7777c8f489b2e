/*
 * Uploads local files to Alibaba Cloud OSS using temporary credentials fetched from the app's API.
 * A lazily created singleton caches the token bean and builds one OSS client. The token's param
 * map supplies the endpoint, the bucket and the object key rules. The client's credential provider
 * fetches a fresh token whenever the SDK asks and replaces the cache with it. uploadFile has a
 * blocking form that returns a result bean and an async form that reports to an OSSUploadListener
 * on the main thread. uploadFiles runs the blocking form for each path inside an Observable.
 * Successful results hold the FILE base URL joined to the object key.
 */
package com.core.oss;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.core.CoreConstants;
import com.core.base.CoreApplication;
import com.core.http.RxHttpClient;
import com.core.oss.bean.OSSBean;
import com.core.oss.bean.OSSTokenBean;
import com.core.oss.bean.OSSUploadResultBean;
import com.core.rxjava.RxSchedulersHelper;
import com.core.util.CoreJsonUtil;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里云OSS上传
 */
public class OSSHelper {
    private static OSSHelper ossHelper;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized OSSHelper get() {
        if (null == ossHelper) {
            ossHelper = new OSSHelper();
        }
        return ossHelper;
    }

    //    access oss token
    private volatile OSSTokenBean ossTokenBean;

    /**
     * Not synchronized, so concurrent first calls may each fetch a token. A null result is not
     * cached, so the next call tries again.
     */
    private OSSTokenBean ossTokenBean() {
        if (null == ossTokenBean) {
            ossTokenBean = getOSSToken();
        }
        return ossTokenBean;
    }

    private OSSHelper() {
    }

    //    获取Token
    private static OSSTokenBean getOSSToken() {
        // Blocking call that returns the reply text; an empty reply gives null.
        String strResult = RxHttpClient.get(CoreConstants.BaseUrl.API() + "/api/log/event/v1/storage/getosstoken");

        if (StringUtils.isEmpty(strResult)) {
            return null;
        }

        try {
            JSONObject object = new JSONObject(strResult);
            // Only ret 0 yields a token; a missing head throws JSONException, which ends in null
            // below.
            if (object.getJSONObject("head").getInt("ret") == 0) {
                return CoreJsonUtil.toObject(object.getString("data"), OSSTokenBean.class);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Built once by ossClient and reused, so its endpoint is the one in the token at build time.
     */
    private OSS oss;

    private OSS ossClient() {
        if (null == oss) {
            // Upload paths reach this point only after ossTokenBean() has returned non-null, so
            // the endpoint lookup has a token.
            OSSTokenBean tokenBean = ossTokenBean();
            OSSFederationCredentialProvider federationCredentialProvider = new OSSFederationCredentialProvider() {
                @Override
                public OSSFederationToken getFederationToken() {
                    // Each call replaces the cached token with a newly fetched one, so the SDK always
                    // receives fresh credentials. Uploads that follow also take bucket and key
                    // rules from this new token. A failed fetch returns null.
                    OSSTokenBean tokenBean = ossTokenBean = getOSSToken();
                    // Passes the four credential fields from the fetched bean to the SDK.
                    if (tokenBean != null) {
                        return new OSSFederationToken(tokenBean.getAccessKeyId(), tokenBean.getAccessKeySecret(), tokenBean.getSecurityToken(), tokenBean.getExpiration());
                    }

                    return null;
                }
            };
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
            conf.setSocketTimeout(15 * 1000); // Socket超时，15秒
            conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
            // Retries come after the first attempt, so one request may be tried up to three times.
            conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次

            // oss实例化
            oss = new OSSClient(CoreApplication.getInstance(), tokenBean.getParamMap().getOSS().getEndPoint(), federationCredentialProvider, conf);
        }

        return oss;
    }

    // 只构建各文件的上传流而不订阅，始终返回null
    public Observable<List<OSSUploadResultBean>> uploadFiles1(List<String> filePaths) {

        // Each path gets its own Observable that maps to a blocking upload.
        for (String path : filePaths) {
            Observable.just(path)
                    .compose(RxSchedulersHelper.<String>io_io())
                    .map(new Function<String, OSSUploadResultBean>() {
                        @Override
                        public OSSUploadResultBean apply(String s) throws Exception {
                            return uploadFile(path);
                        }
                    });

        }

        return null;
    }

    //    批量上传文件
    public Observable<List<OSSUploadResultBean>> uploadFiles(List<String> filePaths) {
        LogUtils.e("上传开始");
        // The whole list is emitted once and the files are uploaded one after another, so results
        // match the inputs by index. An exception from any file ends the stream with onError, and
        // earlier results are lost.
        return Observable.just(filePaths)
                .map(new Function<List<String>, List<OSSUploadResultBean>>() {
                    @Override
                    public List<OSSUploadResultBean> apply(List<String> strings) throws Exception {
                        // A null or empty list gives an empty result without fetching a token.
                        if (ObjectUtils.isEmpty(strings)) {
                            return new ArrayList<>(0);
                        }

                        List<OSSUploadResultBean> resultList = new ArrayList<>(strings.size());
                        for (String path : strings) {
                            resultList.add(uploadFile(path));
                        }

                        LogUtils.e("上传结束", CoreJsonUtil.toString(resultList));
                        return resultList;
                    }
                })
                .compose(RxSchedulersHelper.<List<OSSUploadResultBean>>io_main());
    }

    //    单个文件上传
    public OSSUploadResultBean uploadFile(String localFilePath) throws ClientException, ServiceException, IOException {
        //        复用已获取的token
        OSSTokenBean tokenBean = ossTokenBean();
        // With no token the failure result comes back without contacting OSS.
        if (tokenBean == null) {
            return new OSSUploadResultBean(null, localFilePath, false);
        }

        final OSSBean ossBean = tokenBean.getParamMap().getOSS();
//        生成上传的key值
        String objectKey = ossBean.getObjectKey(FileUtils.getFileExtension(localFilePath));

        // The bucket comes from the token's OSS settings, and the key is built from the file's
        // extension.
        PutObjectRequest put = new PutObjectRequest(ossBean.getBucket(), objectKey, localFilePath);
        // Blocks until the upload ends; SDK errors come out as thrown exceptions rather than a
        // failure result.
        PutObjectResult putObjectResult = ossClient().putObject(put);
        // Only HTTP 200 counts as success. Example: FILE "abc" becomes "abc/" and the object key
        // is appended to it.
        if (putObjectResult != null && putObjectResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
            String fileDomain = CoreConstants.BaseUrl.FILE();
            if (!fileDomain.endsWith("/")) {
                fileDomain += "/";
            }
            return new OSSUploadResultBean(fileDomain + objectKey, localFilePath, true);
        } else {
            return new OSSUploadResultBean(null, localFilePath, false);
        }
    }

    //    单个文件异步上传
    public OSSAsyncTask uploadFile(final String localFilePath, final OSSUploadListener listener) {
        //        复用已获取的token
        OSSTokenBean tokenBean = ossTokenBean();
        // Returns null without calling the listener, so callers must check for null.
        if (tokenBean == null) {
            return null;
        }

        final OSSBean ossBean = tokenBean.getParamMap().getOSS();
//        生成上传的key值
        final String objectKey = ossBean.getObjectKey(FileUtils.getFileExtension(localFilePath));

        PutObjectRequest put = new PutObjectRequest(ossBean.getBucket(), objectKey, localFilePath);
        // Progress updates go straight to the listener from the SDK, not through the main thread.
        put.setProgressCallback(listener);

        // The SDK calls back on its own threads; both callbacks post to the main looper, so
        // onCompleted runs on the main thread.
        return ossClient().asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
                LogUtils.e("成功");
                new Handler(Looper.getMainLooper())
                        .post(() -> {
                            if (null != listener) {
                                String fileDomain = CoreConstants.BaseUrl.FILE();
                                if (!fileDomain.endsWith("/")) {
                                    fileDomain += "/";
                                }
                                // Builds the URL with the same rule as the blocking form.
                                listener.onCompleted(new OSSUploadResultBean(fileDomain + objectKey, localFilePath, true));
                            }
                        });
            }

            @Override
            public void onFailure(PutObjectRequest putObjectRequest, ClientException e, ServiceException e1) {
                LogUtils.e("失败");
                new Handler(Looper.getMainLooper())
                        .post(() -> {
                            if (null != listener) {
                                // A failure result has no URL, whether the error came from the
                                // client or the service.
                                listener.onCompleted(new OSSUploadResultBean(null, localFilePath, false));
                            }
                        });
            }
        });
    }

    /**
     * A listener base class with empty progress and completion hooks that callers override. Each
     * instance gets a random UUID as its id and can hold caller data in tag.
     */
    public static class OSSUploadListener implements OSSProgressCallback<PutObjectRequest> {

        private Object tag;
        private String id;

        public OSSUploadListener() {
            id = UUID.randomUUID().toString();
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public String getId() {
            return id;
        }

        @Override
        public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
        }

        /**
         * Called once for each async upload, on the main thread, with either a success or a
         * failure result.
         */
        public void onCompleted(OSSUploadResultBean result) {

        }
    }
}
