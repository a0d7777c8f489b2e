/*
 * Builds the home screen menu: a banner slot followed by five feature entries. Each feature entry
 * has an icon, a title and subtitle from string resources, and a router path. The TYPE constants
 * tag each entry with its kind.
 */
package com.torvevel.lyprint.ui.home.bean;

import android.app.Activity;

import com.blankj.utilcode.util.ActivityUtils;
import com.torvevel.lyprint.R;

import java.util.ArrayList;
import java.util.List;

public class HomeMenuItemBean {
    private int iconRes;
    private int type;
    private String name;
    private String subName;
    private String path;

    /**
     * Needs an activity in the foreground, because the titles come from
     * ActivityUtils.getTopActivity(). A new list is built on every call.
     */
    public static List<HomeMenuItemBean> getMenus() {
        List<HomeMenuItemBean> menus = new ArrayList<>();
        Activity activity = ActivityUtils.getTopActivity();
        // The banner entry has icon 0 and an empty name, and sets no subtitle or path.
        menus.add(new HomeMenuItemBean(TYPE.BANNER, 0, ""));
        menus.add(new HomeMenuItemBean(TYPE.DOC_PRINT, R.mipmap.home_ic_wendangdayin, activity.getString(R.string.doc_print)).setSubName(activity.getString(R.string.doc_print_sub)).setPath("/app/docprint"));
        menus.add(new HomeMenuItemBean(TYPE.TEXT_ORC, R.mipmap.home_ic_wenzishibie, activity.getString(R.string.text_recognition)).setSubName(activity.getString(R.string.ocr_print_sub)).setPath("/app/textrecognition"));
        menus.add(new HomeMenuItemBean(TYPE.PIC_PRINT, R.mipmap.home_ic_tupiandayin, activity.getString(R.string.image_print)).setSubName(activity.getString(R.string.image_print_sub)).setPath("/app/printpic"));
        // Image-text editing uses the same route as image printing, so only the type tells these
        // two entries apart.
        menus.add(new HomeMenuItemBean(TYPE.PIC_EDIT, R.mipmap.home_ic_tuwenbianjiqi, activity.getString(R.string.image_text_editor)).setSubName(activity.getString(R.string.image_text_editor_sub)).setPath("/app/printpic"));
        menus.add(new HomeMenuItemBean(TYPE.H5_PRINT, R.mipmap.home_ic_wangyedayin, activity.getString(R.string.web_print)).setSubName(activity.getString(R.string.web_print_sub)).setPath("/app/webprintindex"));
        return menus;
    }

    public HomeMenuItemBean(int type, int iconRes, String name) {
        this.type = type;
        this.iconRes = iconRes;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getSubName() {
        return subName;
    }

    /**
     * Returns this so the subtitle and path can be chained after the constructor, as getMenus
     * does.
     */
    public HomeMenuItemBean setSubName(String subName) {
        this.subName = subName;
        return this;
    }

    public String getPath() {
        return path;
    }

    public HomeMenuItemBean setPath(String path) {
        this.path = path;
        return this;
    }


    /**
     * The values follow the order of the entries in getMenus, with the banner first.
     */
    public static final class TYPE {
        public static final int BANNER = 0;
        public static final int DOC_PRINT = 1;
        public static final int TEXT_ORC = 2;
        public static final int PIC_PRINT = 3;
        public static final int PIC_EDIT = 4;
        public static final int H5_PRINT = 5;

    }
}
