/*
 * Handles JPush callbacks: custom messages are only logged, and a tapped notification is routed by
 * login state and extras. A logged-out user goes to the splash screen. A notification with extras
 * opens the message-center web page, starting the main screen first when it is not running.
 * Anything else gets the SDK's default handling.
 */
package com.torvevel.lyprint.receive;

import android.content.Context;
import android.os.Handler;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.core.util.CoreActivityManager;
import com.core.util.CoreUtil;
import com.torvevel.lyprint.ui.MainActivity;
import com.torvevel.lyprint.ui.SplashActivity;
import com.router.Router;

public class JPushReceiver extends JPushMessageReceiver {

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        LogUtils.e("onMessage", customMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {

        // The splash branch returns early, so only the other two branches reach the log call at
        // the end.
        if (!CoreUtil.isLogin()) {
            ActivityUtils.startActivity(SplashActivity.class);
            return;
        } else if (ObjectUtils.isNotEmpty(message.notificationExtras)) {
            if (!CoreActivityManager.getInstance().isActivityRunning(MainActivity.class)) {
                Router.navigation("/app/main");
                // The one-second delay lets the main screen start before the web page is pushed on
                // top of it.
                new Handler().postDelayed(() -> Router.build("/app/commonweb").withString("url", "file:///android_asset/index.html#pages/community/pages/message-center/index").navigation(), 1000);
            } else {
                Router.build("/app/commonweb").withString("url", "file:///android_asset/index.html#pages/community/pages/message-center/index").navigation();
            }
        } else {
            super.onNotifyMessageOpened(context, message);
        }

        LogUtils.e("onNotifyMessageOpened", message.toString());
    }
}
