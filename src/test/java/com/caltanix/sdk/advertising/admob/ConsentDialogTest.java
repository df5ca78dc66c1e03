/*
 * Robolectric tests of CGAdmobHelper's consent checks and forms against the stubbed Consent SDK,
 * comparing what a RecordingDelegate records with expected lists. setUp gives the helper one
 * publisher id and a privacy URL, then clears the events its initialization left, so each test
 * sees only its own calls. idle() follows every call because the stubs answer through the main
 * looper.
 */
package com.caltanix.sdk.advertising.admob;

import static com.caltanix.sdk.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.caltanix.sdk.TestSupport.RecordingDelegate;
import com.caltanix.sdk.utils.ContextUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentDialogTest {

    private static final String CONSENT_CONFIG = "{\"publisher_ids\":[\"pub-0000000000000001\"],"
            + "\"privacy_url\":\"https://game.example/privacy\"}";

    private final CGAdmobHelper helper = CGAdmobHelper.getInstance();
    private final RecordingDelegate delegate = new RecordingDelegate();
    /**
     * Kept as a controller so a test can destroy the activity and check the calls with no activity
     * left.
     */
    private ActivityController<Activity> activity;

    @Before
    public void setUp() throws Exception {
        ContextUtils.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).create();
        helper.setDelegate(delegate);
        helper.initialize(new JSONObject(CONSENT_CONFIG));
        idle();
        delegate.events.clear();
    }

    @Test
    public void consentCheckAsksOnlyInTheEeaAndNeedsPublisherIdsAndAnActivity() throws Exception {
        // The consent stub counts a request as in the EEA only under the EEA debug geography. So
        // before addPACTestParams the expected answer is "not required", with status UNKNOWN.
        helper.shouldShowConsentDialog();
        idle();
        helper.addPACTestParams("test-device");
        helper.shouldShowConsentDialog();
        idle();
        // An empty publisher id list makes the stub fail the info update. This is expected as
        // AdShowDialogNotInit, after a fresh onAdInited.
        helper.initialize(new JSONObject("{\"publisher_ids\":[]}"));
        helper.shouldShowConsentDialog();
        idle();
        assertEquals(List.of("onShouldShowDialog false AdShowDialogNotRequired current state need not show: UNKNOWN",
                "onShouldShowDialog true null",
                "onAdInited AdmobAd",
                "onShouldShowDialog false AdShowDialogNotInit No publisher ids."), delegate.events);

        delegate.events.clear();
        // With the activity gone, this check is expected to report nothing at all.
        activity.destroy();
        helper.shouldShowConsentDialog();
        idle();
        assertEquals(List.of(), delegate.events);
    }

    @Test
    public void consentFormLoadsAndShows() {
        helper.showConsentDialog();
        idle();
        assertEquals(List.of("onShowDialogSuccessful"), delegate.events);
    }

    @Test
    public void umpCheckAsksWithEeaSettingsAndShowsTheForm() {
        helper.shouldShowUMPConsentDialog(false);
        idle();
        assertEquals(List.of("onShouldShowDialog true null"), delegate.events);

        delegate.events.clear();
        helper.shouldShowUMPConsentDialog(true);
        idle();
        assertEquals(List.of("onShouldShowDialog true null", "onShowDialogSuccessful"), delegate.events);

        delegate.events.clear();
        // Unlike shouldShowConsentDialog, the UMP check is expected to report a load error when no
        // activity is left.
        activity.destroy();
        helper.shouldShowUMPConsentDialog(true);
        idle();
        assertEquals(List.of("onShowDialogFail AdShowDialogLoadError "
                + "{\"admobErrorCode\":1,\"admobErrorMsg\":\"No activity to request consent over.\"}"), delegate.events);
    }
}
