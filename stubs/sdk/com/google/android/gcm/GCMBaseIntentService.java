// Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves: dispatches the GCM intents to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        // senderIds is ignored here, while the library keeps them for registering.
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
            if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
                onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_ERROR) != null) {
                onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
            } else {
                onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
            }
        } else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
            // Every RECEIVE goes to onMessage, while the library hands deleted_messages notices to
            // onDeletedMessages instead.
            onMessage(context, intent);
        }
    }
}
