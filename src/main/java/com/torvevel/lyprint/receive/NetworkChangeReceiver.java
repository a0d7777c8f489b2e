/*
 * Reacts to connectivity broadcasts with a toast, and posts the new state on RxBus under
 * NETWORK_CHANGE as the string TRUE or FALSE.
 */
package com.torvevel.lyprint.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.rxjava.RxBus;

/**
 *  网络接收
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Static and starting as true, so the first connected broadcast shows no toast; only a
     * reconnect after a recorded disconnect does.
     */
    static boolean lastConnectStatus = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        //网络从断开恢复时发送Toast通知用户网络已连接
        if (NetworkUtils.isConnected()) {
            if(!lastConnectStatus){
                ToastUtils.showShort("网络已连接");
            }
            lastConnectStatus = true;
            RxBus.post("NETWORK_CHANGE","TRUE");
        } else {
            lastConnectStatus = false;
            ToastUtils.showShort("网络断开，请检查");
            RxBus.post("NETWORK_CHANGE","FALSE");
        }

    }
}
