// Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves: the registration id is made and kept on the device.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Returns the kept registration id, or null when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, null);
    }

    /** Makes a registration id, keeps it and delivers the REGISTRATION intent to the app. */
    public static void register(Context context, String... senderIds) {
        // The id is random and made on the device, and senderIds is ignored; the library instead
        // sends a REGISTER intent to Google's servers and stores the id only when the REGISTRATION
        // reply arrives.
        String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        Intent intent = new Intent(INTENT_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        deliver(context, intent);
    }

    /** Clears the registration id and delivers the REGISTRATION intent that carries the old id as unregistered. */
    public static void unregister(Context context) {
        String oldRegId = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        Intent intent = new Intent(INTENT_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, oldRegId);
        deliver(context, intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static void deliver(Context context, Intent intent) {
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
