/*
 * Drives the app's purchase flows end to end under Robolectric against an in-process billing
 * service. installGooglePlay binds that service and registers it with the package manager so the
 * app finds a store, grant seeds an owned purchase tied to the signed-in user, and
 * runStorePurchase replays the app's buy request through the store's buy screen and returns the
 * result. Tests then check the banner, the boost icon, dialogs, toasts and the server's boost
 * count. The @After hook consumes every purchase, because the service keeps them in a static list
 * that would otherwise carry over between tests.
 */
package net.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingBuyStandInActivity;
import com.android.vending.billing.InAppBillingStandInService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.draveza.activities.MainActivity;
import net.draveza.activities.Preferences;
import net.draveza.api.FFXApiRequests;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.preferencefragments.PreferenceRemoveAds;
import net.draveza.thirdparty.EncryptDecrypt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Remove ads and outfit boosts, bought through the Play store stand-in. */
public class PurchaseJobsTest extends AppTestCase {

    /**
     * Set only by installGooglePlay; it stays null in a test that never installs the store, and
     * the cleanup then does nothing.
     */
    private IInAppBillingService store;

    /** A phone with Google Play: Play services present (PlayServicesOnPhone) and the store's billing service bound. */
    private void installGooglePlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(InAppBillingStandInService.BIND_ACTION).setPackage("com.android.vending");
        // The shadow maps this exact intent to this component and binder, so the app's bind with
        // an equal intent reaches the service object the test holds.
        ComponentName component = new ComponentName("com.android.vending", InAppBillingStandInService.class.getName());
        IBinder binder = Robolectric.buildService(InAppBillingStandInService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
        // Without a resolve entry, a package-manager query for the bind intent finds no service,
        // so the app would see no store.
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = "com.android.vending";
        resolve.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolve);
        // Wraps the same binder the app gets, so the test's queries and grants see the same
        // purchase list as the app.
        store = IInAppBillingService.Stub.asInterface(binder);
    }

    /** The store keeps its purchases in a static list: consume what a test left. */
    @After
    public void consumeLeftPurchases() throws Exception {
        if (store != null) {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            // Each entry is a JSON purchase record whose purchaseToken identifies it for
            // consumption.
            ArrayList<String> data = store.getPurchases(3, pkg, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for (String purchase : data) {
                // Consuming empties the list, so a purchase granted in one test is not found as
                // owned in the next.
                store.consumePurchase(3, pkg, new org.json.JSONObject(purchase).getString("purchaseToken"));
            }
        }
    }

    private static void grant(String sku) {
        // The payload is the encrypted id of the user from FFXStreetStyleApp.getUser_2(), so grant
        // must run after signIn. boostBoughtByAnotherUserIsNotAccepted encrypts a different id and
        // expects verification to be refused.
        InAppBillingStandInService.grantPurchaseForTest(RuntimeEnvironment.getApplication().getPackageName(), sku,
                EncryptDecrypt.encryptIt("" + FFXStreetStyleApp.getUser_2().getId()));
    }

    /** Runs the store's purchase screen for the app's last buy request and hands its result back to the app. */
    private static void runStorePurchase(Activity activity) {
        // The app starts a buy through an intent sender for a result. The shadow records that
        // request instead of launching it.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Sending fires the pending intent, which queues the store's buy screen as the next
        // started activity.
        request.send();
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup runs the screen's lifecycle, during which it sets its result code and data. In
        // these tests that result leaves the item unbought.
        Activity screen = Robolectric.buildActivity(InAppBillingBuyStandInActivity.class, buy).setup().get();
        // Returns the result under the original request code, so the app's onActivityResult
        // matches it to its buy request.
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static View inLatestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog exists or the latest one is dismissed, so waitFor keeps
        // polling until a showing dialog carries the text.
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void removeAdsHintOffersThePurchaseWhichTheStoreCancels() throws Exception {
        installGooglePlay();
        signIn("anna.style", "secret123");
        // Presets the counter the app reads for the hint. The test relies on this value making the
        // hint appear on this launch.
        FFXSharedPreferences.saveInt("RemoveAdsHintCounter", 4);
        Activity main = startMain("Activities");
        Application app = RuntimeEnvironment.getApplication();
        waitFor("the remove-ads hint", () -> inLatestDialog(app.getString(R.string.remove_ad_hint)) != null);
        assertFalse(FFXStreetStyleApp.getUser_2().hasRemoveAdsEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.banner_ad_view).getVisibility());
        // The hint's button with the app-settings header text opens Preferences directly on
        // PreferenceRemoveAds, as the next assertion checks.
        inLatestDialog(app.getString(R.string.prefs_header_app)).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceRemoveAds.class.getName(), open.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        Preferences prefs = Robolectric.buildActivity(Preferences.class, open).setup().get();
        Fragment removeAds = prefs.getFragmentManager().getFragments().get(0);
        // Title and price come from the store's product details, joined by two tabs. The wait
        // lasts until the fragment has fetched them.
        String offer = "No ads, for a lifetime\t\t\u20ac2.99";
        waitFor("the store's product and price", () -> find(removeAds.getView(), offer) != null);
        find(removeAds.getView(), offer).performClick();
        runStorePurchase(prefs);
        // After the store cancels, the flag stays false and the offer is still shown for another
        // try.
        assertFalse(FFXStreetStyleApp.getUser_2().hasRemoveAdsEnabled());
        assertTrue(find(removeAds.getView(), offer).isShown());
    }

    @Test
    public void ownedRemoveAdsMakesTheAppAdFree() throws Exception {
        installGooglePlay();
        signIn("anna.style", "secret123");
        // Granted before startMain, so the app's ownership check at start finds the purchase.
        grant("android.ffx.removeads.lifetime");
        Activity main = startMain("Activities");
        waitFor("the ad-free check", () -> FFXStreetStyleApp.getUser_2().hasRemoveAdsEnabled());
        // Once the user is flagged ad-free, the banner is removed from layout, not just hidden.
        assertEquals(View.GONE, main.findViewById(R.id.banner_ad_view).getVisibility());
        Fragment removeAds = openSettings(main, RuntimeEnvironment.getApplication().getString(R.string.advertisement));
        String adsRemoved = main.getString(R.string.ads_removed);
        waitFor("the ads-removed button", () -> find(removeAds.getView(), adsRemoved) != null);
        find(removeAds.getView(), adsRemoved).performClick();
        waitForToast(R.string.app_is_ad_free);
    }

    /** A picture handed over by another app: MainActivity opens the upload screen on it. */
    private static Activity sharePicture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        // The JPEG goes to the external cache so it can be shared as a file URI. setClass targets
        // MainActivity without intent resolution.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "boost.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, share).setup().get();
    }

    private static boolean boostOn(Activity main) {
        ImageView icon = (ImageView) main.findViewById(R.id.boost_iv);
        // Compares the resource the drawable was created from. A missing drawable counts as off.
        return icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.icon_boost_active;
    }

    private static int boostsLeft() throws Exception {
        // The server's total of active boost products for the user is the number of boosts left.
        return FFXApiRequests.getActiveUserProducts("boost").getJSONObject("Result").getInt("totalResultsAvailable");
    }

    @Test
    public void boostOptionsComeFromServerAndStoreAndTheBuyIsCancelled() throws Exception {
        installGooglePlay();
        signIn("anna.style", "secret123");
        Activity main = sharePicture();
        // Lets the upload screen finish loading before the icon is read.
        settle(300);
        assertFalse(boostOn(main));
        main.findViewById(R.id.boost_iv).performClick();
        // The option counts come from the server and the prices from the store. The test waits on
        // one entry, then checks that the other two are present as well.
        waitFor("the boost options", () -> inLatestDialog("Boost 3 outfits\t\t\u20ac1.99") != null);
        assertTrue(inLatestDialog("Boost 1 outfit\t\t\u20ac0.99") != null && inLatestDialog("Boost 5 outfits\t\t\u20ac2.99") != null);
        inLatestDialog("Boost 1 outfit\t\t\u20ac0.99").performClick();
        runStorePurchase(main);
        // A cancelled buy shows the cancel message, leaves the icon off and credits nothing on the
        // server.
        assertTrue(inLatestDialog(main.getString(R.string.boost_option_cancel)).isShown());
        assertFalse(boostOn(main));
        assertEquals(0, boostsLeft());
    }

    /**
     * Native graphics, so the Bitmap, Canvas and drawing used by tagAndUpload run through real
     * rendering.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownedBoostIsVerifiedAndUsedForTheUploadedOutfit() throws Exception {
        installGooglePlay();
        signIn("anna.style", "secret123");
        grant("android.ffx.boostoutfit.3");
        Activity main = sharePicture();
        // At start the app finds the owned boost, verifies it and shows a success dialog.
        waitFor("the purchase verified", () -> inLatestDialog(main.getString(R.string.boost_outstanding_process_success)) != null);
        waitFor("the boost switched on", () -> boostOn(main));
        assertEquals(3, boostsLeft());
        // After verification the purchase has been consumed from the store, leaving three boosts
        // on the server and no owned items.
        assertTrue(store.getPurchases(3, main.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        main.findViewById(R.id.boost_iv).performClick();
        // With a boost on, the first tap shows the next-time toast. The second tap shows the
        // success header toast and opens a dialog, which is dismissed before tagging.
        assertEquals(main.getString(R.string.boost_use_nexttime), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.boost_iv).performClick();
        assertEquals(main.getString(R.string.boost_verifying_success_header), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        tagAndUpload(main);
        waitForToast(R.string.successful_upload);
        // The upload used one boost, so the count drops from 3 to 2.
        assertEquals(2, boostsLeft());
        // The first result is the outfit just uploaded. Its title and sponsored flag show that the
        // boost was applied.
        JSONObject outfit = FFXApiRequests.getUserOutfits("1", 30, 0, false, null, false).getJSONObject("Result").getJSONArray("ResultSet")
                .getJSONObject(0);
        assertEquals("Boosted", outfit.getString("Name"));
        assertEquals(1, outfit.getInt("sponsored"));
    }

    @Test
    public void boostBoughtByAnotherUserIsNotAccepted() throws Exception {
        installGooglePlay();
        signIn("anna.style", "secret123");
        // The payload encrypts "2" instead of the signed-in user's id, so ownership verification
        // must fail.
        InAppBillingStandInService.grantPurchaseForTest(RuntimeEnvironment.getApplication().getPackageName(),
                "android.ffx.boostoutfit.1", EncryptDecrypt.encryptIt("2"));
        Activity main = sharePicture();
        waitFor("the verification refused", () -> inLatestDialog(main.getString(R.string.boost_outstanding_process_failed)) != null);
        assertFalse(boostOn(main));
        assertEquals(0, boostsLeft());
    }

    /** Tags the picture (a tap where it is shown, then the item's type and brand), gives a title and uploads. */
    private static void tagAndUpload(Activity main) {
        // Layout must give the picture a size first, or the centre tap would land at 0,0.
        waitFor("the picture", () -> main.findViewById(R.id.image_uov).getWidth() > 0);
        View picture = ((ViewGroup) main.findViewById(R.id.image_uov)).getChildAt(0);
        picture.draw(new Canvas(Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        // Down and up at the same centre point, 50 ms apart, make a tap that opens the tag dialog.
        float x = picture.getWidth() / 2f, y = picture.getHeight() / 2f;
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Dialog tag = ShadowDialog.getLatestDialog();
        // The dialog's first field takes the item type and the second takes the brand.
        ViewGroup fields = (ViewGroup) tag.findViewById(R.id.dialog_content);
        ((EditText) fields.getChildAt(0)).setText("Jeans");
        ((EditText) fields.getChildAt(1)).setText("Denimark");
        tag.findViewById(R.id.confirm_button).performClick();
        // The title field only appears after the tag is confirmed, so the test polls the window's
        // decor view for it.
        waitFor("the title field", () -> main.getWindow().getDecorView().findViewById(R.id.outfitTitleET) != null);
        ((EditText) main.getWindow().getDecorView().findViewById(R.id.outfitTitleET)).setText("Boosted");
        main.findViewById(R.id.uploadTV).performClick();
    }
}
