/*
 * Sets up process-wide state on start. It stores itself as a static singleton, creates the user
 * object, starts an INFOnline session and ends it again if the user has that tracking turned off,
 * initialises notifications and installs a crash handler that restarts the app. Static accessors
 * expose the singleton, a lazily created user, a cached version name, register test mode flags
 * kept in shared preferences, and the target store, set to Google Play. getInstance returns null
 * until onCreate has run, and both the crash handler setup and getAppVersion depend on it.
 * onTerminate closes databases, stops timers, dispatches analytics and clears object storage.
 */
package net.draveza;

import android.app.AlarmManager;
import android.app.Application;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;

import de.infonline.lib.IOLSession;

import net.draveza.activities.Start;
import net.draveza.analytics.GoogleAnalyticsHelper;
import net.draveza.databases.DatabaseHandler;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.managers.NotificationManager;
import net.draveza.managers.ObjectStorageManager;
import net.draveza.objects.FFXUser;
import net.draveza.utils.UpdateTimer;

public class FFXStreetStyleApp extends Application {

    // GENERAL
    public final static boolean DEBUG_MODE = false;
    public static final boolean FACEBOOK_ENABLED = true;
    private static FFXStreetStyleApp mSingleton;
    private static FFXUser mUser;
    private static final int RELEASE_GOOGLE_PLAY = 0;
    private static final int RELEASE_AMAZON_APP_STORE = 1;
    private static final int RELEASE_SAMSUNG_APP_STORE = 2;
    private static final int RELEASE_CHINA_APP_STORE = 3;
    private static int mReleaseStore = RELEASE_GOOGLE_PLAY;

    // VERSION
    private static String appVersion;

    @Override
    public final void onCreate() {
        super.onCreate();

        // Must be set first, because initUncaughtExceptionHandler below calls getInstance.
        mSingleton = this;
        mUser = new FFXUser();
        IOLSession.initIOLSession(this, "YOUR_INFONLINE_SITE_CODE", false);
        // The session is always initialised and then terminated right away when the user opted
        // out, so the opt-out is applied again on each process start.
        if(!getUser_2().hasInfonlineTrackingEnabled())
        {
            IOLSession.terminateSession();
        }

        NotificationManager.init();
        initUncaughtExceptionHandler();
        FragmentManager.enableDebugLogging(false);
    }

    private void initUncaughtExceptionHandler()
    {
        Intent intent = new Intent();
        intent.setClass(FFXStreetStyleApp.getInstance(), Start.class);
        // The restart target is the Start activity, with request code 0; the new intent carries no
        // flags, so 0 is passed as the PendingIntent flags.
        final PendingIntent restartIntent = PendingIntent.getActivity(FFXStreetStyleApp.getInstance().getBaseContext(), 0, intent, intent.getFlags());

        // Captured before being replaced, so the crash path can still hand the throwable to the
        // previous handler.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Crashes go to ExceptionReporter, which is given the handler below; that handler schedules
        // a restart, calls the previous default handler (which may end the process) and exits
        // with code 2.
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(GoogleAnalyticsHelper.getTracker(), GAServiceManager.getInstance(), new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                AlarmManager mgr = (AlarmManager) FFXStreetStyleApp.getInstance().getSystemService(Context.ALARM_SERVICE);
                // An RTC alarm 500 ms from now fires the restart intent after this process has
                // died.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent);

                if (defaultUncaughtExceptionHandler != null) {
                    defaultUncaughtExceptionHandler.uncaughtException(t, e);
                }

                // Reached only if the previous handler was null or returned; exit code 2 ends the
                // process so that the alarm starts a fresh one.
                System.exit(2);
            }
        }, FFXStreetStyleApp.getInstance());

        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The platform calls onTerminate only in emulated environments, so this cleanup does not
        // run when a device kills the process.
        DatabaseHandler.closeAllDatabases();
        UpdateTimer.stopAllTimers();
        GoogleAnalyticsHelper.dispatch();
        ObjectStorageManager.clear();
    }

    /*
     * GETTERS AND SETTERS
     */

    public static FFXStreetStyleApp getInstance() {
        return mSingleton;
    }

    /**
     * Recreates the user if mUser is null, for example when this is called before onCreate.
     */
    public static FFXUser getUser_2() {
        if (mUser == null)
            mUser = new FFXUser();
        return mUser;
    }

    /*
     * VERSION
     */

    public static String getAppVersion() {
        // The first call looks up the version name and caches it; if the lookup fails, "0.0.0" is
        // returned and cached, so later calls do not retry.
        if(appVersion != null) {
            return appVersion;
        } else {
            PackageInfo pInfo = null;
            try {
                pInfo = FFXStreetStyleApp.getInstance().getPackageManager().getPackageInfo(FFXStreetStyleApp.getInstance().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (pInfo != null)
                appVersion =  pInfo.versionName;
            else
                appVersion = "0.0.0";

            return appVersion;
        }
    }

    /**
     * Defaults to false and turns true once setRegisterTestMode has been called with either value.
     */
    public static boolean registerTestModeDecisionDone(){
        return FFXSharedPreferences.getBoolean("RegisterTestModeDecision",false);
    }

    public static boolean isRegisterTestMode(){
        return FFXSharedPreferences.getBoolean("RegisterTestMode",false);
    }

    /**
     * Stores the mode and marks the decision as made, which registerTestModeDecisionDone then
     * reports.
     */
    public static void setRegisterTestMode(boolean testMode){
        FFXSharedPreferences.saveBoolean("RegisterTestMode", testMode);
        FFXSharedPreferences.saveBoolean("RegisterTestModeDecision",true);
    }

    /**
     * mReleaseStore starts as RELEASE_GOOGLE_PLAY, so this returns true and the other store checks
     * return false.
     */
    public static boolean isGooglePlayRelease(){
        return mReleaseStore == RELEASE_GOOGLE_PLAY;
    }

    public static boolean isAmazonRelease(){
        return mReleaseStore == RELEASE_AMAZON_APP_STORE;
    }

    public static boolean isSamsungRelease(){
        return mReleaseStore == RELEASE_SAMSUNG_APP_STORE;
    }

    public static boolean isChinaRelease(){
        return mReleaseStore == RELEASE_CHINA_APP_STORE;
    }

    public static boolean isFacebookEnabled(){
        return FACEBOOK_ENABLED;
    }

    public static boolean isDebugMode() {
        return DEBUG_MODE;
    }
}
