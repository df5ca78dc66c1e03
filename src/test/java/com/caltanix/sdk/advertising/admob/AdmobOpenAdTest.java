/*
 * Tests the open ad. After initialize and useOpenAd(true, unit), a newly created activity shows an
 * ad from that unit without any call from the game, and the same function can also be loaded and
 * shown by hand. A second test checks when useOpenAd's choice reaches the config file and what
 * turning it off keeps. Both tests use the helper singleton, whose delegate is set before each
 * test.
 */
package com.caltanix.sdk.advertising.admob;

import static com.caltanix.sdk.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.caltanix.sdk.TestSupport.RecordingDelegate;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.ObjectStorageUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * AdmobOpenFunction is made once per process, so only the first test creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmobOpenAdTest {

    private final CGAdmobHelper helper = CGAdmobHelper.getInstance();
    private final RecordingDelegate delegate = new RecordingDelegate();
    private Application app;
    private String configFile;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextUtils.init(app);
        // Names the file that useOpenAd writes, from the package name plus the helper's suffix;
        // the second test reads it back through ObjectStorageUtils.
        configFile = app.getPackageName() + CGAdmobHelper.AD_CONFIG_SUFFIX;
        helper.setDelegate(delegate);
    }

    @Test
    public void openAdShowsByItselfOnTheNextLaunchAndByHand() throws Exception {
        helper.initialize(new JSONObject("{}"));
        idle();
        helper.useOpenAd(true, "unit-open");
        // Clears events from setup, so the list holds only what the launch causes.
        delegate.events.clear();

        // The next launch: the game's Application makes the function, then the launcher activity starts.
        AdmobOpenFunction openAd = AdmobOpenFunction.getInstance();
        // Creating an activity stands for the next launch; the ad is expected to be inited,
        // loaded, opened and closed in that order.
        Robolectric.buildActivity(Activity.class).create();
        idle();
        assertEquals(List.of("onAdInited AdmobAd", "onAdLoaded OpenAd unit-open", "onAdOpened OpenAd unit-open",
                "onAdClosed OpenAd unit-open"), delegate.events);
        delegate.events.clear();

        helper.loadAd(openAd, "unit-manual");
        idle();
        assertTrue(helper.isAdLoaded(openAd, "unit-manual"));
        helper.showAd(openAd, "unit-manual");
        // Showing uses up the loaded ad, so showing again needs a new load.
        assertFalse(helper.isAdLoaded(openAd, "unit-manual"));
        assertEquals(List.of("onAdLoaded OpenAd unit-manual", "onAdOpened OpenAd unit-manual",
                "onAdClosed OpenAd unit-manual"), delegate.events);
    }

    @Test
    public void useOpenAdWritesOnlyAfterInitializeAndOffKeepsTheUnit() throws Exception {
        helper.initialize(new JSONObject("{}"));
        helper.useOpenAd(true, "unit-early");
        // Initialize has not finished before the looper runs, so this early call writes no file.
        assertFalse(app.getFileStreamPath(configFile).exists());
        idle();

        helper.useOpenAd(true, "unit-open");
        // Turning the ad off stores isOpen false but keeps the unit from the last call that turned
        // it on, not the one passed here.
        helper.useOpenAd(false, "unit-other");
        Map<?, ?> state = (Map<?, ?>) ObjectStorageUtils.readState(app, configFile);
        assertEquals(false, state.get("isOpen"));
        assertEquals("unit-open", state.get("adUnitId"));
    }
}
