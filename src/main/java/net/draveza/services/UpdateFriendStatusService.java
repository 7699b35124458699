/*
 * Changes a user's relation status on the server from a started-service intent and mirrors the
 * result in the local relation database. Each start spawns a thread that takes mTaskLock, copies
 * the intent's friendStatus and Id extras into shared fields and runs mTask, so concurrent starts
 * run one at a time. mTask then updates the database, reports analytics, notifies follow listeners
 * and stops the service.
 */
package net.draveza.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.databases.DatabaseHandler;
import net.draveza.databases.UserRelationDatabase;
import net.draveza.eventmanagers.FollowUserEventManager;
import net.draveza.objects.ObjectFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFriendStatusService extends Service {

	private Integer friendId 		= -1;
	private Integer userId;
	private String friendStatus 	= "";
	private boolean isInvited		= false;
	private boolean isFriend		= false;
	/**
	 * Guards the shared fields, which each start's thread writes and mTask then reads.
	 */
	private final Object mTaskLock	= new Object();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// Get intent extras
			final boolean hasStatus = intent.hasExtra("friendStatus");
			final String status = intent.getStringExtra("friendStatus");
			final boolean hasId = intent.hasExtra("Id");
			final int id = intent.getIntExtra("Id", -1);
			// The values are applied to the fields by this start's own thread below.
			if (!hasStatus) {
				stopSelf();
			}
			if (!hasId) {
				stopSelf();
			}

			Thread notifyingThread = new Thread(null, new Runnable() {
				public void run() {
					synchronized (mTaskLock) {
						if (hasStatus) {
							friendStatus = status;
						}
						if (hasId) {
							friendId = id;
						}
						mTask.run();
					}
				}
			}, "FriendStatusService");
			notifyingThread.start();
		}
		return START_STICKY;
	}

	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	private Runnable mTask =  new Runnable () {
		public void run() {
			JSONObject json = null;

			// While friendId is still -1, no request is sent, json stays null and the task only
			// stops the service.
			if(friendId != -1)
				json = FFXApiRequests.setFriendStatus(friendId, friendStatus);

			if(json != null && json.has("Result")) {
				try {
					JSONObject user = json.getJSONObject("Result");

					userId		= user.getInt("Id");

					// A null or absent flag keeps the value from an earlier run, because these are
					// fields shared across starts.
					if(!user.isNull("isInvited")) {
						isInvited 	= user.getBoolean("isInvited");
					}

					if(!user.isNull("isFriend")) {
						isFriend 	= user.getBoolean("isFriend");
					}

					UserRelationDatabase userRelationDatabase = DatabaseHandler.getUserRelationDatabase();
					if(userRelationDatabase != null && userId != null) {
						// Friendship takes precedence: isFriend maps to status 3; otherwise
						// isInvited maps to 1, and neither maps to 4.
						if(isFriend) {
							userRelationDatabase.setUserStatus(userId, 3);
						} else {
							if(isInvited) {
								userRelationDatabase.setUserStatus(userId, 1);
							} else {
								userRelationDatabase.setUserStatus(userId, 4);
							}
						}

						if(isInvited) {
							GoogleAnalyticsTasks.trackUserFollow(true);
						} else {
							GoogleAnalyticsTasks.trackUserFollow(false);
						}
					}

					// Listeners are notified even when the database is unavailable; a response
					// without an Id throws before this line and skips it.
					FollowUserEventManager.notifiyFollowUserListeners(ObjectFactory.getUser(userId), isInvited);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			stopSelf();
		}
	};
}
