/*
 * Keeps static references to the game's Application and to the activity most recently created or
 * resumed, kept current by lifecycle callbacks that init registers. This lets SDK code find a
 * context without one being passed in. getActiveContext prefers that activity, falls back to the
 * Application, and returns null before init. The class also builds the lower-case hex MD5
 * signature of an app tag, timestamp and key.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds the game's Application and the activity in front, as the SDK's modules need a context
 * long after the game handed it in.
 */
public class ContextUtils {

    private static Application sApplication;
    private static Activity sCurrentActivity;

    /**
     * Must run before any getter. Each call registers another set of callbacks and clears the
     * current activity, so an activity already in front stays unseen until it is created or
     * resumed again.
     */
    public static void init(Application application) {
        sApplication = application;
        sCurrentActivity = null;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Recorded on create as well as on resume, so the launcher activity is seen before
                // it reaches the foreground.
                sCurrentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resuming moves the reference back to whichever activity returns to the front,
                // e.g. after a second activity closes.
                sCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the recorded one; destroying a
                // background activity leaves the front one in place.
                if (sCurrentActivity == activity) {
                    sCurrentActivity = null;
                }
            }
        });
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    /**
     * The activity in front, else the application.
     */
    public static Context getActiveContext() {
        return sCurrentActivity != null ? sCurrentActivity : sApplication;
    }

    /**
     * Lower-case hex MD5 of appTag, timeStamp and appKey joined in that order.
     */
    public static String makeSignature(String appTag, String timeStamp, String appKey) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((appTag + timeStamp + appKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and formats a byte as unsigned, so a byte of -1 gives
                // "ff", 5 gives "05", and the whole result is 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
