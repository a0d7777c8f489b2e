package com.torvevel.lyprint;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.FileUtils;
import com.core.base.CoreApplication;

public class ApexmicApp extends CoreApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        ARouter.init(this);
        FileUtils.createOrExistsDir(AppConstants.PATH.DOWNLOAD);
        FileUtils.createOrExistsDir(AppConstants.PATH.TEMP);
        FileUtils.createOrExistsDir(AppConstants.PATH.FONTS);
    }

    /**
     * 同意隐私政策前的初始化，在子线程执行
     */
    public void init() {
    }

    /**
     * 同意隐私政策后初始化第三方SDK，可能调用多次
     */
    public void initSDK() {
    }

    public static void startPush() {
    }

    public static void stopPush() {
    }
}
