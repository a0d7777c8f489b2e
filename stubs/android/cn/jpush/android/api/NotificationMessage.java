// Stand-in for JPush's NotificationMessage (cn.jpush, not served): the notification a user opened.
package cn.jpush.android.api;

import java.io.Serializable;

public class NotificationMessage implements Serializable {
    /** 附加字段，JSON */
    public String notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{notificationExtras='" + notificationExtras + "'}";
    }
}
