package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley queue for its uploads, made on first use.
 */
public class DateReqestNetworkUtils {

    private static RequestQueue sRequestQueue;

    public static synchronized void add(Request<?> request) {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(ContextUtils.getActiveContext());
        }
        sRequestQueue.add(request);
    }
}
