package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.rum.RumEventQueue;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A module's logger. Every log goes to the Android log; a log of type rum is also added to the
 * RUM queue, unless its tag's remote reports were disabled.
 */
public class CGLogUtil {

    private static RumEventQueue sRumEventQueue;
    /**
     * Shared by all loggers, as several classes of one module log under the same tag.
     */
    private static final Set<String> sDisabledReportTags = new CopyOnWriteArraySet<>();

    private final String module;
    private final String tag;

    public CGLogUtil(String module, String tag) {
        this.module = module;
        this.tag = tag;
    }

    public static void setRumEventQueue(RumEventQueue rumEventQueue) {
        sRumEventQueue = rumEventQueue;
    }

    public CGNormalReportLog.Builder setTerminalBuilder() {
        return new CGNormalReportLog.Builder(tag, module);
    }

    public CGNormalReportLog.Builder setBuilder() {
        return new CGNormalReportLog.Builder(tag, module);
    }

    public void addDisabledReport(String tag) {
        sDisabledReportTags.add(tag);
    }

    public void logToTerminal(CGNormalReportLog log) {
        LogUtil.terminal(log);
        RumEventQueue queue = sRumEventQueue;
        if (log.getLogType() == CGLog.LogType.rum && queue != null
                && !sDisabledReportTags.contains(log.getTag())) {
            queue.add(log.toJsonString());
        }
    }
}
