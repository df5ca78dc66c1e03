package com.caltanix.sdk.advertising;

/**
 * Entry of the advertising modules. A delegate set here serves every module that has none of its
 * own.
 */
public class CGAdvertising {

    public enum CGAdvertisingType {
        AdmobAd
    }

    public enum CGAdvertisingDuty {
        OpenAd, RewardAd
    }

    private static final CGAdvertising instance = new CGAdvertising();

    private CGAdDelegate mDelegate;

    private CGAdvertising() {
    }

    public static CGAdvertising getInstance() {
        return instance;
    }

    public CGAdDelegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(CGAdDelegate delegate) {
        mDelegate = delegate;
    }
}
