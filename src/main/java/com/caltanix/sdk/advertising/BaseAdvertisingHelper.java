package com.caltanix.sdk.advertising;

import org.json.JSONObject;

/**
 * Common surface of an advertising module: initialization from a JSON config, ads addressed by
 * an AdFunction and a unit id, and the consent dialog.
 */
public abstract class BaseAdvertisingHelper {

    protected boolean moduleInitialized = false;

    public abstract boolean isUserLoginRequired();

    public abstract void onUserLogin(String uid);

    public abstract void initialize(JSONObject jsonObject) throws Exception;

    /**
     * A destroyed module must be initialized again before it loads or shows ads.
     */
    public void onDestroy() {
        moduleInitialized = false;
    }

    public abstract void loadAd(AdFunction adFunction, String adUrl);

    public abstract void showAd(AdFunction adFunction, String adUrl);

    public abstract boolean isAdLoaded(AdFunction adFunction, String adUrl);

    public abstract boolean isModuleInitialized();

    public abstract CGAdDelegate getDelegate();

    public abstract void setDelegate(CGAdDelegate delegate);

    public abstract void shouldShowConsentDialog();

    public abstract void showConsentDialog();
}
