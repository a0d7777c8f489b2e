/*
 * Declares the Retrofit endpoints that AuthService calls, each tied to a path in AuthConstant.URL.
 * The POST methods take a ready JSON RequestBody. The GET methods take a map, and Retrofit writes
 * each entry as a query parameter.
 */
package com.auth.api;

import com.auth.AuthConstant;
import com.tellenex.bean.UserLoginBean;
import com.core.http.response.CoreResponse;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface IAuthApi {

    /**
     * Only the three login calls declare the typed CoreResponse<UserLoginBean>, and handleResult
     * needs that type to unwrap the user.
     */
    @POST(AuthConstant.URL.LOGIN)
    Observable<CoreResponse<UserLoginBean>> login(@Body RequestBody body);

    @POST(AuthConstant.URL.THIRD_PART_LOGIN)
    Observable<CoreResponse<UserLoginBean>> thirdPartLogin(@Body RequestBody body);

    @POST(AuthConstant.URL.ONE_KEY_LOGIN)
    Observable<CoreResponse<UserLoginBean>> oneKeyLogin(@Body RequestBody body);

    /**
     * Retrofit writes each map entry as a query parameter, using the value's string form.
     */
    @GET(AuthConstant.URL.RESET_PASSWORD)
    Observable<CoreResponse> resetPwd(@QueryMap Map<String, Object> map);

    @GET(AuthConstant.URL.GET_SMS_CODE)
    Observable<CoreResponse> getSmsCode(@QueryMap Map<String, Object> map);

    @GET(AuthConstant.URL.VERIFY_MOBILE)
    Observable<CoreResponse> verifyMobile(@QueryMap Map<String, Object> map);

    @GET(AuthConstant.URL.UNBIND_ACCOUNT)
    Observable<CoreResponse> unbindAccount(@QueryMap Map<String, Object> map);

    @POST(AuthConstant.URL.BIND_ACCOUNT)
    Observable<CoreResponse> bindAccount(@Body RequestBody body);
}
