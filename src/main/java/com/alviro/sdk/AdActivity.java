/*
 * Hosts one full-screen ad command per launch: onCreate reads a command id, communication token
 * and reason from the launching intent, builds the matching Command and forwards lifecycle and
 * configuration callbacks to it. Progress goes out as package-scoped broadcasts tagged with the
 * token. A present broadcast is sent at creation, and a dismiss broadcast is sent either when
 * creation fails or when the activity pauses while finishing. A static bitmask of configuration
 * changes, with a matching manifest string, lets callers check at startup that the manifest
 * declares the activity with those changes, so rotation and similar events reach
 * onConfigurationChanged instead of recreating the activity.
 */
package com.alviro.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 *
 * This is the activity used to display the ad creative content in native
 * application fashion. Some content types does not need to be displayed using
 * this activity. An ad may request to open an url in a browser or in AdActivity.
 */
public class AdActivity extends Activity {

    /**
     * Command ids sent in INTENT_EXTRA_COMMAND_ID. The switch in onCreate maps each one to a
     * Command class. Any other value, including the -1 default for a missing extra, finishes the
     * activity.
     */
    static final int COMMAND_SHOW_AD_CREATIVE_VIEW = 0;
    static final int COMMAND_SHOW_OPEN_URL = 1;
    static final int COMMAND_CREATE_CALENDAR_EVENT = 2;
    static final int COMMAND_OPEN_WEBVIEW_WINDOW = 3;

    /**
     * Keys and actions carry the canonical class name as a prefix so they cannot clash with other
     * extras or broadcast actions in the host app.
     */
    private static final String PREFIX = AdActivity.class.getCanonicalName() + ".";

    static final String INTENT_EXTRA_COMMAND_ID = PREFIX + "CommandId";
    static final String INTENT_EXTRA_COMMUNICATION_TOKEN = PREFIX + "CommunicationToken";
    static final String INTENT_EXTRA_REASON = PREFIX + "Reason";

    /**
     * With this token value, notifyReceiver sends nothing. It is also the default onCreate reads
     * when the token extra is missing, so such a launch reports nothing.
     */
    static final int COMMUNICATION_TOKEN_INVALID = -1;

    static final String ACTION_NOTIFY_PRESENT_SCREEN = PREFIX + "NOTIFY_PRESENT_SCREEN";
    static final String ACTION_NOTIFY_DISMISS_SCREEN = PREFIX + "NOTIFY_DISMISS_SCREEN";
    static final String ACTION_NOTIFY_REFRESH_SCREEN = PREFIX + "NOTIFY_REFRESH_SCREEN";
    static final String ACTION_NOTIFY_LEAVE_APPLICATION = PREFIX + "NOTIFY_LEAVE_APPLICATION";

    static final String ACTION_EXTRA_COMMUNICATION_TOKEN = PREFIX + "CommunicationToken";
    static final String ACTION_EXTRA_PARAMETER = PREFIX + "Parameter";

    /**
     * Bitmask of ActivityInfo.CONFIG_* flags the manifest entry must declare, and its
     * manifest-syntax spelling. Both are built once in the static block below and read by
     * assertManifestConfigurationIsValid and validManifestConfig.
     */
    private static int requiredConfigChanges;
    private static String requiredConfigChangesString;

    private Command command;

    private int communicationToken;
    private AdCreativeView.Listener.Reason reason;

    static {
        // Each flag OR'd into the mask has its name appended to the string, so the message shown
        // for a bad manifest lists what the check requires.
        requiredConfigChangesString = "";
        requiredConfigChanges |= ActivityInfo.CONFIG_KEYBOARD;
        requiredConfigChangesString += "keyboard";
        requiredConfigChanges |= ActivityInfo.CONFIG_KEYBOARD_HIDDEN;
        requiredConfigChangesString += "|keyboardHidden";
        requiredConfigChanges |= ActivityInfo.CONFIG_ORIENTATION;
        requiredConfigChangesString += "|orientation";
        requiredConfigChanges |= ActivityInfo.CONFIG_UI_MODE;
        requiredConfigChangesString += "|uiMode";
        requiredConfigChanges |= ActivityInfo.CONFIG_SCREEN_LAYOUT;
        requiredConfigChangesString += "|screenLayout";
        addHoneycombRequiredConfigChanges();
    }

    /**
     * One command id's behaviour. When initialize returns false, the command cannot run, and
     * onCreate finishes the activity and reports dismissal.
     */
    interface Command {
        public boolean initialize(final AdActivity adActivity, final FrameLayout contentView,
                final Intent intent, final int communicationToken,
                final AdCreativeView.Listener.Reason reason);

        public void onResume();

        public void onPause();

        public void onBackPressed();

        public void onConfigurationChanged(final Configuration newConfig);
    }

    /**
     * Called when AdActivity is created. This is the place to initialize the
     * Command object.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so the no-title and full-screen
        // setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final FrameLayout contentView = new FrameLayout(this);
        contentView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        setContentView(contentView);

        final Intent intent = getIntent();
        final int commandId = intent.getIntExtra(INTENT_EXTRA_COMMAND_ID, -1);
        communicationToken = intent.getIntExtra(INTENT_EXTRA_COMMUNICATION_TOKEN, -1);
        reason = AdCreativeView.Listener.Reason.valueOf(intent.getStringExtra(INTENT_EXTRA_REASON));

        // Present is announced before the command is chosen, so each failure path below sends a
        // matching dismiss to keep the presenter's present/dismiss count balanced.
        notifyReceiver(communicationToken, ACTION_NOTIFY_PRESENT_SCREEN, reason.toString());

        switch (commandId) {
            case COMMAND_SHOW_AD_CREATIVE_VIEW:
                command = new AdActivityShowAdCreativeView();
                break;

            case COMMAND_SHOW_OPEN_URL:
                command = new AdActivityOpenUrl();
                break;

            case COMMAND_CREATE_CALENDAR_EVENT:
                command = new AdActivityCreateCalendarEvent();
                break;

            case COMMAND_OPEN_WEBVIEW_WINDOW:
                command = new AdActivityOpenWebViewWindow();
                break;
        }

        if (command != null) {
            final boolean initSuccessfully = command.initialize(this, contentView, getIntent(),
                    communicationToken, reason);
            if (!initSuccessfully) {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Failed to initialize ad activity. commandId: " + commandId);
                }
                // An activity finished inside onCreate goes to onDestroy without passing through
                // onPause, so the dismiss broadcast that onPause would send has to be sent here.
                finish();
                notifyReceiver(communicationToken, ACTION_NOTIFY_DISMISS_SCREEN, reason.toString());
            }
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Invalid command. commandId: " + commandId);
            }
            finish();
            notifyReceiver(communicationToken, ACTION_NOTIFY_DISMISS_SCREEN, reason.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        command.onResume();
    }

    /**
     * Dismiss is reported here only when the activity is finishing, not when another screen merely
     * covers it, so a command that hands off to another app does not report dismissal early.
     */
    @Override
    protected void onPause() {
        command.onPause();
        if (isFinishing()) {
            notifyReceiver(communicationToken, ACTION_NOTIFY_DISMISS_SCREEN, reason.toString());
        }
        super.onPause();
    }

    /**
     * The back key is swallowed. Because super is not called, back never closes the activity, and
     * Command.onBackPressed is not reached from here.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * When the manifest declares the changes in requiredConfigChanges, this runs in place of
     * recreation, so the command keeps its state across rotation.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        command.onConfigurationChanged(newConfig);
    }

    /**
     * Broadcasts the action with the token and an optional parameter, limited by setPackage to
     * this app's own package. With COMMUNICATION_TOKEN_INVALID nothing is sent, and a null
     * parameter leaves the parameter extra out.
     */
    void notifyReceiver(final int communicationToken, final String action, final String parameter) {
        if (communicationToken != COMMUNICATION_TOKEN_INVALID) {
            final Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage(getPackageName());
            intent.putExtra(ACTION_EXTRA_COMMUNICATION_TOKEN, communicationToken);
            if (parameter != null) {
                intent.putExtra(ACTION_EXTRA_PARAMETER, parameter);
            }
            sendBroadcast(intent);
        }
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static void addHoneycombRequiredConfigChanges() {
        // The screen-size flags exist from API 13, so the mask gets them only there. The string
        // lists them on every level, so the suggested manifest text is the same everywhere, while
        // older devices are not checked for those flags.
        if (Build.VERSION.SDK_INT >= 13) {
            requiredConfigChanges |= ActivityInfo.CONFIG_SCREEN_SIZE;
            requiredConfigChanges |= ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE;
        }
        requiredConfigChangesString += "|screenSize";
        requiredConfigChangesString += "|smallestScreenSize";
    }

    /**
     * Throws a RuntimeException carrying the manifest snippet to add when the activity is not
     * declared or its configChanges lacks any required flag. Example: a declaration with only
     * keyboard|orientation keeps just those two bits after the AND, which differs from the full
     * mask, so the check fails.
     */
    public static void assertManifestConfigurationIsValid(final Context context) {
        final String activityClassName = AdActivity.class.getCanonicalName();
        final String packageName = context.getPackageName();
        final PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (final NameNotFoundException e) {
            throw new RuntimeException("Failed to find package info. package: " + packageName, e);
        }

        final ActivityInfo adActivityInfo = findActivityInfo(
                AdActivity.class.getCanonicalName(), packageInfo);

        boolean misconfigured;
        if (adActivityInfo == null) {
            misconfigured = true;
        } else {
            misconfigured = (adActivityInfo.configChanges & requiredConfigChanges)
                    != requiredConfigChanges;
        }
        if (misconfigured) {
            String message;
            if (adActivityInfo == null) {
                message = "AndroidManifest.xml is missing " + AdActivity.class.getCanonicalName()
                        + " declaration\n";
            } else {
                message = activityClassName
                        + " is not properly configured in AndroidManifest.xml. ";
            }
            message += "Please add below config to your AndroidManifest.xml:\n"
                    + validManifestConfig();
            throw new RuntimeException(message);
        }
    }

    /**
     * Linear search by exact class name that returns the first match, or null when the package
     * declares no such activity.
     */
    private static ActivityInfo findActivityInfo(final String activityClassName,
            final PackageInfo packageInfo) {
        ActivityInfo adActivityInfo = null;
        for (final ActivityInfo activityInfo : packageInfo.activities) {
            final String className = activityInfo.name;
            if (className.equals(activityClassName)) {
                adActivityInfo = activityInfo;
                break;
            }
        }
        return adActivityInfo;
    }

    /**
     * Produces e.g. <activity android:name="com.alviro.sdk.AdActivity"
     * android:configChanges="keyboard|...|smallestScreenSize" />.
     */
    private static String validManifestConfig() {
        final String activityClassName = AdActivity.class.getCanonicalName();
        String config = "<activity";
        config += "    android:name=\"" + activityClassName + "\"";
        config += "    android:configChanges=\"" + requiredConfigChangesString + "\" />";
        return config;
    }

}
