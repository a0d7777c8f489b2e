package com.torvevel.lyprint;

import com.blankj.utilcode.util.SPUtils;
import com.core.CoreConstants;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The app under Robolectric, which makes a new Application for every test: the libraries' static
 * caches of the previous one (SPUtils' preferences, the domain, ARouter's context) are dropped first.
 */
public class TestApexmicApp extends ApexmicApp {
    @Override
    public void onCreate() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(SPUtils.class, "SP_UTILS_MAP").clear();
        CoreConstants.BaseUrl.reset();
        super.onCreate();
        try {
            ReflectionHelpers.setStaticField(Class.forName("com.alibaba.android.arouter.launcher._ARouter"), "mContext", this);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
