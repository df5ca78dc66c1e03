/*
 * Stand-in for the User Messaging Platform (com.google.android.ump), which no registry here
 * serves: only the members that the SDK calls, with plain behaviour computed from the arguments.
 * No consent server is asked and no form is drawn.
 */
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {

    public enum DebugGeography {
        DEBUG_GEOGRAPHY_EEA
    }

    private final DebugGeography debugGeography;

    private ConsentDebugSettings(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    boolean isInEea() {
        return debugGeography == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    public static class Builder {

        private DebugGeography debugGeography;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(DebugGeography debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        /**
         * The stand-in treats every device as a test device, so the id needs no keeping.
         */
        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography);
        }
    }
}
