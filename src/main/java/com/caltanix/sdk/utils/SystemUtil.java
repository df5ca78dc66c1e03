/*
 * Reports whether the active network is connected, using the context from ContextUtils. It answers
 * false before ContextUtils.init, when there is no connectivity service, or when there is no
 * active network.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtil {

    public static boolean isNetworkConnected() {
        Context context = ContextUtils.getActiveContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
