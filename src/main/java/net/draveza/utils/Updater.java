package net.draveza.utils;

import android.os.AsyncTask;

import net.draveza.FFXStreetStyleApp;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.databases.DatabaseHandler;
import net.draveza.databases.OutfitFavDatabase;
import net.draveza.databases.UserRelationDatabase;
import net.draveza.eventmanagers.NotificationEventManager;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.helper.Logger;
import net.draveza.managers.NotificationManager;
import net.draveza.objects.ApiError;
import net.draveza.objects.Notification;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Updater {

	/**
	 * Check if user-favs need to be updated in the db and start async tasks for
	 * updating the user-favs in the db
	 * 
	 * @return true: outfit-favs are updated in db
	 */
	public static boolean updateAllFavsIfItsTime() {
		long favsCurrentlyValidity = 3600000; // one hour
		long timeLastUpdated = FFXSharedPreferences.getLong("LastTimeThatFavsWereUpdated");
		long currentTime = System.currentTimeMillis();

		// if true: favs in db not up to date
		if ((timeLastUpdated == 0) || (Math.abs(currentTime - timeLastUpdated) > favsCurrentlyValidity)) {
			Logger.log("UserProfile", "update all favs in db");
			updateAllFavs();
			// The timestamp is saved when the fetch is started, not when it finishes. Calls within
			// the next hour return false regardless of how the background fetch ends.
			FFXSharedPreferences.saveLong("LastTimeThatFavsWereUpdated", currentTime);
			return true;
		}

		return false;
	}

	public static void updateAllFavs() {
		// clear all favs in db
		DatabaseHandler.getOutfitFavDatabase().clear();

		// getting outfits from favs list in server and add them to db in
		// background
		new GetUserFavsTask(0, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Check if user-relation need to be updated in the db and start async tasks
	 * for updating the user-relations in the db
	 * 
	 * @return true: user-relations are updated in db
	 */
	public static boolean updateUserRelationsIfItsTime() {
		long userRelationsCurrentlyValidity = 3600000; // one hour
		long timeLastUpdated = FFXSharedPreferences.getLong("LastTimeThatUserRelationsWereUpdated");
		long currentTime = System.currentTimeMillis();

		// if true: user relations in db not up to date
		if ((timeLastUpdated == 0) || (Math.abs(currentTime - timeLastUpdated) > userRelationsCurrentlyValidity)) {
			Logger.log("UserProfile", "update all user relations in db");
			updateUserRelations();
			FFXSharedPreferences.saveLong("LastTimeThatUserRelationsWereUpdated", currentTime);
			return true;
		}

		return false;
	}

	public static void updateUserRelations() {
		// clear all user reltions in db
		DatabaseHandler.getUserRelationDatabase().clear();

		// getting all user relations and add them to db in background
		new GetUserRelations(0, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	public static void updateNotifications() {
		// fetch notification async, the result will be added to the NotificationManager
		new GetNotifications(0, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	public static void updateUserDetails() {
		new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
			JSONObject result = null;

			@Override
			public void before() {
			}

			@Override
			public JSONObject doInBackground() {
				return FFXApiRequests.getUser(FFXStreetStyleApp.getUser_2().getId());
			}

			@Override
			public void after() {
			}

			@Override
			public void onResult(JSONObject pResult) {
				result = pResult;
				FFXStreetStyleApp.getUser_2().create(result);
			}

			@Override
			public void onError(ApiError pApiError) {
				// we don't do anything in this case
			}
		}).start();
	}

	/**
	 * Get all favorite outfits of the user and add them to db
	 * 
	 */
	static class GetUserFavsTask extends AsyncTask<Void, Void, JSONArray> {

		private int offset = 0;
		int totalResultsAvailable = 0;
		int currentCount = 0;

		public GetUserFavsTask(int offset, int totalResultsAvailable) {
			this.offset = offset;
			this.totalResultsAvailable = totalResultsAvailable;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(Void... args) {
			// The first page (offset 0) is always requested. A later page stops once offset has
			// reached the server's reported total.
			if (offset != 0 && offset >= totalResultsAvailable)
				return null;

			// Pages hold up to 1000 outfit ids each.
			JSONObject result = FFXApiRequests.getUserFavoriteOutfits(FFXStreetStyleApp.getUser_2().getId(), 1000,
					offset, true, null, false);

			// get outfits from FFXApiResultHelper
			JSONArray outfitsJsonArray = FFXApiResultHelper.getResultSet(result);

			// return null if no results
			if (outfitsJsonArray == null)
				return null;

			// add results to totalResultsAvailable and currentCount
			totalResultsAvailable = FFXApiResultHelper.getTotalResultsAvailable(result);
			// The next offset is the end of this page, e.g. offset 1000 with 1000 ids gives 2000.
			currentCount = offset + outfitsJsonArray.length();
			return outfitsJsonArray;
		}

		@Override
		protected void onPostExecute(final JSONArray resultSet) {
			super.onPostExecute(resultSet);

			if (isCancelled()) {
				return;
			}

			if (resultSet != null) {
				// add fav-outfits to db on background thread
				final OutfitFavDatabase dba = DatabaseHandler.getOutfitFavDatabase();

				if (dba != null) {
					Thread thr = new Thread() {
						@Override
						public void run() {
							// set fav to true
							for (int i = 0; i < resultSet.length(); i++) {
								try {
									// Entries that are not integer ids are skipped without
									// stopping the loop.
									dba.setFavStatus(Integer.valueOf(resultSet.get(i).toString()), 1);
								} catch (NumberFormatException e) {
								} catch (JSONException e) {
								}
							}

							// continue load more if offset didn't reaches it
							// end
							if ((currentCount < totalResultsAvailable) && (resultSet.length() > 0)) {
								new GetUserFavsTask(currentCount, totalResultsAvailable).executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							}
						}
					};
					thr.setPriority(Thread.MIN_PRIORITY);
					thr.start();
				}
			}

		}
	}

	/**
	 * Get all user-relations from friends and followers and add them
	 * to db
	 */
	static class GetUserRelations extends AsyncTask<Void, Void, JSONObject> {
		private int offset = 0;

		int totalResultsAvailable = 0;
		int currentCount = 0;

		public GetUserRelations(int offset, int totalResultsAvailable) {
			this.offset = offset;
			this.totalResultsAvailable = totalResultsAvailable;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			if (offset != 0 && offset >= totalResultsAvailable)
				return null;

			// Pages hold up to 500 relations each.
			JSONObject result = FFXApiResultHelper.getResult(FFXApiRequests.getUserRelations(FFXStreetStyleApp.getUser_2()
					.getId(), 500, offset, true, false));

			if (result == null)
				return null;

			// check for keys
			if (!result.has("results") || !result.has("ResultSet") || !result.has("totalResultsAvailable")) {
				return null;
			}

			JSONObject resultSet = null;
			try {
				// add results to totalResultsAvailable and currentCount
				totalResultsAvailable = result.getInt("totalResultsAvailable");
				resultSet = result.getJSONObject("ResultSet");
				// The next offset comes from the server's "results" count, not from the number of
				// keys in ResultSet.
				currentCount = offset + result.getInt("results");
			} catch (JSONException e) {
			}
			return resultSet;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			super.onPostExecute(result);

			if (isCancelled()) {
				return;
			}

			if (result != null) {
				// add user relations to db in background
				final UserRelationDatabase db = DatabaseHandler.getUserRelationDatabase();

				if (db != null) {
					Thread thr = new Thread() {
						@Override
						public void run() {
							int resultSetCount = 0;
							Iterator<?> keys = result.keys();
							while (keys.hasNext()) {
								String userIdString = keys.next().toString();
								// An unreadable relation value stays 0 and therefore falls through
								// to status 4.
								int relationId = 0;
								try {
									relationId = result.getInt(userIdString);
								} catch (JSONException e1) {
								}
								// Counted before the id is parsed, so a page of only non-numeric
								// keys still counts as non-empty for continuing.
								resultSetCount++;
								Integer userId;
								try {
									userId = Integer.valueOf(userIdString);
								} catch (Exception e) {
									continue;
								}

								// Relation values 1, 2 and 3 are stored as they are. Any other
								// value, including 0, is stored as 4.
								switch (relationId) {
								case 1:
									db.setUserStatus(userId, 1);
									break;
								case 2:
									db.setUserStatus(userId, 2);
									break;
								case 3:
									db.setUserStatus(userId, 3);
									break;
								default:
									db.setUserStatus(userId, 4);
								}

							}
							// continue load more if offset didn't reaches it
							// end
							if ((currentCount < totalResultsAvailable) && (resultSetCount > 0)) {
								new GetUserRelations(currentCount, totalResultsAvailable).executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							}
						}
					};
					thr.setPriority(Thread.MIN_PRIORITY);
					thr.start();
				}
			}

		}
	}

	/**
	 * Fetches new notifications and stores them in the NotificationManager for
	 * the GUI to visualize them
	 */
	static class GetNotifications extends AsyncTask<Void, Void, JSONObject> {
		private int offset = 0;

		private int totalResultsAvailable = 0;
		private int currentCount = 0;

		public GetNotifications(int offset, int totalResultsAvailable) {
			this.offset = offset;
			this.totalResultsAvailable = totalResultsAvailable;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			if (offset != 0 && offset >= totalResultsAvailable)
				return null;

			// Requests 30 notifications starting at this offset.
			return FFXApiRequests.getNotificationHistory(30, offset, false);

		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			super.onPostExecute(result);

			if (isCancelled()) {
				return;
			}

			if (result != null) {
				// get the result set
				final JSONArray resultSet = FFXApiResultHelper.getResultSet(result);
				if (resultSet != null) {
					// set total results
					totalResultsAvailable = FFXApiResultHelper.getTotalResultsAvailable(result);
					// The fields updated here are only read by the check in doInBackground.
					currentCount = offset + resultSet.length();
					Thread thr = new Thread() {
						@Override
						public void run() {
							// cleanup notification list
							NotificationManager.removeAllNotifications();

							for (int i = 0; i < resultSet.length(); i++) {
								try {
									// Entries that fail to parse are skipped. The unread count is
									// sent to listeners once, after the loop.
									NotificationManager.addNotification(new Notification(resultSet.getJSONObject(i)));
								} catch (JSONException e) {
								}
							}
							// notify listeners
							NotificationEventManager.notifiyUnreadNotifications(NotificationManager
									.getUnreadedNotificationsCount());
						}
					};
					thr.setPriority(Thread.MIN_PRIORITY);
					thr.start();
				}
			}

		}
	}

}
