// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves: hands out trackers that keep their hits.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleAnalytics(context);
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId, getClientId());
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    /** The client id is made once and kept in the app's files directory as "gaClientId". */
    private String getClientId() {
        File file = new File(mContext.getFilesDir(), "gaClientId");
        try {
            if (file.exists()) {
                FileInputStream in = new FileInputStream(file);
                try {
                    byte[] data = new byte[(int) file.length()];
                    int read = in.read(data);
                    if (read > 0)
                        return new String(data, 0, read, "UTF-8");
                } finally {
                    in.close();
                }
            }
            String clientId = UUID.randomUUID().toString();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(clientId.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return clientId;
        } catch (IOException e) {
            return null;
        }
    }
}
