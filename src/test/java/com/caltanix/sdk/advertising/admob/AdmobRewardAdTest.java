/*
 * Tests rewarded ads through the helper singleton. It covers initialization and its delegate
 * fallback, the load, show, reward and close sequence, and revenue reports to BI when the config
 * asks for them. It also covers the error callbacks and starting the Pangle adapter from config.
 * Each test starts with ContextUtils initialized, one created activity and a cleared
 * RecordingDelegate. The initialize helper also drains the looper and clears the events that
 * initialization caused.
 */
package com.caltanix.sdk.advertising.admob;

import static com.caltanix.sdk.TestSupport.await;
import static com.caltanix.sdk.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.caltanix.collector.RumCollector;
import com.caltanix.sdk.TestSupport.RecordingDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.admob.adapter.TTAdManagerHolder;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.rum.RumStorageSmart;
import com.caltanix.sdk.utils.ContextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdmobRewardAdTest {

    private final CGAdmobHelper helper = CGAdmobHelper.getInstance();
    private final AdmobRewardFunction reward = AdmobRewardFunction.getInstance();
    private final RecordingDelegate delegate = new RecordingDelegate();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextUtils.init(app);
        // Gives ContextUtils a current activity, so getActiveContext returns an activity rather
        // than the application.
        Robolectric.buildActivity(Activity.class).create();
        helper.setDelegate(delegate);
        delegate.events.clear();
    }

    private void initialize(String config) throws Exception {
        helper.initialize(new JSONObject(config));
        idle();
        delegate.events.clear();
    }

    @Test
    public void initializeTellsTheAdvertisingDelegateAndALateOne() throws Exception {
        // With no helper delegate, callbacks are expected to reach the CGAdvertising delegate, and
        // getDelegate to return that one.
        helper.setDelegate(null);
        RecordingDelegate advertisingDelegate = new RecordingDelegate();
        CGAdvertising.getInstance().setDelegate(advertisingDelegate);
        helper.initialize(new JSONObject("{\"is_send_revenue_to_bi\":false,\"enable_rum_report\":true,"
                + "\"ad_test_device_list\":[\"test-device\"],\"network\":[\"admob\"]}"));
        // Initialization finishes on the main looper, so this reads false until idle runs.
        assertFalse(helper.isModuleInitialized());
        idle();
        assertTrue(helper.isModuleInitialized());
        assertEquals(List.of("onAdInited AdmobAd"), advertisingDelegate.events);
        assertSame(advertisingDelegate, helper.getDelegate());

        RecordingDelegate lateDelegate = new RecordingDelegate();
        // A delegate set after initialization gets onAdInited at once, so it does not miss the
        // event.
        helper.setDelegate(lateDelegate);
        assertEquals(List.of("onAdInited AdmobAd"), lateDelegate.events);

        // A non-boolean is_send_revenue_to_bi makes initialize throw JSONException rather than
        // treating it as false.
        assertThrows(JSONException.class, () -> helper.initialize(new JSONObject("{\"is_send_revenue_to_bi\":\"sometimes\"}")));
        // Reset because CGAdvertising is a singleton whose delegate would otherwise carry into
        // other tests.
        CGAdvertising.getInstance().setDelegate(null);
    }

    @Test
    public void rewardedAdLoadsShowsRewardsAndReportsRevenueToBi() throws Exception {
        // A local collector stands in for the upload endpoint, and the BI storage posts to it with
        // the key bi-key.
        RumCollector collector = new RumCollector("bi-key");
        CGBi.getInstance().setStorage(new RumStorageSmart(app, "bi-tag", "bi-key", collector.endpoint()));
        initialize("{\"is_send_revenue_to_bi\":true}");

        helper.loadAd(reward, "unit-reward");
        idle();
        assertTrue(helper.isAdLoaded(reward, "unit-reward"));
        helper.showAd(reward, "unit-reward");
        assertFalse(helper.isAdLoaded(reward, "unit-reward"));
        assertEquals(List.of("onAdLoaded RewardAd unit-reward", "onAdOpened RewardAd unit-reward",
                "onRewarded unit-reward 1 reward", "onAdClosed RewardAd unit-reward"), delegate.events);

        // The upload finishes off the main thread, so the test waits up to ten seconds for exactly
        // one line.
        await(() -> collector.lines().size() == 1);
        JSONObject report = new JSONObject(collector.lines().get(0));
        assertEquals("ad_revdata", report.getString("event"));
        JSONObject params = report.getJSONObject("params");
        assertEquals("Rewarded Video", params.getString("AdUnit_format"));
        assertEquals(0.0125, params.getDouble("publisher_revenue"), 1e-9);
        assertEquals("USD", params.getString("currency"));
        assertEquals("com.google.ads.mediation.admob.admobadapter", params.getString("network_name"));
        assertEquals("admob", params.getString("ad_source"));
        // 36 characters is the length of a UUID in text form.
        assertEquals(36, params.getString("id").length());
        collector.stop();
    }

    @Test
    public void revenueIsNotReportedWhenBiIsOff() throws Exception {
        List<String> reports = new ArrayList<>();
        // This storage records addQueue calls instead of uploading, so any revenue report would
        // show up in reports.
        CGBi.getInstance().setStorage(new RumStorageSmart(app, "bi-tag", "bi-key", null) {
            @Override
            public void addQueue(String element) {
                reports.add(element);
            }
        });
        initialize("{\"is_send_revenue_to_bi\":false}");
        helper.loadAd(reward, "unit-unpaid");
        idle();
        helper.showAd(reward, "unit-unpaid");
        assertTrue(delegate.events.contains("onAdClosed RewardAd unit-unpaid"));
        // With is_send_revenue_to_bi false, a full show and close must queue nothing.
        assertEquals(List.of(), reports);
    }

    @Test
    public void rewardedAdErrorPaths() throws Exception {
        helper.initialize(new JSONObject("{}"));
        // Loading before initialization has finished gives no ad and no callback at all.
        helper.loadAd(reward, "unit-early");
        idle();
        assertTrue(helper.isModuleInitialized());
        assertFalse(helper.isAdLoaded(reward, "unit-early"));
        assertEquals(List.of("onAdInited AdmobAd"), delegate.events);
        delegate.events.clear();

        helper.loadAd(reward, "unit-twice");
        idle();
        // A second load of a unit that is already loaded fails with AdmobLoadingAdFail and a fixed
        // extra.
        helper.loadAd(reward, "unit-twice");
        // Showing a unit that was never loaded fails with AdmobShowAdFail.
        helper.showAd(reward, "unit-never");
        // An empty unit id is not rejected at once; it fails after idle, with an extra beginning
        // "admob errMsg:".
        helper.loadAd(reward, "");
        idle();
        assertEquals("onAdLoaded RewardAd unit-twice", delegate.events.get(0));
        assertEquals("onAdFailedToLoad RewardAd unit-twice AdmobLoadingAdFail CGAdmobHelper onRewardedAdLoadFailure current ad has loaded",
                delegate.events.get(1));
        assertTrue(delegate.events.get(2).startsWith("onAdFailedToShow RewardAd unit-never AdmobShowAdFail "));
        assertTrue(delegate.events.get(3).startsWith("onAdFailedToLoad RewardAd  AdmobLoadingAdFail admob errMsg:"));
        // Exactly four events arrive, in the order of the calls that caused them.
        assertEquals(4, delegate.events.size());

        helper.setDelegate(null);
        // With the helper's delegate null, loading throws IllegalArgumentException, while showing
        // returns without throwing.
        assertThrows(IllegalArgumentException.class, () -> helper.loadAd(reward, "unit-orphan"));
        helper.showAd(reward, "unit-orphan");
    }

    @Test
    public void pangleAdapterIsStartedWhenTheGameSuppliesIt() throws Exception {
        initialize("{\"pangle\":{\"pangle_app_id\":\"pangle-1\",\"pangle_app_name\":\"game\"}}");
        // TTAdManagerHolder records each init call as one line, so a single line with the config's
        // app id and name means the adapter was started once.
        assertEquals(List.of("true pangle-1 game"), TTAdManagerHolder.initCalls);
        assertTrue(helper.isModuleInitialized());

        // Initializing again with another app name keeps the module initialized and reports
        // onAdInited once more.
        helper.initialize(new JSONObject("{\"pangle\":{\"pangle_app_id\":\"pangle-1\",\"pangle_app_name\":\"broken\"}}"));
        idle();
        assertTrue(helper.isModuleInitialized());
        assertEquals(List.of("onAdInited AdmobAd"), delegate.events);
    }
}
