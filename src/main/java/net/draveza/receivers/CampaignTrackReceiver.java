/*
 * Handles install referrer broadcasts: it reports the referrer extra to analytics when present,
 * then always hands the same intent on to the analytics library's CampaignTrackingReceiver.
 */
package net.draveza.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

import net.draveza.analytics.GoogleAnalyticsHelper;
import net.draveza.analytics.GoogleAnalyticsTasks;

public class CampaignTrackReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Get the Tracker for this application.
		GoogleAnalyticsHelper.getTracker();

		if(intent != null) {
			// Any exception while reading or reporting the referrer is swallowed, so the
			// forwarding below still runs.
			try {
				if (intent.getExtras() != null && intent.hasExtra("referrer")) {
					String referrer = intent.getStringExtra("referrer");
					GoogleAnalyticsTasks.trackReferrerInstall(referrer);
				}
			} catch (Exception e) {
			}
		}

		// Forward the install params to the TrackingReceiver
		new CampaignTrackingReceiver().onReceive(context, intent);
	}
}
