/*
 * Settings screen built from preference headers, each of which opens one of six preference
 * fragments. onCreate fixes the orientation, registers a receiver that closes the screen on logout
 * or close-app broadcasts, sets up the action bar and tracks the screen view; onDestroy
 * unregisters that receiver. onBuildHeaders decides which headers appear, and isValidFragment
 * accepts the same six fragment classes, so no other fragment can be opened here. Activity results
 * are passed on to ActivityResultEventManager listeners, and onStart and onStop report visibility
 * to the INFOnline session.
 */
package net.draveza.activities;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import de.infonline.lib.IOLSession;

import java.util.List;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.eventmanagers.ActivityResultEventManager;
import net.draveza.inappbilling.GooglePlayBillingService;
import net.draveza.preferencefragments.PreferenceAccount;
import net.draveza.preferencefragments.PreferenceAppSettings;
import net.draveza.preferencefragments.PreferenceGlobalFilter;
import net.draveza.preferencefragments.PreferenceNotifications;
import net.draveza.preferencefragments.PreferenceRemoveAds;
import net.draveza.preferencefragments.PreferenceSocial;
import net.draveza.utils.Device;

public class Preferences extends PreferenceActivity {

    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Device.fixScreenOrientation(this);
        // Registered in onCreate and removed in onDestroy, so the receiver stays active while the
        // activity is stopped in the background as well.
        registerBroadcastReceiver();
        initActionBar();
        GoogleAnalyticsTasks.trackScreen("/preferences", true);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Same string as the app settings header title.
            actionBar.setTitle(getResources().getString(R.string.prefs_header_app));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.draveza.ACTION_LOGOUT");
        intentFilter.addAction("net.draveza.ACTION_CLOSE_APP");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions lead to finish. The filter admits only these two actions, so one of
                // the two checks always matches.
                if (intent.getAction().equals("net.draveza.ACTION_CLOSE_APP")) {
                    finish();
                }
                if (intent.getAction().equals("net.draveza.ACTION_LOGOUT")) {
                    finish();
                }
            }
        };
        registerReceiver(mBroadcastReceiver, intentFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mBroadcastReceiver is only null if onCreate did not reach registerBroadcastReceiver.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * security check über Fragmente
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Compares fully qualified class names. Any other name, including null, returns false, and
        // the activity then refuses to load that fragment.
        if (PreferenceNotifications.class.getName().equals(fragmentName) ||
                PreferenceRemoveAds.class.getName().equals(fragmentName)||
                PreferenceSocial.class.getName().equals(fragmentName) ||
                PreferenceAppSettings.class.getName().equals(fragmentName) ||
                PreferenceAccount.class.getName().equals(fragmentName) ||
                PreferenceGlobalFilter.class.getName().equals(fragmentName)){
            return true;
        }
        return false;
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // This title is a literal string rather than a resource, unlike the other headers, so it
        // is not localised.
        Header globalFilterHeader = new Header();
        globalFilterHeader.fragment = PreferenceGlobalFilter.class.getName();
        globalFilterHeader.title = "Global Filter";

        Header notificationsHeader = new Header();
        notificationsHeader.fragment = PreferenceNotifications.class.getName();
        notificationsHeader.title = getResources().getString(R.string.notifications);

        Header removeAdsHeader = new Header();
        removeAdsHeader.fragment = PreferenceRemoveAds.class.getName();
        removeAdsHeader.title = getResources().getString(R.string.advertisement);

        Header socialHeader = new Header();
        socialHeader.fragment = PreferenceSocial.class.getName();
        socialHeader.title = getResources().getString(R.string.prefs_header_social);
        socialHeader.summary = getResources().getString(R.string.prefs_header_social_summary);

        Header appSettingsHeader = new Header();
        appSettingsHeader.fragment = PreferenceAppSettings.class.getName();
        appSettingsHeader.title = getResources().getString(R.string.prefs_header_app);
        appSettingsHeader.summary = getResources().getString(R.string.prefs_header_app_summary);

        Header accountHeader = new Header();
        accountHeader.fragment = PreferenceAccount.class.getName();
        accountHeader.title = getResources().getString(R.string.prefs_header_my_account);
        accountHeader.summary = getResources().getString(R.string.prefs_header_my_account_summary);

        // The order of the add calls sets the display order: global filter, notifications,
        // advertisement, social, app settings, account.
        target.add(globalFilterHeader);

        // All six headers are always built, but the notifications header is shown only on Google
        // Play builds and the advertisement header only when billing is available.
        if(FFXStreetStyleApp.isGooglePlayRelease())
            target.add(notificationsHeader);

        if(GooglePlayBillingService.isAvailable())
            target.add(removeAdsHeader);

        target.add(socialHeader);
        target.add(appSettingsHeader);
        target.add(accountHeader);
    }

    /*
     * GET AND ACITIVTY RESULT
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, whatever the request code, to the listeners registered with
        // ActivityResultEventManager.
        ActivityResultEventManager.notifyOnActivityResultListeners(requestCode, resultCode, data);
    }

    /*
     * INFONLINE ANALYTICS
     */

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with onActivityStop below, so the session sees this screen as active only between
        // onStart and onStop.
        IOLSession.onActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        IOLSession.onActivityStop();
    }

    /*
     * ACTION BAR
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;
        switch (item.getItemId()){
            // The action bar's up arrow only finishes this activity, which returns to whatever
            // activity is below it on the stack.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

}
