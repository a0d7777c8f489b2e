/*
 * Holds app-wide constants and resolves the service base URLs. BaseUrl picks the environment by
 * TYPE and reads a domain JSON stored in SharedPreferences under that same key. When nothing
 * usable is stored, it falls back to a built-in map keyed "<TYPE>_API", "<TYPE>_FILE" and
 * "<TYPE>_H5". API(), FILE() and H5() cache each resolved value in a static field until reset()
 * clears them. The other nested classes group date formats, int flags, activity request codes,
 * login-way strings, server result codes, preference keys and a URL path.
 */
package com.core;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SPUtils;
import com.core.bean.DomainBean;
import com.core.util.CoreJsonUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CoreConstants {
    public static final boolean DEBUG = true;

    public static final class BaseUrl {
        /**
         * TYPE plays two roles: it is the preference key read by getDomain and the prefix of the
         * default-map keys. With "pro", the defaults come from "pro_API", "pro_FILE" and "pro_H5".
         */
        public static final String TYPE = "pro";

        /**
         * 服务器获取域名配置文件
         */
        public static final String CONFIG_FILE_BASEURL = "https://m.vendor.example";
        // 获取域名配置API
        public static final String CONFIG_FILE = "/api/config/lyprint/test/config.json";
        /**
         * 获取accesstoken接口前缀
         */
        public static final String TEMP_PATH = "/zuul";
        /**
         * 刷新token接口
         */
        public static final String GET_TOKEN_URL = TEMP_PATH + "/api/user/account/v1/login/refreshtoken";

        /*
        域名集合，API.FILE.H5
         */
        private static final Map<String, String> DEFAULT_MAP = new HashMap<>();
        static {
            // dev Domain
            DEFAULT_MAP.put("dev_API", "http://192.168.0.211:20010/");
            DEFAULT_MAP.put("dev_FILE", "https://m.vendor.example");
            DEFAULT_MAP.put("dev_H5", "https://web.appdomain.example/h5/");
            // test domain
            DEFAULT_MAP.put("test_API", "https://api.appdomain.example/");
            DEFAULT_MAP.put("test_FILE", "https://cdn.appdomain.example");
            DEFAULT_MAP.put("test_H5", "https://web.appdomain.example/h5/");
            // pro domain
            DEFAULT_MAP.put("pro_API", "https://prod-1.appdomain.example/");
            DEFAULT_MAP.put("pro_FILE", "https://cdn.appdomain.example");
            DEFAULT_MAP.put("pro_H5", "https://web.appdomain.example/h5/");
        }

        public static final String BASE_URL_HOST = "file:///android_asset/index.html#";

        public static String shareH5() {
            return "";
        }

        /**
         * 重置已缓存的域名
         */
        public static void reset() {
            // Setting the caches to "" makes the next API(), FILE() or H5() call resolve again, so
            // a domain JSON stored later takes effect only after reset.
            API = "";
            FILE = "";
            H5 = "";
        }

        /**
         * An empty string means not yet resolved. The cache is filled on first access, not at
         * class load.
         */
        private static String API = "";
        private static String FILE = "";
        private static String H5 = "";

        public static String API() {
            // The emptiness test means that if getDomain yields an empty domain, nothing is cached
            // and every call resolves again.
            if (ObjectUtils.isEmpty(API)) {
                API = getDomain().getApiDomain();
            }
            return API;
        }

        public static String FILE() {
            if (ObjectUtils.isEmpty(FILE)) {
                FILE = getDomain().getFileDomain();
            }
            return FILE;
        }

        public static String H5() {
            if (ObjectUtils.isEmpty(H5)) {
                H5 = getDomain().getH5Domain();
            }
            return H5;
        }

        /**
         * 获取Domain
         * @return domain
         */
        private static DomainBean getDomain() {
            String domain = SPUtils.getInstance().getString(TYPE);
            DomainBean domainBean;
            // An empty string or the text "null" in any case, e.g. "NULL", counts as absent.
            // isEmpty is checked first, so toLowerCase runs only on a non-empty value.
            if (ObjectUtils.isEmpty(domain) || "null".equals(domain.toLowerCase())) {
                domainBean = new DomainBean();
                // The key is built from TYPE, so with "pro" this reads "pro_API".
                domainBean.setApiDomain(DEFAULT_MAP.get(TYPE + "_API"));
                domainBean.setFileDomain(DEFAULT_MAP.get(TYPE + "_FILE"));
                domainBean.setH5Domain(DEFAULT_MAP.get(TYPE + "_H5"));
            } else {
                // Otherwise the stored JSON is parsed into a DomainBean by CoreJsonUtil.
                domainBean = CoreJsonUtil.toObject(domain, DomainBean.class);
            }
            return domainBean;
        }
    }

    /**
     * Date format value
     */
    public static final class DATEFORMAT {
        /**
         * The formats use a fixed China locale, so the output does not change with the device's
         * locale.
         */
        public static final DateFormat YYYYMMddHHmm_POINT = new SimpleDateFormat(
                "yyyy.MM.dd HH:mm", Locale.CHINA);
        public static final DateFormat YYYYMMdd_POINT = new SimpleDateFormat(
                "yyyy.MM.dd", Locale.CHINA);
        public static final DateFormat yyyy_MM_dd = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.CHINA);
    }

    /**
     * Boolean value
     */
    public static final class BOOLEAN {
        public static final int TRUE = 1;
        public static final int FALSE = 0;
    }

    /**
     * ACTIVITY request code
     */
    public static final class ACTIVITY_REQUEST_CODE {
        /**
         * Request codes 0x61 to 0x66 (97 to 102) are all distinct, so a result can be matched to
         * the screen that was started.
         */
        public static final int IMAGEFILTER = 0x61;
        public static final int IMAGEPICKER = 0x62;
        public static final int IMAGE_CROP = 0x63;
        public static final int IMAGE_CHOOSE = 0x64;
        public static final int TAKE_PHOTO = 0x65;
        public static final int SCAN_QRCODE = 0x66;
    }

    /**
     * 登录方式
     */
    public static final class LOGINWAY {
        /**
         * getAccount in ThirdPartUserInfo maps "byweixin" to "wx" and strips "by" from the other
         * values, e.g. "byqq" becomes "qq".
         */
        public static final String MOBILE = "bymobile";
        public static final String WX = "byweixin";
        public static final String QQ = "byqq";
        public static final String SINA = "bysina";
    }

    /**
     * 请求结果代码
     */
    public static final class REQUEST_RET {
        /**
         * 非法的token
         */
        public static final int TOKEN_INVALID = 2;
        /**
         * token不能为空
         */
        public static final int TOKEN_NULL = 3;
        /**
         * 短信超过次数
         */
        public static final int SMS_SEND_TOO_MUCH = 15;
        /**
         * 图片验证码错误
         */
        public static final int PICCODE_INVALID = 16;
    }

    /**
     * SP 存储key
     */
    public static final class SPKEY {
        /**
         * Keys under which values are kept in SharedPreferences.
         */
        public static final String LANG_KEY = "i18n_locales";
        public static final String REFRESH_TOKEN = "REFRESH_TOKEN_ID";
        public static final String TOKEN = "TOKEN_ID";
        public static final String USERID = "userid";
        public static final String USERINFO = "USER_INFO";
        public static final String ACCOUNTINFO = "ACCOUNT_INFO";
        /**
         * 登录方式，取值参考 LOGINWAY
         */
        public static final String LOGINWAY = "loginWay";
    }

    /**
     * A relative path meant to be appended to a base domain.
     */
    public static final class URLS {
        /**
         * 获取oss token
         */
        public static final String GET_OSSTOKEN = "/api/log/event/v1/storage/getosstoken";
    }
}
