/*
 * Stand-in for the User Messaging Platform (com.google.android.ump), which no registry here
 * serves: only the members that the SDK calls, with plain behaviour computed from the arguments.
 * No consent server is asked and no form is drawn.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    public enum ConsentStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public static final int ERROR_CODE_NO_ACTIVITY = 1;

    private volatile ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    ConsentInformation() {
    }

    /**
     * Answers on the main looper: without an activity the update fails; else consent is REQUIRED
     * when the debug settings put the device in the EEA and NOT_REQUIRED otherwise.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity == null) {
                failureListener.onConsentInfoUpdateFailure(new FormError(ERROR_CODE_NO_ACTIVITY, "No activity to request consent over."));
                return;
            }
            consentStatus = parameters.isInEea() ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return consentStatus == ConsentStatus.REQUIRED;
    }
}
