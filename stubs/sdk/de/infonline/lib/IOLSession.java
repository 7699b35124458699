// Stand-in for the INFOnline measurement SDK (de.infonline.lib), which no registry serves: keeps whether a session runs and the events logged while it runs; nothing is sent.
package de.infonline.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class IOLSession {

    private static String sOfferIdentifier;
    private static boolean sDebug;
    private static boolean sRunning;
    private static int sStartedActivities;
    private static final List<String> sEvents = new ArrayList<String>();

    private IOLSession() {
    }

    /** Sets the offer up and starts the session. */
    public static synchronized void initIOLSession(Context context, String offerIdentifier, boolean debug) {
        // The context is ignored here, while the INFOnline SDK keeps it to store and send the
        // session's events.
        sOfferIdentifier = offerIdentifier;
        sDebug = debug;
        sRunning = true;
    }

    public static synchronized void startSession() {
        sRunning = true;
    }

    public static synchronized void terminateSession() {
        sRunning = false;
    }

    public static synchronized boolean isSessionRunning() {
        return sRunning;
    }

    public static synchronized void onActivityStart() {
        if (sStartedActivities++ == 0)
            logEvent(IOLEventType.ApplicationEnterForeground, null, null);
    }

    public static synchronized void onActivityStop() {
        if (sStartedActivities > 0 && --sStartedActivities == 0)
            logEvent(IOLEventType.ApplicationEnterBackground, null, null);
    }

    /** Logs the event as "type category comment" while a session runs. */
    public static synchronized void logEvent(IOLEventType type, String category, String comment) {
        if (!sRunning)
            return;
        StringBuilder event = new StringBuilder(type.name());
        if (category != null)
            event.append(' ').append(category);
        if (comment != null)
            event.append(' ').append(comment);
        sEvents.add(event.toString());
    }

    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(sEvents);
    }
}
