/*
 * Command that turns a JSON calendar event from the launching intent into a scheduled event and,
 * on success, reports that the user is leaving the app. Afterwards the activity only waits to be
 * resumed a second time, then finishes.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.FrameLayout;

import org.json.JSONException;

class AdActivityCreateCalendarEvent implements AdActivity.Command {

    private static String PREFIX = AdActivityCreateCalendarEvent.class.getCanonicalName() + '.';

    static final String INTENT_EXTRA_CALENDAR_EVENT_JSON = PREFIX + "CalendarEventJSON";

    private AdActivity adActivity;
    boolean initialized;

    @Override
    public boolean initialize(final AdActivity adActivity, final FrameLayout contentView,
            final Intent intent, final int communicationToken,
            final AdCreativeView.Listener.Reason reason) {
        this.adActivity = adActivity;
        final String calendarEventJSON = intent.getStringExtra(INTENT_EXTRA_CALENDAR_EVENT_JSON);

        // A parse error is logged and leaves calendarEvent null. That makes initialize return
        // false, so AdActivity finishes and reports dismissal.
        MraidCalendarEvent calendarEvent = null;
        try {
            calendarEvent = MraidCalendarEvent.createFromJson(calendarEventJSON);
        } catch (final JSONException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Invalid calendar event json.", e);
            }
        }

        boolean success = calendarEvent != null;
        if (success) {
            success = MraidCalendarEventScheduler.scheduleEvent(calendarEvent, adActivity);
        }
        if (success) {
            adActivity.notifyReceiver(communicationToken,
                    AdActivity.ACTION_NOTIFY_LEAVE_APPLICATION, reason.toString());
        }
        return success;
    }

    /**
     * The first onResume follows onCreate and only marks the command as started. Any later resume
     * means the activity came back to the front after being covered, so it closes.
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
