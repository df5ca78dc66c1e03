/*
 * Holds one module log built through its Builder. Tag and module are fixed at construction, the
 * level defaults to debug, and every other field stays null until set. CGLogUtil writes each log
 * to the terminal and, for the rum type, queues the output of toJsonString. That output also
 * stamps the app id, the RUM version and the current time.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.rum.RumEventQueue;
import com.caltanix.sdk.utils.LogUtils.CGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log of a module, written to the terminal and, as JSON, to the RUM upload.
 */
public class CGNormalReportLog {

    private final String tag;
    private final String module;
    private CGLog.LogLevel logLevel = CGLog.LogLevel.d;
    /**
     * Null unless set; only the rum type makes CGLogUtil queue the log for upload.
     */
    private CGLog.LogType logType;
    private String logs;
    private String eTag;
    private String currentState;
    /**
     * Boxed so that an unset code stays null; JSONObject.put drops a key whose value is null, so
     * the code is left out of the JSON.
     */
    private Integer errorCode;

    private CGNormalReportLog(String tag, String module) {
        this.tag = tag;
        this.module = module;
    }

    public String getTag() {
        return tag;
    }

    public String getModule() {
        return module;
    }

    public CGLog.LogLevel getLogLevel() {
        return logLevel;
    }

    public CGLog.LogType getLogType() {
        return logType;
    }

    public String getLogs() {
        return logs;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", RumEventQueue.getAppId());
            json.put("rum_version", RumEventQueue.getRumVersion());
            // The time is taken when the JSON is made, not when the log was built, so one log
            // serialized twice gets two timestamps.
            json.put("timestamp", System.currentTimeMillis());
            json.put("module", module);
            json.put("tag", tag);
            // The level enum is written by its name, e.g. "e".
            json.put("level", logLevel);
            json.put("e_tag", eTag);
            json.put("current_state", currentState);
            json.put("error_code", errorCode);
            json.put("logs", logs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static class Builder {

        /**
         * Setters write straight into this one instance, so build returns the same object each
         * time, and setters called after build still change it.
         */
        private final CGNormalReportLog log;

        public Builder(String tag, String module) {
            log = new CGNormalReportLog(tag, module);
        }

        public Builder logLevel(CGLog.LogLevel logLevel) {
            log.logLevel = logLevel;
            return this;
        }

        public Builder logType(CGLog.LogType logType) {
            log.logType = logType;
            return this;
        }

        public Builder logs(String logs) {
            log.logs = logs;
            return this;
        }

        public Builder eTag(String eTag) {
            log.eTag = eTag;
            return this;
        }

        public Builder currentState(String currentState) {
            log.currentState = currentState;
            return this;
        }

        public Builder errorCode(int errorCode) {
            log.errorCode = errorCode;
            return this;
        }

        public CGNormalReportLog build() {
            return log;
        }
    }
}
