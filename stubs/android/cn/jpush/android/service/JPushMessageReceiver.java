// Stand-in for JPush's JPushMessageReceiver (cn.jpush, not served): hands the message of a RECEIVE_MESSAGE broadcast to the callbacks.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public class JPushMessageReceiver extends BroadcastReceiver {
    /** 广播里的消息：NotificationMessage 为用户点开的通知，CustomMessage 为自定义消息 */
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
        // Only this one serializable extra is read and only two callbacks are called here, unlike
        // JPush itself, which also reports registration, connection and notification-arrival
        // events through other callbacks.
        if (message instanceof NotificationMessage) {
            onNotifyMessageOpened(context, (NotificationMessage) message);
        } else if (message instanceof CustomMessage) {
            onMessage(context, (CustomMessage) message);
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    /** 默认打开应用的启动页 */
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
