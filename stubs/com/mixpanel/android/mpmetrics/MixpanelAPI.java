// Stand-in for Mixpanel's MixpanelAPI (com.mixpanel.android:mixpanel-android), whose server can't
// be had here. Called members only, no network: one instance per project token; tracked events
// queue up as {"event", "properties"} and a flush moves the queue to the sent list, which stays
// readable.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    /** Tracked events not flushed yet. */
    public final List<JSONObject> queued = new ArrayList<>();
    /** Events sent by flushes, in order. */
    public final List<JSONObject> sent = new ArrayList<>();

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            instances.put(token, instance);
        }
        return instance;
    }

    /** The properties are copied, so later changes to the map don't reach the event. */
    public synchronized void trackMap(String eventName, Map<String, Object> properties) {
        try {
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            event.put("properties", new JSONObject(properties == null ? new HashMap<String, Object>() : properties));
            queued.add(event);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void flush() {
        sent.addAll(queued);
        queued.clear();
    }
}
