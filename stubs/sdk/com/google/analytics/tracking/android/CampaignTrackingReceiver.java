// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves: keeps the referrer of an install.
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";

    private static String sReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !INSTALL_ACTION.equals(intent.getAction()))
            return;
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            synchronized (CampaignTrackingReceiver.class) {
                // Kept only in memory and lost when the process ends, whereas the library's
                // receiver stores the campaign for later hits.
                sReferrer = referrer;
            }
        }
    }

    public static synchronized String getReferrer() {
        return sReferrer;
    }
}
