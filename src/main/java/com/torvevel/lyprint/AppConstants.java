/*
 * App-wide constants: local folder paths, one date pattern and the relative API paths that
 * AppApiService calls. PATH works out its root once, when that nested class first loads, and the
 * paths stay fixed for the life of the process.
 */
package com.torvevel.lyprint;

import com.blankj.utilcode.util.Utils;

import java.io.File;

public class AppConstants {

    /**
     * 本地目录，都以分隔符结尾，ApexmicApp 启动时创建
     */
    public static final class PATH {
        /**
         * ROOT must stay above the others. Static fields initialize in text order, so if ROOT were
         * below DOWNLOAD it would still be null there and give paths like nulldownload/.
         */
        private static final String ROOT = root();
        public static final String DOWNLOAD = ROOT + "download/";
        public static final String TEMP = ROOT + "temp/";
        public static final String FONTS = ROOT + "fonts/";

        /**
         * Uses the app's external files folder, falling back to internal files when
         * getExternalFilesDir returns null, as it does when shared storage is unavailable. The
         * added slash lets folder names be appended directly.
         */
        private static String root() {
            File dir = Utils.getApp().getExternalFilesDir(null);
            if (dir == null) {
                dir = Utils.getApp().getFilesDir();
            }
            return dir.getAbsolutePath() + "/";
        }
    }

    public static final class TIME {
        /**
         * SimpleDateFormat pattern: 24-hour time to the minute, with no seconds.
         */
        public static final String DATE_FORMAT_YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";
    }

    /**
     * AppApiService 的接口路径
     */
    public static final class URL {
        /**
         * Every path shares the /zuul/api prefix, followed by a service name: app, user, community
         * or file.
         */
        public static final String BANNER_LIST = "/zuul/api/app/banner/v1/list";
        public static final String VERSION_LIST = "/zuul/api/app/version/v1/list";
        public static final String TUTORIAL_LIST = "/zuul/api/app/tutorial/v1/list";
        public static final String FONT_LIST = "/zuul/api/app/font/v1/list";
        public static final String WEB_PRINT_INDEX = "/zuul/api/app/webprint/v1/list";
        public static final String SAVE_PRINT_HISTORY = "/zuul/api/app/printhistory/v1/save";
        public static final String USER_STATUS = "/zuul/api/user/account/v1/user/status";
        public static final String USER_INFO = "/zuul/api/user/account/v1/user/info";
        public static final String STATISTICS_INFO = "/zuul/api/user/account/v1/user/statistics";
        public static final String ADD_FRIEND = "/zuul/api/community/friend/v1/add";
        public static final String SHIELD_USER = "/zuul/api/community/friend/v1/shield";
        public static final String LABEL_LIST = "/zuul/api/community/label/v1/list";
        public static final String ADD_FEED = "/zuul/api/community/feed/v1/add";
        public static final String DELETE_FEED = "/zuul/api/community/feed/v1/delete";
        public static final String FEED_LIKE = "/zuul/api/community/feed/v1/like";
        public static final String FEED_LIST = "/zuul/api/community/feed/v1/list";
        public static final String USER_FEED_LIST = "/zuul/api/community/feed/v1/userlist";
        public static final String FAVORITE_FEED_LIST = "/zuul/api/community/feed/v1/likelist";
        public static final String UPLOAD_FILE = "/zuul/api/file/v1/upload";
        public static final String WORD_TO_PDF = "/zuul/api/file/v1/wordtopdf";
    }
}
