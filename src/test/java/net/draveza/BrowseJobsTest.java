/*
 * Covers moving through the app once a user is in: the drawer and back key, the outfit lists and
 * their filters, the activity feed's links, the gallery, the fragment back stack and the sync run
 * after start. Tests either sign in directly or stay logged out, start MainActivity, and then
 * click drawer items, menu items and feed links. They read results back through MainActivity's
 * fragment manager, the current fragment's views, the grid and gallery adapters, and the local
 * databases. The expected id lists are the server's fixed orderings of its seeded outfits. Screen
 * work that is driven by time, such as the drawer slide and the gallery animations, is moved on by
 * advancing the main looper's clock rather than by waiting.
 */
package net.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.draveza.activities.MainActivity;
import net.draveza.adapter.GalleryPagerAdapter;
import net.draveza.adapter.OutfitStaggedGridViewAdapter;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequests;
import net.draveza.databases.DatabaseHandler;
import net.draveza.fragments.ActivityFeed;
import net.draveza.fragments.BaseFragment;
import net.draveza.fragments.Discover;
import net.draveza.fragments.Gallery;
import net.draveza.fragments.OutfitOverview;
import net.draveza.fragments.Profile;
import net.draveza.fragments.UserInterests;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.helper.StringHelper;
import net.draveza.managers.FFXFragmentManager;
import net.draveza.managers.NotificationManager;
import net.draveza.objects.Outfit;
import net.draveza.utils.Jump;
import net.draveza.utils.Updater;
import net.draveza.views.ZoomImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Navigating, the outfit lists, the activity feed, the gallery and the sync after start. */
public class BrowseJobsTest extends AppTestCase {

    private static FFXFragmentManager fragments(Activity main) {
        return ((MainActivity) main).getFFXFragmentManger();
    }

    private static View view(Activity main, int id) {
        return current(main).getView().findViewById(id);
    }

    private static OutfitStaggedGridViewAdapter grid(Activity main) {
        // The grid is looked up in the current fragment's view, so it belongs to whatever list is
        // on top.
        PullToRefreshGridView gv = (PullToRefreshGridView) view(main, R.id.outfit_gv);
        ListAdapter a = gv.getRefreshableView().getAdapter();
        // The grid may hand back a wrapping adapter, so the outfit adapter is unwrapped when
        // needed.
        return (OutfitStaggedGridViewAdapter) (a instanceof WrapperListAdapter ? ((WrapperListAdapter) a).getWrappedAdapter() : a);
    }

    private static List<Integer> ids(List<Outfit> outfits) {
        // Keeps the list's order, so a test can compare exact orderings.
        List<Integer> ids = new ArrayList<>();
        for (Outfit o : outfits) {
            ids.add(o.getId());
        }
        return ids;
    }

    /** Opens a drawer item and waits until its grid has this many outfits. */
    private static List<Integer> openList(Activity main, int item, int expected) {
        main.findViewById(item).performClick();
        return waitForGrid(main, expected);
    }

    private static List<Integer> waitForGrid(Activity main, int expected) {
        // All three must hold: the top fragment is a list, it has the expected count, and no
        // further page is being fetched.
        waitFor(expected + " outfits", () -> current(main) instanceof OutfitOverview && grid(main).getCount() == expected
                && !grid(main).isLoadingInProgress());
        return ids(grid(main).getOutfits());
    }

    /** Opens the filter menu of the list on top and picks the option with this id (API filter number << 8). */
    private static void filter(Activity main, int option) {
        shadowOf(main).clickMenuItem(R.id.menu_item_filter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks the filter dialog opened, and after the pick that it closed itself.
        assertTrue(dialog.isShowing());
        dialog.findViewById(option).performClick();
        assertFalse(dialog.isShowing());
    }

    private static GalleryPagerAdapter pager(Activity main) {
        return (GalleryPagerAdapter) viewPager(main).getAdapter();
    }

    private static ViewPager viewPager(Activity main) {
        return (ViewPager) view(main, R.id.outfit_vp);
    }

    private static Outfit shown(Activity main) {
        // The current item goes through getRealPosition before indexing the outfit list, rather
        // than being used as an index directly.
        return pager(main).getOutfit(pager(main).getRealPosition(viewPager(main).getCurrentItem()));
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs the messages that fall due, without
        // sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Plays the screen's frames for the drawer's slide, which advances only as it is drawn. */
    private static void slide(DrawerLayout drawer) {
        // 40 frames of 16 ms give about 640 ms of slide, with computeScroll called for each frame
        // because nothing is actually drawn.
        for (int i = 0; i < 40; i++) {
            idle(16);
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerItemsBackKeyAndExit() throws Exception {
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View menu = main.findViewById(R.id.left_drawer);
        assertTrue(current(main) instanceof ActivityFeed);
        // The home item opens the drawer.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(menu));
        // Back closes the open drawer first and leaves the single feed fragment on the stack.
        main.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(menu));
        assertEquals(1, fragments(main).getFragmentStack().size());

        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        slide(drawer);
        // The drawer item closes the drawer and pushes the new-outfits list, whose title replaces
        // the feed's.
        main.findViewById(R.id.drawerNewOutfitsLL).performClick();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(menu));
        assertTrue(current(main) instanceof OutfitOverview);
        assertEquals(main.getString(R.string.popupmenu_newoutfits), main.getActionBar().getTitle());
        // Back pops the list, and the feed's title returns.
        main.onBackPressed();
        assertTrue(current(main) instanceof ActivityFeed);
        assertEquals(main.getString(R.string.menu_friend_stream), main.getActionBar().getTitle());

        // The first back on the last screen only shows a toast; the second finishes and broadcasts
        // the close-app action.
        main.onBackPressed();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.click_again_to_exit)));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("net.draveza.ACTION_CLOSE_APP", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void recreatedMainActivityFinishesItself() throws Exception {
        signIn("anna.style", "secret123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("Container", "Activities");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // A MainActivity rebuilt by recreate finishes itself instead of staying open.
        assertTrue(controller.recreate().get().isFinishing());
    }

    @Test
    public void curatedListsAndTheirFilter() {
        Activity main = startMain("Activities");
        // Each drawer list is checked against its known count, and the top and daily lists against
        // their exact order.
        assertEquals(14, openList(main, R.id.drawerNewOutfitsLL, 14).size());
        assertEquals(List.of(101, 108, 113), openList(main, R.id.drawerTopOutfitsLL, 3));
        // Filter option 4 on the top list widens it from 3 to 7 outfits.
        filter(main, 4 << 8);
        assertEquals(7, waitForGrid(main, 7).size());
        assertEquals(List.of(101, 113), openList(main, R.id.drawerOutfitsOfTheDayLL, 2));
        assertEquals(2, openList(main, R.id.drawerOutfitsOfTheWeekLL, 2).size());
        // The user picture in the list's header opens a profile.
        view(main, R.id.user_webiv).performClick();
        assertTrue(current(main) instanceof Profile);
    }

    @Test
    public void outfitsFromFriendsAndTheEmptyPanel() throws Exception {
        // A seeded account without friends, so the friends list first shows its empty panel.
        signIn("ben.new", "secret123");
        Activity main = startMain("Activities");
        main.findViewById(R.id.drawerOutfitsFromFriendsLL).performClick();
        ViewFlipper flipper = (ViewFlipper) view(main, R.id.view_flipper);
        waitFor("no followers panel", () -> flipper.getDisplayedChild() == OutfitOverview.POS_NO_FOLLOWERS);

        // Changes the relation on the server; the refresh button then loads that user's three
        // outfits.
        FFXApiRequests.setFriendStatus(3, "1");
        view(main, R.id.no_followers_refresh__iv).performClick();
        assertEquals(List.of(108, 109, 110), waitForGrid(main, 3));
        assertEquals(OutfitOverview.POS_OUTFIT_CONTENT, flipper.getDisplayedChild());

        // Undoes the change, so the next refresh brings the empty panel back, whose button opens
        // Discover.
        FFXApiRequests.setFriendStatus(3, "0");
        view(main, R.id.no_followers_refresh__iv).performClick();
        waitFor("no followers panel", () -> flipper.getDisplayedChild() == OutfitOverview.POS_NO_FOLLOWERS);
        view(main, R.id.no_followers_find_people_btn).performClick();
        assertTrue(current(main) instanceof Discover);
    }

    @Test
    public void activityFeedLinksOpenProfileAndGallery() throws Exception {
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        WebView web = ((PullToRefreshWebView) main.findViewById(R.id.webview)).getRefreshableView();
        // The feed's URL is set on a worker result, so the test waits until one has been loaded.
        waitFor("feed page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://draveza.net.test/en/profile?webview=1&mobile=1"));
        // The feed page authenticates by the access token in its URL.
        assertTrue(url.contains("accessToken=" + FFXStreetStyleApp.getUser_2().getAccessToken()));

        String page;
        // Robolectric's WebView does not load pages, so the test fetches the HTML itself to find
        // the links the feed offers.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> links = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        while (m.find()) {
            // HTML escapes & in attribute values, so links are unescaped before they are passed to
            // the WebView client.
            links.add(m.group(1).replace("&amp;", "&"));
        }
        String userLink = links.stream().filter(l -> l.contains("/user/marco.street")).findFirst().get();
        String outfitLink = links.stream().filter(l -> l.contains("/outfit/108?")).findFirst().get();

        // true means the app handled the link itself; here a user link opens that profile.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, userLink));
        assertTrue(current(main) instanceof Profile);
        assertEquals(StringHelper.getProfileUserTitle("marco.street"), main.getActionBar().getTitle());
        // Pops the profile so the next link is opened from the feed.
        main.onBackPressed();

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outfitLink));
        assertTrue(current(main) instanceof Gallery);
        // The gallery loads asynchronously and must settle on the linked outfit. Its list is that
        // user's outfits in order.
        waitFor("outfit 108 shown", () -> pager(main) != null && shown(main) != null && shown(main).getId() == 108);
        assertEquals(List.of(108, 109, 110), ids(pager(main).getOutfits()));
    }

    @Test
    public void galleryFromTheGrid() throws Exception {
        Activity main = startMain("Activities");
        // The third grid entry, index 2, is outfit 113 in the newest-first order.
        assertEquals(113, (int) openList(main, R.id.drawerNewOutfitsLL, 14).get(2));
        PullToRefreshGridView gv = (PullToRefreshGridView) view(main, R.id.outfit_gv);
        // Position 2 and row id 113, as a tap on that grid cell would pass them.
        gv.getRefreshableView().performItemClick(null, 2, 113);
        assertTrue(current(main) instanceof Gallery);
        waitFor("outfit 113 shown", () -> shown(main) != null && shown(main).getId() == 113);
        View overlay = view(main, R.id.profile_area_ll);
        assertEquals("sofia.chic", ((TextView) view(main, R.id.profile_name_tv)).getText().toString());
        // The boost icon is visible only for the boosted outfit.
        assertEquals(View.VISIBLE, view(main, R.id.boost_icon_ib).getVisibility());
        // The view is counted by an asynchronous request, so the count is polled. A failed fetch
        // counts as not yet and is retried.
        waitFor("sponsored view counted", () -> {
            try {
                return FFXApiRequests.getOutfit(113).getJSONObject("Result").getInt("views") == 1;
            } catch (Exception e) {
                return false;
            }
        });

        // Page 3 holds outfit 102, the fourth in newest-first order, which is not boosted, so its
        // icon is hidden.
        viewPager(main).setCurrentItem(3);
        idle(1000);
        assertEquals(102, (int) shown(main).getId());
        assertEquals("marco.street", ((TextView) view(main, R.id.profile_name_tv)).getText().toString());
        assertEquals(View.INVISIBLE, view(main, R.id.boost_icon_ib).getVisibility());

        ZoomImageView photo = findZoom(viewPager(main));
        long t = android.os.SystemClock.uptimeMillis();
        // A down and up 50 ms apart at the same point make a tap, which hides the profile overlay.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(1000);
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        waitFor("action bar hidden", () -> {
            // The clock advances inside the condition on each pass, because the action bar hides
            // on a delay.
            idle(300);
            return !main.getActionBar().isShowing();
        });
        // Back leaves the gallery and brings the action bar back.
        main.onBackPressed();
        idle(1000);
        assertTrue(current(main) instanceof OutfitOverview);
        assertTrue(main.getActionBar().isShowing());
    }

    private static ZoomImageView findZoom(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // isShown excludes photos on pager pages that exist but are not visible, so the one on
            // screen is found.
            if (child instanceof ZoomImageView && child.isShown()) {
                return (ZoomImageView) child;
            }
            if (child instanceof ViewGroup) {
                ZoomImageView z = findZoom((ViewGroup) child);
                if (z != null) {
                    return z;
                }
            }
        }
        return null;
    }

    @Test
    public void syncAfterStartFillsTheLocalDatabases() throws Exception {
        signIn("anna.style", "secret123");
        // A stale local name; the drawer showing the server's name proves the sync after start
        // refreshed the user.
        FFXStreetStyleApp.getUser_2().setName("anna.old");
        Activity main = startMain("Activities");
        waitFor("drawer name", () -> "anna.style".equals(text(main, R.id.user_name_tv)));
        // The seeded relations and favourites must reach the local databases with these values.
        waitFor("relations", () -> DatabaseHandler.getUserRelationDatabase().getUserStatus(2) == 3
                && DatabaseHandler.getUserRelationDatabase().getUserStatus(3) == 1);
        waitFor("favs", () -> DatabaseHandler.getOutfitFavDatabase().getFavStatus(101) == 1
                && DatabaseHandler.getOutfitFavDatabase().getFavStatus(113) == 1);
        // Read without waiting, because the favourites waitFor above has already seen the sync
        // finish.
        assertEquals(2, DatabaseHandler.getOutfitFavDatabase().getFavStatus(102));
        waitFor("notifications", () -> NotificationManager.getNotifications().size() == 3);
    }

    /**
     * The server's order of all 14 seeded outfits, newest first.
     */
    private static final List<Integer> NEWEST_FIRST = List.of(101, 108, 113, 102, 111, 103, 109, 104, 114, 105, 112, 106, 110, 107);

    @Test
    public void gridAndGalleryPageOnWithOffsets() {
        Activity main = startMain("Activities");
        // Builds a query for five outfits per page starting at offset 0, so the 14 outfits span
        // three pages: offsets 0, 5 and 10.
        String fivePerPage = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(new HashMap<String, String>(), 5, 0,
                false, null, true), true);
        Bundle args = new Bundle();
        args.putString("queryStringWithoutOffset", fivePerPage);
        // Reaching 14 outfits proves the grid fetched all three pages and kept the order across
        // them.
        Jump.intoOutfitOverview(args, "five");
        assertEquals(NEWEST_FIRST, waitForGrid(main, 14));

        Jump.intoGallery(fivePerPage, null, null, null, null, null, "five", null);
        for (int i = 1; i < 14; i++) {
            int page = i;
            // The pager only holds outfits up to the last page it has loaded, so it moves to item
            // i only once more than i outfits exist.
            waitFor("page " + i, () -> pager(main) != null && pager(main).getOutfits().size() > page);
            viewPager(main).setCurrentItem(i);
        }
        assertEquals(NEWEST_FIRST, ids(pager(main).getOutfits()));
    }

    @Test
    public void filterChoicesOfNewAndTopLists() {
        Activity main = startMain("Activities");
        openList(main, R.id.drawerNewOutfitsLL, 14);
        // Filter option 2 leaves 11 of the 14 new outfits and drops these three.
        filter(main, 2 << 8);
        List<Integer> genuine = waitForGrid(main, 11);
        assertFalse(genuine.contains(111) || genuine.contains(112) || genuine.contains(114));

        openList(main, R.id.drawerTopOutfitsLL, 3);
        // On the top list, option 5 gives 11 outfits and option 6 gives all 14, with the three top
        // outfits still first.
        filter(main, 5 << 8);
        waitForGrid(main, 11);
        filter(main, 6 << 8);
        assertEquals(List.of(101, 108, 113), waitForGrid(main, 14).subList(0, 3));

        openList(main, R.id.drawerOutfitsOfTheDayLL, 2);
        RoboMenu menu = new RoboMenu(main);
        // Builds the daily list's menu directly, because its filter item is only hidden, not left
        // out.
        current(main).onCreateOptionsMenu(menu, main.getMenuInflater());
        assertFalse(menu.findItem(R.id.menu_item_filter).isVisible());
    }

    @Test
    public void backStackKeepsAtMostFiveFragmentsAndTheInterestsAtTheBottom() throws Exception {
        signIn("ben.new", "secret123");
        // Starts on the interests screen, which the back stack keeps at its bottom.
        Activity main = startMain("UserInterests");
        int[] lists = {R.id.drawerNewOutfitsLL, R.id.drawerTopOutfitsLL, R.id.drawerOutfitsOfTheDayLL,
            R.id.drawerOutfitsOfTheWeekLL, R.id.drawerOutfitsFromFriendsLL};
        List<BaseFragment> opened = new ArrayList<>();
        for (int item : lists) {
            main.findViewById(item).performClick();
            opened.add(current(main));
        }
        // Interests plus five lists makes six, over the cap of five, so the oldest list above the
        // interests is dropped. Clicking the current list again adds nothing.
        main.findViewById(R.id.drawerOutfitsFromFriendsLL).performClick();
        List<BaseFragment> stack = fragments(main).getFragmentStack();
        assertEquals(5, stack.size());
        assertTrue(stack.get(0) instanceof UserInterests);
        assertEquals(opened.subList(1, 5), stack.subList(1, 5));
        // Four backs pass the four lists kept and return to the interests.
        for (int i = 0; i < 4; i++) {
            main.onBackPressed();
        }
        assertTrue(current(main) instanceof UserInterests);
    }

    @Test
    public void feedRoutingDropsForeignLinksAndOpensFriendSelection() throws Exception {
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        WebView web = ((PullToRefreshWebView) main.findViewById(R.id.webview)).getRefreshableView();
        // A foreign host, the bare site and a user path without a name are all taken by the app,
        // but none opens a screen, so the stack stays at one fragment.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/en/user/marco.street"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://draveza.net.test"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://draveza.net.test/en/user"));
        assertEquals(1, fragments(main).getFragmentStack().size());
        // An outfit link whose query selects friends opens the gallery over that selection, which
        // holds 10 outfits.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://draveza.net.test/en/outfit/110?x=%7B%22selection%22%3A%22friends%22%7D"));
        assertTrue(current(main) instanceof Gallery);
        waitFor("outfit 110 shown", () -> pager(main) != null && shown(main) != null && shown(main).getId() == 110);
        assertEquals(10, pager(main).getOutfits().size());
    }

    @Test
    public void syncRunsAtMostHourly() throws Exception {
        signIn("anna.style", "secret123");
        startMain("Activities");
        waitFor("relations", () -> DatabaseHandler.getUserRelationDatabase().getUserStatus(3) == 1);
        // Right after the start sync, too little time has passed for another update.
        assertFalse(Updater.updateUserRelationsIfItsTime());
        FFXApiRequests.setFriendStatus(4, "1");
        // 3,700,000 ms is about 61.7 minutes, just over the hour of 3,600,000 ms, so the next call
        // runs the update.
        FFXSharedPreferences.saveLong("LastTimeThatUserRelationsWereUpdated", System.currentTimeMillis() - 3700000L);
        assertTrue(Updater.updateUserRelationsIfItsTime());
        // The relation changed on the server before the update reaches the local database.
        waitFor("relation to tom", () -> DatabaseHandler.getUserRelationDatabase().getUserStatus(4) == 1);
    }
}
