/*
 * Turns a server notification into an Intent for MainActivity and, when asked, into a status bar
 * notification as well. handleNotification reads the notification's path object and picks the
 * first known key in a fixed order. It copies the ids held under that key into intent extras that
 * name the container and tab to open. An intent that gained extras is tagged with the notification
 * id, saved to the notification database and, if generateNotification is set, passed to
 * createPushNotificationInStatusBar, which wraps it in a PendingIntent. Every other outcome
 * returns null.
 */
package net.draveza.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;

import net.draveza.R;
import net.draveza.activities.MainActivity;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequests;
import net.draveza.databases.DatabaseHandler;
import net.draveza.helper.StringHelper;
import net.draveza.objects.Notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler 
{
	private final static String PATH_OUTFITS_OUTFIT = "outfits/outfit";
	private final static String PATH_OUTFIT_COMMENTS = "outfit/comments";
	private final static String PATH_USER = "user";
	private final static String PATH_USER_OUTFITS = "user/outfits";
	private final static String PATH_USER_FAVS = "user/favs";
	private final static String PATH_USER_FOLLOWING = "user/following";
	private final static String PATH_USER_FOLLOWERS = "user/followers";
	
	/**
	 * Returns null when the notification, its path or its message is missing, when the matched
	 * path array lacks an element that branch reads, or when no branch adds extras.
	 */
	public static Intent handleNotification(Context context, Notification notification, boolean generateNotification)
	{
		Intent intent = null;

		if(notification == null)
			return intent;
		else if(notification.getPath() == null)
			return intent;
		else if(notification.getMessage() == null)
			return intent;

		try
		{
			intent = new Intent(context, MainActivity.class);
			
			// The else-if chain makes the first matching key win, so a path holding both user and
			// user/favs opens the profile without a tab.
			if(notification.getPath().has(PATH_USER))
			{
				intent.putExtra("Container", "ContainerTypeProfile");
				intent.putExtra("user", notification.getPath().getJSONArray(PATH_USER).getInt(0));
			}
			else if(notification.getPath().has(PATH_USER_OUTFITS))
			{
				intent.putExtra("Container", "ContainerTypeProfile");
				intent.putExtra("user", notification.getPath().getJSONArray(PATH_USER_OUTFITS).getInt(0));
				intent.putExtra("ProfileTab", 0);
			}
			else if(notification.getPath().has(PATH_USER_FAVS))
			{
				intent.putExtra("Container", "ContainerTypeProfile");
				intent.putExtra("user", notification.getPath().getJSONArray(PATH_USER_FAVS).getInt(0));
				intent.putExtra("ProfileTab", 1);
			}
			else if(notification.getPath().has(PATH_USER_FOLLOWERS))
			{
				JSONArray path = notification.getPath().getJSONArray(PATH_USER_FOLLOWERS);
				if(path != null)
				{
					intent.putExtra("Container", "ContainerTypeProfile");
					// With two or more elements, the second id is the profile to open and no tab
					// is set. With one element, such as [42], user 42's profile opens on tab 2
					// here, or on tab 3 in the following branch.
					if(path.length() > 1)
						intent.putExtra("user", path.getInt(1));
					else
					{
						intent.putExtra("user", path.getInt(0));
						intent.putExtra("ProfileTab", 2);
					}
				}
			}
			else if(notification.getPath().has(PATH_USER_FOLLOWING))
			{
				JSONArray path = notification.getPath().getJSONArray(PATH_USER_FOLLOWING);
				if(path != null)
				{
					intent.putExtra("Container", "ContainerTypeProfile");
					if(path.length() > 1)
						intent.putExtra("user", path.getInt(1));
					else
					{
						intent.putExtra("user", path.getInt(0));
						intent.putExtra("ProfileTab", 3);
					}
				}
			}
			else if(notification.getPath().has(PATH_OUTFIT_COMMENTS))
			{
				intent.putExtra("Container", "ContainerTypeOutfitComments");
				// Index 0 is the outfit and index 1 the comment, so a one-element array throws
				// JSONException and the method returns null.
				intent.putExtra("outfit_id", notification.getPath().getJSONArray(PATH_OUTFIT_COMMENTS).getInt(0));
				intent.putExtra("CommentId", notification.getPath().getJSONArray(PATH_OUTFIT_COMMENTS).getInt(1));
			}
			else if(notification.getPath().has(PATH_OUTFITS_OUTFIT))
			{
				// Element 0 is an object of query parameters; each value is read as a string into
				// the map handed to the outfits request builder.
				JSONObject queryData = notification.getPath().getJSONArray(PATH_OUTFITS_OUTFIT).getJSONObject(0);
				
				HashMap<String, String> path = new HashMap<String, String>();
                String key = null, value = null;
                for(@SuppressWarnings("unchecked") Iterator<String> iter = queryData.keys(); iter.hasNext();)
                {
                    key = iter.next();
                    value = queryData.getString(key);
                    path.put(key, value);
                }
                
                String queryWithoutOffset = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(path, 30, 0, false, null, true), true);
                
                // An empty query adds no extras, so the check at the end turns the intent into
                // null.
                if(!StringHelper.isNullOrEmpty(queryWithoutOffset))
                {
                    intent.putExtra("Container", "ContainerTypeGallery");
                    intent.putExtra("queryStringWithoutOffset", queryWithoutOffset);
                    
                    // getString(1) is outside the inner try, so a missing element ends in null.
                    // Only a value that is not an integer is dropped silently, which leaves the
                    // gallery with no focused outfit.
                    String focusedItem = notification.getPath().getJSONArray(PATH_OUTFITS_OUTFIT).getString(1);
                    if(focusedItem != null)
                    	try { intent.putExtra("FocusedOutfit", Integer.valueOf(focusedItem).intValue()); } catch(Exception e) { }
                }
                
			}
		}
		catch(JSONException e)
		{
			return null;
		}
		
		// No extras means that no path key matched or that the gallery query was empty; saving and
		// posting happen only once a destination is set.
		if(intent.getExtras() != null)
		{
			intent.putExtra("NotificationId", notification.getId());
			
			DatabaseHandler.getNotificationDatabase().setNotification(notification);
		
			if(generateNotification)
				createPushNotificationInStatusBar(context, null, notification.getMessage(), notification.getId(), intent);
		}
		else
			intent = null;
		
		return intent;
	}
	
	public static void createPushNotificationInStatusBar(Context context, String subtitle, String message, int id, Intent intent)
	{
		// id is both the PendingIntent request code and the notification id. Posting again with
		// the same id replaces the shown notification, and FLAG_UPDATE_CURRENT refreshes the
		// extras of the existing PendingIntent.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);

		android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
		
		if(subtitle == null)
			subtitle = context.getString(R.string.app_name);
		
		// Auto-cancel removes the notification when it is tapped; the light blinks on and off for
		// 1000 ms each.
		builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_ffx_notification)
			.setWhen(System.currentTimeMillis()).setAutoCancel(true)
			.setTicker(message).setContentTitle(subtitle).setContentText(message)
			.setLights(-0x16db70, 1000, 1000);
		
		android.app.Notification notification = builder.getNotification();

		notificationManager.notify(id, notification);
	}
}
