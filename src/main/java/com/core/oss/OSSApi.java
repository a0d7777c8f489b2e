/*
 * Retrofit declaration of the OSS token request, whose reply is a CoreResponse holding an
 * OSSTokenBean.
 */
package com.core.oss;

import com.core.http.response.CoreResponse;
import com.core.oss.bean.OSSTokenBean;

import io.reactivex.Observable;

import retrofit2.http.GET;

public interface OSSApi {
    @GET("/api/log/event/v1/storage/getosstoken")
    Observable<CoreResponse<OSSTokenBean>> getOSSToken();
}
