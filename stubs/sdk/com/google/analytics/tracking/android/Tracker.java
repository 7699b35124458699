// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves: keeps the hits it is sent instead of sending them.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> mFields = new HashMap<String, String>();
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId, String clientId) {
        mFields.put("&tid", trackingId);
        if (clientId != null)
            mFields.put("&cid", clientId);
    }

    public synchronized String get(String key) {
        return mFields.get(key);
    }

    public synchronized void set(String key, String value) {
        if (value == null)
            mFields.remove(key);
        else
            mFields.put(key, value);
    }

    /** Keeps the hit: the tracker's fields overlaid with the given params. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        if (params != null)
            hit.putAll(params);
        // Hits are never sent or removed, so this list grows for the tracker's whole life.
        mHits.add(hit);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
