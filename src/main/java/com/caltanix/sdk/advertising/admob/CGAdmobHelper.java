/*
 * Adapts the Google Mobile Ads SDK to the shared advertising helper contract. initialize reads a
 * JSON config (BI revenue flag, RUM reporting, the PANGLE_TAG adapter, test devices, consent
 * publisher ids and privacy URL, network list) and then starts MobileAds, whose completion
 * callback sets moduleInitialized and notifies the delegate. loadAd, showAd and isAdLoaded forward
 * to the given AdFunction only once that flag is set. Two consent paths report to the shared
 * mDelegate: the older consent library (PAC) checks status against mPublisherIds and shows a
 * ConsentForm built from mPrivacyUrl, while the User Messaging Platform path requests consent info
 * and then loads its own form. useOpenAd persists an open-ad switch to a per-package file, and
 * sendDataToBi forwards paid-event revenue to CGBi.
 */
package com.caltanix.sdk.advertising.admob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.BaseAdvertisingHelper;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * moduleInitialized is inherited from BaseAdvertisingHelper. initialize clears it, and only the
 * MobileAds completion callback sets it again, so every gated method depends on that callback
 * having run.
 */
public class CGAdmobHelper extends BaseAdvertisingHelper {

    public static final String LOG_TAG = CGAdmobHelper.class.getSimpleName();
    /**
     * Joins the base version string and the trailing number with a dot. The result is only printed
     * in the module log line at the start of initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "4.0.27.4", 0);
    private static final String NETWORK_TAG = "network";
    /**
     * useOpenAd appends this to the package name to form its storage file name. For example,
     * package "com.example.game" gives the file "com.example.game_cg_ad_config".
     */
    public static final String AD_CONFIG_SUFFIX = "_cg_ad_config";

    /**
     * Created eagerly when the class loads, and getInstance returns this same object on every
     * call.
     */
    private static final CGAdmobHelper instance = new CGAdmobHelper();

    private static CGLogUtil mLogUtil = new CGLogUtil("advertising", LOG_TAG);

    private static final String PANGLE_ADAPTER_CLASSNAME = "com.caltanix.sdk.advertising.admob.adapter.TTAdManagerHolder"; // pangle插件类名
    private static final String PANGLE_TAG = "pangle";
    private static final String IS_SEND_REVENUE_TO_BI = "is_send_revenue_to_bi";
    private static final String PANGLE_APP_ID_TAG = "pangle_app_id";
    private static final String PANGLE_APP_NAME_TAG = "pangle_app_name";
    private static final String AD_TEST_DEVICE_LIST = "ad_test_device_list";
    private static final String PUBLISHER_IDS_TAG = "publisher_ids";
    private static final String PRIVACY_URL_TAG = "privacy_url";

    /**
     * Set only from privacy_url in initialize. It is read lazily, the first time
     * showPACConsentDialog has to build the PAC form.
     */
    private String mPrivacyUrl;
    /**
     * Starts as an empty array, so jsonToArray in the PAC status check gets a non-null array even
     * when the config has no publisher_ids.
     */
    private JSONArray mPublisherIds = new JSONArray();

    /**
     * Holds the uid passed to onUserLogin.
     */
    public String mUid = null;

    /**
     * Receives the init, consent-check and dialog results. If setDelegate has not been called, the
     * init callback fills it from CGAdvertising.
     */
    private CGAdDelegate mDelegate = null;

    /**
     * Stays false unless the config sets is_send_revenue_to_bi. Callers read it through
     * isSendDataToBi(); sendDataToBi itself does not check it.
     */
    private boolean isSendDataToBi = false;
    /**
     * Defaults to true, so RUM reporting for this tag is disabled only when the config explicitly
     * sets enable_rum_report to false.
     */
    private boolean enableRumReport = true;

    /**
     * Stays null until a config contains the network key, so getNetworkName can return null.
     */
    private JSONArray mNetworkName = null;

    /**
     * Built once by initPACForm and then reused. Calling load on it leads to onConsentFormLoaded,
     * which is where the form is actually shown.
     */
    private ConsentForm mPACForm;

    /**
     * Refreshed at the start of both UMP methods. Their asynchronous callbacks read the consent
     * status from this field, not from a local copy.
     */
    private ConsentInformation mUMPInformation;

    @Override
    public boolean isUserLoginRequired() {
        // Ads can be initialized and served without a logged-in user.
        return false;
    }

    @Override
    public void onUserLogin(String uid) {
        mUid = uid;
    }

    @Override
    public void initialize(JSONObject jsonObject) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        // The activity is captured once here and handed to MobileAds.initialize. The PANGLE_TAG
        // adapter call instead fetches the current activity again.
        final Activity activity = ContextUtils.getCurrentActivity();
        JSONArray testDeviceList = null;
        if (jsonObject.has(IS_SEND_REVENUE_TO_BI)) {
            isSendDataToBi = jsonObject.getBoolean(IS_SEND_REVENUE_TO_BI);
        }

        if (jsonObject.has("enable_rum_report")) {
            enableRumReport = jsonObject.getBoolean("enable_rum_report");
        }
        // Checked after the optional read, so the default of true leaves reports enabled unless
        // the config turns them off.
        if (!enableRumReport) {
            mLogUtil.addDisabledReport(LOG_TAG);
        }
        
        // pangle接入  
        if(jsonObject.has(PANGLE_TAG)){
            JSONObject objectData = jsonObject.getJSONObject(PANGLE_TAG);
            String pangleId = null;
            if(objectData.has(PANGLE_APP_ID_TAG)){
                pangleId = objectData.getString(PANGLE_APP_ID_TAG);
            }
            String pangleName = null;
            if(objectData.has(PANGLE_APP_NAME_TAG)){
                pangleName = objectData.getString(PANGLE_APP_NAME_TAG);
            }
            // Both the id and the name must be non-empty. If either is missing, the adapter is not
            // initialized and nothing is logged.
            if(!TextUtils.isEmpty(pangleId) && !TextUtils.isEmpty(pangleName)){
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(String.format("CGAdmobHelper pangle app_id:%s,app_name:%s",pangleId,pangleName))
                .build());
                // Invokes the static init method by class name through ReflectionUtils. The
                // parameter types (Context, String, String) must match the argument list exactly,
                // and the current activity is passed as the Context.
                ReflectionUtils.invokeStaticMethod(PANGLE_ADAPTER_CLASSNAME, "init", new Class<?>[]{Context.class,String.class,String.class},ContextUtils.getCurrentActivity(),pangleId,pangleName); // 使用TTAdManagerHolder进行pangle的广告初始化
            }
        }

        // 测试设备
        if(jsonObject.has(AD_TEST_DEVICE_LIST)){
            testDeviceList = jsonObject.getJSONArray(AD_TEST_DEVICE_LIST);
        }

        // Consent SDK: the publisher ids of the status check and the privacy policy of its form.
        if(jsonObject.has(PUBLISHER_IDS_TAG)){
            // Replaces the default empty array. shouldShowPACConsentDialog later passes these ids
            // to the PAC status request.
            mPublisherIds = jsonObject.getJSONArray(PUBLISHER_IDS_TAG);
        }
        if(jsonObject.has(PRIVACY_URL_TAG)){
            mPrivacyUrl = jsonObject.getString(PRIVACY_URL_TAG);
        }

        // Cleared before MobileAds.initialize, so loadAd, showAd and isAdLoaded refuse calls until
        // the completion callback fires again. This also applies when initialize is called a
        // second time.
        moduleInitialized = false;
        // Applied before MobileAds.initialize below. A missing or empty list leaves the request
        // configuration unchanged.
        if (testDeviceList != null && testDeviceList.length() > 0) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
            .logLevel(CGLog.LogLevel.e)
            .logType(CGLog.LogType.rum)
            .logs(String.format("CGAdmobHelper add test device list:%s",testDeviceList.toString()))
            .build());
            // Copies the JSONArray into a List<String> because setTestDeviceIds takes a List.
            List<String> devices = new ArrayList<>();
            for (int i = 0; i < testDeviceList.length(); i++){
                devices.add(testDeviceList.getString(i));
            }
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(devices).build();
            MobileAds.setRequestConfiguration(configuration);
        }

        // Stored as given and exposed only through getNetworkName.
        if(jsonObject.has(NETWORK_TAG)){
            mNetworkName = jsonObject.getJSONArray(NETWORK_TAG);
        }

        // Initialization finishes asynchronously, and nothing in this method waits for it. The
        // gate flag changes only inside the listener.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .eTag("advert-init-callback")
                        .currentState("success")
                        .logs("CGAdmobHelper init success")
                        .build());
                // This is the only place that opens the gate for loadAd, showAd, isAdLoaded and
                // useOpenAd.
                moduleInitialized = true;
                // Covers the case where the host registered its delegate with CGAdvertising rather
                // than through setDelegate on this helper.
                if (mDelegate == null) {
                    mDelegate = CGAdvertising.getInstance().getDelegate();
                }
                // The delegate can still be null here. In that case setDelegate sends onAdInited
                // itself when a delegate is registered later.
                if(mDelegate != null){
                    mDelegate.onAdInited(CGAdvertising.CGAdvertisingType.AdmobAd);
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the instance created when the class loaded.
     */
    public static CGAdmobHelper getInstance() {
        return instance;
    }

    @ApiAnnotation(clazz = "CGAdmobHelper")
    @Override
    public void loadAd(@NonNull AdFunction adFunction, String adUrl) {

        if (moduleInitialized) {
            adFunction.loadAd(adUrl);
        } else {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.e)
                    .logs("CGAdmobHelper hasn't init!!!")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAdmobHelper")
    @Override
    public void showAd(@NonNull AdFunction adFunction, String adUrl) {
        if (moduleInitialized) {
            adFunction.showAd(adUrl);
        } else {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.e)
                    .logs("CGAdmobHelper hasn't init!!!")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAdmobHelper")
    @Override
    public boolean isAdLoaded(AdFunction adFunction, String  adUrl) {
        if (moduleInitialized) {
            return adFunction.isAdLoaded(adUrl);
        }  else {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.e)
                    .logs("CGAdmobHelper hasn't init!!!")
                    .build());
            return false;
        }
    }

    @Override
    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    @Override
    public CGAdDelegate getDelegate() {
        return mDelegate;
    }

    public JSONArray getNetworkName() {
        return mNetworkName;
    }

    public boolean isSendDataToBi() {
        return isSendDataToBi;
    }

    /**
     * Does a read-modify-write of a serialized HashMap in the package-specific file. Calls made
     * before initialization completes, or made with no active context, write nothing.
     */
    public void useOpenAd(boolean open, String adUnit) {
        if(!moduleInitialized){
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("CGAdmobHelper hasn't init!!!")
                    .build());
            return;
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs(String.format("useOpenAd: state: %s, id: %s", open, adUnit)).build());
        Context context = ContextUtils.getActiveContext();
        if(context == null) {
            return;
        }
        // The file lives in the app's private files directory, which context.getFileStreamPath
        // resolves.
        String filename = context.getPackageName() + AD_CONFIG_SUFFIX;

        HashMap<String, Object> state = null;
        // The file is read only if it exists. If reading fails with IOException or
        // ClassNotFoundException, state stays null and a fresh map replaces it, so any other
        // stored keys are lost on the next write.
        if (context.getFileStreamPath(filename).exists()) {
            try {
                state = (HashMap<String, Object>) ObjectStorageUtils.readState(context, filename);
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (state == null) {
            state = new HashMap<>();
        }
        // adUnitId is written only when opening. For example, useOpenAd(true, "unitA") followed by
        // useOpenAd(false, "unitB") leaves {isOpen=false, adUnitId=unitA}.
        state.put("isOpen", open);
        if (open) {
            state.put("adUnitId", adUnit);
        }
        try {
            // Write failures are only printed, and the caller gets no signal.
            ObjectStorageUtils.writeState(state, context, filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void setDelegate(CGAdDelegate delegate) {
        if (delegate != null && isModuleInitialized()) {
            delegate.onAdInited(CGAdvertising.CGAdvertisingType.AdmobAd);
        }
        mDelegate = delegate;
    }

    /**
     * Converts micros to currency units by dividing by one million; for example, 2500000 micros
     * gives a revenue of 2.5. It logs the value with its currency, precision type and network,
     * then reports a single ad_revdata event to CGBi with format, revenue, a fresh id, currency,
     * network name and ad source.
     */
    public void sendDataToBi(String type, AdValue adValue,String networkName) {
        // Send this revenue to an analytics program.
        double publisherRevenue = (float) adValue.getValueMicros() / 1E06;
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                        .logs(
                                String.format(
                                        "Paid event of value %s in currency %s of"
                                                + " precision %s%n from ad network %s.",
                                        publisherRevenue,
                        adValue.getCurrencyCode(),
                        adValue.getPrecisionType(),networkName)).build());

        // These keys, together with the ad_revdata event name, make up the BI record. The value of
        // type is used as AdUnit_format.
        HashMap<String, Object> params = new HashMap<>();
        params.put("AdUnit_format", type);
        params.put("publisher_revenue",publisherRevenue);
        params.put("id", DeviceUtils.createUuid()); //广告是否是唯一事件，每次产生数据前都创建一次uuid
        params.put("currency",adValue.getCurrencyCode());
        params.put("network_name",networkName);
        params.put("ad_source","admob");
        CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.ad_revdata,params);
    }

    @Override
    public void shouldShowConsentDialog() {
        shouldShowPACConsentDialog(false);
    }

    @Override
    public void showConsentDialog() {
        showPACConsentDialog();
    }

    /**
     * Registers the given device id as a PAC test device and forces the EEA debug geography. This
     * makes the location check in shouldShowPACConsentDialog take the EEA branch during testing.
     */
    public void addPACTestParams(String oaid){
        Activity activity = ContextUtils.getCurrentActivity();

        com.google.ads.consent.ConsentInformation.getInstance(activity).addTestDevice(oaid);

        com.google.ads.consent.ConsentInformation.getInstance(activity).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
    }

    /**
     * Requests a PAC consent status update and reports through onShouldShowDialog: true when a
     * dialog is needed, false with an error otherwise. When showDialog is true and a dialog is
     * needed, it also shows the form.
     */
    private void shouldShowPACConsentDialog(boolean showDialog){
        Activity activity = ContextUtils.getCurrentActivity();
        // Without a current activity the method returns silently, and the delegate is not called.
        if (activity == null) {
            return;
        }

        com.google.ads.consent.ConsentInformation consentInformation = com.google.ads.consent.ConsentInformation.getInstance(activity);
        // A null ConsentInformation is reported as AdShowDialogNotInit, and no request is made.
        if (consentInformation == null) {
            if (mDelegate != null) {
                mDelegate.onShouldShowDialog(false, CGError.AdShowDialogNotInit);
            }
        }else {
            // The publisher ids are converted to a String[] because requestConsentInfoUpdate takes
            // an array. The result arrives asynchronously in one of the two callbacks below.
            consentInformation.requestConsentInfoUpdate(
                    jsonToArray(mPublisherIds),
                    new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // User's consent status successfully updated.
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .eTag("advert-should-dialog-callback")
                            .logs("onConsentInfoUpdated consentStatus:  " + consentStatus)
                            .build());
                    // A dialog is needed only when the status is UNKNOWN and the location is in
                    // the EEA or unknown. For example, a PERSONALIZED status falls to the else
                    // branch and reports false with AdShowDialogNotRequired.
                    if (ConsentStatus.UNKNOWN == consentStatus && com.google.ads.consent.ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown() ) {
                        if (mDelegate != null) {
                            mDelegate.onShouldShowDialog(true, null);
                        }
                        // The delegate hears "should show" before the form load starts. Success or
                        // failure of the form arrives separately through onShowDialogSuccessful or
                        // onShowDialogFail.
                        if (showDialog) {
                            showPACConsentDialog();
                        }
                    } else {
                        if (mDelegate != null) {
                            // The extra text records the status that made the dialog unnecessary.
                            CGError error = CGError.AdShowDialogNotRequired;
                            error.setExtra("current state need not show: " + consentStatus);
                            mDelegate.onShouldShowDialog(false, error);
                        }
                    }

                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.
                    if (mDelegate != null) {
                        // A failed update is reported as AdShowDialogNotInit, with the library's
                        // description attached. The terminal log below runs whether or not a
                        // delegate is set.
                        CGError error = CGError.AdShowDialogNotInit;
                        error.setExtra(errorDescription);
                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .eTag("advert-should-dialog-callback")
                                .errorCode(error.getErrCode())
                                .logs("onFailedToUpdateConsentInfo errorDescription:  " + errorDescription)
                                .build());
                        mDelegate.onShouldShowDialog(false, error);
                    }
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.e)
                            .logs("onFailedToUpdateConsentInfo errorDescription:  " + errorDescription)
                            .build());
                        }
                    });
        }
    }

    /**
     * Builds the PAC form on first use and then starts an asynchronous load. The form is shown
     * later, in onConsentFormLoaded.
     */
    private void showPACConsentDialog() {
        if (mPACForm == null) {
            initPACForm(mPrivacyUrl);
        }
        // mPACForm is still null when initPACForm returned early for lack of an activity, so in
        // that case nothing is loaded and the delegate is not told.
        if (mPACForm != null) {
            mPACForm.load();
        }
    }

    /**
     * Builds the PAC ConsentForm for the current activity, with the privacy URL and the
     * personalized, non-personalized and ad-free options. Its listener shows the form once it
     * loads and reports load errors to the delegate.
     */
    private void initPACForm(@NonNull String privacy) {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            return;
        }
        URL privacyUrl = null;
        try {
            // A malformed string is only printed, and the builder then receives a null URL.
            privacyUrl = new URL(privacy);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        mPACForm = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Guards against the form reference having been cleared between load and
                        // callback.
                        if(mPACForm == null){
                            return;
                        }
                        // The delegate's success means the form was displayed, not that the user
                        // chose anything. The close callback below does not forward the user's
                        // choice.
                        mPACForm.show();
                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .eTag("advert-show-dialog-callback")
                                .logs("onConsentFormLoaded successful")
                                .build());
                        if (mDelegate != null) {
                            mDelegate.onShowDialogSuccessful();
                        }
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.d)
                                .logs("showConsentDialog onConsentDialogLoaded")
                                .build());
                    }

                    @Override
                    public void onConsentFormOpened() {

                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        if (mDelegate != null) {
                            // Load errors go to onShowDialogFail with the library's description as
                            // the extra. The terminal log below runs even when no delegate is set.
                            CGError error = CGError.AdShowDialogLoadError;
                            error.setExtra(errorDescription);
                            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).eTag("advert-show-dialog-callback")
                                    .errorCode(error.getErrCode())
                                    .logs("showConsentDialog onConsentDialogLoadFailed: " + errorDescription)
                                    .build()
                            );

                            mDelegate.onShowDialogFail(error);
                        }
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs("showConsentDialog onConsentDialogLoadFailed: " + errorDescription)
                                .build());
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
    }

    //TODO 更合理的判断逻辑
    private ConsentDebugSettings addUMPTestParams() {
        //gdpr
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(ContextUtils.getCurrentActivity())
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                // Check your logcat output for the test device hashed ID
                .addTestDeviceHashedId("CF810E3AC076D7BD5C987B33163C5869")
                .build();

        // Debug settings that force the EEA geography for the hashed test device id.
        // shouldShowUMPConsentDialog attaches these to each consent request it builds.
        return debugSettings;
    }

    /**
     * Requests a UMP consent info update and reports through onShouldShowDialog. When showDialog
     * is true, the status is REQUIRED and a form is available, it also opens the form through
     * showUMPConsentDialog.
     */
    public void shouldShowUMPConsentDialog(boolean showDialog) {
        Activity activity = ContextUtils.getCurrentActivity();

        // Marks the request as not for users under the age of consent, and attaches the debug
        // settings from addUMPTestParams.
        ConsentRequestParameters parameters = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .setConsentDebugSettings(addUMPTestParams())
                .build();

        // Refreshed here so that the success callback reads the status of this same
        // ConsentInformation.
        mUMPInformation = UserMessagingPlatform.getConsentInformation(activity);
        if (mUMPInformation == null) {
            if (mDelegate != null) {
                mDelegate.onShouldShowDialog(false, CGError.AdShowDialogNotInit);
            }
        }else {
            mUMPInformation.requestConsentInfoUpdate(
                    activity,
                    parameters,
                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            // The consent information state was updated.
                            // You are now ready to check if a form is available.
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("onConsentInfoUpdateSuccess consentStatus:  " + mUMPInformation.getConsentStatus())
                                    .build());

                            // Only REQUIRED counts as needing a dialog. Any other status, such as
                            // NOT_REQUIRED or OBTAINED, takes the else branch.
                            if (mUMPInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                                if (mDelegate != null) {
                                    mDelegate.onShouldShowDialog(true, null);
                                }
                                // When the status is REQUIRED but no form is available, the
                                // delegate has already been told true, yet nothing is shown.
                                if (showDialog &&mUMPInformation.isConsentFormAvailable()) {
                                    showUMPConsentDialog();
                                }
                            } else {
                                if (mDelegate != null) {
                                    CGError error = CGError.AdShowDialogNotRequired;
                                    error.setExtra("current state need not show: " + mUMPInformation.getConsentStatus());
                                    mDelegate.onShouldShowDialog(false, error);
                                }
                            }
                        }
                    }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        // Unlike the PAC path, an update failure here is reported through
                        // onShowDialogFail with AdShowDialogLoadError, not through
                        // onShouldShowDialog. The extra is JSON such as
                        // {"admobErrorCode":2,"admobErrorMsg":"..."}.
                        @Override
                        public void onConsentInfoUpdateFailure(FormError formError) {
                            // Handle the error.
                            if (mDelegate != null) {
                                // If a put fails, the exception is only printed and the partial
                                // JSON is still sent.
                                JSONObject errorJson = new JSONObject();
                                try {
                                    errorJson.put("admobErrorCode", formError.getErrorCode());
                                    errorJson.put("admobErrorMsg", formError.getMessage());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                CGError error = CGError.AdShowDialogLoadError;
                                error.setExtra(errorJson.toString());
                                mDelegate.onShowDialogFail(error);
                            }
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                    .logLevel(CGLog.LogLevel.e)
                                    .logs("onConsentInfoUpdateFailure errorDescription:  " + formError.getErrorCode())
                                    .build());
                        }
                    });
        }
    }

    /**
     * Without a prior shouldShowUMPConsentDialog call, the status is the one UMP already holds.
     */
    public void showUMPConsentDialog(){
        Activity activity = ContextUtils.getCurrentActivity();
        // Re-fetched so that the load callback reads the status UMP currently holds.
        mUMPInformation = UserMessagingPlatform.getConsentInformation(activity);
        UserMessagingPlatform.loadConsentForm(activity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(com.google.android.ump.ConsentForm consentForm) {

                        // Checks the status again when the form has loaded. If the form is not
                        // REQUIRED, it is not shown and the delegate gets
                        // onShouldShowDialog(false) instead of a dialog result.
                        if (mUMPInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            // The dismissal listener does nothing, so the user's answer is not
                            // passed on from here.
                            consentForm.show(
                                    activity,
                                    new com.google.android.ump.ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(@Nullable FormError formError) {

                                        }
                                    });
                            // Success is reported right after show is called, before the user
                            // dismisses the form.
                            if (mDelegate != null) {
                                mDelegate.onShowDialogSuccessful();
                            }
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("onConsentFormLoadSuccess  ： ")
                                    .build());
                        } else {
                            if (mDelegate != null) {
                                CGError error = CGError.AdShowDialogNotRequired;
                                error.setExtra("current state need not show: " + mUMPInformation.getConsentStatus());
                                mDelegate.onShouldShowDialog(false, error);
                            }
                        }
                    }
                }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {

                        // Load failures carry the same admobErrorCode and admobErrorMsg JSON extra
                        // as update failures, under AdShowDialogLoadError.
                        if (mDelegate != null) {
                            JSONObject errorJson = new JSONObject();
                            try {
                                errorJson.put("admobErrorCode", formError.getErrorCode());
                                errorJson.put("admobErrorMsg", formError.getMessage());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CGError error = CGError.AdShowDialogLoadError;
                            error.setExtra(errorJson.toString());
                            mDelegate.onShowDialogFail(error);
                        }
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs("showConsentDialog onConsentFormLoadFailure: " + formError.toString())
                                .build());
                    }
                }
        );
    }

    /**
     * Copies each element into a String[] of the same length; for example, ["a","b"] becomes a
     * two-element array. If get throws JSONException for an element, that slot stays null and the
     * loop continues.
     */
    private String[] jsonToArray(@NonNull JSONArray array) {
        String[] result = new String[array.length()];
        for(int i = 0; i < array.length(); i++){
            try {
                result[i] = (String) array.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
