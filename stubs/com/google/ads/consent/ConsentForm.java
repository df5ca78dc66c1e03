/*
 * Stand-in for the Consent SDK (com.google.ads.consent), which no registry here serves: only the
 * members that the SDK calls, with plain behaviour computed from the arguments. No consent server
 * is asked and no form is drawn.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {

    private final URL privacyUrl;
    private final ConsentFormListener listener;

    private ConsentForm(URL privacyUrl, ConsentFormListener listener) {
        this.privacyUrl = privacyUrl;
        this.listener = listener;
    }

    /**
     * Loads on the main looper; a form without a privacy policy URL fails to load.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (privacyUrl == null) {
                listener.onConsentFormError("No privacy policy URL.");
            } else {
                listener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        listener.onConsentFormOpened();
    }

    public static class Builder {

        private final URL privacyUrl;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(privacyUrl, listener);
        }
    }
}
