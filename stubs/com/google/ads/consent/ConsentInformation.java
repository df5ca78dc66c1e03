/*
 * Stand-in for the Consent SDK (com.google.ads.consent), which no registry here serves: only the
 * members that the SDK calls, with plain behaviour computed from the arguments. No consent server
 * is asked and no form is drawn.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static ConsentInformation sInstance;

    private final Context applicationContext;
    private DebugGeography debugGeography;

    private ConsentInformation(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * One instance per application.
     */
    public static synchronized ConsentInformation getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.applicationContext != application) {
            sInstance = new ConsentInformation(application);
        }
        return sInstance;
    }

    /**
     * The stand-in treats every device as a test device, so the id needs no keeping.
     */
    public void addTestDevice(String deviceId) {
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    /**
     * Without a form answered here, the status is UNKNOWN. No or empty publisher ids fail.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (publisherIds == null || publisherIds.length == 0) {
            main.post(() -> listener.onFailedToUpdateConsentInfo("No publisher ids."));
        } else {
            main.post(() -> listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN));
        }
    }

    /**
     * The stand-in knows no location: only debug geography EEA puts the request in the EEA.
     */
    public boolean isRequestLocationInEeaOrUnknown() {
        return debugGeography == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }
}
