/*
 * Callbacks through which the advertising module reports to the game: initialization per network
 * type, then loading, showing, opening, closing and failing per duty and ad unit id, plus rewards
 * and the consent dialog's outcome. Each failure carries a CGError whose extra text gives the
 * cause.
 */
package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;

/**
 * Implemented by the game to receive the advertising module's results.
 */
public interface CGAdDelegate {

    void onAdInited(CGAdvertising.CGAdvertisingType type);

    void onAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, CGError error);

    void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, CGError error);

    void onAdOpened(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    void onAdClosed(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    /**
     * Carries no duty; the tests expect it between onAdOpened and onAdClosed of a rewarded ad.
     */
    void onRewarded(String adUnitId, int amount, String type);

    void onShouldShowDialog(boolean shouldShow, CGError error);

    void onShowDialogSuccessful();

    void onShowDialogFail(CGError error);
}
