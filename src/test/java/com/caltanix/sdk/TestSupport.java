/*
 * Helpers for Robolectric tests. idle drains the main looper. await repeats idle with short sleeps
 * until a condition holds. RecordingDelegate turns each advertising callback into one string, so a
 * test can compare a whole call sequence with a single list.
 */
package com.caltanix.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper, where the SDK's callbacks and Volley's answers arrive. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the ten-second limit. The condition is checked after
        // each idle and before sleeping, so a condition that is already true returns after one
        // idle.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep gives threads off the main looper time to post their results back before
            // the next idle.
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Each callback as one line: its name, arguments, and an error's name and extra. */
    public static class RecordingDelegate implements CGAdDelegate {
        /**
         * A thread-safe list, so a test may read and clear it while callbacks are being added.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        /**
         * Renders an error as its enum name and extra, e.g. "AdmobShowAdFail some text", and a
         * null error as "null". Parsing the error's own JSON back is how the extra is read, since
         * CGError has no getter for it.
         */
        private static String error(CGError error) {
            if (error == null) {
                return "null";
            }
            try {
                // An unset extra is dropped from the JSON, so optString gives "" and the line ends
                // in a space, e.g. "AdmobLoadingAdFail ".
                return error.name() + " " + new JSONObject(error.toJsonString()).optString("extra");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onAdInited(CGAdvertising.CGAdvertisingType type) {
            events.add("onAdInited " + type);
        }

        @Override
        public void onAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String adUnitId) {
            events.add("onAdLoaded " + duty + " " + adUnitId);
        }

        @Override
        public void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, CGError error) {
            events.add("onAdFailedToLoad " + duty + " " + adUnitId + " " + error(error));
        }

        @Override
        public void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, CGError error) {
            events.add("onAdFailedToShow " + duty + " " + adUnitId + " " + error(error));
        }

        @Override
        public void onAdOpened(CGAdvertising.CGAdvertisingDuty duty, String adUnitId) {
            events.add("onAdOpened " + duty + " " + adUnitId);
        }

        @Override
        public void onAdClosed(CGAdvertising.CGAdvertisingDuty duty, String adUnitId) {
            events.add("onAdClosed " + duty + " " + adUnitId);
        }

        @Override
        public void onRewarded(String adUnitId, int amount, String type) {
            events.add("onRewarded " + adUnitId + " " + amount + " " + type);
        }

        @Override
        public void onShouldShowDialog(boolean shouldShow, CGError error) {
            events.add("onShouldShowDialog " + shouldShow + " " + error(error));
        }

        @Override
        public void onShowDialogSuccessful() {
            events.add("onShowDialogSuccessful");
        }

        @Override
        public void onShowDialogFail(CGError error) {
            events.add("onShowDialogFail " + error(error));
        }
    }
}
