/*
 * Wraps each account call to the server in an RxJava Observable. Every method first fills a
 * HashMap with the request fields. POST endpoints get that map as JSON through CoreJsonUtil and
 * RxHttpClient.toRequestBody, while GET endpoints get the raw map, which Retrofit turns into query
 * parameters. The three login methods also apply handleResult, so callers receive a UserLoginBean.
 * The other methods hand back the whole CoreResponse, and the caller must check isSuccess itself.
 */
package com.auth.api;

import com.blankj.utilcode.util.StringUtils;
import com.tellenex.bean.ThirdPartUserInfo;
import com.tellenex.bean.UserLoginBean;
import com.core.http.RxHttpClient;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxSchedulersHelper;
import com.core.util.CoreJsonUtil;
import com.core.util.CoreUtil;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * 授权接口
 */
public class AuthService {

    /**
     * Trades a one-key login token for a logged-in user, sending the device id and channel along
     * with it.
     */
    public Observable<UserLoginBean> oneKeyLogin(String keyToken) {
        Map<String, Object> map = new HashMap<>();
        map.put("token", keyToken);
        map.put("devicesystem", "ANDROID");
        map.put("channel", CoreUtil.getAppENChannel());
        map.put("mobileid", CoreUtil.getDeviceId());
        RequestBody requestBody = RxHttpClient.toRequestBody(CoreJsonUtil.toString(map));
        // io_main comes first, then handleResult. That order turns CoreResponse<UserLoginBean>
        // into UserLoginBean, as the declared return type shows.
        return RxHttpClient.createApi(IAuthApi.class)
                .oneKeyLogin(requestBody)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    /**
     * 第三方登录
     */
    public Observable<UserLoginBean> loginByThirdPart(ThirdPartUserInfo userInfo) {
        Map<String, Object> map = new HashMap<>();
        map.put("account", userInfo.getAccount());
        map.put("unionid", userInfo.getUnionid());
        map.put("openid", userInfo.getOpenid());
        map.put("name", userInfo.getName());
        map.put("headpic", userInfo.getHeadpic());
        map.put("sex", userInfo.getSex());
        map.put("loginway", userInfo.getLoginway());
        map.put("accesstoken", userInfo.getAccesstoken());
        // Phone and validatorcode are added only when they are non-empty, so the request leaves
        // those keys out instead of sending blank values.
        if (!StringUtils.isEmpty(userInfo.getPhone())) {
            map.put("phone", userInfo.getPhone());
        }
        if (!StringUtils.isEmpty(userInfo.getValidatorcode())) {
            map.put("validatorcode", userInfo.getValidatorcode());
        }
        map.put("mobileid", CoreUtil.getDeviceId());
        // Unlike the other logins, this call puts the platform under "desc" rather than
        // "devicesystem". It also adds "from" set to "app".
        map.put("desc", "ANDROID");
        map.put("channel", CoreUtil.getAppENChannel());
        map.put("from", "app");

        RequestBody requestBody = RxHttpClient.toRequestBody(CoreJsonUtil.toString(map));
        return RxHttpClient.createApi(IAuthApi.class)
                .thirdPartLogin(requestBody)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    /**
     * 密码登录
     */
    public Observable<UserLoginBean> loginByPassword(String account, String password) {
        Map<String, Object> map = new HashMap<>();
        map.put("account", account);
        map.put("password", password);
        map.put("devicesystem", "ANDROID");
        map.put("channel", CoreUtil.getAppENChannel());
        map.put("mobileid", CoreUtil.getDeviceId());
        RequestBody requestBody = RxHttpClient.toRequestBody(CoreJsonUtil.toString(map));

        // Password login and SMS login go to the same endpoint. Their bodies differ only in
        // carrying "password" or "validatorcode".
        return RxHttpClient.createApi(IAuthApi.class)
                .login(requestBody)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    /**
     * 短信登录
     */
    public Observable<UserLoginBean> loginBySmsCode(String account, String smsCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("account", account);
        map.put("validatorcode", smsCode);
        map.put("devicesystem", "ANDROID");
        map.put("channel", CoreUtil.getAppENChannel());
        map.put("mobileid", CoreUtil.getDeviceId());
        RequestBody requestBody = RxHttpClient.toRequestBody(CoreJsonUtil.toString(map));

        return RxHttpClient.createApi(IAuthApi.class)
                .login(requestBody)
                .compose(RxSchedulersHelper.io_main())
                .compose(RxSchedulersHelper.handleResult());
    }

    /**
     * 获取验证码
     *
     * @param type 0-login 1-bind
     */
    public Observable<CoreResponse> getSmsCode(int type, String phone, String verifyStr) {
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        // The purpose code travels under the key "from", with 0 for login and 1 for bind, matching
        // AuthConstant.GET_SMSCODE_FROM. For example, getSmsCode(1, phone, "") sends phone and
        // from=1 and no captcha.
        map.put("from", type);
        if (!StringUtils.isEmpty(verifyStr)) {
            map.put("captcha", verifyStr);
        }
        // There is no handleResult step here, so a failed business result still reaches onNext as
        // a CoreResponse.
        return RxHttpClient.createApi(IAuthApi.class)
                .getSmsCode(map)
                .compose(RxSchedulersHelper.io_main());
    }

    /**
     * 重置密码
     */
    public Observable<CoreResponse> resetPwd(String mobile, String password, String smsCode) {
        // Each of the three fields becomes a query parameter, because IAuthApi declares resetPwd
        // as a GET with @QueryMap.
        Map<String, Object> map = new HashMap<>();
        map.put("account", mobile);
        map.put("password", password);
        map.put("validatorcode", smsCode);
        return RxHttpClient.createApi(IAuthApi.class)
                .resetPwd(map)
                .compose(RxSchedulersHelper.io_main());
    }

    /**
     * 绑定账号
     *
     * @param account       手机号
     * @param loginway      第三方登录方式
     * @param smsCode       短信验证码
     * @param name         昵称
     * @param union_id      联合id
     * @param open_id       open_id
     */
    public Observable<CoreResponse> bindAccount(String account, String loginway, String smsCode, String name, String union_id, String open_id) {
        // All six fields are always put in the map, even empty ones. AccountInfoActivity.bind
        // passes "" as the SMS code, so validatorcode is sent as an empty string.
        Map<String, Object> map = new HashMap<>();
        map.put("account", account);
        map.put("loginway", loginway);
        map.put("validatorcode", smsCode);
        map.put("name", name);
        map.put("unionid", union_id);
        map.put("openid", open_id);

        RequestBody requestBody = RxHttpClient.toRequestBody(CoreJsonUtil.toString(map));
        return RxHttpClient.createApi(IAuthApi.class)
                .bindAccount(requestBody)
                .compose(RxSchedulersHelper.io_main());
    }

    /**
     * 修改手机号
     */

    public Observable<CoreResponse> verifyMobile(String account, String verifyCode) {
        // The current phone number goes under "oldaccount", together with the SMS code that
        // confirms it.
        Map<String, Object> map = new HashMap<>();
        map.put("oldaccount", account);
        map.put("validatorcode", verifyCode);
        return RxHttpClient.createApi(IAuthApi.class)
                .verifyMobile(map)
                .compose(RxSchedulersHelper.io_main());
    }

    /**
     * 解除绑定第三方账号
     */
    public Observable<CoreResponse> unbindAccount(String loginway, String union_id, String open_id) {
        // The third-party identity is sent as query parameters, since the endpoint is declared as
        // a GET.
        Map<String, Object> map = new HashMap<>();
        map.put("loginway", loginway);
        map.put("unionid", union_id);
        map.put("openid", open_id);
        return RxHttpClient.createApi(IAuthApi.class)
                .unbindAccount(map)
                .compose(RxSchedulersHelper.io_main());
    }
}
