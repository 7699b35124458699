/*
 * Holds what every app test shares: per-test setup and teardown, and the waiting and
 * screen-driving helpers the tests build on. Three @Before hooks, whose relative order JUnit does
 * not fix, point the static app state at this test, replace the server and start recording created
 * activities. endApp then drains background work, destroys the activities still alive, terminates
 * the app and clears its preferences. waitFor and settle pump the main looper while the app's
 * requests run on worker threads, signIn and openLogin create sessions, and the find helpers
 * search view trees.
 */
package net.draveza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.draveza.activities.MainActivity;
import net.draveza.activities.Preferences;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.fragments.BaseFragment;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.objects.FFXUser;
import net.draveza.objects.User;
import net.draveza.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app tests: the stand-in server is started afresh (seeded store) before each test, and the app runs under
 * Robolectric on a phone-sized screen. The server's stop is kept in the system properties, which every Robolectric
 * sandbox shares, so a sandbox can stop the server that another one started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    /**
     * The app keeps its preferences and its user-data listeners in static fields, which Robolectric does not reset
     * between tests: point the preferences at this test's application and drop the earlier tests' listeners.
     */
    @Before
    public void freshAppState() throws Exception {
        // The editor is taken from the same preferences instance, so writes through it show up in
        // reads through mSharedPreferences.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FFXPrefs", Context.MODE_PRIVATE);
        setStatic(FFXSharedPreferences.class, "mSharedPreferences", prefs);
        setStatic(FFXSharedPreferences.class, "mEditor", prefs.edit());
        // The list is static and outlives each test; clearing it drops callbacks into earlier
        // tests' destroyed screens.
        Field listeners = FFXUser.class.getDeclaredField("userDataChangedListenerList");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        // Nulling the cached dialog makes the next guarded action build its prompt in this test's
        // activity, which the tests then fetch with getLatestDialog.
        setStatic(FFXDialogs.class, "notAuthenticatedDialog", null);
    }

    /**
     * Uses a null receiver because only static fields are set; getDeclaredField reaches private
     * fields, and throws if the name is not found.
     */
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void restartStandInServer() throws Exception {
        // The stop is stored as a plain Runnable because java.lang types are shared by all
        // sandboxes, while StandInServer's class differs per sandbox. The instanceof check skips
        // the very first test, when no stop is stored yet.
        Object stop = System.getProperties().get("standin.stop");
        if (stop instanceof Runnable) {
            ((Runnable) stop).run();
        }
        StandInServer.start();
        // Stored after start so the next test stops exactly this instance before starting its own.
        System.getProperties().put("standin.stop", (Runnable) StandInServer::stop);
    }

    /**
     * JUnit makes a new test instance per test, so this list starts empty each time.
     */
    private final List<Activity> activities = new java.util.ArrayList<>();

    /** Keeps the activities a test starts, so they can be destroyed after it. */
    @Before
    public void trackActivities() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
                new android.app.Application.ActivityLifecycleCallbacks() {
                    public void onActivityCreated(Activity a, android.os.Bundle b) { activities.add(a); }
                    public void onActivityStarted(Activity a) { }
                    public void onActivityResumed(Activity a) { }
                    public void onActivityPaused(Activity a) { }
                    public void onActivityStopped(Activity a) { }
                    public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
                    // Destroyed activities leave the list, so endApp only destroys the ones still
                    // alive.
                    public void onActivityDestroyed(Activity a) { activities.remove(a); }
                });
    }

    /**
     * Ends the app as its process would end: the activities a test left are destroyed (the app keeps listeners in
     * static lists), the app terminates (its static databases close), and its preferences are cleared, which the next
     * app's onCreate still reads through the static field before freshAppState repoints it.
     */
    @After
    public void endApp() throws Exception {
        // Background work is drained first, so no late result lands in a screen that is being torn
        // down.
        finishBackgroundWork();
        // Iterates over a copy, because each destroy removes the activity from the list through
        // the callback and would otherwise break the iteration.
        for (Activity a : new java.util.ArrayList<>(activities)) {
            try {
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
            } catch (RuntimeException e) {
                // a half-built activity may fail in onDestroy; the next test starts afresh anyway
            }
        }
        RuntimeEnvironment.getApplication().onTerminate();
        // commit writes at once, so the cleared preferences are in place before the next test's
        // app starts.
        FFXSharedPreferences.getEditor().clear().commit();
        // Each app's crash handler hands on to the one before it and exits: a thread left from this test must not
        // end the whole run, so the chain starts again from a handler that only prints.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }

    /**
     * Lets the requests and tasks that this test's app started in the background end within the test: a result that
     * came later would reach the next test's app (its user, its screens).
     */
    private static void finishBackgroundWork() throws Exception {
        // The app's request executor is private and static, so it is read by reflection.
        Field field = FFXAsyncRequest.class.getDeclaredField("sExecutor");
        field.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) field.get(null);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until neither pool is running a task, and no AsyncTask is queued.
        waitFor("the app's background work", () -> requests.getActiveCount() == 0 && tasks.getActiveCount() == 0
                && tasks.getQueue().isEmpty());
        // Runs the main-thread callbacks that the finished work posted, while this test's app is
        // still the current one.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; the app's requests run on worker threads meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A 15-second ceiling; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idles before each check, so results posted by worker threads are applied first. The
            // condition gets one last check after the deadline before fail is called.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 20 ms pause lets worker threads progress between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for work that has no visible end. */
    protected static void settle(long millis) {
        // settle(0) skips the loop, so only the final idle runs.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs what the final sleep let arrive.
        ShadowLooper.idleMainLooper();
    }

    /** Waits until a toast with this string resource is shown. */
    protected static void waitForToast(int stringId) {
        // Resolved to its text first, because ShadowToast compares shown text.
        String text = RuntimeEnvironment.getApplication().getString(stringId);
        waitFor("toast \"" + text + "\"", () -> ShadowToast.showedToast(text));
    }

    /** Signs in as the login dialog does: the same request, and the session stored as Start stores it. */
    protected static User signIn(String name, String password) throws Exception {
        // Sends the real login request, so the server also records a get_access_token call, which
        // is why the relogin test counts two.
        JSONObject result = FFXApiRequests.getAccessTokenFromDravezaLogin(name, password).getJSONObject("Result");
        User user = new User(result.getJSONObject("user"));
        FFXStreetStyleApp.getUser_2().init(user, result.getString("accessToken"), result.getLong("expires"), password, false);
        // Marks the user as having logged in before, as a real login does.
        FFXStreetStyleApp.getUser_2().setDidLogInBefore(true);
        return user;
    }

    /** Opens the login dialog with this button, fills it in and sends it, as a user does. */
    protected static Dialog openLogin(View button, String name, String password) {
        button.performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.user_name_et)).setText(name);
        ((EditText) login.findViewById(R.id.user_password_et)).setText(password);
        // Only sends; the reply comes on a worker thread, so callers wait with waitFor or
        // waitForStarted.
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    /** Waits until this activity starts another one, and hands on the intent it started. */
    protected static Intent waitForStarted(Activity from) {
        // peek leaves the intent in place while waiting, and the get below consumes it, so a later
        // call sees the next start.
        waitFor("an activity start", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts MainActivity with the intent that Start sends after a login. */
    protected static Activity startMain(String container) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                net.draveza.activities.MainActivity.class).putExtra("Container", container);
        // setup() drives MainActivity through create, start and resume, so its first fragment is
        // in place on return.
        return Robolectric.buildActivity(net.draveza.activities.MainActivity.class, intent).setup().get();
    }

    /** MainActivity's current fragment, as its own fragment manager keeps it. */
    protected static BaseFragment current(Activity main) {
        return ((MainActivity) main).getFFXFragmentManger().getCurrentFragment();
    }

    /** The fragment this activity added last, or null. */
    protected static Fragment lastFragment(Activity activity) {
        List<Fragment> list = activity.getFragmentManager().getFragments();
        // The last entry in the activity's fragment list, or null when the list is empty.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Opens Settings from MainActivity's overflow menu and taps the header with this title; returns its fragment. */
    protected static Fragment openSettings(Activity main, String header) {
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        // Consumes the intent the settings item started, and builds Preferences from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Preferences prefs = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Headers are compared by their title text. Every header whose title matches is
            // clicked.
            if (header.equals(String.valueOf(((PreferenceActivity.Header) list.getAdapter().getItem(i)).title))) {
                list.performItemClick(null, i, i);
            }
        }
        // The header click adds its fragment through the looper, so this waits until one appears.
        waitFor("settings " + header, () -> !prefs.getFragmentManager().getFragments().isEmpty());
        return lastFragment(prefs);
    }

    /** The view under root that shows this text, or null. */
    protected static View find(View root, String text) {
        // Depth-first: a view's own text is checked before its children, and the first match in
        // child order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view under view of this type (holding a view with childId, unless it is 0), or null. */
    protected static <T extends View> T find(View view, Class<T> type, int childId) {
        // A childId of 0 drops the child test. View.findViewById also matches the view itself, so
        // a view carrying childId qualifies.
        if (type.isInstance(view) && (childId == 0 || view.findViewById(childId) != null)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, childId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Null both when no view has the id and when the view is not a TextView.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
