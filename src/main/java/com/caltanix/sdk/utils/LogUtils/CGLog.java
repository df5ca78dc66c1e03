package com.caltanix.sdk.utils.LogUtils;

public class CGLog {

    /**
     * d: debug, e: error, m: a milestone of a module's work.
     */
    public enum LogLevel {
        d, e, m
    }

    /**
     * rum: the log is also queued for the RUM upload.
     */
    public enum LogType {
        rum
    }
}
