/*
 * Exercises the notification features end to end: the unread badge and notification grid in
 * MainActivity, the notification settings inside Preferences, GCM registration around login and
 * logout, push broadcasts handled by GCMHandlerService, and the path routing of
 * NotificationHandler.handleNotification. Tests drive the UI through Robolectric and then check
 * the result both on screen and on StandInServer, read back through FFXApiRequests. The helpers at
 * the end build GCM push intents, run the services those pushes start, draw a pull-to-refresh
 * gesture and look up single fields of the server's notification history. Some tests stop
 * StandInServer partway through to force the app's error paths, so the order of steps inside a
 * test matters.
 */
package net.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import net.draveza.activities.MainActivity;
import net.draveza.activities.Preferences;
import net.draveza.activities.Start;
import net.draveza.api.FFXApiRequests;
import net.draveza.databases.DatabaseHandler;
import net.draveza.fragments.Notifications;
import net.draveza.fragments.OutfitComments;
import net.draveza.fragments.Profile;
import net.draveza.managers.NotificationManager;
import net.draveza.notification.NotificationHandler;
import net.draveza.objects.Notification;
import net.draveza.preferencefragments.PreferenceNotifications;
import net.draveza.services.GCMHandlerService;
import net.draveza.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Notifications and push. */
public class NotifyJobsTest extends AppTestCase {

    @Test
    public void bellShowsUnreadCountListsAndOpensItem() throws Exception {
        // This account's server history holds three notifications, and exactly one of them is
        // unread, so the badge must read "1".
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        waitFor("unread badge 1", () -> "1".equals(text(main, R.id.notification_unread_count_tv)));

        shadowOf(main).clickMenuItem(R.id.menu_item_notifications);
        waitFor("notifications screen", () -> lastFragment(main) instanceof Notifications);
        // Opening the screen hides the badge with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.notification_unread_count_tv).getVisibility());
        StaggeredGridView grid = ((PullToRefreshGridView) main.findViewById(R.id.notification_lv)).getRefreshableView();
        waitFor("three notifications", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // The comment notification is found by its path key rather than by a fixed index; position
        // returns -1 if no item has that key, and getItem would then fail.
        int comment = position(grid, "outfit/comments");
        int commentId = ((Notification) grid.getAdapter().getItem(comment)).getId();
        // Showing the list is enough to mark the item read on the server, before any tap.
        waitFor("read on the server", () -> field(commentId, "read"));

        // The click only records the intent it starts; the extras name the container type, the
        // outfit id (114) and the comment id (204) taken from the notification's path.
        grid.performItemClick(null, comment, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("ContainerTypeOutfitComments", open.getStringExtra("Container"));
        assertEquals(114, open.getIntExtra("outfit_id", 0));
        assertEquals(204, open.getIntExtra("CommentId", 0));
        // Building MainActivity from the recorded intent proves that those extras really land on
        // OutfitComments.
        Activity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(lastFragment(opened) instanceof OutfitComments);
        // "opened" is a separate server flag from "read" and flips only once the target screen has
        // been shown.
        waitFor("opened on the server", () -> field(commentId, "opened"));
    }

    @Test
    public void notificationsScreenShowsEmptyTextErrorForUnroutableItemAndRefreshes() throws Exception {
        // This account starts with no notifications, so the empty-state text must appear.
        signIn("ben.new", "secret123");
        Activity main = startMain("Activities");
        settle(300);
        shadowOf(main).clickMenuItem(R.id.menu_item_notifications);
        waitFor("empty text", () -> main.findViewById(R.id.no_notifications_yet_tv) != null
                && main.findViewById(R.id.no_notifications_yet_tv).getVisibility() == View.VISIBLE);

        // The item is added only to the local NotificationManager and never to the server, and its
        // "shop" path has no route, so a tap on it can open nothing.
        NotificationManager.addNotification(new Notification(new JSONObject(
                "{\"Id\":77,\"name\":\"New feature\",\"payload\":{\"path\":{\"shop\":[5]}}}")));
        // Leaving the screen and opening it again rebuilds the grid from NotificationManager, so
        // the added item shows up.
        main.onBackPressed();
        shadowOf(main).clickMenuItem(R.id.menu_item_notifications);
        StaggeredGridView grid = ((PullToRefreshGridView) main.findViewById(R.id.notification_lv)).getRefreshableView();
        waitFor("one item", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        // An unroutable item starts no activity and shows only the general error toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        waitForToast(R.string.general_error);

        // The pull reloads the list from the server, which does not know id 77, so the list goes
        // back to empty.
        pull(main.findViewById(R.id.notification_lv));
        waitFor("reloaded from the server", () -> grid.getAdapter().getCount() == 0
                && main.findViewById(R.id.no_notifications_yet_tv).getVisibility() == View.VISIBLE);
        // The local list was replaced by the server's list, not merged with it.
        assertTrue(NotificationManager.getNotifications().isEmpty());
    }

    @Test
    public void notificationSettingsLoadToggleAndFlipBackOnError() throws Exception {
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        Preferences prefs = Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Preferences shows headers; the one whose fragment class is PreferenceNotifications is
        // clicked to open the notification settings.
        for (int i = 0; i < prefs.getListAdapter().getCount(); i++) {
            if (PreferenceNotifications.class.getName().equals(((PreferenceActivity.Header) prefs.getListAdapter().getItem(i)).fragment)) {
                prefs.getListView().performItemClick(null, i, 0);
            }
        }
        waitFor("notification settings", () -> prefs.findViewById(R.id.notification_lv) != null);
        ListView list = ((PullToRefreshListView) prefs.findViewById(R.id.notification_lv)).getRefreshableView();
        // switches walks the whole list view tree, because each Switch sits inside a row layout.
        waitFor("setting switches", () -> switches(list).size() == 3);

        // The first switch corresponds to the server setting with Id 11, which the next wait
        // checks. It starts checked.
        Switch follow = switches(list).get(0);
        assertTrue(follow.isChecked());
        follow.performClick();
        waitFor("switched off on the server", () -> !settingOnServer(11));

        // With the server down, the next toggle fails; the app must show the error toast and put
        // the switch back.
        StandInServer.stop();
        switches(list).get(1).performClick();
        waitFor("error toast", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Due to an error your change was not stored"));
        waitFor("switch flipped back", () -> switches(list).get(1).isChecked());
        // The first switch keeps the change that did reach the server.
        assertFalse(switches(list).get(0).isChecked());
    }

    @Test
    public void registersForPushAfterLoginAndUnregistersOnLogout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("anna.style", "secret123");
        startMain("Activities");
        // A registration id exists locally as soon as the main screen has started.
        String regId = GCMRegistrar.getRegistrationId(app);
        assertNotNull(regId);
        // Running the started GCMHandlerService sends the id to the server, which then stores it
        // as user 1's push token.
        runGcmService();
        waitFor("registered on server", () -> GCMRegistrar.isRegisteredOnServer(app));
        assertEquals(regId, StandInServer.pushToken(1));

        // Start opened with the "Logout" extra logs out: the local registration id is cleared and
        // the server drops the token, and the service run that follows records the device as
        // unregistered.
        Intent logout = new Intent(app, Start.class).putExtra("Logout", true);
        Robolectric.buildActivity(Start.class, logout).setup();
        waitFor("logged out", () -> GCMRegistrar.getRegistrationId(app) == null);
        assertNull(StandInServer.pushToken(1));
        runGcmService();
        waitFor("unregistered", () -> !GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void pushIsStoredShownAndOpensItsTarget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        waitFor("unread badge 1", () -> "1".equals(text(main, R.id.notification_unread_count_tv)));
        // Keeps the last history entry whose path has a "user" key; if there is none, note stays
        // null and getInt below throws.
        JSONObject note = null;
        for (int i = 0; i < history().length(); i++) {
            note = history().getJSONObject(i).getJSONObject("payload").getJSONObject("path").has("user") ? history().getJSONObject(i) : note;
        }
        int id = note.getInt("Id");
        // The push reuses the history entry's id, its payload and its name as "message", which
        // replaces push's default "hello".
        app.sendBroadcast(push("" + id, note.getJSONObject("payload").toString()).putExtra("message", note.getString("name")));
        runGcmService();

        android.app.NotificationManager statusBar = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one status-bar entry is expected, posted under the notification id, with the
        // name as its text and the app name as its title.
        waitFor("status-bar entry", () -> shadowOf(statusBar).size() == 1);
        android.app.Notification entry = shadowOf(statusBar).getNotification(id);
        assertEquals(note.getString("name"), shadowOf(entry).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(entry).getContentTitle().toString());
        // The push is stored locally as unread, so the badge goes from 1 to 2.
        assertFalse(DatabaseHandler.getNotificationDatabase().getNotification(id).isRead());
        waitFor("unread badge 2", () -> "2".equals(text(main, R.id.notification_unread_count_tv)));

        // The saved intent of contentIntent is what a tap on the status-bar entry would send;
        // building MainActivity from it opens the profile of user 2.
        Intent tap = shadowOf(entry.contentIntent).getSavedIntent();
        Activity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(lastFragment(opened) instanceof Profile);
        assertEquals(2, tap.getIntExtra("user", 0));
        waitFor("opened on the server", () -> field(id, "opened"));
    }

    @Test
    public void pushWithoutRouteOrWithBadDataIsDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("anna.style", "secret123");
        // Each broadcast is invalid in a different way: a non-numeric id, a payload that is not
        // JSON, a path with no route, an "outfit/comments" path holding only an outfit id, and,
        // below, no payload extra at all.
        app.sendBroadcast(push("x1", "{\"path\":{\"user\":[2]}}"));
        app.sendBroadcast(push("31", "{bad"));
        app.sendBroadcast(push("32", "{\"path\":{\"shop\":[5]}}"));
        app.sendBroadcast(push("33", "{\"path\":{\"outfit/comments\":[114]}}"));
        Intent noPayload = push("34", "");
        // push always puts a "payload" extra, so it has to be removed here to test the missing
        // case.
        noPayload.removeExtra("payload");
        app.sendBroadcast(noPayload);
        runGcmService();
        // None of the five may reach the status bar or the notification database.
        assertEquals(0, shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertTrue(DatabaseHandler.getNotificationDatabase().getNotifications().isEmpty());
    }

    @Test
    public void pathsRouteToTheirScreens() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // With two ids under "user/followers", the second one (9) becomes the profile user, and no
        // ProfileTab is set.
        Intent followers = NotificationHandler.handleNotification(c, note(1, "{\"user/followers\":[1,9]}"), false);
        assertEquals("ContainerTypeProfile", followers.getStringExtra("Container"));
        assertEquals(9, followers.getIntExtra("user", 0));
        assertFalse(followers.hasExtra("ProfileTab"));
        Intent following = NotificationHandler.handleNotification(c, note(2, "{\"user/following\":[1]}"), false);
        assertEquals(1, following.getIntExtra("user", 0));
        // "user/following" selects ProfileTab 3, and "user/favs" selects tab 1.
        assertEquals(3, following.getIntExtra("ProfileTab", 0));
        assertEquals(1, NotificationHandler.handleNotification(c, note(3, "{\"user/favs\":[4]}"), false).getIntExtra("ProfileTab", 0));
        // When both "user" and "user/outfits" are present, the id under "user" (2) is used.
        assertEquals(2, NotificationHandler.handleNotification(c, note(4, "{\"user\":[2],\"user/outfits\":[3]}"), false)
                .getIntExtra("user", 0));

        // The "outfits/outfit" array holds a filter object followed by the outfit id as a string.
        // This becomes a gallery query with filter[user_id]=3, which is URL-encoded and so decoded
        // before the check, plus a focused outfit of 114 as an int.
        Intent gallery = NotificationHandler.handleNotification(c, note(5, "{\"outfits/outfit\":[{\"user_id\":\"3\"},\"114\"]}"), false);
        assertEquals("ContainerTypeGallery", gallery.getStringExtra("Container"));
        assertTrue(java.net.URLDecoder.decode(gallery.getStringExtra("queryStringWithoutOffset"), "UTF-8").contains("filter[user_id]=3"));
        assertEquals(114, gallery.getIntExtra("FocusedOutfit", 0));
        assertEquals(5, gallery.getIntExtra("NotificationId", 0));
        // A routable notification is also written to the notification database.
        assertNotNull(DatabaseHandler.getNotificationDatabase().getNotification(5));

        // Returns null for an outfit path without an outfit id, for a comments path with one id
        // where opening comments takes two (compare [108,203] in OutfitJobsTest), and for an
        // unknown key; the unroutable id 8 is not stored.
        assertNull(NotificationHandler.handleNotification(c, note(6, "{\"outfits/outfit\":[{\"user_id\":\"3\"}]}"), false));
        assertNull(NotificationHandler.handleNotification(c, note(7, "{\"outfit/comments\":[114]}"), false));
        assertNull(NotificationHandler.handleNotification(c, note(8, "{\"settings\":[1]}"), false));
        assertNull(DatabaseHandler.getNotificationDatabase().getNotification(8));
    }

    /**
     * Wraps a path JSON in the notification shape the server uses: Id, name "n"+id, and
     * payload.path.
     */
    private static Notification note(int id, String path) throws Exception {
        return new Notification(new JSONObject().put("Id", id).put("name", "n" + id)
                .put("payload", new JSONObject().put("path", new JSONObject(path))));
    }

    /** Runs the services that the GCM receiver started, one after another, as the phone would. */
    private static void runGcmService() {
        // Idling the main looper delivers the pending broadcasts to the GCM receiver, which queues
        // the service starts read below.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // At least one service start is required; the loop then drains the queue in order.
        assertNotNull("no GCM service start", started);
        for (; started != null; started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            assertEquals(GCMHandlerService.class.getName(), started.getComponent().getClassName());
            // Start flags 0 and start id 1. The service is waited on until it stops itself,
            // meaning its intent has been handled, before the next start is taken.
            GCMHandlerService service = Robolectric.buildService(GCMHandlerService.class, started).create().startCommand(0, 1).get();
            waitFor("GCM intent handled", () -> shadowOf(service).isStoppedBySelf());
        }
    }

    /** A finger drawn down the view from its top, as a pull to refresh. */
    private static void pull(View view) {
        // Every event shares the down time t. The finger stays at x=100 and moves from y=50 to
        // y=750 in 30-pixel steps, which gives 24 move events (60, 90, … 750) before the release.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 750; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 750, 0));
    }

    /** A GCM message as Google's servers deliver it to the app. */
    private static Intent push(String id, String payload) {
        // The package is set and the package name is added as a category, so the broadcast goes
        // only to this app's receiver.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg).addCategory(pkg)
                .putExtra("id", id).putExtra("message", "hello").putExtra("payload", payload);
    }

    private static JSONArray history() throws Exception {
        // Fetches the first 30 history entries from offset 0; every call asks the server again.
        return FFXApiRequests.getNotificationHistory(30, 0, false).getJSONObject("Result").getJSONArray("ResultSet");
    }

    /**
     * Looks up one boolean field of a history entry by its id. It throws AssertionError when the
     * id is missing, and wraps any other failure, such as a JSON or request error, in
     * AssertionError as well.
     */
    private static boolean field(int id, String name) {
        try {
            for (int i = 0; i < history().length(); i++) {
                if (history().getJSONObject(i).getInt("Id") == id) {
                    return history().getJSONObject(i).getBoolean(name);
                }
            }
            throw new AssertionError("no notification " + id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean settingOnServer(int id) {
        String groups = FFXApiRequests.getNotificationSettings(false).toString();
        // The settings are matched as text. For id 11 the regex needs "Id":11, followed by
        // "enabled":true inside the same object, because [^}]* cannot cross a closing brace. The
        // comma after the id keeps 11 from matching 110.
        return groups.matches(".*\"Id\":" + id + ",[^}]*\"enabled\":true.*");
    }

    private static int position(StaggeredGridView grid, String path) {
        // Returns the first grid position whose path has the given key, or -1.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Notification) grid.getAdapter().getItem(i)).getPath().has(path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects the Switch views depth-first, in child order, so index 0 is the first switch in the
     * layout.
     */
    private static List<Switch> switches(ViewGroup group) {
        List<Switch> found = new java.util.ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Switch) {
                found.add((Switch) child);
            } else if (child instanceof ViewGroup) {
                found.addAll(switches((ViewGroup) child));
            }
        }
        return found;
    }
}
