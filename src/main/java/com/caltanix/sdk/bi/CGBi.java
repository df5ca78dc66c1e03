/*
 * Turns one BI event and its parameters into a JSON line shaped as {"event": name, "params":
 * {...}}. It hands that line to the RumStorageSmart given through setStorage, which queues it and
 * is then asked to send. Until a storage is set, each event is logged as an error and dropped.
 */
package com.caltanix.sdk.bi;

import com.caltanix.sdk.rum.RumStorageSmart;
import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The SDK's BI reports: each event becomes one JSON line in the persistent upload queue.
 */
public class CGBi {

    private static final String TAG = CGBi.class.getSimpleName();

    public enum BiSingleEventName {
        ad_revdata
    }

    private static final CGBi instance = new CGBi();

    private RumStorageSmart mStorage;

    private CGBi() {
    }

    public static CGBi getInstance() {
        return instance;
    }

    public void setStorage(RumStorageSmart storage) {
        mStorage = storage;
    }

    public void sdkSingleEventReport(BiSingleEventName eventName, Map<String, Object> params) {
        // Read once into a local so that a concurrent setStorage cannot swap the storage between
        // the null check and its use.
        RumStorageSmart storage = mStorage;
        if (storage == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "BI storage not set, dropped: " + eventName);
            return;
        }
        JSONObject event = new JSONObject();
        try {
            event.put("event", eventName.name());
            event.put("params", new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
            // If the JSON cannot be built, nothing is queued, so no partial event is sent.
            return;
        }
        storage.addQueue(event.toString());
        storage.sendQueueFirst();
    }
}
