/*
 * Stand-in for Google Mobile Ads, which no registry here serves: only the members that the SDK
 * calls, with plain behaviour computed from the arguments. No ad is requested from a network.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * What the stand-in's rewarded and app-open ads share: the load checks and the show sequence.
 */
public abstract class FullScreenAd {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_ACTIVITY = 3;
    /** Value of one impression that the stand-in reports: 0.0125 USD, precise. */
    public static final long IMPRESSION_VALUE_MICROS = 12500;
    public static final String ADMOB_ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";

    private OnPaidEventListener paidEventListener;
    private FullScreenContentCallback contentCallback;

    /**
     * Loads on the main looper, as the real round trip would answer later: an empty unit id fails
     * with a LoadAdError, else the ad that the factory makes loads. A null context throws at once.
     */
    protected static <T> void load(Context context, String adUnitId, Supplier<T> factory, Consumer<T> onLoaded,
                                   Consumer<LoadAdError> onFailed) {
        Objects.requireNonNull(context, "Context cannot be null.");
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(adUnitId)) {
            main.post(() -> onFailed.accept(new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: empty.")));
        } else {
            main.post(() -> onLoaded.accept(factory.get()));
        }
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo(ADMOB_ADAPTER);
    }

    /**
     * Without an activity the show fails; else the ad shows, is paid for, rewards (if reward is
     * given) and is dismissed, all inside this call.
     */
    protected void present(Activity activity, Runnable reward) {
        FullScreenContentCallback callback = contentCallback;
        if (activity == null) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_NO_ACTIVITY, "No activity to show the ad over."));
            }
            return;
        }
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        if (paidEventListener != null) {
            paidEventListener.onPaidEvent(new AdValue(3, "USD", IMPRESSION_VALUE_MICROS));
        }
        if (reward != null) {
            reward.run();
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
