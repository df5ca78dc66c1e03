/*
 * Loads and shows AdMob rewarded ads keyed by ad unit id, and reports each stage to the delegate
 * held by CGAdmobHelper while logging it. loadAd requests an ad and, once the SDK calls back with
 * success, stores it in a shared concurrent map. showAd takes that ad from the map, attaches
 * full-screen callbacks and shows it in the current activity. isAdLoaded only checks the map.
 * Entries leave the map when the ad opens, fails to show or is dismissed, so a unit must be loaded
 * again before its next show.
 */
package com.caltanix.sdk.advertising.admob;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Single shared instance, so the map of loaded ads is common to every caller of getInstance.
 */
public class AdmobRewardFunction implements AdFunction {
    private final static CGLogUtil mLogUtil = new CGLogUtil("advertising", CGAdmobHelper.LOG_TAG);
    /**
     * Holds the ad most recently picked by showAd; the load callback works on its own parameter of
     * the same name, not on this field.
     */
    private RewardedAd rewardedAd;
    /**
     * Maps ad unit id to a loaded, not yet shown ad. It is created on the first loadAd, and showAd
     * and isAdLoaded treat a null map as nothing loaded.
     */
    private ConcurrentHashMap<String,RewardedAd> rewardedAdHM = null;

    /**
     * Holder class: INSTANCE is built when getInstance first touches this class, and the JVM's
     * class initialisation runs that only once.
     */
    private static class AdmobRewardInstance{
        private static final AdmobRewardFunction INSTANCE = new AdmobRewardFunction();
    }

    public static AdmobRewardFunction getInstance(){
        return AdmobRewardInstance.INSTANCE;
    }

    private AdmobRewardFunction(){
    }

    @Override
    public void loadAd(final String adUnitId) {
        // A delegate must be set before any load; without one this throws instead of reporting
        // through callbacks.
        if(CGAdmobHelper.getInstance().getDelegate() == null){
            throw new IllegalArgumentException("AdLoadingDelegate is null error");
        }
        if (rewardedAdHM == null) {
            rewardedAdHM = new ConcurrentHashMap<>();
        }
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        // The same CGError value is used on every failure path, and its extra text is overwritten
        // before each report.
        final CGError cgError = CGError.AdmobLoadingAdFail;

        // A unit that already has a stored ad is refused and reported as a load failure, with no
        // new request. The entry is only written in onAdLoaded, so a second call made while the
        // first request is still pending does send another request.
        if (rewardedAdHM.containsKey(adUnitId)) {
            cgError.setExtra("CGAdmobHelper onRewardedAdLoadFailure current ad has loaded");
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-load-callback")
                    .errorCode(cgError.getErrCode())
                    .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure current ad has loaded:%s, errMsg:%s",adUnitId,cgError.toJsonString()))
                    .build());
            if(CGAdmobHelper.getInstance().getDelegate() != null)
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd,adUnitId,cgError);
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        try{
            // The result arrives later through this callback. A NullPointerException thrown
            // synchronously by the call is caught below and reported as a load failure.
            RewardedAd.load(currentActivity, adUnitId, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // The raw AdMob error goes into the logged JSON; the delegate gets it with an
                    // "admob errMsg:" prefix instead.
                    cgError.setExtra(loadAdError.toString());
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .eTag("advert-load-callback")
                            .errorCode(cgError.getErrCode())
                            .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure :%s, errMsg:%s",adUnitId,cgError.toJsonString()))
                            .build());
                    if(CGAdmobHelper.getInstance().getDelegate() != null){
                        cgError.setExtra(String.format("admob errMsg:%s", loadAdError.toString()));
                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd,adUnitId,cgError);
                    }else{
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure :%s,but delegate can not find",adUnitId))
                                .build());
                    }
                }

                @Override
                public void onAdLoaded(@NonNull final RewardedAd rewardedAd) {
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .eTag("advert-load-callback")
                            .logs(String.format("CGAdmobHelper onRewardedAdLoadSuccess :%s",adUnitId))
                            .build());
                    // The ad is stored only when a delegate exists. Otherwise it is dropped,
                    // isAdLoaded stays false for this unit, and a later loadAd is not blocked.
                    if(CGAdmobHelper.getInstance().getDelegate() != null){
                        if(CGAdmobHelper.getInstance().isSendDataToBi()){
                            // The paid-event listener is attached before the ad is stored. It
                            // stays inactive unless CGAdmobHelper reports that BI sending is
                            // enabled at load time.
                            rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(AdValue adValue) {
                                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                            .logLevel(CGLog.LogLevel.m)
                                            .logs(String.format("CGAdmobHelper onPaidEvent :%s,ClassName:%s",adUnitId,rewardedAd.getResponseInfo().getMediationAdapterClassName()))
                                            .build());
                                    // The network stays an empty string when AdMob reports no
                                    // mediation adapter class. Otherwise it is the adapter class
                                    // name lowercased.
                                    String network = "";
                                    if(rewardedAd.getResponseInfo().getMediationAdapterClassName() != null){
                                        network = rewardedAd.getResponseInfo().getMediationAdapterClassName().toLowerCase();
                                    }
                                    CGAdmobHelper.getInstance().sendDataToBi("Rewarded Video",adValue,network);
                                }
                            });
                        }

                        // The ad is stored before the delegate hears of it, so a delegate that
                        // checks isAdLoaded or calls showAd from onAdLoaded finds it.
                        rewardedAdHM.put(adUnitId,rewardedAd);
                        CGAdmobHelper.getInstance().getDelegate().onAdLoaded(CGAdvertising.CGAdvertisingDuty.RewardAd,adUnitId);
                    }else{
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onRewardedAdLoadSuccess :%s,but delegate can not find",adUnitId))
                                .build());

                    }
                }
            });
        }catch (NullPointerException e){
            // The exception message is logged first, then passed to the delegate with the same
            // "admob errMsg:" prefix used for SDK failures.
            cgError.setExtra(e.getMessage());
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-load-callback")
                    .errorCode(cgError.getErrCode())
                    .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure :%s, errMsg:%s",adUnitId,cgError.toJsonString()))
                    .build());
            if(CGAdmobHelper.getInstance().getDelegate() != null){
                cgError.setExtra(String.format("admob errMsg:%s", e.getMessage()));
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd,adUnitId,cgError);
            }
            e.printStackTrace();
        }

    }

    @Override
    public void showAd(final String adSpaceId) {
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        final CGError cgError = CGError.AdmobShowAdFail;
        // Both failure branches notify the delegate first and then log. They return before
        // anything is shown.
        if(rewardedAdHM == null || rewardedAdHM.size() <= 0){
            cgError.setExtra(String.format("rewardedAdHM was empty, %s unloading or loading fail.", adSpaceId));
            if(CGAdmobHelper.getInstance().getDelegate() != null)
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, adSpaceId, cgError);
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-show-callback")
                    .errorCode(cgError.getErrCode())
                    .logs(String.format("CGAdmobHelper showAd fail :%s, errMsg:%s",adSpaceId,cgError.toJsonString()))
                    .build());
            return;
        }
        // Looks up only the exact id. An ad loaded under another unit id is never used as a
        // fallback.
        rewardedAd = rewardedAdHM.get(adSpaceId);

        // A null here means this unit was never loaded, its load failed, or its ad was already
        // used.
        if(rewardedAd == null){
            cgError.setExtra(String.format("rewardedAd was empty ,%s unloading or loading fail.", adSpaceId));
            if(CGAdmobHelper.getInstance().getDelegate() != null)
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, adSpaceId, cgError);
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-show-callback")
                    .errorCode(cgError.getErrCode())
                    .logs(String.format("CGAdmobHelper showAd fail :%s, errMsg:%s",adSpaceId,cgError.toJsonString()))
                    .build());
            return;
        }

        // The callbacks are set before show so that open, failure and dismissal all reach the
        // delegate and clear the map entry.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .eTag("advert-show-callback")
                        .logs(String.format("CGAdmobHelper onRewardedAdOpened :%s",adSpaceId))
                        .build());
                if(CGAdmobHelper.getInstance().getDelegate() != null){
                    CGAdmobHelper.getInstance().getDelegate().onAdOpened(CGAdvertising.CGAdvertisingDuty.RewardAd,adSpaceId);

                    // Removal on open happens only in the delegate branch. Without a delegate, the
                    // entry stays until dismissal or a show failure removes it.
                    rewardedAdHM.remove(adSpaceId);
                }else{
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.e)
                            .logs(String.format("CGAdmobHelper onRewardedAdOpened :%s,but delegate can not find",adSpaceId))
                            .build());
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(final AdError adError) {
                // The failed ad is dropped so it is not offered again, and the caller must load
                // the unit anew.
                if(rewardedAdHM.containsKey(adSpaceId)){
                    rewardedAdHM.remove(adSpaceId);
                }
                // The logged extra carries both the code and the message. The delegate then
                // receives the message alone.
                cgError.setExtra(String.format("admob errCode:%d, errMsg:%s", adError.getCode(), adError.getMessage()));
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .eTag("advert-show-callback")
                        .errorCode(cgError.getErrCode())
                        .logs(String.format("CGAdmobHelper onRewardedAdFailedToShow :%s, errMsg:%s",adSpaceId,cgError.toJsonString()))
                        .build());
                if(CGAdmobHelper.getInstance().getDelegate() != null){
                    cgError.setExtra(adError.getMessage());
                    CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd,adSpaceId,cgError);
                }else{
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.e)
                            .logs(String.format("CGAdmobHelper onRewardedAdFailedToShow :%s,but delegate can not find",adSpaceId))
                            .build());
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Dismissal removes the entry too, covering the case where
                // onAdShowedFullScreenContent did not remove it.
                if(rewardedAdHM.containsKey(adSpaceId))
                    rewardedAdHM.remove(adSpaceId);
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .eTag("advert-show-callback")
                        .logs(String.format("CGAdmobHelper onRewardedAdClosed :%s",adSpaceId))
                        .build());
                if(CGAdmobHelper.getInstance().getDelegate() != null){
                    CGAdmobHelper.getInstance().getDelegate().onAdClosed(CGAdvertising.CGAdvertisingDuty.RewardAd,adSpaceId);
                }else{
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.e)
                            .logs(String.format("CGAdmobHelper onRewardedAdClosed :%s,but delegate can not find",adSpaceId))
                            .build());
                }
            }
        });
        // The reward listener fires separately from the full-screen callbacks; the ad can be
        // closed with no reward reported.
        rewardedAd.show(currentActivity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                // The reward amount and type come straight from AdMob's RewardItem and are
                // forwarded with the unit id. For example, amount 10 and type "coins" produce
                // onRewarded(adSpaceId, 10, "coins").
                if(CGAdmobHelper.getInstance().getDelegate() != null){
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .eTag("advert-reward-callback")
                            .logs(String.format("CGAdmobHelper onRewardedAdCompleted amount:%d,label:%s",rewardItem.getAmount(),rewardItem.getType()))
                            .build());
                    CGAdmobHelper.getInstance().getDelegate().onRewarded(adSpaceId,rewardItem.getAmount(),rewardItem.getType());
                }else{
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.e)
                            .logs(String.format("CGAdmobHelper onRewardedAdCompleted :%s,but delegate can not find",adSpaceId))
                            .build());
                }
            }
        });
    }

    @Override
    public boolean isAdLoaded(String adSpaceId) {
        if(rewardedAdHM == null){
            return false;
        }
        // Returns true only for a stored, not yet shown ad. Open, show failure and dismissal all
        // remove the entry, so after a completed show this returns false until loadAd succeeds
        // again.
        if (rewardedAdHM.get(adSpaceId) != null){
            return true;
        }
        return false;
    }

}
