/*
 * Saves a language choice in the default SPUtils store and applies the matching locale to a
 * Context's resources. The singleton holds the application context, so setLanguage updates
 * app-wide resources, while applyLanguage can be called on each new page's context. The stored
 * value is read again on every apply, so a save must come before the apply.
 */
package com.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.blankj.utilcode.util.SPUtils;
import com.core.CoreConstants;

import java.util.Locale;

/**
 * 语言设置：0 跟随系统，1 中文，2 英文；保存后新建的页面使用该语言
 */
public class LanguageUtil {
    private static LanguageUtil instance;
    private final Context context;

    private LanguageUtil(Context context) {
        // Keeping only the application context stops the singleton from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized LanguageUtil getInstance(Context context) {
        // The context from the first call wins, and contexts passed to later calls are ignored.
        if (instance == null) {
            instance = new LanguageUtil(context);
        }
        return instance;
    }

    public void setLanguage(int language) {
        SPUtils.getInstance().put(CoreConstants.SPKEY.LANG_KEY, language);
        applyLanguage(context);
    }

    /**
     * 把保存的语言应用到context的资源
     */
    public void applyLanguage(Context target) {
        Locale locale;
        switch (SPUtils.getInstance().getInt(CoreConstants.SPKEY.LANG_KEY, 0)) {
            case 1:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 2:
                locale = Locale.ENGLISH;
                break;
            default:
                // Any other stored value, including 0, takes the system locale from
                // Resources.getSystem() rather than from the app's own configuration, which may
                // already be overridden.
                locale = Resources.getSystem().getConfiguration().locale;
                break;
        }
        Resources resources = target.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Views already on screen keep their text; only resources looked up afterwards use the new
        // locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
