/*
 * Exercises what a user can do with an outfit: fav and unfav, comments and likes, sharing,
 * reporting and tagged items, as well as search and the shopping screen. Most tests open
 * MainActivity through an intent built by NotificationHandler from a push path, which lands
 * straight on a gallery or comments screen without navigating the app. Small helpers find visible
 * fragments and views, replay touch gestures with explicit event times, and read or extend
 * StandInServer's store through reflection where the app has no request for that data. Results are
 * checked on screen and on the server through FFXApiRequests, and several tests stop StandInServer
 * to exercise the error toasts and reverts.
 */
package net.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.draveza.activities.MainActivity;
import net.draveza.api.FFXApiRequests;
import net.draveza.databases.DatabaseHandler;
import net.draveza.fragments.Gallery;
import net.draveza.fragments.OutfitComments;
import net.draveza.fragments.Profile;
import net.draveza.fragments.Search;
import net.draveza.fragments.Shopping;
import net.draveza.notification.NotificationHandler;
import net.draveza.objects.Notification;
import net.draveza.standin.StandInServer;
import net.draveza.views.OutfitFavButton;
import net.draveza.views.OutfitTagButton;
import net.draveza.views.OutfitView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Fav, comments, share, report and tagged items of an outfit; search; shopping. */
public class OutfitJobsTest extends AppTestCase {

    /** MainActivity as a push's "outfits/outfit" path opens it: marco.street's outfits, focused on one. */
    private static Activity gallery(int outfitId) throws Exception {
        // Uses the same path shape that handleNotification turns into a gallery: a user_id filter
        // of "2" followed by the outfit id as a string.
        Activity activity = fromPush("{\"outfits/outfit\":[{\"user_id\":\"2\"},\"" + outfitId + "\"]}");
        // Waits until the fav button is visible and bound to a loaded outfit, the pager shows the
        // requested outfit, and that outfit's page has more than two child views; only then are
        // fav state and tag buttons checked.
        waitFor("the outfit", () -> fav(activity).getVisibility() == View.VISIBLE && fav(activity).getOutfit().getId() != null
                && outfitShown(activity) == outfitId && page(activity, outfitId) != null && page(activity, outfitId).getChildCount() > 2);
        return activity;
    }

    private static Activity fromPush(String path) throws Exception {
        // The fixed Id 900 serves only to make the notification valid; routing it also writes it
        // to the notification database.
        Notification push = new Notification(new JSONObject("{\"Id\":900,\"name\":\"push\",\"payload\":{\"path\":" + path + "}}"));
        Intent intent = NotificationHandler.handleNotification(RuntimeEnvironment.getApplication(), push, false);
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // top returns null until some fragment is visible, so this waits for both a visible
        // fragment and its view.
        waitFor("the first screen", () -> top(activity) != null && top(activity).getView() != null);
        return activity;
    }

    /** The search view of the Search screen's menu, once the menu is made. */
    private static SearchView searchView(Activity activity) {
        // The SearchView belongs to the options menu, which is built after the Search fragment
        // appears, so it is polled for across the whole window.
        waitFor("the search view", () -> find(activity.getWindow().getDecorView(), SearchView.class, 0) != null);
        return find(activity.getWindow().getDecorView(), SearchView.class, 0);
    }

    private static Fragment top(Activity activity) {
        // Returns the last visible fragment in the manager's order, or null if none is visible.
        Fragment top = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            top = f.isVisible() ? f : top;
        }
        return top;
    }

    private static OutfitFavButton fav(Activity activity) {
        return (OutfitFavButton) activity.findViewById(R.id.fav_ofb);
    }

    private static int outfitShown(Activity activity) {
        // getId is unboxed here, so it throws while the outfit is still unloaded; callers check
        // getId() != null first.
        return fav(activity).getOutfit().getId();
    }

    /** The pager page of an outfit. */
    private static OutfitView page(Activity activity, int outfitId) {
        // The pager keeps only some pages as children and not in position order, so a page is
        // matched by its image URL ending in "_" plus the id, for example "_103". It returns null
        // when that page is not laid out.
        ViewGroup pager = (ViewPager) activity.findViewById(R.id.outfit_vp);
        for (int i = 0; i < pager.getChildCount(); i++) {
            OutfitView page = (OutfitView) pager.getChildAt(i);
            if (page.getOutfitImageUrl().endsWith("_" + outfitId)) {
                return page;
            }
        }
        return null;
    }

    private static void doubleTap(View view) {
        // Two taps at (100,100), each held for 50 ms, with the second starting 150 ms after the
        // first, inside the platform's double-tap timeout.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static void swipeUp(View view) {
        // A drag from y=900 to y=100 in eight 100-pixel moves 10 ms apart; the rising event times
        // give the gesture a speed.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 360, 900, 0));
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 360, 900 - i * 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 360, 100, 0));
    }

    private static int count(Activity activity, int gridId) {
        // Returns -1 while the grid has no adapter, meaning no query was ever sent, which tells
        // "nothing searched" apart from 0 results.
        AdapterView<?> grid = find(activity.findViewById(gridId), StaggeredGridView.class, 0);
        return grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
    }

    private static String textIn(Activity activity, int rootId, int id) {
        return ((TextView) activity.findViewById(rootId).findViewById(id)).getText().toString();
    }

    private static int numFavs(int outfitId) {
        // Reads the count from the server, not the screen; a missing field gives 0.
        return FFXApiRequests.getOutfit(outfitId).optJSONObject("Result").optInt("numFavs");
    }

    /** A list of the stand-in's store, where the app has no request to read it. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> storeList(String name) throws Exception {
        // "store" is a static field, hence get(null); the named list is then read from the store
        // object and cast unchecked to the caller's element type.
        Field store = StandInServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Field list = store.getType().getDeclaredField(name);
        list.setAccessible(true);
        return (List<T>) list.get(store.get(null));
    }

    /** Adds products of one category and brand to the stand-in's store. */
    private static void addProducts(int n, String category) throws Exception {
        // Products are built with the nested class's no-argument constructor and filled from
        // name/value pairs. Ids run from 700 upward, so 32 products take ids 700 to 731.
        java.lang.reflect.Constructor<?> make = Class.forName("net.draveza.standin.Store$Product").getDeclaredConstructor();
        make.setAccessible(true);
        for (int i = 0; i < n; i++) {
            Object product = make.newInstance();
            Object[] values = {"id", 700 + i, "name", category + " " + i, "category", category, "brand", "Stridea",
                    "currency", "EUR", "price", "9.90", "shop", "Shoebox", "available", true};
            for (int k = 0; k < values.length; k += 2) {
                Field f = product.getClass().getDeclaredField((String) values[k]);
                f.setAccessible(true);
                f.set(product, values[k + 1]);
            }
            storeList("products").add(product);
        }
    }

    private static Dialog openOptions(Activity activity, int buttonId) {
        // The more button opens the options dialog; clicking the given button inside it may open
        // another dialog, and whichever dialog is now the latest is returned.
        activity.findViewById(R.id.more_ib).performClick();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void favAndUnfavAnOutfitWithTheGalleryButton() throws Exception {
        signIn("anna.style", "secret123");
        // Outfit 102 starts unfaved with two favs.
        Activity activity = gallery(102);
        OutfitFavButton button = fav(activity);
        assertFalse(button.isFav());
        button.performClick();
        // The button and the local fav database update at once, before the server confirms: the
        // count reads 3 and the status is 1.
        assertTrue(button.isFav());
        assertEquals("3", ((TextView) button.getChildAt(1)).getText().toString());
        assertEquals(1, DatabaseHandler.getOutfitFavDatabase().getFavStatus(102));
        waitFor("the fav on the server", () -> numFavs(102) == 3);
        button.performClick();
        assertEquals("2", ((TextView) button.getChildAt(1)).getText().toString());
        waitFor("the unfav on the server", () -> numFavs(102) == 2);
    }

    @Test
    public void eachOutfitShowsItsOwnFavStateAndADoubleTapOnlyFavs() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = gallery(102);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.outfit_vp);
        fav(activity).performClick();
        // Pager index 2 shows outfit 103 and index 1 shows 102, so the fav state is checked to
        // follow the page shown.
        pager.setCurrentItem(2, false);
        assertEquals(103, outfitShown(activity));
        assertFalse(fav(activity).isFav());
        pager.setCurrentItem(1, false);
        assertTrue(fav(activity).isFav());
        pager.setCurrentItem(2, false);
        doubleTap(page(activity, 103).getOutfitImageView());
        // A double tap favs an unfaved outfit. A second double tap must not undo it, and the
        // server still counts 2 favs for 103 after both.
        assertTrue(fav(activity).isFav());
        settle(300);
        doubleTap(page(activity, 103).getOutfitImageView());
        settle(500);
        assertTrue(fav(activity).isFav());
        assertEquals(2, numFavs(103));
    }

    @Test
    public void aFailedFavIsReverted() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = gallery(102);
        // With the server down, the fav is shown and then rolled back, so the count returns to 2.
        StandInServer.stop();
        fav(activity).performClick();
        waitForToast(R.string.general_error);
        assertFalse(fav(activity).isFav());
        assertEquals(2, (int) fav(activity).getOutfit().getNumFavs());
    }

    @Test
    public void readAndWriteCommentsAndSeeWhoLiked() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = gallery(101);
        activity.findViewById(R.id.comment_icon_iv).performClick();
        assertTrue(top(activity) instanceof OutfitComments);
        // Outfit 101 has two comments. text reads the first comment_text view, which holds the
        // newest comment.
        waitFor("the comments", () -> "2 Comments".equals(text(activity, R.id.comment_tv))
                && activity.findViewById(R.id.comment_text) != null);
        assertEquals("Love the coat!", text(activity, R.id.comment_text));
        ((EditText) activity.findViewById(R.id.new_comment)).setText("Great look");
        activity.findViewById(R.id.new_comment_send).performClick();
        // The sent comment appears at the top with the time "now" and is the first entry in the
        // server's list.
        waitFor("the new comment", () -> "Great look".equals(text(activity, R.id.comment_text)));
        assertEquals("now", text(activity, R.id.comment_time));
        assertEquals("Great look", FFXApiRequests.getComments(101, "Outfit", 30, 0, false)
                .getJSONObject("Result").getJSONArray("ResultSet").getJSONObject(0).getString("content"));
        activity.findViewById(R.id.tabUserLikesRL).performClick();
        // The likes tab lists three users, and the header agrees.
        waitFor("the likers", () -> count(activity, R.id.view2) == 3);
        assertEquals("3 Likes", text(activity, R.id.likesTV));
    }

    @Test
    public void commentsOpenedByOutfitIdFromAPush() throws Exception {
        signIn("marco.street", "marco456");
        // "outfit/comments" needs both the outfit id (108) and a comment id (203), unlike the
        // single-id path that handleNotification rejects.
        Activity activity = fromPush("{\"outfit/comments\":[108,203]}");
        assertTrue(top(activity) instanceof OutfitComments);
        waitFor("the outfit and its comments", () -> "Floral dress".equals(text(activity, R.id.textViewCommentsOutfitName))
                && activity.findViewById(R.id.comment_text) != null);
        // The first comment text is drawn bold.
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) activity.findViewById(R.id.comment_text)).getTypeface());
        activity.findViewById(R.id.outfit_description_iv).performClick();
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Spring in the city."));
        // The thumbnail opens a gallery of just this outfit.
        activity.findViewById(R.id.comment_outfit_thumb).performClick();
        assertTrue(top(activity) instanceof Gallery);
        waitFor("the one-outfit gallery", () -> fav(activity).getOutfit().getId() != null && outfitShown(activity) == 108);
    }

    @Test
    public void commentChecks() throws Exception {
        // No sign-in yet, so sending a comment must show NotAuthenticatedDialog instead of
        // posting.
        Activity activity = gallery(101);
        activity.findViewById(R.id.comment_icon_iv).performClick();
        EditText comment = (EditText) activity.findViewById(R.id.new_comment);
        activity.findViewById(R.id.new_comment_send).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("NotAuthenticatedDialog", prompt.getClass().getSimpleName());
        prompt.cancel();
        signIn("anna.style", "secret123");
        // After sign-in, a one-character comment is refused with the length toast before any
        // request is made.
        comment.setText("x");
        activity.findViewById(R.id.new_comment_send).performClick();
        waitForToast(R.string.comment_length);
        StandInServer.stop();
        comment.setText("Nice");
        activity.findViewById(R.id.new_comment_send).performClick();
        waitForToast(R.string.general_error);
        // A failed post leaves the typed text in place.
        assertEquals("Nice", comment.getText().toString());
    }

    @Test
    public void shareAnOutfitImageThroughTheChooser() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = gallery(101);
        openOptions(activity, R.id.outfit_share_btn);
        // The chooser is started asynchronously, so the test peeks until it is there before taking
        // it.
        waitFor("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/outfit/101"));
        // EXTRA_TEXT ends with the outfit's "/outfit/101" link, and the stream points to a
        // non-empty JPEG file written for the share.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void reportAnOutfit() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = gallery(101);
        Dialog report = openOptions(activity, R.id.outfit_report_button);
        report.findViewById(R.id.send_btn).performClick();
        // Sending with no reason and no description is refused with the missing-input toast.
        waitForToast(R.string.report_outfit_missing_input);
        ((EditText) report.findViewById(R.id.description_et)).setText("  Not an outfit  ");
        report.findViewById(R.id.send_btn).performClick();
        // A description alone is accepted. The report closes, and the stored report has reason
        // "other", the description trimmed of its outer spaces, and outfit 101.
        waitForToast(R.string.report_outfit_success);
        assertFalse(report.isShowing());
        Map<String, Object> sent = OutfitJobsTest.<Map<String, Object>>storeList("reports").get(0);
        assertEquals("other", sent.get("reason"));
        assertEquals("Not an outfit", sent.get("message"));
        assertEquals(101, sent.get("outfitId"));
    }

    @Test
    public void aFailedReportKeepsTheForm() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = gallery(101);
        Dialog report = openOptions(activity, R.id.outfit_report_button);
        report.findViewById(R.id.tag_spam_or_misleading_content_rb).performClick();
        StandInServer.stop();
        report.findViewById(R.id.send_btn).performClick();
        // A failed report keeps the dialog open with the chosen reason still checked.
        waitForToast(R.string.report_outfit_failed);
        assertTrue(report.isShowing());
        assertTrue(((RadioButton) report.findViewById(R.id.tag_spam_or_misleading_content_rb)).isChecked());
    }

    @Test
    public void inspectATaggedItem() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = gallery(101);
        View coat = find(page(activity, 101), OutfitTagButton.class, 0);
        coat.performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        // The first tag button of outfit 101 opens a dialog naming the item's shop. Its shop link
        // opens the product page /product/501 in a browser intent.
        assertEquals("Modehaus", ((TextView) options.findViewById(R.id.shop_it_tv)).getText().toString());
        options.findViewById(R.id.shop_it_tv).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertTrue(shop.getDataString().endsWith("/product/501"));
        coat.performClick();
        // The second tap on the tag reuses the options reference; its search entry opens Shopping
        // for this item.
        options.findViewById(R.id.search_tv).performClick();
        assertTrue(top(activity) instanceof Shopping);
        waitFor("the products", () -> "Lanvoro Coat (grey)".equals(text(activity, R.id.header_product_overview_title)));
    }

    @Test
    public void anItemWithoutAShopOpensShoppingAtOnce() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = gallery(102);
        // A tag whose item has no shop opens Shopping straight away, with no dialog.
        find(page(activity, 102), OutfitTagButton.class, 0).performClick();
        assertTrue(top(activity) instanceof Shopping);
        waitFor("the products", () -> "Casa Lino Shirt (white)".equals(text(activity, R.id.header_product_overview_title)));
    }

    @Test
    public void searchOutfitsMembersAndBrands() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = startMain("Activities");
        activity.findViewById(R.id.drawerSearchLL).performClick();
        assertTrue(top(activity) instanceof Search);
        SearchView search = searchView(activity);
        // The search view opens expanded. Submitting "denim" fills the outfits tab and sets the
        // action bar title to "Search: denim".
        assertFalse(search.isIconified());
        search.setQuery("denim", true);
        waitFor("outfits", () -> count(activity, R.id.gridview_outfits) == 2);
        assertEquals("Search: denim", activity.getActionBar().getTitle().toString());
        activity.findViewById(R.id.tabMembersRL).performClick();
        waitFor("members", () -> count(activity, R.id.gridview_members) == 1);
        assertEquals("tom.denim", textIn(activity, R.id.gridview_members, R.id.friends_list_item_username));
        // A new query reloads the members tab, which now shows no member; the brands tab then
        // shows that brand's four outfits, and a tap opens the gallery.
        search.setQuery("Denimark", true);
        waitFor("no member", () -> count(activity, R.id.gridview_members) == 0);
        activity.findViewById(R.id.tabBrandsRL).performClick();
        waitFor("outfits of the brand", () -> count(activity, R.id.gridview_designers) == 4);
        StaggeredGridView brands = find(activity.findViewById(R.id.gridview_designers), StaggeredGridView.class, 0);
        brands.performItemClick(brands.getChildAt(0), 0, 0);
        assertTrue(top(activity) instanceof Gallery);
    }

    @Test
    public void anEmptySearchSendsNothingKeepsTheTabAndAFailedOneShowsAnError() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = startMain("Activities");
        activity.findViewById(R.id.drawerSearchLL).performClick();
        SearchView search = searchView(activity);
        // An empty query sends nothing, so the outfits grid still has no adapter (-1).
        search.setQuery("", true);
        settle(500);
        assertEquals(-1, count(activity, R.id.gridview_outfits));
        activity.findViewById(R.id.tabMembersRL).performClick();
        // The members tab stays selected, so this query fills members.
        search.setQuery("denim", true);
        waitFor("members", () -> count(activity, R.id.gridview_members) == 1);
        StandInServer.stop();
        search.setQuery("coat", true);
        waitForToast(R.string.general_error);
        // The failed query shows the error toast and leaves the outfits grid without an adapter.
        assertEquals(-1, count(activity, R.id.gridview_outfits));
    }

    @Test
    public void countrySearchFromAProfile() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = gallery(101);
        // The profile area opens the outfit author's profile, whose location reads "Milan /
        // Italy".
        activity.findViewById(R.id.profile_area_ll).performClick();
        assertTrue(top(activity) instanceof Profile);
        waitFor("the location", () -> "Milan / Italy".equals(text(activity, R.id.profile_userinfo_country_countryname)));
        activity.findViewById(R.id.profile_userinfo_country_countryname).performClick();
        // A country search hides the brands tab and starts on members: one member in Italy and
        // five outfits.
        assertTrue(top(activity) instanceof Search);
        assertEquals(View.GONE, activity.findViewById(R.id.tabBrandsRL).getVisibility());
        waitFor("members in Italy", () -> count(activity, R.id.gridview_members) == 1);
        assertEquals("marco.street", textIn(activity, R.id.gridview_members, R.id.friends_list_item_username));
        activity.findViewById(R.id.tabOutfitsRL).performClick();
        waitFor("outfits from Milan", () -> count(activity, R.id.gridview_outfits) == 5);
    }

    @Test
    public void shoppingResultsForASearchedItem() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = startMain("Activities");
        activity.findViewById(R.id.drawerSearchLL).performClick();
        // Passing false only fills the query text without submitting it; the shopping menu item
        // then uses that text.
        searchView(activity).setQuery("Jeans", false);
        shadowOf(activity).clickMenuItem(R.id.menu_item_shopping);
        assertTrue(top(activity) instanceof Shopping);
        waitFor("the products", () -> "Jeans".equals(text(activity, R.id.header_product_overview_title)));
        View shopping = top(activity).getView();
        // The last argument picks which StaggeredGridView on the shopping screen is meant; this
        // one lists the products.
        StaggeredGridView products = find(shopping, StaggeredGridView.class, R.id.product_detail_brand);
        assertEquals(3, products.getAdapter().getCount());
        // A product tap opens its page in a browser intent ending "/product/503".
        products.performItemClick(products.getChildAt(0), 0, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith("/product/503"));
        // move_right switches to the outfits page and hides itself, since no page lies further
        // right.
        activity.findViewById(R.id.move_right).performClick();
        assertEquals("Outfits", text(activity, R.id.header_product_overview_title));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.move_right).getVisibility());
        StaggeredGridView outfits = find(shopping, StaggeredGridView.class, R.id.outfit_list_item_root_rl);
        assertEquals(3, outfits.getAdapter().getCount());
        outfits.performItemClick(outfits.getChildAt(0), 0, 0);
        assertTrue(top(activity) instanceof Gallery);
    }

    @Test
    public void aProductPageLoadsTheNextProducts() throws Exception {
        // Added before sign-in so the "Socks" search finds all 32 products, with ids 700 to 731.
        addProducts(32, "Socks");
        signIn("anna.style", "secret123");
        Activity activity = startMain("Activities");
        activity.findViewById(R.id.drawerSearchLL).performClick();
        searchView(activity).setQuery("Socks", false);
        shadowOf(activity).clickMenuItem(R.id.menu_item_shopping);
        waitFor("the products", () -> "Socks".equals(text(activity, R.id.header_product_overview_title)));
        StaggeredGridView products = find(top(activity).getView(), StaggeredGridView.class, R.id.product_detail_brand);
        // The first request returns one page of 30 products.
        assertEquals(30, products.getAdapter().getCount());
        // Each poll swipes again until a further page loads; the settle lets any extra load
        // finish, and the total must be exactly 32, ending with id 731.
        waitFor("the next products", () -> {
            swipeUp(products);
            return products.getAdapter().getCount() > 30;
        });
        settle(500);
        assertEquals(32, products.getAdapter().getCount());
        assertEquals(731L, products.getAdapter().getItemId(31));
    }

    @Test
    public void shoppingErrorsShowAToast() throws Exception {
        signIn("anna.style", "secret123");
        Activity activity = gallery(102);
        StandInServer.stop();
        find(page(activity, 102), OutfitTagButton.class, 0).performClick();
        waitForToast(R.string.general_error);
        // With the server down, a tag click gives the error toast, and the shopping pager never
        // gets an adapter.
        assertNull(((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter());
    }
}
