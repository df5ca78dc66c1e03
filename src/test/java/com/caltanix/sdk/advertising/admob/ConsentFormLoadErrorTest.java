package com.caltanix.sdk.advertising.admob;

import static com.caltanix.sdk.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.caltanix.sdk.TestSupport.RecordingDelegate;
import com.caltanix.sdk.utils.ContextUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The helper builds its consent form once per process, so a form that fails needs a process of
 * its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentFormLoadErrorTest {

    @Test
    public void privacyUrlThatIsNoUrlFailsTheForm() throws Exception {
        CGAdmobHelper helper = CGAdmobHelper.getInstance();
        RecordingDelegate delegate = new RecordingDelegate();
        ContextUtils.init(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).create();
        helper.setDelegate(delegate);
        helper.initialize(new JSONObject("{\"privacy_url\":\"privacy page\"}"));
        idle();
        delegate.events.clear();

        helper.showConsentDialog();
        idle();
        assertEquals(List.of("onShowDialogFail AdShowDialogLoadError No privacy policy URL."), delegate.events);
    }
}
