/*
 * Static helpers that read device facts through the application singleton: display metrics, the
 * screen-size bucket, build fields, locale, theme attributes and identifier sources. The size
 * checks build on one another: isTablet tests the configured screen layout, the phone, small and
 * large variants derive from it, and fixScreenOrientation picks portrait or landscape from them.
 * getDeviceName supplies the device label used in analytics reports.
 */
package net.draveza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import net.draveza.FFXStreetStyleApp;
import net.draveza.helper.StringHelper;

public class Device {
    public static float getDensity() {
        return FFXStreetStyleApp.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
    }

    public static int getWidth() {
        return FFXStreetStyleApp.getInstance().getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeight() {
        return FFXStreetStyleApp.getInstance().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Multiplies by display density and truncates. For example, 50 at density 1.5 gives 75, and 50
     * at density 2.625 gives 131, since 131.25 is cut down.
     */
    public static int getDP(int pixel) {
        return (int) (pixel * (getDensity()));
    }


    public static boolean isTablet() {
        // Masks out the size bits of screenLayout, so LARGE and XLARGE buckets count as tablets
        // and SMALL and NORMAL do not.
        return (FFXStreetStyleApp.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isSmallTablet() {
        // Given isTablet, the bounds leave only the LARGE bucket.
        return (isTablet() && (FFXStreetStyleApp.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE && (FFXStreetStyleApp.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL);
    }

    public static boolean isLargeTablet() {
        // Given isTablet, only a bucket above LARGE passes, i.e. XLARGE.
        return (isTablet() && (FFXStreetStyleApp.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static boolean isSmartPhone() {
        return !isTablet();
    }

    public static boolean isKindleFire() {
        return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")));
    }

    public static boolean isADMAvailable() {
        // Presence is tested by loading the class by name; a ClassNotFoundException means the
        // library is not on the classpath.
        boolean hasADM = false;
        try {
            // Try and get the library class
            Class.forName("com.amazon.device.messaging.ADM");
            hasADM = true;
        } catch (ClassNotFoundException e) {
            hasADM = false;
        }
        return hasADM;
    }

    public static boolean hasCamera() {
        boolean hasCam = false;
        // check via Android API
        try {
            // Any exception from the camera query is treated as having no camera.
            hasCam = (Camera.getNumberOfCameras() > 0) ? true : false;
        } catch (Exception e) {
        }
        return hasCam;
    }

    public static String getAppCountryCode() {
        String cc = "";
        try {
            cc = FFXStreetStyleApp.getInstance().getApplicationContext().getResources().getConfiguration().locale.getCountry();
        } catch (Exception e) {
        }
        // Falls back to "unknown" when the locale lookup throws or yields an empty country, so
        // callers never get an empty code.
        if (StringHelper.isNullOrEmpty(cc)) {
            cc = "unknown";
        }
        return cc;
    }

    public static int getActionBarHeight() {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        if (FFXStreetStyleApp.getInstance().getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, FFXStreetStyleApp.getInstance().getApplicationContext().getResources().getDisplayMetrics());
        } else {
            // Used when the theme does not resolve actionBarSize, so it scales with density like a
            // real dimension.
            return getDP(50);
        }
    }

    public static String getDeviceId() {
        // TelephoneManager getDeviceId implementation
        TelephonyManager tm = (TelephonyManager) FFXStreetStyleApp.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = tm.getDeviceId();
        // Secure.ANDROID_ID implementation
        String androidId = Settings.Secure.getString(FFXStreetStyleApp.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Build.SERIAL is only available above Froyo
        String serial = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            serial = Build.SERIAL;
        }

        // The two-digit prefix records which source the id came from: "01" for the telephony id,
        // "02" for the secure settings id and "03" for the build serial. Sources are tried in that
        // order, and the result is null if all three are null.
        String deviceID = null;
        if (tmDevice != null) {
            deviceID = "01" + tmDevice;
        } else if (androidId != null) {
            deviceID = "02" + androidId;
        } else if (serial != null) {
            deviceID = "03" + serial;
        }

        return deviceID;
    }

    public static void fixScreenOrientation(Activity activity) {
        if (activity != null) {
            // Phones and the LARGE bucket are locked to portrait; only XLARGE screens get
            // landscape.
            if (Device.isSmartPhone() || Device.isSmallTablet()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model string already starts with it. For example,
        // maker "abc" and model "abc Z1" give "Abc Z1", and model "Z1" gives "Abc Z1" too.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Changes only the first character and returns "" for null or empty input, so a missing build
     * field never produces "null" in the name.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
