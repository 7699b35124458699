// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves: hits stay kept in their Tracker, nothing is sent.
package com.google.analytics.tracking.android;

public class GAServiceManager {

    private static GAServiceManager sInstance;

    private int mDispatchPeriod = 1800;

    private GAServiceManager() {
    }

    public static synchronized GAServiceManager getInstance() {
        if (sInstance == null)
            sInstance = new GAServiceManager();
        return sInstance;
    }

    public synchronized void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        // Stored only, and no periodic dispatch ever follows, unlike the library.
        mDispatchPeriod = dispatchPeriodInSeconds;
    }

    /** There is no server to send to: the hits stay kept in their Tracker. */
    public void dispatchLocalHits() {
    }
}
