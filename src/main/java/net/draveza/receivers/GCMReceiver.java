/*
 * Routes incoming GCM broadcasts to GCMHandlerService by returning that class name to the
 * library's receiver.
 */
package net.draveza.receivers;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

import net.draveza.services.GCMHandlerService;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMHandlerService.class.getName();
	}
}
