/*
 * Robolectric tests of CGAdmobHelper's consent calls under a config that has no publisher ids and
 * a privacy_url that is not a URL, comparing the delegate's recorded events with expected lists.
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

import java.util.List;

/**
 * The helper keeps its consent form, publisher ids and UMP information for the whole process, so
 * consent calls made without their settings or an earlier check need a process of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentFormLoadErrorTest {

    private final CGAdmobHelper helper = CGAdmobHelper.getInstance();
    private final RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void setUp() throws Exception {
        ContextUtils.init(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).create();
        helper.setDelegate(delegate);
        // "privacy page" has no scheme, so it is not a URL, and publisher_ids is absent.
        helper.initialize(new JSONObject("{\"privacy_url\":\"privacy page\"}"));
        idle();
        delegate.events.clear();
    }

    @Test
    public void consentWithABadPrivacyUrlOrNoPublisherIdsFails() {
        // The expected message is the one the form stub gives when it is built with a null URL.
        helper.showConsentDialog();
        idle();
        helper.shouldShowConsentDialog();
        idle();
        assertEquals(List.of("onShowDialogFail AdShowDialogLoadError No privacy policy URL.",
                "onShouldShowDialog false AdShowDialogNotInit No publisher ids."), delegate.events);
    }

    @Test
    public void umpFormAskedForBeforeAnyCheckIsNotRequired() {
        // No shouldShowUMPConsentDialog has run in this process, so the state is still UNKNOWN and
        // the form is expected to be refused as not required.
        helper.showUMPConsentDialog();
        idle();
        assertEquals(List.of("onShouldShowDialog false AdShowDialogNotRequired current state need not show: UNKNOWN"),
                delegate.events);
    }
}
