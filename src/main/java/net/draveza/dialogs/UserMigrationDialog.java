/*
 * Shows a blocking progress dialog that moves a login kept in old shared-preference keys into the
 * app's shared user object, then checks that login against the server. The constructor calls init,
 * which builds the dialog content and starts migrateUser straight away. migrateUser fills the user
 * from the stored keys, converts a plain stored password to encrypted form once, and starts an
 * async fetch of the user by id. On a result or an error the old keys are removed through
 * cleanUpOldPreferences and the dialog cancels. Only a result that leaves the user logged in opens
 * the main screen; every other outcome clears the user.
 */
package net.draveza.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.activities.MainActivity;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.notification.PushNotifitication;
import net.draveza.objects.ApiError;
import net.draveza.objects.FFXUser;
import net.draveza.thirdparty.EncryptDecrypt;
import net.draveza.utils.Device;

import org.json.JSONObject;

public class UserMigrationDialog extends BaseDialog
{
	private Context			context	 = null;
	private FFXAsyncRequest ffxRequest	= null;

	public UserMigrationDialog(Context context)
	{
		super(context, 1, "Update");

		init(context);
	}

	private void init(Context context)
	{
		// With a null context nothing is built and no migration starts.
		if (context != null)
		{
			this.context = context;

			getDialog().setCancelable(false);

			setConfirmButtonText(context.getResources().getString(R.string.cancel));

			ProgressBar progressBar = new ProgressBar(context);
			progressBar.setLayoutParams(new RelativeLayout.LayoutParams(Device.getDP(30), Device.getDP(30)));

			addChildView(progressBar);

			addText("Please wait while App is updating internal data ...");

			getDialog().setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// ffxRequest is only assigned once migrateUser has built the request, hence
					// the null check.
					if (ffxRequest != null)
					{
						ffxRequest.stop();
					}

					FFXStreetStyleApp.getUser_2().clear();
				}
			});

			migrateUser();
		}
	}

	private void migrateUser()
	{
		final FFXUser user = FFXStreetStyleApp.getUser_2();

		try
		{
			// If UserId is missing or not a number, the exception is swallowed and the user keeps
			// whatever id it already had, which the fetch below then uses.
			user.setId(Integer.valueOf(FFXSharedPreferences.getString("UserId")));
		}
		catch (Exception e)
		{}

		user.setAccessToken(FFXSharedPreferences.getString("accessToken"));
		user.setAccessTokenExpires(FFXSharedPreferences.getLong("sessionExpire"));

		// The flag defaults to true, so a missing flag counts as plain storage: the password is
		// encrypted in place once and the flag set to false, which means the decrypt below is
		// handed encrypted text.
		if (FFXSharedPreferences.getBoolean("OLD_PASSWORD_TYPE", true))
		{
			FFXSharedPreferences.saveBoolean("OLD_PASSWORD_TYPE", false);

			FFXSharedPreferences.saveString("UserPassword", EncryptDecrypt.encryptIt(FFXSharedPreferences.getString("UserPassword")));
		}

		user.setPassword(EncryptDecrypt.decryptIt(FFXSharedPreferences.getString("UserPassword")));
		user.setFacebookUser(FFXSharedPreferences.getBoolean("isFacebookUser", false));

		ffxRequest = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener()
		{
			@Override
			public void onResult(JSONObject result)
			{
				// The server JSON fills the same user object, and login state is then read from
				// the app's shared user.
				user.create(result);

				if (FFXStreetStyleApp.getUser_2().isLoggedIn() && context != null)
				{
					// Push registration depends on the build's release flags; a build that matches
					// neither branch registers nothing but still continues to the main screen.
					if (FFXStreetStyleApp.isAmazonRelease())
					{
						PushNotifitication.registerForAmazonDeviceMessaging();
					}
					else if (!FFXStreetStyleApp.isSamsungRelease() && FFXStreetStyleApp.isGooglePlayRelease())
					{
						PushNotifitication.registerForGoolgeCloudMessaging();
					}

					Intent intent = new Intent();
					intent.setClass(context, MainActivity.class);
					intent.putExtra("Container", "Activities");
					// The cast on the next line requires the context to be an Activity.
					context.startActivity(intent);

					((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

					// The old keys are removed on every callback path (logged in, not logged in,
					// error).
					cleanUpOldPreferences();

					cancel();
				}
				else
				{
					cleanUpOldPreferences();

					FFXStreetStyleApp.getUser_2().clear();

					cancel();
				}
			}

			@Override
			public void onError(ApiError error)
			{
				cleanUpOldPreferences();

				FFXStreetStyleApp.getUser_2().clear();

				cancel();
			}

			@Override
			public JSONObject doInBackground()
			{
				// The fetch uses the id read from preferences above.
				return FFXApiRequests.getUser(user.getId());
			}

			@Override
			public void before()
			{

			}

			@Override
			public void after()
			{

			}
		}).start();
	}

	/**
	 * Removes each old key that migrateUser reads, along with other old profile and image entries.
	 */
	private void cleanUpOldPreferences()
	{
		FFXSharedPreferences.removeEntry("UserId");
		FFXSharedPreferences.removeEntry("username");
		FFXSharedPreferences.removeEntry("accessToken");
		FFXSharedPreferences.removeEntry("sessionExpire");
		FFXSharedPreferences.removeEntry("OLD_PASSWORD_TYPE");
		FFXSharedPreferences.removeEntry("UserPassword");
		FFXSharedPreferences.removeEntry("UserImageUrl");
		FFXSharedPreferences.removeEntry("imageCommentURL");
		FFXSharedPreferences.removeEntry("isFacebookUser");
		FFXSharedPreferences.removeEntry("loadFavs");
		FFXSharedPreferences.removeEntry("imageThumbnailURL");
		FFXSharedPreferences.removeEntry("imageCommentURL");
		FFXSharedPreferences.removeEntry("imagePreviewURL");
		FFXSharedPreferences.removeEntry("imageStandardURL");
		FFXSharedPreferences.removeEntry("UserNotifications");

	}
}
