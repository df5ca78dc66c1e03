/*
 * Stand-in for Google Mobile Ads, which no registry here serves: only the members that the SDK
 * calls, with plain behaviour computed from the arguments. No ad is requested from a network.
 */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
