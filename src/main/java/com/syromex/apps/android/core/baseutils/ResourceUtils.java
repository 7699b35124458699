/*
 * Reads application-level manifest meta-data, used for configuration values.
 */
package com.syromex.apps.android.core.baseutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ResourceUtils {

    /**
     * Reads a string &lt;meta-data&gt; value of the application from the manifest, or null when
     * it is not declared.
     */
    public static String readMetaData(final Context context, final String key) {
        try {
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString gives null for a missing key, and also for a value stored under a
            // non-string type.
            return (appInfo.metaData != null) ? appInfo.metaData.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the own package also yields null, so callers only have to check
            // for null.
            return null;
        }
    }
}
