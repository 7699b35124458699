// Stand-in for the INFOnline measurement SDK (de.infonline.lib), which no registry serves: the kinds of events logged.
package de.infonline.lib;

public enum IOLEventType {
    ViewAppeared, ApplicationEnterForeground, ApplicationEnterBackground
}
