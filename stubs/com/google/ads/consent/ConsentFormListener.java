/*
 * Stand-in for the Consent SDK (com.google.ads.consent), which no registry here serves: only the
 * members that the SDK calls, with plain behaviour computed from the arguments. No consent server
 * is asked and no form is drawn.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public abstract void onConsentFormLoaded();

    public abstract void onConsentFormOpened();

    public abstract void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    public abstract void onConsentFormError(String reason);
}
