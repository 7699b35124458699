/*
 * Logs view impressions to the INFOnline library through `IOLSession.logEvent` with type
 * `ViewAppeared`, prefixing the path with /de when the app country code is DE.
 */
package net.draveza.analytics;

import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;

import net.draveza.helper.StringHelper;
import net.draveza.utils.Device;

public class INFOnlineTrackingTasks {
    public static void trackOutfitImpression() {
        // OUTFIT impression
        if (Device.getAppCountryCode().equals("DE")) {
            IOLSession.logEvent(IOLEventType.ViewAppeared, "/de/outfit", null);
        } else {
            IOLSession.logEvent(IOLEventType.ViewAppeared, "/outfit", null);
        }
    }
	
    public static void trackScreen(String screenName) {
        // SCREEN impression
        if (!StringHelper.isNullOrEmpty(screenName)) {
            // A screen /start is logged as /de/start for DE and unchanged otherwise; empty names
            // are dropped.
            if (Device.getAppCountryCode().equals("DE")) {
                IOLSession.logEvent(IOLEventType.ViewAppeared, "/de" + screenName, null);
            } else {
                IOLSession.logEvent(IOLEventType.ViewAppeared, screenName, null);
            }
        }
    }
}
