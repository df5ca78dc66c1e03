/*
 * Sends SDK log lines to logcat. A plain message goes out at error or debug level. A
 * CGNormalReportLog is formatted as "[module] logs" and goes out at error, info or debug.
 */
package com.caltanix.sdk.utils;

import android.util.Log;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * Writes the SDK's logs to the Android log.
 */
public class LogUtil {

    public enum LogType {
        d, e
    }

    public static void terminal(LogType type, Throwable throwable, String tag, String message) {
        if (type == LogType.e) {
            Log.e(tag, message, throwable);
        } else {
            Log.d(tag, message, throwable);
        }
    }

    /**
     * Milestone logs go to info; any other level, including null, goes to debug.
     */
    public static void terminal(CGNormalReportLog log) {
        String message = String.format("[%s] %s", log.getModule(), log.getLogs());
        if (log.getLogLevel() == CGLog.LogLevel.e) {
            Log.e(log.getTag(), message);
        } else if (log.getLogLevel() == CGLog.LogLevel.m) {
            Log.i(log.getTag(), message);
        } else {
            Log.d(log.getTag(), message);
        }
    }
}
