/*
 * Checks under Robolectric that the app's tracking reaches its destinations: install referrers and
 * launch-link campaign parameters end up on Google Analytics hits; screens and events reach both
 * Google Analytics and the INFOnline session until the user opts out; the sign-up dialog's steps
 * reach Mixpanel in order; and an uncaught exception is reported, passed to the earlier default
 * handler and followed by a scheduled restart. Each test reads results back from the tracker's
 * recorded hits, INFOnline's logged events or Mixpanel's own SQLite store. Counts taken before an
 * action limit each check to what that action added.
 */
package net.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.google.analytics.tracking.android.Tracker;

import de.infonline.lib.IOLSession;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.draveza.activities.Preferences;
import net.draveza.activities.Start;
import net.draveza.analytics.GoogleAnalyticsHelper;
import net.draveza.analytics.Mixpanel;
import net.draveza.preferencefragments.PreferenceAppSettings;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Campaign tracking, usage analytics, crash reporting. */
public class TrackingJobsTest extends AppTestCase {

    /** The handler that was the default before the app started (set before the app is made, see the crash test). */
    private final List<Throwable> previousHandlerGot = new ArrayList<>();
    /** Whether that handler ends the process, as the platform's does. */
    private boolean previousHandlerExits;

    /**
     * Wraps every test: it installs a recording default handler and afterwards restores whatever
     * handler was there, so a handler the app installs during one test does not carry over into
     * the next.
     */
    @Rule
    public final TestRule previousHandler = (base, description) -> new org.junit.runners.model.Statement() {
        @Override
        public void evaluate() throws Throwable {
            Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
            // Records each throwable it receives, so the crash tests can compare this list with
            // the one crash they sent.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                previousHandlerGot.add(e);
                // Status 10 lets a test tell this handler's exit apart from the app's own exit
                // with status 2.
                if (previousHandlerExits) System.exit(10);
            });
            try {
                base.evaluate();
            } finally {
                // Restored in finally, so a failing test still puts the old handler back.
                Thread.setDefaultUncaughtExceptionHandler(saved);
            }
        }
    };

    @Test
    public void installReferrerIsTrackedAndHandedToAnalytics() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage makes the broadcast explicit, so it reaches this app's receiver.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=blog&utm_medium=banner"));
        waitFor("referrer forwarded", () -> "utm_source=blog&utm_medium=banner".equals(CampaignTrackingReceiver.getReferrer()));
        // The referrer hit is expected to be the last one recorded; "&ec" is the event category
        // and "&el" the event label.
        Map<String, String> hit = hits().get(hits().size() - 1);
        assertEquals("Installs", hit.get("&ec"));
        assertEquals("utm_source=blog&utm_medium=banner", hit.get("&el"));
    }

    @Test
    public void launchLinkCampaignGoesWithEveryHit() {
        // The campaign parameters in the launch URI are expected on later hits as source "&cs",
        // medium "&cm" and name "&cn", next to the screen path "&cd".
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Start.class)
                .setData(Uri.parse("http://www.outfit-portal.example/app?utm_source=newsletter&utm_medium=email&utm_campaign=spring"));
        Start start = Robolectric.buildActivity(Start.class, launch).setup().get();
        start.findViewById(R.id.helpIV).performClick();
        Map<String, String> hit = hits().get(hits().size() - 1);
        assertEquals("/support/zendesk", hit.get("&cd"));
        assertEquals("newsletter", hit.get("&cs"));
        assertEquals("email", hit.get("&cm"));
        assertEquals("spring", hit.get("&cn"));

        // After a referrer URI is set, the next screen hit takes medium "referral" and uses the
        // URI's host as its source, replacing the launch campaign.
        GoogleAnalyticsHelper.setReferrer(Uri.parse("https://blog.example/post/12"));
        GoogleAnalyticsHelper.trackScreen("/outfits/new/all");
        hit = hits().get(hits().size() - 1);
        assertEquals("referral", hit.get("&cm"));
        assertEquals("blog.example", hit.get("&cs"));
    }

    @Test
    public void screensAndEventsReachAnalyticsAndInfonlineHonoursOptOut() throws Exception {
        // Sizes taken before login, so only hits and events from this run are checked.
        int gaBefore = hits().size();
        int iolBefore = IOLSession.getLoggedEvents().size();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        openLogin(start.findViewById(R.id.login_draveza), "anna.style", "secret123");
        Activity main = Robolectric.buildActivity(net.draveza.activities.MainActivity.class, waitForStarted(start)).setup().get();
        assertTrue(gaHit(gaBefore, "&el", "LoginFFXSuccess"));
        assertTrue(gaHit(gaBefore, "&cd", "/activities"));
        assertTrue(IOLSession.getLoggedEvents().subList(iolBefore, IOLSession.getLoggedEvents().size())
                .contains("ViewAppeared /activities"));

        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        // EXTRA_SHOW_FRAGMENT makes Preferences open directly on the app-settings fragment instead
        // of its header list.
        Intent settings = shadowOf(main).getNextStartedActivity()
                .putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceAppSettings.class.getName());
        Preferences prefs = Robolectric.buildActivity(Preferences.class, settings).setup().get();
        ListView list = ((android.preference.PreferenceFragment) lastFragment(prefs)).getListView();
        // Clicks the first app-settings item; the asserts that follow expect it to stop the
        // INFOnline session and log an event labelled "disabled".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(IOLSession.isSessionRunning());
        assertTrue(gaHit(gaBefore, "&el", "disabled"));

        int gaNow = hits().size();
        int iolNow = IOLSession.getLoggedEvents().size();
        shadowOf(main).clickMenuItem(R.id.menu_item_notifications);
        assertTrue(gaHit(gaNow, "&cd", "/notifications"));
        // After opting out, Google Analytics still records the notifications screen, but INFOnline
        // must log nothing new.
        assertEquals(iolNow, IOLSession.getLoggedEvents().size());
    }

    @Test
    @Config(qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
    public void infonlinePathsGetGermanPrefix() throws Exception {
        signIn("anna.style", "secret123");
        int iolBefore = IOLSession.getLoggedEvents().size();
        Activity main = startMain("Activities");
        shadowOf(main).clickMenuItem(R.id.menu_item_notifications);
        List<String> events = IOLSession.getLoggedEvents().subList(iolBefore, IOLSession.getLoggedEvents().size());
        assertTrue(events.toString(), events.contains("ViewAppeared /de/notifications"));
        assertTrue(gaHit(0, "&cd", "/notifications"));
    }

    @Test
    public void signUpFunnelReachesMixpanel() throws Exception {
        int before = mixpanelEvents(0).size();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(R.id.create_account).performClick();
        Dialog register = ShadowDialog.getLatestDialog();
        ((EditText) register.findViewById(R.id.user_mail_et)).setText("nina.new");
        // The first click uses a mail without "@", the second a three-letter password; each should
        // add its own error event to the funnel before the valid step.
        register.findViewById(R.id.get_started_btn).performClick();
        ((EditText) register.findViewById(R.id.user_mail_et)).setText("nina.new@example.com");
        ((EditText) register.findViewById(R.id.user_password_et)).setText("abc");
        register.findViewById(R.id.get_started_btn).performClick();
        ((EditText) register.findViewById(R.id.user_password_et)).setText("nina12345");
        register.findViewById(R.id.get_started_btn).performClick();
        ((EditText) register.findViewById(R.id.user_name_et)).setText("nina.new");
        register.findViewById(R.id.create_account_btn).performClick();
        waitFor("signed up", () -> FFXStreetStyleApp.getUser_2().isLoggedIn());
        String[] funnel = { "Show Start Screen", "Sign up", "Email not valid", "Password too short", "Sign up Step 2", "$signup" };
        waitFor("funnel in Mixpanel", () -> mixpanelEvents(before).containsAll(List.of(funnel)));
        List<String> events = mixpanelEvents(before);
        // indexOf finds each name's first occurrence, and the wait above guarantees all are
        // present, so no index is -1; e.g. "Sign up" must come before "Email not valid".
        for (int i = 1; i < funnel.length; i++) {
            assertTrue(events.toString(), events.indexOf(funnel[i - 1]) < events.indexOf(funnel[i]));
        }
        String id = "" + FFXStreetStyleApp.getUser_2().getId();
        // The Mixpanel people profile must be identified by the new user's id, written as a
        // string.
        assertEquals(id, Mixpanel.getInstance().getPeople().getDistinctId());
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void crashIsReportedHandedOnAndRestartsStart() {
        RuntimeException crash = new IllegalStateException("boom");
        // With an earlier handler that returns, the app's handler ends the process itself with
        // status 2, and crashAndExit turns that into the string "exit 2".
        assertEquals("exit 2", crashAndExit(crash));
        Map<String, String> hit = hits().get(hits().size() - 1);
        assertEquals("exception", hit.get("&t"));
        // "&t" is the hit type and "&exd" the exception description, which begins with the
        // exception's simple class name.
        assertTrue(hit.get("&exd").startsWith("IllegalStateException"));
        // Exactly one throwable, the same instance, reached the earlier handler.
        assertEquals(List.of(crash), previousHandlerGot);
        assertRestartOfStartIsScheduled();
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void crashSchedulesTheRestartBeforeAHandlerThatEndsTheProcess() {
        previousHandlerExits = true;
        // Here the earlier handler exits with 10 before control returns, so the restart check only
        // passes if the alarm was set before the crash was handed on.
        assertEquals("exit 10", crashAndExit(new IllegalStateException("boom")));
        assertRestartOfStartIsScheduled();
    }

    /** Sends a crash to the app's default handler and returns the exit it asked for. */
    private static String crashAndExit(Throwable crash) {
        // With lazy loading on, this call creates the app after the rule has installed its
        // recording handler, so the app's handler finds that one as the earlier default.
        RuntimeEnvironment.getApplication();
        System.setSecurityManager(new SecurityManager() { // stops the handler's System.exit
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns any exit into an exception whose message carries the status, e.g.
                // System.exit(2) becomes "exit 2".
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // Reached only when the handler returns without asking to exit.
            throw new AssertionError("the handler did not exit");
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            // Cleared in finally so that later code is not blocked from exiting.
            System.setSecurityManager(null);
        }
    }

    private static void assertRestartOfStartIsScheduled() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The earliest pending alarm must be wall-clock RTC and its pending intent must start the
        // Start activity.
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, restart.getType());
        assertEquals(Start.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }

    private static List<Map<String, String>> hits() {
        Tracker tracker = GoogleAnalyticsHelper.getTracker();
        return tracker.getHits();
    }

    private static boolean gaHit(int from, String key, String value) {
        List<Map<String, String>> all = hits();
        // Scans from index from to the end for a hit whose key holds value; a count taken before
        // an action restricts the search to hits that action produced.
        for (Map<String, String> hit : all.subList(from, all.size())) {
            if (value.equals(hit.get(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The events Mixpanel keeps in its own database to send, from this index on, read once (its worker writes the
     * database meanwhile; its context is the app of the test that first used it).
     */
    private static List<String> mixpanelEvents(int from) {
        List<String> names = new ArrayList<>();
        Context app;
        try {
            // mContext is private, so reflection reads the context Mixpanel was built with; its
            // database path can belong to an earlier test's app.
            java.lang.reflect.Field context = com.mixpanel.android.mpmetrics.MixpanelAPI.class.getDeclaredField("mContext");
            context.setAccessible(true);
            app = (Context) context.get(Mixpanel.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // No database file yet means nothing has been stored, so the result is empty.
        if (!app.getDatabasePath("mixpanel").exists()) {
            return names;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT data FROM events ORDER BY _id", null)) {
            while (c.moveToNext()) {
                // Each row holds a JSON object, and only its event name is kept.
                names.add(new JSONObject(c.getString(0)).getString("event"));
            }
        } catch (Exception e) {
            // Any read or JSON failure gives an empty list instead of an error, so a caller that
            // waits simply tries again.
            return new ArrayList<>();
        }
        // from must not exceed the number of stored events, or subList throws; e.g. with three
        // stored events and from 1, the last two are returned.
        return names.subList(from, names.size());
    }
}
