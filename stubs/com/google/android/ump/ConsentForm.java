/*
 * Stand-in for the User Messaging Platform (com.google.android.ump), which no registry here
 * serves: only the members that the SDK calls, with plain behaviour computed from the arguments.
 * No consent server is asked and no form is drawn.
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    /**
     * The stand-in's form is dismissed at once, with no answer and no error.
     */
    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
