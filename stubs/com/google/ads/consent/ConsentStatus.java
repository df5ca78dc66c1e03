/*
 * Stand-in for the Consent SDK (com.google.ads.consent), which no registry here serves: only the
 * members that the SDK calls, with plain behaviour computed from the arguments. No consent server
 * is asked and no form is drawn.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
