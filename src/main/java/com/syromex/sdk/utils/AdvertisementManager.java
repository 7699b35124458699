/*
 * Shared helpers of the ad code: an image cache, the form data of ad requests, intents for click
 * targets, and the size check of placements. createRequestData merges caller values with app,
 * device and screen facts into one NameValuePair list. validateView converts layout sizes to
 * pixels and compares them with minimums given in dp.
 */
package com.syromex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;

import com.syromex.sdk.data.MotilityPlacementValidation;
import com.syromex.sdk.data.MotilityServiceAccessType;
import com.syromex.sdk.data.UserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AdvertisementManager {

    /**
     * Images of full size and video ads, keyed by their image URL.
     */
    private static final LruCache<String, Drawable> imageCache = new LruCache<String, Drawable>(10);

    public static LruCache<String, Drawable> getImageCache() {
        return imageCache;
    }

    /**
     * Builds the form fields of an ad request. Null arguments leave their fields out.
     */
    public static List<NameValuePair> createRequestData(List<String> keywords, List<MotilityServiceAccessType> adTypes, String pageIdentifier, UserData userData, Boolean testmode, String publisherId, Context context, List<NameValuePair> customFields) {
        final List<NameValuePair> data = new ArrayList<NameValuePair>();
        // publisherId is always the first field, even when it is null.
        data.add(new BasicNameValuePair("publisherId", publisherId));
        if (adTypes != null) {
            final List<String> types = new ArrayList<String>();
            // Types are sent as their identifiers joined by commas; for example, two types give
            // two identifiers separated by one comma.
            for (MotilityServiceAccessType type : adTypes) {
                types.add(type.getIdentifier());
            }
            data.add(new BasicNameValuePair("adTypes", TextUtils.join(",", types)));
        }
        if (keywords != null) {
            data.add(new BasicNameValuePair("keywords", TextUtils.join(",", keywords)));
        }
        if (pageIdentifier != null) {
            data.add(new BasicNameValuePair("pageIdentifier", pageIdentifier));
        }
        // testmode is always sent, and a null Boolean counts as false.
        data.add(new BasicNameValuePair("testmode", String.valueOf(Boolean.TRUE.equals(testmode))));

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        data.add(new BasicNameValuePair("appPackage", context.getPackageName()));
        // appVersion is left out when the lookup of the own package fails.
        try {
            data.add(new BasicNameValuePair("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
        }
        data.add(new BasicNameValuePair("os", "android"));
        data.add(new BasicNameValuePair("osVersion", Build.VERSION.RELEASE));
        data.add(new BasicNameValuePair("deviceModel", Build.MANUFACTURER + " " + Build.MODEL));
        data.add(new BasicNameValuePair("language", Locale.getDefault().getLanguage()));
        // Screen size in physical pixels for the current orientation, plus the density as a float
        // factor.
        data.add(new BasicNameValuePair("screenWidth", String.valueOf(metrics.widthPixels)));
        data.add(new BasicNameValuePair("screenHeight", String.valueOf(metrics.heightPixels)));
        data.add(new BasicNameValuePair("density", String.valueOf(metrics.density)));

        if (customFields != null) {
            // Custom fields go last and are not deduplicated, so a field with an existing name is
            // sent twice.
            data.addAll(customFields);
        }
        return data;
    }

    /**
     * Opens the ad target outside the app.
     */
    public static void triggerClickIntent(String url, Context context) {
        // NEW_TASK lets this start from a service or application context too. startActivity throws
        // ActivityNotFoundException when no app handles the url.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Hands a url the in-app web view could not load over to the browser.
     */
    public static void triggerFallbackClickIntent(String url, Activity activity) {
        // Started from the activity, so the browser joins the activity's task.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Checks a placement against the minimum size of the ad type (BANNERSMALL 320x50 dp, APPSLIDER
     * 320x64 dp with a height of at least 1/5 of the width). match_parent counts as the screen
     * size, wrap_content as the minimum. A valid placement keeps its size, otherwise the minimum
     * size is returned as target.
     */
    public static MotilityPlacementValidation validateView(Context context, int width, int height, MotilityServiceAccessType type) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Minimums in pixels, rounded to nearest: at density 1.5, 320 dp gives 480 px, 50 dp gives
        // 75 px and 64 dp gives 96 px.
        final int minWidth = (int) (320 * metrics.density + 0.5f);
        final int minHeight = (int) ((MotilityServiceAccessType.APPSLIDER.equals(type) ? 64 : 50) * metrics.density + 0.5f);

        // MATCH_PARENT and WRAP_CONTENT are negative constants, so they are replaced before
        // comparing; any other value is taken as pixels.
        final int pxWidth = (width == ViewGroup.LayoutParams.MATCH_PARENT) ? metrics.widthPixels : (width == ViewGroup.LayoutParams.WRAP_CONTENT) ? minWidth : width;
        final int pxHeight = (height == ViewGroup.LayoutParams.MATCH_PARENT) ? metrics.heightPixels : (height == ViewGroup.LayoutParams.WRAP_CONTENT) ? minHeight : height;

        final boolean toSmall = pxWidth < minWidth || pxHeight < minHeight;
        // Example: an APPSLIDER of 600 x 100 px at density 1.5 passes both minimums (480 x 96),
        // but 100 * 5 = 500 < 600, so its ratio is wrong.
        final boolean wrongRatio = MotilityServiceAccessType.APPSLIDER.equals(type) && pxHeight * 5 < pxWidth;

        // A failing placement gets the minimum size back together with both reasons, and both
        // reasons can be set at once.
        final MotilityPlacementValidation validation = (toSmall || wrongRatio)
                ? new MotilityPlacementValidation(minWidth, minHeight, toSmall, wrongRatio)
                : new MotilityPlacementValidation(pxWidth, pxHeight, false, false);
        // The density travels with the result so that callers can turn pixels back into dp.
        validation.setDensityDependendPixel(metrics.density);
        return validation;
    }
}
