/*
 * Schedules a repeating system alarm that starts AdvertisementService in the background, with a
 * period chosen from how many ads per cycle are wanted. The setters store the listener, user data,
 * custom fields and test flag. initializeService turns the ad count into a start time and an
 * interval and passes them to initializeServicePeriod. That method reads the publisher key from
 * the manifest meta-data and registers an inexact RTC alarm with AlarmManager, but only when the
 * stored context is an Activity.
 */
package com.syromex.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.syromex.apps.android.core.baseutils.logging.Logger;
import com.syromex.sdk.api.IMotilityAdvertisementListener;
import com.syromex.sdk.api.IMotilityConfiguration;
import com.syromex.sdk.data.UserData;
import com.syromex.sdk.service.AdvertisementService;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Implementation for background Service request of SyroMex SDK.
 *
 */
@Deprecated
public class MotilityServiceRequester implements IMotilityConfiguration {

    private static final String TAG = MotilityServiceRequester.class.getSimpleName();

    private IMotilityAdvertisementListener callbackListener;

    private List<NameValuePair> customFields;

    private UserData userdata;

    /**
     * Shortens the schedule to a one-minute start and a two-minute period, and turns on local
     * logging during initializeService.
     */
    private boolean testmode = false;

    private Context context;

    public MotilityServiceRequester(final Context context) {
        this.context = context;
    }

    @Override
    public void initialize(IMotilityAdvertisementListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    @Override
    public void initializeUserData(UserData userdata) {
        this.userdata = userdata;
    }

    @Override
    public void enableTestMode() {
        testmode = true;
    }

    @Override
    public void setCustomFields(List<NameValuePair> customFields) {
        this.customFields = customFields;
    }

    public void initializeService(final int adCount, List<String> keywords, String pageIdentifier){
        if (testmode && !Logger.isLocalLoggingEnabled()) {
            Logger.startLogging();
        }

        // Counts of zero or below only log an error; counts above 4 are capped at 4.
        if(adCount > 0) {
            int myCount = adCount;
            if(myCount > 4) {
                myCount = 4;
            }

            // The interval shrinks as the count grows: 1 gives 28 days, 2 gives 14, 3 gives 10,
            // and 4 or more gives 7. For example, adCount 9 is capped to 4 and repeats every 7
            // days.
            long repeat;
            if(myCount == 1) {
                repeat = AlarmManager.INTERVAL_DAY*28;
            } else if(myCount == 2) {
                repeat = AlarmManager.INTERVAL_DAY*14;
            } else if(myCount == 3) {
                repeat = AlarmManager.INTERVAL_DAY*10;
            } else {
                repeat = AlarmManager.INTERVAL_DAY*7;
            }
            // Normal runs begin one day from now; test mode overrides this with 60000 ms from now
            // and a 120000 ms period.
            long start = System.currentTimeMillis()+AlarmManager.INTERVAL_DAY;
            if(testmode) {
                start = System.currentTimeMillis()+1000*60;
                repeat = 1000*120;

                initializeServicePeriod(start, repeat, true);
            } else {
                initializeServicePeriod(start, repeat, true);
            }
        } else {
            Logger.e(TAG, "Motility - AdvertisementService not startable because wrong param adCount"+adCount);
        }
        if (testmode && (TextUtils.isEmpty(pageIdentifier) || !pageIdentifier.equals("Motility-TestApp-Debugmode"))){
            Logger.stopLogging();
        }
    }

    private void initializeServicePeriod(final long start, final long repeat, final boolean hasTermsChecked) {
        // With any other context, such as an application context, nothing is scheduled and nothing
        // is logged.
        if(context instanceof  Activity) {

            try {
                final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // If the manifest has no meta-data bundle this throws NullPointerException, which
                // the catch below logs as a missing key.
                final String myApiKey = appInfo.metaData.getString("com.syromex.sdk.publisher_api_key");

                final Intent adServiceIntent = new Intent(context, AdvertisementService.class);
                adServiceIntent.putExtra("motilityNetworkAppIdentifier", myApiKey);
                adServiceIntent.putExtra("motilityNetworkTermsChecked", hasTermsChecked);

                // AlarmManager replaces an existing alarm for an equal PendingIntent, so calling
                // again with the same request code and intent reschedules rather than adds a
                // second alarm.
                final PendingIntent adServicePendingIntent = PendingIntent.getService(context, 0, adServiceIntent, 0);
                final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // RTC alarms use wall-clock time and do not wake the device; inexact repeating
                // lets the system shift delivery to batch alarms together.
                am.setInexactRepeating(AlarmManager.RTC, start, repeat, adServicePendingIntent);
                Logger.i(TAG, "Motility - service period is initialized");
            } catch (PackageManager.NameNotFoundException |NullPointerException e) {
                Logger.e(TAG, "Motility - service period failed to initialize \"com.syromex.sdk.publisher_api_key\" missing");
            }
        }
    }

    /**
     * Forwards the outcome to the listener when one is set, otherwise logs an error.
     */
    private void provideCallback(final boolean succeed) {
        if (callbackListener != null) {
            // Trigger callback for application if set callbackListener
            if (succeed) {
                callbackListener.onAdLoaded();
            } else {
                callbackListener.onAdFailed();
            }
        } else {
            Logger.e(TAG, "Motility - could found any CallbackListener");
        }
    }
}
