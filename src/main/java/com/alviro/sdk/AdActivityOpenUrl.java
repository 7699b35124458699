/*
 * Command that opens the URL from the launching intent through Utils.openUrl and reports leaving
 * the application when that call returns true. A false result makes AdActivity finish and report
 * dismissal.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.FrameLayout;

class AdActivityOpenUrl implements AdActivity.Command {

    @SuppressWarnings("hiding")
    private static final String PREFIX = AdActivityOpenUrl.class.getCanonicalName() + '.';

    static final String INTENT_EXTRA_URL = PREFIX + "Url";

    private AdActivity adActivity;
    boolean initialized;

    @Override
    public boolean initialize(final AdActivity adActivity, final FrameLayout contentView,
            final Intent intent, final int communicationToken,
            final AdCreativeView.Listener.Reason reason) {
        this.adActivity = adActivity;
        final String url = intent.getStringExtra(INTENT_EXTRA_URL);

        final boolean success = Utils.openUrl(adActivity, url);
        if (success) {
            adActivity.notifyReceiver(communicationToken,
                    AdActivity.ACTION_NOTIFY_LEAVE_APPLICATION, reason.toString());
        }
        return success;
    }

    /**
     * The first resume marks the start. A later one finishes the activity once it returns to the
     * front after the URL was opened.
     */
    @Override
    public void onResume() {
        if (!initialized) {
            initialized = true;
        } else {
            adActivity.finish();
        }
    }

    @Override
    public void onPause() {
        /* do nothing */
    }

    @Override
    public void onBackPressed() {
        /* do nothing */
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        /* do nothing */
    }

}
