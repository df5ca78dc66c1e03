package com.caltanix.sdk.advertising.admob.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The optional pangle adapter, supplied here as a game would: it records each init call, and
 * fails for an app named "broken".
 */
public class TTAdManagerHolder {

    public static final List<String> initCalls = new ArrayList<>();

    public static void init(Context context, String appId, String appName) {
        if ("broken".equals(appName)) {
            throw new IllegalStateException("adapter failed to start");
        }
        initCalls.add((context != null) + " " + appId + " " + appName);
    }
}
