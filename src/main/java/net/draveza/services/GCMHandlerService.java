/*
 * Reacts to GCM events inside an intent service. Incoming messages become Notification objects
 * that are shown, stored and broadcast to listeners. Registration changes are reported to Mixpanel
 * and to the app's server. The server call runs in EnablePushNotifications on the thread-pool
 * executor, and its result decides the registered-on-server flag kept by GCMRegistrar.
 */
package net.draveza.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import net.draveza.FFXStreetStyleApp;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.analytics.Mixpanel;
import net.draveza.api.FFXApiRequests;
import net.draveza.eventmanagers.NotificationEventManager;
import net.draveza.helper.FFXDateFormatter;
import net.draveza.helper.Logger;
import net.draveza.managers.NotificationManager;
import net.draveza.notification.NotificationHandler;
import net.draveza.objects.Notification;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMHandlerService extends GCMBaseIntentService {

    public GCMHandlerService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Logger.log("GCM", "onError()");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Logger.log("GCM", "onMessage(" + intent.getExtras().toString() + ")");

		// Messages that arrive while the user is logged out are dropped without any handling.
		if(FFXStreetStyleApp.getUser_2().isLoggedIn()) {
			// Mixpanel pushes carry their text in "mp_message"
			if(intent.hasExtra("mp_message")) {
				String mpMessage = intent.getExtras().getString("mp_message");
				if(mpMessage != null) {
					// Copying the text into "message" lets the shared handling below read it the
					// same way for both kinds of push.
					intent.putExtra("message", mpMessage);
				}
			}

			if (intent.hasExtra("payload") || intent.hasExtra("message") || intent.hasExtra("id")) {
				try {
					Notification notification = new Notification();
					String notificationId = intent.getStringExtra("id");
					// A missing or non-numeric id leaves the id null, and the check below skips
					// such messages, so only pushes with an integer id produce a notification; for
					// example "42" passes and "abc" does not.
					try {
						if (notificationId != null)
							notification.setId(Integer.valueOf(notificationId));
					} catch (Exception e) {
						notification.setId(null);
					}

					if(notification.getId() != null) {
						String payload = intent.getStringExtra("payload");
						// A malformed payload string throws JSONException, which ends the method
						// without storing or showing anything.
						notification.setPayload(payload != null ? new JSONObject(payload) : new JSONObject());
						notification.setMessage(intent.getStringExtra("message"));
						notification.setRead(false);
						notification.setOpened(false);

						if(intent.hasExtra("img"))
							notification.setImageThumbnailURL(intent.getStringExtra("img"));

						notification.setCreateTime(FFXDateFormatter.getFormattedTimeAsStringNew(System.currentTimeMillis() - 1000));

						// Analytics, storage and the listener event happen only when the handler
						// returns non-null, so a notification it declines is discarded.
						if (NotificationHandler.handleNotification(context, notification, true) != null) {
							GoogleAnalyticsTasks.trackPushNotificationReceived("GCM");
							NotificationManager.addNotification(notification);
							NotificationEventManager.notifyNotificationReceived(notification);
						}
					}
				} catch (JSONException e) {
					return;
				}
			}
		}
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Mixpanel.initPushNotifications(true, regId);
        Logger.log("GCM", "onRegistered(" + regId + ")");
        new EnablePushNotifications(true, regId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Mixpanel.initPushNotifications(false, regId);
        Logger.log("GCM", "onUnregistered()");
        // The local flag is cleared before any server call, so it stays false even when the user
        // is logged out and no request is sent.
        GCMRegistrar.setRegisteredOnServer(FFXStreetStyleApp.getInstance().getApplicationContext(), false);
        
        if(FFXStreetStyleApp.getUser_2().isLoggedIn()) {
        	new EnablePushNotifications(false, regId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
    }

	public static class EnablePushNotifications extends AsyncTask<Void, Void, JSONObject> {
		
		private boolean enable = true;
		private String regId = "";
		
		public EnablePushNotifications(boolean enable, String regId) {
			this.enable = enable;
			this.regId  = regId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			return FFXApiRequests.subscribePushNotifications(enable, regId);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			
			// A null response, or one without a "success" key, counts as failure and marks the app
			// as not registered; only a successful enable request sets the flag to true.
			if(result == null || !result.has("success")) {
				GCMRegistrar.setRegisteredOnServer(FFXStreetStyleApp.getInstance().getApplicationContext(), false);
			} else {
				if(enable) {
					GCMRegistrar.setRegisteredOnServer(FFXStreetStyleApp.getInstance().getApplicationContext(), true);
				} else {
					GCMRegistrar.setRegisteredOnServer(FFXStreetStyleApp.getInstance().getApplicationContext(), false);
				}
			}
		}

	}
}
