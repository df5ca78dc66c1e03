/*
 * Loads and shows AdMob app-open ads through one process-wide instance that also watches the app
 * and activity lifecycles. When the process lifecycle reaches ON_CREATE, a stored state file
 * decides whether an open ad is fetched, and that fetch is flagged so the ad is shown as soon as
 * it arrives. Loaded ads are kept per ad unit id in a concurrent map. Each ad leaves the map when
 * it goes on screen, fails to show or is dismissed, so a loaded ad is shown at most once. The most
 * recently created activity is held weakly and used as the host when showing. Outcomes are logged
 * and, when CGAdmobHelper has a delegate set, reported to it.
 */
package com.caltanix.sdk.advertising.admob;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as the AdFunction for the open-ad duty and as its own lifecycle listener, so the same
 * object that loads ads also learns when the process starts and which activity to show on.
 */
public class AdmobOpenFunction implements AdFunction,LifecycleObserver,
        Application.ActivityLifecycleCallbacks{

    /**
     * One logger shared by all callbacks. It writes "rum"-typed entries through setBuilder and
     * terminal-only entries through setTerminalBuilder.
     */
    private static final CGLogUtil mLogUtil = new CGLogUtil("advertising", CGAdmobHelper.LOG_TAG);
    /**
     * Set only as a side effect of isStateOpened, so it holds whatever id the state file last
     * contained, or null if the file was never read.
     */
    private String currentAdUnitId;
    /**
     * True only between onCreate starting its load and that load's callback. It tells onAdLoaded
     * to show the ad immediately.
     */
    private boolean isOncreate;

    /**
     * Holder idiom: the JVM builds INSTANCE when getInstance first touches this class, and class
     * initialisation makes that construction happen once.
     */
    private static class AdmobOpenInstance{
        private static final AdmobOpenFunction INSTANCE = new AdmobOpenFunction();
    }

    /**
     * Deserialises a map from the app's private files directory and returns its "isOpen" entry. It
     * also copies "adUnitId" into currentAdUnitId. It returns false when there is no active
     * context, when the file is absent, or when reading throws IOException or
     * ClassNotFoundException.
     */
    private boolean isStateOpened(){
        Context context = ContextUtils.getActiveContext();
        if (null == context) {
            return false;
        }
        // The file name is the package name with CGAdmobHelper.AD_CONFIG_SUFFIX appended, so each
        // app package reads its own state file.
        String filename = context.getPackageName() + CGAdmobHelper.AD_CONFIG_SUFFIX;
        try {
            if (context.getFileStreamPath(filename).exists()) {
                HashMap<String, Object> state = (HashMap<String, Object>)
                        ObjectStorageUtils.readState(context, filename);
                this.currentAdUnitId = (String) state.get("adUnitId");
                return (Boolean) state.get("isOpen");
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Construction order matters. Activity callbacks are registered first so currentWeakAct gets
     * filled, then the SDK is initialised, and the process-lifecycle observer is added last.
     */
    private AdmobOpenFunction(){
        application = ContextUtils.getApplication();
        if (null != application) {
            application.registerActivityLifecycleCallbacks(this);
        }
        // Initialisation completes asynchronously. Loading here does not wait for it, so
        // onAdInited only notifies the delegate.
        MobileAds.initialize(application, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                if (CGAdmobHelper.getInstance().getDelegate() != null){
                    CGAdmobHelper.getInstance().getDelegate().onAdInited(
                            CGAdvertising.CGAdvertisingType.AdmobAd);
                }
            }
        });
        //open ad
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Runs once per process, on ON_CREATE. It starts a load only when the stored state says open
     * ads are on and names a non-empty ad unit id.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // If isStateOpened returns false, the id check is skipped and currentAdUnitId keeps its
        // earlier value. The log line calls isStateOpened again, reading the file a second time.
        if (!isStateOpened() || TextUtils.isEmpty(currentAdUnitId)) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).
                    logs(String.format("current ad id: %s, state: %s",currentAdUnitId, isStateOpened())).build());
            return;
        }
        // The flag must be set before loadAd, because the load callback checks it to decide
        // whether to show the ad right away.
        isOncreate = true;
        loadAd(currentAdUnitId);
    }

    /**
     * Each new activity replaces the stored host, so the host is the last one created, not
     * necessarily the one in front.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        setCurrentActivity(activity);
    }

    /**
     * The remaining activity callbacks are empty. Nothing clears the stored host when its activity
     * is destroyed; the weak reference just stops resolving once the activity is collected.
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    private Application application;
    /**
     * Created lazily by the first loadAd, so every reader null-checks it. Its keys are ad unit ids
     * and its values are ads not yet shown.
     */
    private ConcurrentHashMap<String, AppOpenAd> mLoadedAd;
    /**
     * True from the moment an ad goes on screen until it is dismissed. While true, showAd rejects
     * every id.
     */
    private boolean isShowingAd;
    /**
     * Held weakly so that keeping the host activity does not keep it alive after the system
     * discards it.
     */
    private WeakReference<Activity> currentWeakAct;

    public static AdmobOpenFunction getInstance(){
        return AdmobOpenInstance.INSTANCE;
    }

    /**
     * Starts an asynchronous fetch for one ad unit id. The result arrives only through the
     * callbacks below, and a second load for an id whose ad is still held is refused.
     */
    @Override
    public void loadAd(String adUnitId) {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (null == this.mLoadedAd) {
            this.mLoadedAd = new ConcurrentHashMap<>();
        }
        // Duplicate rule: while an ad for this id sits unshown in the map, a new load is reported
        // to the delegate as a load failure instead of being started.
        if (this.mLoadedAd.containsKey(adUnitId)) {
            CGError cgError = CGError.AdmobLoadingAdFail;
            cgError.setExtra("CGAdmobHelper onOpenedAdFailedToLoad current ad has loaded");
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .eTag("advert-load-callback").errorCode(CGError.AdmobLoadingAdFail.getErrCode())
                    .logs(String.format("CGAdmobHelper onOpenedAdFailedToLoad current ad has loaded:%s, errMsg:%s", adUnitId,cgError.toJsonString()))
                    .build());
            if (CGAdmobHelper.getInstance().getDelegate() != null){
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(
                        CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId, cgError);
            }
            return;
        }
        try {
            AppOpenAd.AppOpenAdLoadCallback loadCallback =
                    new AppOpenAd.AppOpenAdLoadCallback() {
                /**
                 * Called when an app open ad has loaded.
                 *
                 * @param ad the loaded app open ad.
                 */
                @Override
                public void onAdLoaded(@NonNull AppOpenAd ad) {
                    // The ad is stored before the delegate is told, so a showAd call made inside
                    // the delegate's onAdLoaded finds it loaded.
                    AdmobOpenFunction.this.mLoadedAd.put(adUnitId, ad);
                    // The delegate hears about the load before any automatic show, so its
                    // onAdLoaded runs before the show callbacks.
                    if (CGAdmobHelper.getInstance().getDelegate() != null){
                        CGAdmobHelper.getInstance().getDelegate().onAdLoaded(
                                CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId);
                    }
                    // Auto-show applies only to the load started by onCreate, because only that
                    // path sets the flag.
                    if (AdmobOpenFunction.this.isOncreate) {
                        AdmobOpenFunction.this.showAd(adUnitId);
                    }
                    // Cleared whether or not a show happened, so later manual loads do not
                    // auto-show.
                    AdmobOpenFunction.this.isOncreate = false;
                    mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                            .eTag("advert-load-callback")
                            .logs(String.format("CGAdmobHelper onOpenAdLoadSuccess :%s", adUnitId)).build());
                    // The paid-event listener is attached only if revenue forwarding is enabled at
                    // the moment the ad loads.
                    if (CGAdmobHelper.getInstance().isSendDataToBi()){
                        ad.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.m).
                                        logs(String.format("CGAdmobHelper onPaidEvent :%s,ClassName:%s",
                                                adUnitId, ad.getResponseInfo() != null ?
                                                        ad.getResponseInfo().getMediationAdapterClassName() : "")).build());
                                // The adapter class name is lowercased, or "" when the response
                                // info or its class name is missing, and it is passed with the
                                // "Open Video" label.
                                String adapterClass = ad.getResponseInfo() != null
                                        && ad.getResponseInfo().getMediationAdapterClassName() != null ?
                                        ad.getResponseInfo().getMediationAdapterClassName().toLowerCase() : "";
                                CGAdmobHelper.getInstance().sendDataToBi("Open Video",
                                        adValue, adapterClass);
                            }
                        });
                    }

                }
                /**
                 * Called when an app open ad has failed to load.
                 *
                 * @param loadAdError the error.
                 */
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // Cleared first, so a failed startup load does not make a later successful
                    // load auto-show.
                    AdmobOpenFunction.this.isOncreate = false;

                    // With a delegate, the failure is logged to both sinks and reported, then the
                    // method returns. Without one, only a terminal line is written.
                    if (CGAdmobHelper.getInstance().getDelegate() != null){
                        CGError cgError = CGError.AdmobLoadingAdFail;
                        cgError.setExtra(String.format("admob errMsg:%s",loadAdError.toString()));
                        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                                .eTag("advert-load-callback")
                                .errorCode(cgError.getErrCode())
                                .logs(String.format("CGAdmobHelper onOpenedAdFailedToLoad :%s, errMsg:%s",adUnitId,cgError.toJsonString())).build());
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onOpenedAdFailedToLoad :%s, errMsg:%s",adUnitId,cgError.toJsonString())).build());
                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(
                                CGAdvertising.CGAdvertisingDuty.OpenAd,adUnitId,cgError);
                        return;
                    }
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                            .logs(String.format("CGAdmobHelper onOpenedAdFailedToLoad :%s,but delegate can not find",adUnitId)).build());
                }
            };
            // The load uses the application context rather than an activity and requests portrait
            // orientation.
            AppOpenAd.load(application,adUnitId,adRequest,AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,loadCallback);
        } catch (NullPointerException e) {
            CGError cgError = CGError.AdmobLoadingAdFail;
            cgError.setExtra(e.getMessage());
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .eTag("advert-load-callback")
                    .errorCode(cgError.getErrCode())
                    .logs(String.format("CGAdmobHelper onOpenedAdFailedToLoad :%s, errMsg:%s",adUnitId,cgError.toJsonString())).build());
            if (CGAdmobHelper.getInstance().getDelegate() != null){
                cgError.setExtra(String.format("admob errMsg:%s",e.getMessage()));
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(
                        CGAdvertising.CGAdvertisingDuty.OpenAd,adUnitId,cgError);
            }
            e.printStackTrace();
        }
    }

    /**
     * Shows a loaded ad on the last created activity. It requires that the id is loaded and that
     * no open ad is currently on screen.
     */
    @Override
    public void showAd(@NonNull String adUnitId) {
        // Example: if an ad for id A is on screen, showAd for a loaded id B still fails here
        // because isShowingAd is global, not per id.
        if (!isAdLoaded(adUnitId) || isShowingAd) {
            CGError.AdmobShowAdFail.setExtra("current ad hasn't loaded or is showing");
            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(
                        CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId, CGError.AdmobShowAdFail);
            }
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .eTag("advert-show-callback")
                    .errorCode(CGError.AdmobShowAdFail.getErrCode())
                    .logs(String.format("CGAdmobHelper show open ad failed :%s, current ad hasn't loaded or is showing", adUnitId)).build());
            return;
        }
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Usually the ad was already removed by onAdShowedFullScreenContent, so this
                // removal only matters when dismissal arrives without a prior showed event.
                if (AdmobOpenFunction.this.mLoadedAd != null &&
                        AdmobOpenFunction.this.mLoadedAd.containsKey(adUnitId)){
                    AdmobOpenFunction.this.mLoadedAd.remove(adUnitId);
                }
                // Only dismissal clears the showing flag, and it does so whether or not a delegate
                // exists.
                AdmobOpenFunction.this.isShowingAd = false;

                if (CGAdmobHelper.getInstance().getDelegate() != null){
                    mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                            .eTag("advert-show-callback").logs(String.format("CGAdmobHelper onOpenAdClosed :%s",adUnitId)).build());
                    CGAdmobHelper.getInstance().getDelegate().onAdClosed(CGAdvertising.CGAdvertisingDuty.OpenAd,adUnitId);
                    return;
                }
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                        .logs(String.format("CGAdmobHelper onOpenAdClosed :%s,but delegate can not find",adUnitId)).build());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Removing the ad on a show failure means the caller must call loadAd again before
                // retrying this id.
                if (AdmobOpenFunction.this.mLoadedAd != null &&
                        AdmobOpenFunction.this.mLoadedAd.containsKey(adUnitId)){
                    AdmobOpenFunction.this.mLoadedAd.remove(adUnitId);
                }
                if (CGAdmobHelper.getInstance().getDelegate() != null){
                    CGError cgError = CGError.AdmobShowAdFail;
                    cgError.setExtra(String.format("admob errCode:%d, errMsg:%s",adError.getCode(),adError.getMessage()));
                    mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                            .eTag("advert-show-callback")
                            .errorCode(cgError.getErrCode())
                            .logs(String.format("CGAdmobHelper onOpenAdFailedToShow :%s, errMsg:%s",adUnitId,cgError.toJsonString())).build());
                    CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(
                            CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId, cgError);
                    return;
                }
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                        .logs(String.format("CGAdmobHelper onOpenAdFailedToShow :%s,but delegate can not find",adUnitId)).build());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Taking the ad out of the map as it appears lets loadAd for the same id pass its
                // duplicate check while this ad is still on screen.
                AdmobOpenFunction.this.isShowingAd = true;
                if (AdmobOpenFunction.this.mLoadedAd != null)
                    AdmobOpenFunction.this.mLoadedAd.remove(adUnitId);
                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                            .eTag("advert-show-callback")
                            .logs(String.format("CGAdmobHelper onOpenAdOpened :%s", adUnitId)).build());
                    CGAdmobHelper.getInstance().getDelegate().onAdOpened(CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId);
                    return;
                }
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                        .logs(String.format("CGAdmobHelper onOpenAdOpened :%s,but delegate can not find",adUnitId)).build());
            }
        };
        // Non-null here only because isAdLoaded just confirmed the entry. The callback is attached
        // before show so that no show events are missed.
        AppOpenAd ad = this.mLoadedAd.get(adUnitId);
        ad.setFullScreenContentCallback(fullScreenContentCallback);
        // The host comes from the weak reference and is null if no activity has been created yet
        // or it has been collected.
        ad.show(this.getCurrentActivity());
    }

    /**
     * Returns false before the first loadAd, while the map is still null, and after the ad has
     * been shown or dropped.
     */
    @Override
    public boolean isAdLoaded(String adUnitId) {
        return this.mLoadedAd != null && this.mLoadedAd.get(adUnitId) != null;
    }

    /**
     * Returns null when no activity was ever recorded or when the recorded one has been
     * garbage-collected.
     */
    private Activity getCurrentActivity() {
        return this.currentWeakAct != null ? currentWeakAct.get() : null;
    }

    private void setCurrentActivity(Activity activity) {
        this.currentWeakAct = new WeakReference<>(activity);
    }
}
