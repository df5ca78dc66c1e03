/*
 * Robolectric tests of RumStorageSmart against a loopback RumCollector keyed with KEY. Records
 * added with addQueue are persisted as a list in the RumStorageQueue file and uploaded one by one,
 * and refused uploads are retried on the main looper until release. Each check polls with await,
 * since persisting and uploading do not finish inside the calls.
 */
package com.caltanix.sdk.rum;

import static com.caltanix.sdk.TestSupport.await;
import static com.caltanix.sdk.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.caltanix.collector.RumCollector;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.ObjectStorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RumStorageSmartTest {

    private static final String FILE = "RumStorageQueue";
    private static final String KEY = "bi-key";

    private Application app;
    private RumCollector collector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextUtils.init(app);
        collector = new RumCollector(KEY);
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private RumStorageSmart storage(String appKey) {
        return new RumStorageSmart(app, "bi-tag", appKey, collector.endpoint());
    }

    private List<String> persisted() {
        try {
            // Copies readState's result into a list for comparison; any failure, such as a file
            // not yet written, gives null.
            return new ArrayList<>((Collection<String>) ObjectStorageUtils.readState(app, FILE));
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void recordsPersistAndUploadOneAfterAnotherUntilEmpty() throws Exception {
        RumStorageSmart first = new RumStorageSmart(app, "bi-tag", KEY, collector.endpoint());
        first.addQueue("r1");
        await(() -> List.of("r1").equals(persisted()));
        // One record holding a newline, which the collector later splits into two lines.
        first.addQueue("r2\nr3");
        await(() -> List.of("r1", "r2\nr3").equals(persisted()));
        first.release();

        RumStorageSmart next = storage(KEY);
        // A fresh instance starts from the persisted list, showing that the records outlived the
        // first instance.
        next.sendQueueFirst();
        await(() -> List.of().equals(persisted()));
        assertEquals(List.of("r1", "r2", "r3"), collector.lines());

        assertTrue(next.deleteQueue());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void refusedUploadRetriesFiveTimesThenAfterFiveMinutesUntilReleased() throws Exception {
        RumStorageSmart storage = storage("other-key");
        storage.addQueue("r1");
        await(() -> persisted() != null);
        storage.sendQueueFirst();
        // Six refusals are the first attempt plus five retries; a positive next task time shows
        // that a later attempt is queued on the main looper.
        await(() -> collector.refused() == 6
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
        // Waits, then runs the tasks now due, to show that no seventh attempt comes early.
        Thread.sleep(300);
        idle();
        assertEquals(6, collector.refused());

        // Five minutes on, the queued attempt runs once and schedules another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        await(() -> collector.refused() == 7
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);

        // After release, neither the new record nor the five-minute retry reaches the collector or
        // the file.
        storage.release();
        storage.addQueue("r2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Thread.sleep(300);
        assertEquals(7, collector.refused());
        assertEquals(List.of("r1"), persisted());
    }
}
