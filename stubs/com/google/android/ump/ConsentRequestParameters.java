/*
 * Stand-in for the User Messaging Platform (com.google.android.ump), which no registry here
 * serves: only the members that the SDK calls, with plain behaviour computed from the arguments.
 * No consent server is asked and no form is drawn.
 */
package com.google.android.ump;

public class ConsentRequestParameters {

    private final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(ConsentDebugSettings debugSettings) {
        this.debugSettings = debugSettings;
    }

    boolean isInEea() {
        return debugSettings != null && debugSettings.isInEea();
    }

    public static class Builder {

        private ConsentDebugSettings debugSettings;

        /**
         * Age-restricted treatment is not modelled by the stand-in.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(debugSettings);
        }
    }
}
