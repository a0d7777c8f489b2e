/*
 * Logs the event id at debug level and does nothing else.
 */
package com.core.util;

import com.blankj.utilcode.util.LogUtils;

/**
 * 事件统计：统计服务不接入，只记录日志
 */
public class EventStatisticsUtils {

    public static void onEvent(String eventId) {
        LogUtils.d("event", eventId);
    }
}
