/*
 * Builds an insert intent for the system calendar from a parsed event and starts it, reporting
 * whether some app accepted it.
 */
package com.alviro.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

/**
 * Hands an event to the calendar app's insert screen, where the user confirms it.
 */
class MraidCalendarEventScheduler {

    static boolean scheduleEvent(MraidCalendarEvent event, Context context) {
        final Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        // The event's description becomes the title, and its summary becomes the description.
        intent.putExtra(CalendarContract.Events.TITLE, event.description);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, event.summary);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.location);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.start.getTime());
        // Without an end, only the begin time is passed, in epoch milliseconds.
        if (event.end != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.end.getTime());
        }
        try {
            Utils.startActivity(context, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
