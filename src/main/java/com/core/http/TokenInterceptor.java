/*
 * An OkHttp interceptor that adds the stored token under a jwttoken header to each call and
 * refreshes that token when needed. Before sending, a logged-in user whose token is flagged
 * invalid or is empty gets a blocking refresh through getToken. After the reply comes back, a
 * buffered copy of its body is parsed for head.ret. If that code reports an invalid or missing
 * token, the interceptor refreshes again and resends once. getToken takes the first stored account
 * and, when the server answers ret 0, saves the new access and refresh tokens in CoreApplication.
 */
package com.core.http;

import android.net.Uri;
import android.os.StrictMode;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.tellenex.bean.AccountInfoBean;
import com.core.CoreConstants;
import com.core.base.CoreApplication;
import com.core.util.CoreJsonUtil;
import com.core.util.CoreUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONObject;

/**
 * 当token无效时，自动刷新token并重新请求
 */
public class TokenInterceptor implements Interceptor {
    /**
     * Header name for the token; intercept writes the same text as a literal.
     */
    public static final String REQUEST_TOKEN_KEY = "jwttoken";
    /**
     * Fallback charset when the response has no Content-Type or no charset parameter.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Permits disk and network work on the calling thread for the rest of its life, since
        // getToken may block here.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // Both attempts start from this header-free copy, so each request carries exactly one
        // jwttoken header.
        Request request = chain.request().newBuilder().build();
        //判断上次获取token的状态
        boolean tokenInvalid = CoreApplication.isTokenInvalid();
        //获取token
        String token = CoreApplication.getToken();
        //如果用户已经登录，token无效或者token不存在，重新获取token
        if (CoreUtil.isLogin() && (tokenInvalid || StringUtils.isEmpty(token))) {
            // If the refresh fails, the stored token stays as it was and the request goes out with
            // it.
            getToken();
        }

        Response response;
        int ret = 0;
        try {
            // The token is read after any refresh above, so the new value is sent.
            response = chain.proceed(request.newBuilder()
                    .addHeader("jwttoken", CoreApplication.getToken())
                    .build());

            // token无效code
            String bodyString = bodyToString(response);
            // An empty body, or one that is not a JSON object (a file, an error page), leaves ret
            // at 0, so no retry happens and the response goes back as it came.
            if (!StringUtils.isEmpty(bodyString) && bodyString.trim().startsWith("{")) {
                // Text that starts with "{" but is malformed throws here; the catch below turns
                // that into an IOException for the caller.
                JSONObject object = new JSONObject(bodyString);
                if (object.has("head")) {
                    // Throws if ret is missing or not numeric, which ends on the same IOException
                    // path.
                    ret = object.getJSONObject("head").getInt("ret");
                }
            }
        } catch (Throwable e) {
            // Also wraps failures from proceed itself, so callers only ever see IOException from
            // this method.
            throw new IOException(e);
        }
        // ret为2或3时重新获取token并重试请求
        if (CoreConstants.REQUEST_RET.TOKEN_INVALID == ret || CoreConstants.REQUEST_RET.TOKEN_NULL == ret) {
            // Example: head.ret equals TOKEN_INVALID, so the token is refreshed, the first reply
            // is closed and the request is sent again; the second reply is returned whatever its
            // ret.
            getToken();
            // Releases the first reply's body and connection before the chain proceeds a second
            // time.
            response.close();
            response = chain.proceed(request.newBuilder()
                    .addHeader("jwttoken", CoreApplication.getToken())
                    .build());
        }
        return response;
    }

    //    获取token
    public static void getToken() {
        // Only the first stored account is used for the refresh.
        List<AccountInfoBean> accountInfoBeanList = CoreJsonUtil.toList(CoreApplication.sp().getString("ACCOUNT_INFO"), AccountInfoBean.class);
        AccountInfoBean accountInfo = null;
        if (ObjectUtils.isNotEmpty(accountInfoBeanList)) {
            accountInfo = accountInfoBeanList.get(0);
        }
        // An empty or unparsable account list means no network call, and the token is left
        // unchanged.
        if (ObjectUtils.isEmpty(accountInfo)) {
            return;
        }
        String url = CoreConstants.BaseUrl.API() + "/zuul/api/user/account/v1/login/refreshtoken";
        // Uri.encode keeps characters such as & or = in the values from breaking the query string.
        StringBuffer urlBuffer = new StringBuffer(url).append("?account=").append(Uri.encode(accountInfo.getAccount()))
                .append("&loginway=").append(Uri.encode(accountInfo.getLoginway()));
        String reply = RxHttpClient.getWithoutToken(urlBuffer.toString());
        try {
            JSONObject object = new JSONObject(reply);
            JSONObject head = object.getJSONObject("head");
            int ret = head.getInt("ret");
            // Any other ret leaves both tokens as they were.
            if (ret == 0) {
                JSONObject data = object.getJSONObject("data");
                // getJSONObject throws rather than returning null when data is absent, so that
                // case ends in the catch below.
                if (data != null) {
                    String accessToken = data.getString("accesstoken");
                    // Both fields are read before either setter runs, so a reply missing either
                    // one updates neither token.
                    CoreApplication.setRefreshToken(data.getString("refreshtoken"));
                    CoreApplication.setToken(accessToken);
                }
            }
        } catch (Exception e) {
            // A null or non-JSON reply is only logged.
            e.printStackTrace();
        }
    }

    /***
     * 发送请求的request的body
     ***/
    private String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            // A request with no body throws here and falls through to the fixed message.
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final Exception e) {
            return "something error when show requestBody.";
        }
    }

    /*****
     * 接收响应的response的body
     *****/
    private String bodyToString(final Response response) {
        try {
            //读取服务器返回的结果
            ResponseBody responseBody = response.body();
            BufferedSource source = responseBody.source();
            // Loads the whole body into the source's buffer without consuming it, so large bodies
            // are held fully in memory.
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();
            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            //克隆buffer，获取克隆的buffer，获取结果
            return buffer.clone().readString(charset);
        } catch (final Exception e) {
            // This text does not start with "{", so intercept leaves ret at 0 and does not retry.
            return "something error when show requestBody.";
        }
    }
}
