package com.caltanix.sdk.utils.VerificationTool;

import android.util.Log;

/**
 * Reports a result to the desktop verification tool, which reads it from the device log.
 */
public class VerificationUtils {

    private static final String TAG = "CGVerification";

    public static void FunctionSendToPc(String name, String message, int result) {
        Log.i(TAG, String.format("%s|%d|%s", name, result, message));
    }
}
