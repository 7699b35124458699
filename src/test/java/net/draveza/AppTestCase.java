package net.draveza;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the job tests: the stand-in server is started afresh (seeded store) before each test, and the app runs under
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
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FFXPrefs", Context.MODE_PRIVATE);
        setStatic(FFXSharedPreferences.class, "mSharedPreferences", prefs);
        setStatic(FFXSharedPreferences.class, "mEditor", prefs.edit());
        Field listeners = FFXUser.class.getDeclaredField("userDataChangedListenerList");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        setStatic(FFXDialogs.class, "notAuthenticatedDialog", null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void restartStandInServer() throws Exception {
        Object stop = System.getProperties().get("standin.stop");
        if (stop instanceof Runnable) {
            ((Runnable) stop).run();
        }
        StandInServer.start();
        System.getProperties().put("standin.stop", (Runnable) StandInServer::stop);
    }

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
        finishBackgroundWork();
        for (Activity a : new java.util.ArrayList<>(activities)) {
            try {
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
            } catch (RuntimeException e) {
                // a half-built activity may fail in onDestroy; the next test starts afresh anyway
            }
        }
        RuntimeEnvironment.getApplication().onTerminate();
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
        Field field = FFXAsyncRequest.class.getDeclaredField("sExecutor");
        field.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) field.get(null);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the app's background work", () -> requests.getActiveCount() == 0 && tasks.getActiveCount() == 0
                && tasks.getQueue().isEmpty());
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; the app's requests run on worker threads meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for work that has no visible end. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits until a toast with this string resource is shown. */
    protected static void waitForToast(int stringId) {
        String text = RuntimeEnvironment.getApplication().getString(stringId);
        waitFor("toast \"" + text + "\"", () -> ShadowToast.showedToast(text));
    }

    /** Signs in as the login dialog does: the same request, and the session stored as Start stores it. */
    protected static User signIn(String name, String password) throws Exception {
        JSONObject result = FFXApiRequests.getAccessTokenFromDravezaLogin(name, password).getJSONObject("Result");
        User user = new User(result.getJSONObject("user"));
        FFXStreetStyleApp.getUser_2().init(user, result.getString("accessToken"), result.getLong("expires"), password, false);
        FFXStreetStyleApp.getUser_2().setDidLogInBefore(true);
        return user;
    }

    /** Starts MainActivity with the intent that Start sends after a login. */
    protected static Activity startMain(String container) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                net.draveza.activities.MainActivity.class).putExtra("Container", container);
        return Robolectric.buildActivity(net.draveza.activities.MainActivity.class, intent).setup().get();
    }

    protected static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
