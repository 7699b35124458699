/*
 * Registers the application context with Google Cloud Messaging through GCMRegistrar, choosing a
 * path by its stored state. With no registration id it calls register directly. If the id is
 * already marked as registered on the server, it only logs. Otherwise it calls register again from
 * the background step of an FFXAsyncRequest, whose other callbacks do nothing. Unregistering
 * passes the same application context to GCMRegistrar.unregister.
 */
package net.draveza.notification;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import net.draveza.FFXStreetStyleApp;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.helper.Logger;
import net.draveza.helper.StringHelper;
import net.draveza.objects.ApiError;

import org.json.JSONObject;

public class PushNotifitication 
{
	public static void registerForGoolgeCloudMessaging()
	{
		final Context context = FFXStreetStyleApp.getInstance().getApplicationContext();
		// Without an application context nothing is registered.
		if(context == null)
			return;
		
		final String senderId = "YOUR_GCM_SENDER_ID";
		
		String registration = GCMRegistrar.getRegistrationId(context);
		
		if(StringHelper.isNullOrEmpty(registration))
		{
			Logger.log("GCM", "GCMRegistrar.register()");
			GCMRegistrar.register(context, senderId);
		}
		else if(GCMRegistrar.isRegisteredOnServer(context))
			Logger.log("GCM", "GCMRegistrar.isRegisteredOnServer() - true");
		else
		{
			FFXAsyncRequest request = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener()
			{
				@Override
				public void before() { }

				@Override
				public JSONObject doInBackground()
				{
					GCMRegistrar.register(context, senderId);
					return null;
				}

				@Override
				public void onResult(JSONObject result) { }

				@Override
				public void onError(ApiError error) { }

				@Override
				public void after() { }
			});

			request.start();
		}
	}
	
	public static void unregisterForGoolgeCloudMessaging()
	{
        GCMRegistrar.unregister(FFXStreetStyleApp.getInstance().getApplicationContext());
	}

	public static void registerForAmazonDeviceMessaging()
	{
	}
	
	public static void unregisterForAmazonDeviceMessaging()
	{
	}
}
