/*
 * Robolectric tests of RumEventQueue against a loopback RumCollector that keeps only uploads
 * signed with KEY. They check batched uploads of the ad module's logs through CGLogUtil. They also
 * check saving to the "Rum" local storage entry when offline, refused or without an endpoint, and
 * restoring that entry for a forced flush.
 */
package com.caltanix.sdk.rum;

import static com.caltanix.sdk.TestSupport.await;
import static com.caltanix.sdk.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caltanix.collector.RumCollector;
import com.caltanix.sdk.TestSupport.RecordingDelegate;
import com.caltanix.sdk.advertising.admob.CGAdmobHelper;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RumEventQueueTest {

    private static final String KEY = "rum-key";

    private RumCollector collector;
    private Activity activity;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        ContextUtils.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).create().get();
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        collector = new RumCollector(KEY);
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private String stored() {
        // Reads the saved queue text; the tests treat null as nothing saved.
        return LocalStorageUtils.retrieve(activity, "Rum", null);
    }

    @Test
    public void adModuleLogsAreUploadedInBatchesUntilRumReportIsDisabled() throws Exception {
        CGLogUtil.setRumEventQueue(new RumEventQueue("app-1", "tag-1", KEY, "1.0", collector.endpoint(), 2));
        CGAdmobHelper helper = CGAdmobHelper.getInstance();
        helper.setDelegate(new RecordingDelegate());
        // Left without its closing brace so the second initialize can add enable_rum_report before
        // closing it.
        String config = "{\"ad_test_device_list\":[\"test-device\"]";
        helper.initialize(new JSONObject(config + "}"));
        idle();
        // With 2 as the queue's last argument, the test-device log line and the init callback
        // event are expected as the two collected lines, each one a JSON event.
        await(() -> collector.lines().size() == 2);
        JSONObject testDevices = new JSONObject(collector.lines().get(0));
        assertEquals("app-1", testDevices.getString("app_id"));
        assertEquals("1.0", testDevices.getString("rum_version"));
        assertTrue(testDevices.getString("logs").startsWith("CGAdmobHelper add test device list"));
        assertEquals("advert-init-callback", new JSONObject(collector.lines().get(1)).getString("e_tag"));

        RumEventQueue quiet = new RumEventQueue("app-1", "tag-1", KEY, "1.0", collector.endpoint(), 100);
        CGLogUtil.setRumEventQueue(quiet);
        // With enable_rum_report false, nothing from this initialize is expected to be kept, so
        // save leaves the Rum entry empty.
        helper.initialize(new JSONObject(config + ",\"enable_rum_report\":false}"));
        idle();
        quiet.save();
        assertNull(stored());
    }

    @Test
    public void offlineEventsStaySavedRestoredAsOneEntryAndForceFlushed() throws Exception {
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the three events, one past the limit of 2, must be saved instead
        // of uploaded, joined by newlines.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RumEventQueue queue = new RumEventQueue("app-1", "tag-1", KEY, "1.0", collector.endpoint(), 2);
        queue.add("a");
        queue.add("b");
        queue.add("c");
        queue.save();
        assertEquals("a\nb\nc", stored());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        RumEventQueue next = new RumEventQueue("app-1", "tag-1", KEY, "1.0", collector.endpoint(), 100);
        // restore takes the saved entry back into the queue and clears storage, and forceFlush
        // sends it despite the limit of 100. The collector splits the body on newlines, so the one
        // entry arrives as three lines.
        next.restore();
        assertNull(stored());
        next.forceFlush();
        await(() -> collector.lines().size() == 3);
        assertEquals(List.of("a", "b", "c"), collector.lines());
        next.save();
        assertNull(stored());
    }

    @Test
    public void refusedUploadAndMissingEndpointPutTheBodyBack() throws Exception {
        RumEventQueue queue = new RumEventQueue("app-1", "tag-1", "other-key", "1.0", collector.endpoint(), 2);
        queue.add("x");
        queue.add("y");
        // The refused upload is answered asynchronously, so save is repeated until the body the
        // queue put back shows up in storage.
        await(() -> {
            queue.save();
            return stored() != null;
        });
        assertEquals(1, collector.refused());
        assertEquals("x\ny", stored());

        LocalStorageUtils.wipe(activity, "Rum");
        // Without an endpoint the event cannot be sent and is expected to stay in storage.
        RumEventQueue unaddressed = new RumEventQueue("app-1", "tag-1", KEY, "1.0", null, 1);
        unaddressed.add("z");
        unaddressed.save();
        assertEquals("z", stored());
    }
}
