/*
 * Holds the fixed strings and codes for the auth module: the relative endpoint paths that
 * IAuthApi's Retrofit annotations point at, the path of the user agreement page, and the numeric
 * SMS-code purposes that AuthService.getSmsCode sends.
 */
package com.auth;

public class AuthConstant {

    public static final class H5 {
        public static final String AGREEMENT = "/h5/feed/views/user-protocol.html";
    }

    public static final String LOGIN_KEY = "XErtlSyEhpH6lgnbkwCV1qztuWe7gdwosWRvR3yMqoBj7rSknkUGr00H5I1SRVl9KHCXN+xCokm3Xp1+Gncp1f15Bllq2XBRmtMDRn0CoAiktIbJCwjLeHaVgQfvmeg57QGKKMOYNMl94UFKVnRPCXS0MX774cmtzdnGRBcuOobX5oGHL/qI7jHKn5htjO0ImIQObEzIeRnKp0YhUi68KSDm5o19ORiDBHe3IAGkUmvraLtN30Jo2xUvyFjH0z05GF5VbcNCjAwE4diwXcMRvpLe/YBXtoYFJRqrirXo8vmT4uja/htY7g==";

    /**
     * Every path is relative, so the HTTP client's base URL is joined in front of it. Each path is
     * a compile-time constant because annotation values must be constants.
     */
    public static final class URL {
        public static final String LOGIN = "/zuul/api/user/account/v1/login/register"; //短信和密码登录
        public static final String ONE_KEY_LOGIN = "/zuul/api/user/account/v1/login/umengregister";  //一键登录
        public static final String THIRD_PART_LOGIN = "/zuul/api/user/account/v1/login/login";  //第三方登录
        public static final String RESET_PASSWORD = "/zuul/api/user/account/v1/login/resetpwd";
        public static final String GET_SMS_CODE = "/zuul/api/sms/smscenter/v1/sms/validatorcode";
        /**
         * This is a format template, not a finished path. It has two %s slots, filled by
         * String.format with the phone first and the t value second.
         */
        public static final String GET_CAPTCHA = "/zuul/api/sms/smscenter/v1/sms/getcaptcha?phone=%s&t=%s";

        public static final String VERIFY_MOBILE = "/zuul/api/user/account/v1/login/checkaccount";  //修改手机号
        public static final String UNBIND_ACCOUNT = "/zuul/api/user/account/v1/login/unbindingaccount"; // 解除第三方账号绑定
        public static final String BIND_ACCOUNT = "/zuul/api/user/account/v1/login/bindingaccount";//调用绑定第三方
    }

    /**
     * The chosen value is sent as the "from" query parameter when an SMS code is requested.
     */
    public static final class GET_SMSCODE_FROM {  //验证码类型，0-登陆，1-绑定
        public static final int LOGIN = 0;
        public static final int BIND = 1;
    }
}
