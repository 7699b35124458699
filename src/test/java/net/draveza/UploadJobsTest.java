/*
 * Drives the outfit upload screen end to end: a picture arrives by a share intent, from the drawer
 * or from the empty profile panel, tags are placed by tapping the picture, and the title,
 * description, place, gender and sharing are set. The result is then checked through the API's
 * list of the user's outfits. Native graphics mode gives bitmaps real pixels, so the JPEG written
 * by picture() can be decoded both by the app and by the size check on the uploaded image.
 * tapPicture turns a point of the picture into screen coordinates, and stored tag positions are
 * compared back in picture pixels. newestOutfit and firstItem assume the server lists the newest
 * outfit first and that the upload has one item.
 */
package net.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

import net.draveza.activities.MainActivity;
import net.draveza.activities.Start;
import net.draveza.api.FFXApiRequests;
import net.draveza.objects.Outfit;
import net.draveza.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Upload, edit and delete an outfit. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadJobsTest extends AppTestCase {

    /** A picture as the gallery or another app hands it over: a JPEG file. */
    private static Uri picture(int width, int height) throws Exception {
        // The single colour is only there so the picture has content; what matters is its width
        // and height.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(120, 80, 160));
        // The file name carries the size, so pictures of different sizes don't overwrite each
        // other in the external cache.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "picture-" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private static Intent share(Uri picture) {
        // The explicit class makes the share go to MainActivity when it is built with this intent.
        return new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, picture)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** The picture view as the screen draws it (each view draws on a canvas of its own size). */
    private static View pictureView(Activity activity) {
        // Waits until the upload view exists and has been laid out, because tapPicture divides by
        // the view's size and a width of zero would break the mapping.
        waitFor("the upload screen", () -> activity.findViewById(R.id.image_uov) != null && activity.findViewById(R.id.image_uov).getWidth() > 0);
        // Child 0 of image_uov is the picture itself; the tags follow it as further children, so
        // an outfit with two tags has three children.
        View view = ((ViewGroup) activity.findViewById(R.id.image_uov)).getChildAt(0);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    /** Taps the picture where its point (x, y) is shown, the picture being fitted and centred in the view. */
    private static Dialog tapPicture(Activity activity, int x, int y, int width, int height) {
        View view = pictureView(activity);
        // The scale that fits the picture into the view. Example: a 360x640 view and a 600x800
        // picture give min(0.6, 0.8) = 0.6, shown as 360x480 at left 0 and top (640 - 480) / 2 =
        // 80, so picture point (300, 400) is tapped at (180, 320).
        float scale = Math.min((float) view.getWidth() / width, (float) view.getHeight() / height);
        float left = (view.getWidth() - width * scale) / 2, top = (view.getHeight() - height * scale) / 2;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart make a tap. The tag editor that the tap
        // opens is the newest dialog returned.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + x * scale, top + y * scale, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, left + x * scale, top + y * scale, 0));
        return ShadowDialog.getLatestDialog();
    }

    private static AutoCompleteTextView tagField(Dialog editor, int index) {
        // In the tag editor, child 0 of dialog_content is the item-type field and child 1 the
        // brand field.
        return (AutoCompleteTextView) ((ViewGroup) editor.findViewById(R.id.dialog_content)).getChildAt(index);
    }

    private static void fillTag(Dialog editor, String type, String brand) {
        tagField(editor, 0).setText(type);
        tagField(editor, 1).setText(brand);
        editor.findViewById(R.id.confirm_button).performClick();
    }

    private static void pick(Activity activity, Uri picture) {
        // The app must have asked for a gallery pick; the chosen picture is handed back as the
        // result's data with RESULT_OK.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private static void setTitle(Activity activity, String title) {
        // The title field is looked up in the whole decor view and waited for, because it may not
        // be there right after the picture is set.
        waitFor("the title field", () -> activity.getWindow().getDecorView().findViewById(R.id.outfitTitleET) != null);
        ((EditText) activity.getWindow().getDecorView().findViewById(R.id.outfitTitleET)).setText(title);
    }

    private static void openOwnProfile(Activity main) {
        main.findViewById(R.id.profile_section_ll).performClick();
        // Either an existing outfit's options button appears (a profile with outfits), or the
        // upload button is shown (an empty profile). && binds tighter than ||, so the shown check
        // applies only to the upload button.
        waitFor("own outfits", () -> main.findViewById(R.id.outfit_options_rl) != null || main.findViewById(R.id.upload_outfit_btn) != null
                && main.findViewById(R.id.upload_outfit_btn).isShown());
    }

    private static JSONObject newestOutfit(int userId) throws Exception {
        // Takes the first entry of the user's first 30 outfits. A user with none makes
        // getJSONObject(0) throw a JSONException.
        return FFXApiRequests.getUserOutfits("" + userId, 30, 0, false, null, false).getJSONObject("Result").getJSONArray("ResultSet").getJSONObject(0);
    }

    private static JSONObject firstItem(JSONObject outfit) throws Exception {
        JSONObject items = outfit.getJSONObject("items");
        // items maps item ids to items, and this takes whichever key comes first; the callers'
        // outfits have a single item.
        return items.getJSONObject(items.keys().next());
    }

    private static boolean offers(AutoCompleteTextView field, String suggestion) {
        ListAdapter adapter = field.getAdapter();
        // A field with no adapter yet offers nothing, so waitFor keeps polling until the
        // suggestions load.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (suggestion.equals(adapter.getItem(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void uploadPictureSharedByAnotherApp() throws Exception {
        signIn("sofia.chic", "sofia123");
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        // The last known GPS fix in Paris is what makes the upload store city "Paris" and country
        // "FR".
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
        int outfits = FFXStreetStyleApp.getUser_2().getNumOutfits();
        Activity main = Robolectric.buildActivity(MainActivity.class, share(picture(600, 800))).setup().get();

        // Taps the picture's centre, (300, 400) of 600x800, to open the tag editor.
        Dialog editor = tapPicture(main, 300, 400, 600, 800);
        tagField(editor, 0).setText("Je");
        // Typing a prefix must bring up suggestions: "Je" offers "Jeans" and "Deni" offers
        // "Denimark".
        waitFor("item suggestions", () -> offers(tagField(editor, 0), "Jeans"));
        tagField(editor, 1).setText("Deni");
        waitFor("brand suggestions", () -> offers(tagField(editor, 1), "Denimark"));
        fillTag(editor, "Jeans", "Denimark");
        setTitle(main, "Blue Monday");
        main.getWindow().getDecorView().findViewById(R.id.outfit_description_iv).performClick();
        ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getChildAt(0)).setText("Denim on denim.");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        main.findViewById(R.id.gender_female_iv).performClick();
        // The gender icon's click shows the male-content toast, and the outfit is stored as
        // "male".
        assertEquals(main.getString(R.string.outfit_shows_male_content), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.shareFacebookBtn).performClick();
        // The toast text ends with the Facebook sharing string, and the outfit is later stored
        // with broadcast "public,facebook".
        waitFor("Facebook sharing on", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(main.getString(R.string.share_facebook)));

        main.findViewById(R.id.uploadTV).performClick();
        waitForToast(R.string.successful_upload);
        // The upload's progress dialog is found among all shown dialogs and must stand at 95 once
        // the upload has succeeded.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals(95, progress.getProgress());
        assertEquals(outfits + 1, FFXStreetStyleApp.getUser_2().getNumOutfits());

        // sofia.chic's outfits are listed under user id 5.
        JSONObject outfit = newestOutfit(5);
        assertEquals("Blue Monday", outfit.getString("Name"));
        assertEquals("Denim on denim.", outfit.getString("description"));
        assertEquals("Paris", outfit.getString("city"));
        assertEquals("FR", outfit.getString("country"));
        assertEquals("male", outfit.getString("gender"));
        assertEquals("public,facebook", outfit.getString("broadcast"));
        assertEquals("Denimark", firstItem(outfit).getString("brand"));
        // The stored picture keeps its 600x800 size, so the upload does not rescale it.
        try (InputStream in = new URL(outfit.getString("imageStandardURL")).openStream()) {
            Bitmap image = BitmapFactory.decodeStream(in);
            assertEquals(600, image.getWidth());
            assertEquals(800, image.getHeight());
        }
    }

    @Test
    public void uploadFromTheDrawerWithATypedCity() throws Exception {
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        main.findViewById(R.id.drawerUploadOutfitLL).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.gallery_tv).performClick();
        // A 600x300 picture is refused with the invalid-picture toast and the chooser stays
        // usable, so the gallery is opened again for a valid 600x800 picture.
        pick(main, picture(600, 300));
        assertEquals(main.getString(R.string.selected_picture_is_invalid), ShadowToast.getTextOfLatestToast());
        chooser.findViewById(R.id.gallery_tv).performClick();
        pick(main, picture(600, 800));

        fillTag(tapPicture(main, 150, 200, 600, 800), "Coat", "Lanvoro");
        main.findViewById(R.id.locationIV).performClick();
        Dialog location = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) location.findViewById(R.id.dialog_content)).getChildAt(0)).setText("Vienna");
        // The first row of the location dialog is the city text field. The second child of the
        // second row shows the place found for it, "Vienna, Austria" once the lookup is done.
        TextView found = (TextView) ((ViewGroup) ((ViewGroup) location.findViewById(R.id.dialog_content)).getChildAt(1)).getChildAt(1);
        waitFor("the city found", () -> "Vienna, Austria".equals(found.getText().toString()));
        location.findViewById(R.id.confirm_button).performClick();
        setTitle(main, "Coat weather");
        main.findViewById(R.id.uploadTV).performClick();
        waitForToast(R.string.successful_upload);

        main.findViewById(R.id.drawerNewOutfitsLL).performClick();
        // The drawer's New outfits grid must list the new outfit first; it polls because the grid
        // and its adapter load later.
        waitFor("the new outfit first in New outfits", () -> {
            View grid = main.findViewById(R.id.outfit_gv);
            ListAdapter list = grid == null ? null : ((PullToRefreshGridView) grid).getRefreshableView().getAdapter();
            return list != null && list.getCount() > 0 && "Coat weather".equals(((Outfit) list.getItem(0)).getName());
        });
        // anna.style is user 1. The typed city is stored as "Vienna" and "AT", and the gender
        // stays "female" because no gender icon was clicked.
        JSONObject outfit = newestOutfit(1);
        assertEquals("Vienna", outfit.getString("city"));
        assertEquals("AT", outfit.getString("country"));
        assertEquals("female", outfit.getString("gender"));
    }

    @Test
    public void uploadFromTheEmptyProfilePanel() throws Exception {
        signIn("ben.new", "secret123");
        // ben.new (user 7) starts without outfits, so his profile shows the upload button instead
        // of outfit options.
        Activity main = startMain("UserInterests");
        openOwnProfile(main);
        main.findViewById(R.id.upload_outfit_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_tv).performClick();
        pick(main, picture(600, 800));
        fillTag(tapPicture(main, 300, 300, 600, 800), "Shirt", "Casa Lino");
        setTitle(main, "First try");
        main.findViewById(R.id.uploadTV).performClick();
        waitForToast(R.string.successful_upload);
        assertEquals("First try", newestOutfit(7).getString("Name"));
    }

    @Test
    public void deleteOwnOutfit() throws Exception {
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        openOwnProfile(main);
        main.findViewById(R.id.outfit_options_rl).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.delete_outfit_tv).performClick();
        options.findViewById(R.id.confirm_tv).performClick();
        waitFor("deleted", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(main.getString(R.string.outfit_successfully_deleted)));
        assertEquals(0, FFXStreetStyleApp.getUser_2().getNumOutfits());
        // The server's outfit count for user 1 must also drop to zero, not only the signed-in
        // user's count.
        assertEquals(0, FFXApiRequests.getUserOutfits("1", 30, 0, false, null, false).getJSONObject("Result").getInt("totalResultsAvailable"));
        assertFalse(main.findViewById(R.id.outfit_options_rl).isShown());
    }

    @Test
    public void editOwnOutfitKeepsItsTagsAndPlace() throws Exception {
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        openOwnProfile(main);
        main.findViewById(R.id.outfit_options_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_outfit_tv).performClick();
        // Editing is ready only when the stored picture and its two tags are shown (1 + 2
        // children) and no AsyncTask is still running, including the lookup of the stored city.
        waitFor("the stored picture and its two tags, and the stored city looked up", () -> pictureView(main) != null
                && ((ViewGroup) main.findViewById(R.id.image_uov)).getChildCount() == 1 + 2
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        assertEquals(main.getString(R.string.edit), ((TextView) main.findViewById(R.id.uploadTV)).getText().toString());
        setTitle(main, "My first outfit, edited");
        main.findViewById(R.id.uploadTV).performClick();
        waitForToast(R.string.outfit_edit_success);

        JSONObject outfit = newestOutfit(1);
        // Editing keeps outfit id 114 and its stored place, Berlin, DE, while changing only the
        // title.
        assertEquals(114, outfit.getInt("Id"));
        assertEquals("My first outfit, edited", outfit.getString("Name"));
        assertEquals("Berlin", outfit.getString("city"));
        assertEquals("DE", outfit.getString("country"));
        assertEquals(2, outfit.getJSONObject("items").length());
        JSONObject jeans = outfit.getJSONObject("items").getJSONObject("1015");
        // The jeans tag (item 1015) keeps its picture coordinates (300, 600). The int arguments
        // widen to doubles, so a difference of up to 1 from rounding is accepted.
        assertEquals(300, jeans.getInt("left"), 1);
        assertEquals(600, jeans.getInt("top"), 1);
    }

    @Test
    public void tagPositionIsThePointOfThePicture() throws Exception {
        signIn("anna.style", "secret123");
        // A tall 400x1000 picture makes the fit depend on height. Example: a 360x640 view gives
        // scale min(0.9, 0.64) = 0.64, shown 256 wide at left 52, so point (100, 500) is tapped at
        // (116, 320) and must be stored back as (100, 500).
        Activity main = Robolectric.buildActivity(MainActivity.class, share(picture(400, 1000))).setup().get();
        fillTag(tapPicture(main, 100, 500, 400, 1000), "Dress", "Florella");
        setTitle(main, "Tall");
        main.findViewById(R.id.uploadTV).performClick();
        waitForToast(R.string.successful_upload);
        JSONObject item = firstItem(newestOutfit(1));
        assertEquals(100, item.getInt("left"), 1);
        assertEquals(500, item.getInt("top"), 1);
    }

    @Test
    public void uploadChecks() throws Exception {
        signIn("anna.style", "secret123");
        // A 399-pixel-wide picture is refused at once with the invalid-picture toast.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share(picture(399, 800))).setup();
        Activity main = controller.get();
        assertEquals(main.getString(R.string.selected_picture_is_invalid), ShadowToast.getTextOfLatestToast());
        // newIntent delivers a new, valid 600x800 share to the same activity instead of building
        // another one.
        controller.newIntent(share(picture(600, 800)));
        main.findViewById(R.id.uploadTV).performClick();
        // The checks come in a fixed order: a missing title is reported first, then a missing tag.
        assertEquals(main.getString(R.string.enter_title), ShadowToast.getTextOfLatestToast());
        setTitle(main, "Checks");
        main.findViewById(R.id.uploadTV).performClick();
        assertEquals(main.getString(R.string.tap_add_items), ShadowToast.getTextOfLatestToast());

        Dialog editor = tapPicture(main, 300, 400, 600, 800);
        editor.findViewById(R.id.confirm_button).performClick();
        // The tag editor reports a missing item name before a missing brand and stays open after
        // each error.
        assertEquals(main.getString(R.string.missing_item_name), ShadowToast.getTextOfLatestToast());
        tagField(editor, 0).setText("Bag");
        editor.findViewById(R.id.confirm_button).performClick();
        assertEquals(main.getString(R.string.missing_item_brand), ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.cancel_button).performClick();
        // Cancelling the editor adds no tag, so the "tap to add items" hint is shown again.
        assertTrue(main.findViewById(R.id.tapOnImageTV).isShown());

        fillTag(tapPicture(main, 300, 400, 600, 800), "Bag", "Florella");
        // With the server stopped, the upload fails and must show the general error toast.
        StandInServer.stop();
        main.findViewById(R.id.uploadTV).performClick();
        waitForToast(R.string.general_error);
    }

    @Test
    public void sharedPictureWhileSignedOutUploadsAfterLogin() throws Exception {
        Uri picture = picture(600, 800);
        Activity main = Robolectric.buildActivity(MainActivity.class, share(picture)).setup().get();
        // Without a signed-in user, MainActivity sends the share on to Start and passes the
        // picture's URI as the "ImageUri" string extra.
        Intent toStart = shadowOf(main).getNextStartedActivity();
        assertEquals(picture.toString(), toStart.getStringExtra("ImageUri"));
        Start start = Robolectric.buildActivity(Start.class, toStart).setup().get();
        openLogin(start.findViewById(R.id.login_draveza), "anna.style", "secret123");
        // After login, MainActivity is built from the intent Start launched and must open straight
        // into the upload screen with the picture.
        Activity upload = Robolectric.buildActivity(MainActivity.class, waitForStarted(start)).setup().get();
        assertTrue(upload.findViewById(R.id.image_uov).isShown());
    }
}
