/*
 * Finds which package from a fixed list is installed by reading every installed application's
 * package name and checking the list in order; also holds three string constants.
 */
package com.torvevel.lyprint.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class WpsUtil {

    public static final String THIRD_PACKAGE = "ThirdPackage";
    public static final String BACK_KEY_DOWN = "BackKeyDown";
    public static final String SEND_SAVE_BROAD = "SendSaveBroad";
    /**
     * Array order sets priority, since the first installed entry wins; the array is public and
     * mutable, so changing it elsewhere alters the lookup.
     */
    public static String[] targePackageList = {"com.kingsoft.moffice_pro", "cn.wps.moffice",
            "cn.wps.moffice_eng", "cn.kingsoft.moffice_eng", "com.kingsoft.moffice_pro_hw"};


    /**
     * Returns the first installed package from {@link #targePackageList}, or null if none is installed.
     */
    public static String getPackageName(Context context) {
        List<ApplicationInfo> mAppList;
        PackageManager pkManager = context.getPackageManager();
        // Flag 0 requests no extra metadata, since only package names are read.
        mAppList = pkManager.getInstalledApplications(0);
        List<String> packagess = new ArrayList<>();
        for (ApplicationInfo applicationInfo : mAppList) {
            packagess.add(applicationInfo.packageName);
        }

        for (String pak : targePackageList) {
            // With the second and fourth entries both installed, the loop returns the second.
            if (packagess.contains(pak)) {
                return pak;
            }
        }
        return null;
    }


}
