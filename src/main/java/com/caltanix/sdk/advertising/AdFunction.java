package com.caltanix.sdk.advertising;

/**
 * One kind of ad (rewarded, app open), addressed by its ad unit id.
 */
public interface AdFunction {

    void loadAd(String adUnitId);

    void showAd(String adUnitId);

    boolean isAdLoaded(String adUnitId);
}
