/*
 * Tests Facebook login, profiles, following, interest lists, Discover, the friend finder and
 * profile picture upload by driving Start and MainActivity under Robolectric, with StandInServer
 * answering the API. Helpers read the grid of the current fragment, search dialog views for text,
 * and poll until server or local database state matches. facebookLogsIn must run before a Facebook
 * button is clicked, so the app finds an open SDK session. Following someone starts
 * UpdateFriendStatusService, which these tests run by hand through runStartedServices before
 * waiting for counts on the server.
 */
package net.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.draveza.activities.MainActivity;
import net.draveza.activities.Start;
import net.draveza.adapter.UserAdapter;
import net.draveza.api.FFXApiRequests;
import net.draveza.databases.DatabaseHandler;
import net.draveza.fragments.Discover;
import net.draveza.fragments.FriendFinder;
import net.draveza.fragments.OutfitOverview;
import net.draveza.fragments.Profile;
import net.draveza.fragments.Search;
import net.draveza.fragments.Users;
import net.draveza.services.UpdateFriendStatusService;
import net.draveza.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Facebook login, profiles, following, interests, discover, friend finder, profile picture. */
public class SocialJobsTest extends AppTestCase {

    /** Plays Facebook: opens the SDK's session with a token the stand-in server links to a user. */
    private static void facebookLogsIn(String token) {
        // Clears any earlier session so the next call opens a fresh one with this token instead of
        // keeping a previous test's session.
        Session.setActiveSession(null);
        // The token expires 3600000 ms, one hour, from now and counts as refreshed now; no
        // permissions and no callback are passed.
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), AccessToken.createFromExistingAccessToken(
                token, new Date(System.currentTimeMillis() + 3600000L), new Date(), AccessTokenSource.TEST_USER, null), null);
    }

    private static Adapter adapter(Activity a, int gridId) {
        // A grid with header views wraps its real adapter in HeaderViewListAdapter, so this
        // unwraps it; callers cast the result to UserAdapter.
        Adapter ad = ((PullToRefreshGridView) current(a).getView().findViewById(gridId)).getRefreshableView().getAdapter();
        return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
    }

    private static List<String> names(Activity a, int gridId) {
        List<String> names = new ArrayList<>();
        Adapter ad = adapter(a, gridId);
        // The null check yields an empty list while the grid has no adapter yet, so waitFor
        // conditions can poll safely.
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            names.add(((UserAdapter) ad).getItem(i).getName());
        }
        return names;
    }

    /**
     * Clicks with a null view and id 0, which is enough to run the grid's item listener for that
     * position.
     */
    private static void tapItem(Activity a, int gridId, int position) {
        ((PullToRefreshGridView) current(a).getView().findViewById(gridId)).getRefreshableView().performItemClick(null, position, 0);
    }

    /** Runs the services the app started, as the host would. */
    private static int runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        int n = 0;
        // Drains every started-service intent. Only UpdateFriendStatusService intents are built
        // and run, and any others are dropped. The count lets tests check how many status updates
        // one tap caused.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(UpdateFriendStatusService.class.getName())) {
                Robolectric.buildService(UpdateFriendStatusService.class, i).create().startCommand(0, 1);
                n++;
            }
        }
        return n;
    }

    /**
     * Reads from the current fragment's view, unlike the base class text helper, so it follows
     * navigation to another profile.
     */
    private static String shown(Activity a, int id) {
        return ((TextView) current(a).getView().findViewById(id)).getText().toString();
    }

    private static boolean hasText(View v, String text) {
        // Checks this view and then its children, depth first; the loop condition ends at once for
        // views that are not ViewGroups.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean dialogShows(String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // A null or dismissed latest dialog counts as not showing, so an alert closed earlier
        // cannot satisfy a later wait.
        return d != null && d.isShowing() && hasText(d.getWindow().getDecorView(), text);
    }

    private static void waitForNames(Activity a, int gridId, List<String> expected) {
        try {
            waitFor("names " + expected, () -> names(a, gridId).equals(expected));
        } catch (AssertionError e) {
            // On timeout, assertEquals replaces waitFor's failure with a message showing the
            // expected and actual lists.
            assertEquals(expected, names(a, gridId));
        }
    }

    private static int relation(int userId) {
        // Returns the raw status code stored locally for that user; tests compare the codes as
        // numbers.
        return DatabaseHandler.getUserRelationDatabase().getUserStatus(userId);
    }

    /** How many users the server has this user following. */
    private static int following(int userId) {
        try {
            // Uses totalResultsAvailable, the server's total, rather than the items in the
            // returned page. Any failure returns -1, which never equals an expected count, so
            // waiting simply continues.
            return FFXApiRequests.getUserFollowings(userId, 30, 0, "name", false).getJSONObject("Result").getInt("totalResultsAvailable");
        } catch (Exception e) {
            return -1;
        }
    }

    private static Activity openProfileViaDrawer() {
        Activity a = startMain("Activities");
        a.findViewById(R.id.profile_section_ll).performClick();
        // The profile opens asynchronously, so callers get the activity only once Profile is the
        // current fragment.
        waitFor("own profile", () -> current(a) instanceof Profile);
        return a;
    }

    @Test
    public void facebookLoginSignsInLinkedUser() throws Exception {
        // The session exists before Start is built, so the login button finds a token linked to an
        // existing user.
        facebookLogsIn("fb-token-sofia");
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(R.id.login_facebook).performClick();
        Intent next = waitForStarted(start);
        // A linked user goes straight to the main activity's activities container, already signed
        // in.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Activities", next.getStringExtra("Container"));
        assertEquals("sofia.chic", FFXStreetStyleApp.getUser_2().getName());
        assertTrue(FFXStreetStyleApp.getUser_2().isLoggedIn());
    }

    @Test
    public void facebookSignUpWithUnknownTokenMakesNewUserWhoPicksInterests() throws Exception {
        facebookLogsIn("fb-token-new-person");
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(R.id.login_facebook).performClick();
        // An unknown token creates a new account that must pick interests first, and its id must
        // be above 7.
        assertEquals("UserInterests", waitForStarted(start).getStringExtra("Container"));
        assertTrue(FFXStreetStyleApp.getUser_2().getId() > 7);
    }

    @Test
    public void facebookLoginServerFailureShowsGeneralError() throws Exception {
        facebookLogsIn("fb-token-sofia");
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        // The server is stopped after Start is built but before the click, so only the login
        // request fails and the user stays signed out.
        StandInServer.stop();
        start.findViewById(R.id.login_facebook).performClick();
        waitForToast(R.string.general_error);
        assertTrue(!FFXStreetStyleApp.getUser_2().isLoggedIn());
    }

    @Test
    public void ownProfileShowsHeaderStylesFavsFollowersAndFollowing() throws Exception {
        signIn("anna.style", "secret123");
        Activity a = openProfileViaDrawer();
        View p = current(a).getView();
        // Waits for the single style before reading the header, since header and styles arrive
        // together.
        waitFor("styles", () -> adapter(a, R.id.view1) != null && adapter(a, R.id.view1).getCount() == 1);
        assertEquals("anna.style", text(a, R.id.profile_username));
        assertEquals("Berlin / Germany", text(a, R.id.profile_userinfo_country_countryname));
        assertEquals("1", text(a, R.id.profile_userinfo_outfitcount_number));
        p.findViewById(R.id.tab_fav).performClick();
        waitFor("fav collections", () -> adapter(a, R.id.view2).getCount() > 0);
        // Opening the first favourite collection shows its outfits, and back must return to the
        // profile.
        tapItem(a, R.id.view2, 0);
        waitFor("collection outfits", () -> current(a) instanceof OutfitOverview);
        a.onBackPressed();
        waitFor("back on profile", () -> current(a) instanceof Profile);
        p.findViewById(R.id.tab_friends).performClick();
        waitFor("followers", () -> names(a, R.id.view3).equals(List.of("marco.street")));
        p.findViewById(R.id.tab_followings).performClick();
        waitFor("following", () -> names(a, R.id.view4).equals(List.of("lena.looks", "marco.street")));
        assertEquals("2", text(a, R.id.profile_userinfo_followings_count));
        p.findViewById(R.id.profile_userinfo_country_countryname).performClick();
        waitFor("country search", () -> current(a) instanceof Search);
        // Tapping the location opens a search whose string combines the country code and the city.
        assertEquals("country_code:DE:city:Berlin", current(a).getArguments().getString("SEARCH_STRING"));
    }

    @Test
    public void emptyProfilePanelsNameOtherUsersAndOfferButtonsOnOwn() throws Exception {
        signIn("ben.new", "secret123");
        Activity a = openProfileViaDrawer();
        ViewFlipper flipper = (ViewFlipper) current(a).getView().findViewById(R.id.flipper);
        // A user with no styles and no followings sees the own-profile empty panels, which offer
        // buttons such as the Discover shortcut.
        waitFor("no styles panel", () -> flipper.getDisplayedChild() == Profile.TAB_STYLES_NONE_ME);
        current(a).getView().findViewById(R.id.tab_followings).performClick();
        waitFor("no followings panel", () -> flipper.getDisplayedChild() == Profile.TAB_FOLLOWINGS_NONE_ME);
        current(a).getView().findViewById(R.id.discover_blogger_btn).performClick();
        waitFor("discover", () -> current(a) instanceof Discover);
        current(a).getView().findViewById(R.id.tabBloggerTopRL).performClick();
        waitFor("top bloggers", () -> names(a, R.id.view2).contains("kai.vintage"));
        tapItem(a, R.id.view2, names(a, R.id.view2).indexOf("kai.vintage"));
        waitFor("kai's profile", () -> current(a) instanceof Profile && "kai.vintage".equals(shown(a, R.id.profile_username)));
        ViewFlipper other = (ViewFlipper) current(a).getView().findViewById(R.id.flipper);
        // Another user's empty profile shows the others variant, with that user's name put into
        // the message.
        waitFor("no styles of kai", () -> other.getDisplayedChild() == Profile.TAB_STYLES_NONE_OTHERS);
        assertEquals(a.getString(R.string.no_outfits_info, "kai.vintage"), shown(a, R.id.no_styles_other_tv));
    }

    @Test
    public void followAndUnfollowFromProfileUpdateServerAndRelations() throws Exception {
        signIn("anna.style", "secret123");
        Activity a = openProfileViaDrawer();
        // Waits until the local relation for user 2 reaches 3 before the button text is read; the
        // same code returns after the user is followed again.
        waitFor("relations synced", () -> relation(2) == 3);
        current(a).getView().findViewById(R.id.tab_friends).performClick();
        waitFor("followers", () -> names(a, R.id.view3).equals(List.of("marco.street")));
        tapItem(a, R.id.view3, 0);
        waitFor("marco's profile", () -> "marco.street".equals(shown(a, R.id.profile_username)));
        View button = current(a).getView().findViewById(R.id.user_follow);
        assertEquals(a.getString(R.string.profile_following), shown(a, R.id.user_follow));
        button.performClick();
        // The button label and the local following count change at once, before the server knows.
        assertEquals(a.getString(R.string.profile_follow), shown(a, R.id.user_follow));
        assertEquals(1, FFXStreetStyleApp.getUser_2().getNumFollowing());
        // The unfollow must start exactly one status service. Running it updates the server count
        // and the local relation code, which becomes 4.
        assertEquals(1, runStartedServices());
        waitFor("unfollowed on server", () -> following(1) == 1);
        assertEquals(4, relation(2));
        // Following again restores the label at once; the server count returns to 2 only after the
        // started service runs.
        button.performClick();
        assertEquals(a.getString(R.string.profile_following), shown(a, R.id.user_follow));
        runStartedServices();
        waitFor("friends again", () -> relation(2) == 3);
        assertEquals(2, following(1));
    }

    @Test
    public void interestsFollowWholeListAndDoneOpensFriendsOutfits() throws Exception {
        signIn("ben.new", "secret123");
        Activity a = startMain("UserInterests");
        android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                current(a).getView().findViewById(R.id.user_lv)).getRefreshableView();
        // Polls until row 1 exists and has its follow-all button, since the interest lists load
        // asynchronously.
        waitFor("interest lists", () -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.follow_all_btn) != null);
        View row = list.getChildAt(1);
        row.findViewById(R.id.follow_all_btn).performClick();
        int started = runStartedServices();
        assertTrue(started > 0);
        // The server's following count for user 7 must equal the number of services started, which
        // ties one service to each followed user.
        waitFor("follows on server", () -> following(7) == started);
        assertEquals(started, FFXStreetStyleApp.getUser_2().getNumFollowing());
        row.findViewById(R.id.follow_all_btn).performClick();
        // A second follow-all on the same list is refused with a toast.
        assertEquals("You follow them already!", ShadowToast.getTextOfLatestToast());
        // Tapping the row rather than its button opens the Users fragment listing that interest
        // list's members in order.
        list.performItemClick(row, 1, 0);
        waitFor("list users", () -> current(a) instanceof Users);
        assertEquals(List.of("marco.street", "lena.looks", "sofia.chic"), names(a, R.id.users_gv));
        a.onBackPressed();
        waitFor("interests again", () -> current(a).getView().findViewById(R.id.done_btn) != null);
        // Done leads to the friends' outfits, whose action bar title is set from
        // outfits_from_friends.
        current(a).getView().findViewById(R.id.done_btn).performClick();
        waitFor("friends' outfits", () -> current(a) instanceof OutfitOverview);
        assertEquals(a.getString(R.string.outfits_from_friends), a.getActionBar().getTitle().toString());
    }

    @Test
    public void discoverShowsGenuineTopNewAndNameSearch() throws Exception {
        signIn("anna.style", "secret123");
        Activity a = startMain("Activities");
        a.findViewById(R.id.drawerDiscoverLL).performClick();
        waitFor("discover", () -> current(a) instanceof Discover);
        // Each tab fills its own grid, view1 to view4, so every list is checked in its own grid.
        waitForNames(a, R.id.view1, List.of("marco.street", "lena.looks", "sofia.chic"));
        current(a).getView().findViewById(R.id.tabBloggerTopRL).performClick();
        // The top list must hold all 7 users, with the first name checked to confirm the ranking
        // order.
        waitFor("top", () -> names(a, R.id.view2).size() == 7 && names(a, R.id.view2).get(0).equals("marco.street"));
        current(a).getView().findViewById(R.id.tabBloggerNewRL).performClick();
        waitForNames(a, R.id.view3, List.of("sofia.chic", "tom.denim", "anna.style", "lena.looks", "marco.street"));
        // The options menu is built by hand into a RoboMenu because no menu panel is created here;
        // this yields the real search view.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(a);
        a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        SearchView search = (SearchView) menu.findItem(R.id.menu_item_search).getActionView();
        // Submitting the query runs the name search, whose results land in view4.
        search.setQuery("sofia", true);
        waitForNames(a, R.id.view4, List.of("sofia.chic"));
    }

    @Test
    public void discoverAppliesGlobalGenderAndRegionFilters() throws Exception {
        signIn("anna.style", "secret123");
        // The filters are saved before the main activity starts, so Discover reads them when it
        // first loads.
        net.draveza.helper.FFXSharedPreferences.saveInt("UsedGenderFilter", 2);
        net.draveza.helper.FFXSharedPreferences.saveBoolean("UseRegionFilter", true);
        Activity a = startMain("Activities");
        a.findViewById(R.id.drawerDiscoverLL).performClick();
        waitFor("discover", () -> current(a) instanceof Discover);
        current(a).getView().findViewById(R.id.tabBloggerTopRL).performClick();
        // With the gender and region filters on, the top list narrows to a single user.
        waitForNames(a, R.id.view2, List.of("anna.style"));
    }

    @Test
    public void friendFinderSuggestsAndConnectsFacebookToListFriends() throws Exception {
        signIn("anna.style", "secret123");
        Activity a = startMain("Activities");
        a.findViewById(R.id.drawerFindFriendsLL).performClick();
        waitFor("friend finder", () -> current(a) instanceof FriendFinder);
        waitFor("suggestions", () -> names(a, R.id.view1).equals(List.of("marco.street")));
        current(a).getView().findViewById(R.id.tabFriendsFacebookRL).performClick();
        View login = current(a).getView().findViewById(R.id.button_login_facebook);
        waitFor("facebook button", () -> login.getVisibility() == View.VISIBLE);
        // The session is installed after the button shows and before the click, as the friend
        // finder's login expects.
        facebookLogsIn("fb-token-anna");
        login.performClick();
        waitFor("facebook friends", () -> names(a, R.id.listview_facebook_friends).equals(List.of("sofia.chic")));
        // The count text is the howmany string formatted with "1", one matching friend.
        assertEquals(a.getString(R.string.friendfinder_howmany, "1"), text(a, R.id.textview_facebook_friend_count));
    }

    @Test
    public void friendFinderShowsServerAlertsFor1102And1300() throws Exception {
        // Before sign-in, this token is registered through the API as a login of its own, so
        // connecting it later hits that case.
        FFXApiRequests.getAccessTokenFromFacebookLogin("fb-token-own-login", System.currentTimeMillis() + 3600000L, true);
        signIn("anna.style", "secret123");
        Activity a = startMain("ContainerTypeFriendFinder");
        waitFor("friend finder", () -> current(a) instanceof FriendFinder);
        current(a).getView().findViewById(R.id.tabFriendsFacebookRL).performClick();
        View login = current(a).getView().findViewById(R.id.button_login_facebook);
        waitFor("facebook button", () -> login.getVisibility() == View.VISIBLE);
        facebookLogsIn("fb-token-sofia");
        login.performClick();
        // A token already linked to a different account brings the 1102 alert.
        waitFor("1102 alert", () -> dialogShows("already connected to another Draveza account"));
        // Dismissing it keeps dialogShows from matching this alert while waiting for the next one.
        ShadowDialog.getLatestDialog().dismiss();
        // The token registered as its own login brings the 1300 alert instead.
        facebookLogsIn("fb-token-own-login");
        login.performClick();
        waitFor("1300 alert", () -> dialogShows("already used as a separate Draveza login"));
    }

    @Test
    public void newProfilePictureIsCroppedAndUploaded() throws Exception {
        signIn("anna.style", "secret123");
        Activity a = openProfileViaDrawer();
        String before = FFXStreetStyleApp.getUser_2().getImagePreviewURL();
        current(a).getView().findViewById(R.id.profile_userinfo_profilethumb).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_tv).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.PICK", pick.getAction());
        // The pick intent asks for a cropped output 512 wide and names the file the crop is to be
        // written to.
        assertEquals(512, pick.getIntExtra("outputX", 0));
        Uri picked = pick.getParcelableExtra("output");
        // A 600 by 600 JPEG written to that output path plays the cropped gallery result.
        Bitmap square = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(picked.getPath()))) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        waitForToast(R.string.upload_profile_pic_success);
        // After a successful upload the user's preview URL must differ from the one before.
        assertTrue(!before.equals(FFXStreetStyleApp.getUser_2().getImagePreviewURL()));
    }

    @Test
    public void failedProfilePictureUploadRestoresOldImage() throws Exception {
        signIn("anna.style", "secret123");
        Activity a = openProfileViaDrawer();
        android.widget.ImageView picture = (android.widget.ImageView) current(a).getView().findViewById(R.id.profile_userinfo_profilethumb);
        // Waits for the current picture, so the later check can tell the restored image from the
        // picked one.
        waitFor("old picture", () -> picture.getDrawable() != null);
        picture.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_tv).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The server is stopped before the result arrives, so the picked image is shown but its
        // upload fails.
        StandInServer.stop();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Captures the drawable shown right after picking, which must then be replaced once the
        // upload fails.
        android.graphics.drawable.Drawable picked = picture.getDrawable();
        waitForToast(R.string.upload_profile_pic_failed);
        waitFor("old picture back", () -> picture.getDrawable() != picked);
    }

    @Test
    public void pictureChooserWithoutGalleryAppSaysSo() throws Exception {
        signIn("anna.style", "secret123");
        Activity a = openProfileViaDrawer();
        // From here unresolvable intents throw, so the gallery pick cannot start and the app must
        // answer with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        current(a).getView().findViewById(R.id.profile_userinfo_profilethumb).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_tv).performClick();
        assertEquals("Sorry, but there is no gallery app on your device.", ShadowToast.getTextOfLatestToast());
    }
}
