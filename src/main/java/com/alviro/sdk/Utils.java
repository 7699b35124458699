/*
 * Starts activities for links and other intents from any context. openUrl turns a missing handler
 * into a false result.
 */
package com.alviro.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

class Utils {

    /**
     * Opens the url in the app that handles it; false if there is none or no url.
     */
    static boolean openUrl(Context context, String url) {
        // A null or empty url returns false without trying.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Outside an activity the new screen needs its own task.
     */
    static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // For example from an application or service context; inside an activity, the new
            // screen joins that activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
