/*
 * Application that sets up routing, local folders, network monitoring and push. onCreate
 * initializes ARouter, which Router's helpers need, and creates the folders from
 * AppConstants.PATH. init registers one NetworkChangeReceiver for connectivity broadcasts; the
 * null check and synchronized keep repeated or concurrent calls from registering it twice. initSDK
 * and the static start and stop methods call JPush on the shared instance.
 */
package com.torvevel.lyprint;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.FileUtils;
import com.core.base.CoreApplication;
import com.torvevel.lyprint.receive.NetworkChangeReceiver;

import cn.jpush.android.api.JPushInterface;

public class ApexmicApp extends CoreApplication {

    private NetworkChangeReceiver networkChangeReceiver;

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
    public synchronized void init() {
        // 网络变化监听（API 24 起清单里声明的 CONNECTIVITY_CHANGE 收不到，须在代码中注册）
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * 同意隐私政策后初始化第三方SDK，可能调用多次
     */
    public void initSDK() {
        JPushInterface.init(this);
    }

    public static void startPush() {
        JPushInterface.resumePush(getInstance());
    }

    public static void stopPush() {
        JPushInterface.stopPush(getInstance());
    }
}
