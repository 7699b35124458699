/*
 * Tests the settings screens and the support form under Robolectric. Each test signs in or builds
 * Start, opens a screen, clicks preferences or views, then checks the dialog, toast, started
 * intent, user state or API path that results. The click and loadedUrl helpers work as a pair:
 * click triggers a preference, and loadedUrl reads what the newest dialog's web view loaded, so
 * each read must follow the click that opened that dialog. chooseServer drives the server list
 * dialog and outfits reads the outfit grid's adapter; sign-in, navigation and waiting come from
 * AppTestCase.
 */
package net.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.InputStream;
import java.net.URL;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import de.infonline.lib.IOLSession;

import net.draveza.activities.Start;
import net.draveza.api.FFXApiCore;
import net.draveza.dialogs.FFXPromotionDialog;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.objects.Outfit;
import net.draveza.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screens and the support form. */
public class SettingsJobsTest extends AppTestCase {

    /**
     * Clicks the preference as its screen would. findPreference returns null for a key the
     * fragment lacks, so calling this with a removed key throws instead of failing an assertion.
     */
    static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.performClick(fragment.getPreferenceScreen());
    }

    /**
     * Always reads from the most recently shown dialog, so after several clicks it reports only
     * the page of the last web dialog opened.
     */
    private static String loadedUrl() {
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void accountRowsOpenTheirWebPages() throws Exception {
        signIn("anna.style", "secret123");
        PreferenceFragment account = (PreferenceFragment) openSettings(startMain("Activities"), "My account");
        // The token is read after sign-in, because each account URL must carry the current
        // session's token.
        String token = FFXStreetStyleApp.getUser_2().getAccessToken();
        click(account, "change_username");
        String url = loadedUrl();
        // The URL doubles as the failure message, so a mismatch shows what was actually loaded.
        assertTrue(url, url.startsWith("https://draveza.net.test/en/account/chgUsername?accessToken=" + token + "&mobile=1"));
        // Fetches the page itself to check that the username form comes prefilled with the
        // signed-in name.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<input name=\"username\" value=\"anna.style\">"));
        }
        waitForToast(R.string.changes_may_need_relogin);
        // The info dialog's OK button must close it; the later rows each open their own dialog,
        // which loadedUrl then reads.
        ShadowDialog.getLatestDialog().findViewById(R.id.info_ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(account, "change_password");
        assertTrue(loadedUrl().contains("/en/account/chgPassword?accessToken=" + token));
        click(account, "change_account");
        assertTrue(loadedUrl().contains("/en/account?accessToken=" + token));
        click(account, "terms_of_service");
        // Terms carry extra query flags but no token, while privacy must match exactly, with no
        // parameters at all.
        assertTrue(loadedUrl().startsWith("https://draveza.net.test/en/terms?webview=1&mobile=1"));
        click(account, "privacy_agreement");
        assertEquals("https://draveza.net.test/en/privacy", loadedUrl());
    }

    @Test
    public void supportFormChecksFieldsAndSendsTheRequest() throws Exception {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(R.id.helpIV).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // Lets layout run first; before layout both widths would still be zero.
        settle(50);
        // Multiplying before dividing keeps precision in integer math: an activity 480 wide gives
        // 480*3/4 = 360, so the form must exceed 360, whereas 3/4 alone would be 0.
        assertTrue(form.getWindow().getDecorView().getWidth() > start.getWindow().getDecorView().getWidth() * 3 / 4);
        EditText mail = (EditText) form.findViewById(R.id.mail_et);
        mail.requestFocus();
        // With every field still empty, send must be refused with the fill-all-fields toast.
        form.findViewById(R.id.send_btn).performClick();
        waitForToast(R.string.support_fill_all_fields);
        ((EditText) form.findViewById(R.id.subject_et)).setText("Upload");
        ((EditText) form.findViewById(R.id.content_et)).setText("My photo does not upload.");
        // An address without a domain suffix passes the empty check but fails the e-mail check.
        mail.setText("anna@example");
        form.findViewById(R.id.send_btn).performClick();
        waitForToast(R.string.email_not_valid);
        // Only a complete, valid form is sent, and sending closes the dialog.
        mail.setText("anna@example.com");
        form.findViewById(R.id.send_btn).performClick();
        waitForToast(R.string.comment_sending);
        assertFalse(form.isShowing());
    }

    @Test
    public void supportFormKeepsOpenWhenTheHelpDeskFails() throws Exception {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(R.id.helpIV).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.subject_et)).setText("Upload");
        ((EditText) form.findViewById(R.id.content_et)).setText("My photo does not upload.");
        EditText mail = (EditText) form.findViewById(R.id.mail_et);
        mail.setText("anna@example.com");
        mail.requestFocus();
        // The server is stopped after the form is filled, so only the send request fails.
        StandInServer.stop();
        form.findViewById(R.id.send_btn).performClick();
        waitForToast(R.string.support_error);
        // On failure the dialog stays open, so the typed text is not lost.
        assertTrue(form.isShowing());
    }

    @Test
    public void globalFilterAppliesToNewOutfits() throws Exception {
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        Fragment filter = openSettings(main, "Global Filter");
        ((EditText) filter.getView().findViewById(R.id.country_code_et)).setText("AT");
        filter.getView().findViewById(R.id.language_filter_switch).performClick();
        filter.getView().findViewById(R.id.gender_female_rb).performClick();
        // The country reaches the user object at once, before any outfit is loaded.
        assertEquals("AT", FFXStreetStyleApp.getUser_2().getCountry());
        main.findViewById(R.id.drawerNewOutfitsLL).performClick();
        // Polls until the grid exists and holds items, because the new-outfits list loads
        // asynchronously after the drawer click.
        waitFor("new outfits", () -> outfits(main) != null && outfits(main).getCount() > 0);
        ListAdapter list = outfits(main);
        for (int i = 0; i < list.getCount(); i++) {
            Outfit outfit = (Outfit) list.getItem(i);
            assertEquals("AT", outfit.getCountryCode());
        }
        // Every outfit must match the filter, and exactly three pass it, so an empty or unfiltered
        // list both fail.
        assertEquals(3, list.getCount());
    }

    /**
     * Returns null while the outfit grid is not yet in the layout, so the waitFor condition can
     * poll without throwing.
     */
    private static ListAdapter outfits(Activity main) {
        View grid = main.findViewById(R.id.outfit_gv);
        return grid == null ? null : ((PullToRefreshGridView) grid).getRefreshableView().getAdapter();
    }

    @Test
    public void appSettingsShowVersionSwitchTrackingAndServer() throws Exception {
        signIn("anna.style", "secret123");
        PreferenceFragment app = (PreferenceFragment) openSettings(startMain("Activities"), "App");
        // The version summary must read as text followed by a build number in parentheses, for
        // example "1.0 (Build 42)".
        assertTrue(String.valueOf(app.findPreference("appversion").getSummary()).matches(".+ \\(Build \\d+\\)"));
        assertTrue(IOLSession.isSessionRunning());
        // Turning tracking off ends the IOL session and clears the user's tracking flag; the
        // second click starts the session again.
        click(app, "infonline");
        assertFalse(IOLSession.isSessionRunning());
        assertFalse(FFXStreetStyleApp.getUser_2().hasInfonlineTrackingEnabled());
        click(app, "infonline");
        assertTrue(IOLSession.isSessionRunning());
        click(app, "infonline_privacy");
        // The privacy row must open a dialog whose views contain the policy text string.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.infonline_privacy_policy_content)));
        chooseServer(app, 0);
        // assertSame requires getApiPath to return the very constant, so item 0 selects the dev
        // path and item 1 the live path.
        assertSame(FFXApiCore.API_PATH_DEV, FFXApiCore.getApiPath());
        chooseServer(app, 1);
        assertSame(FFXApiCore.API_PATH_LIVE, FFXApiCore.getApiPath());
    }

    private static void chooseServer(PreferenceFragment app, int index) {
        click(app, "apisource");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // ListPreference posts its dismiss to the dialog's view, which Robolectric does not run here.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Runs the work posted to the main looper so the new server choice is applied before the
        // caller reads the API path.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void serverChoiceOnlyForDeveloperIds() throws Exception {
        signIn("ben.new", "secret123");
        PreferenceFragment app = (PreferenceFragment) openSettings(startMain("Activities"), "App");
        // For a user who is not a developer, the server row is absent from the screen entirely,
        // not merely hidden or disabled.
        assertNull(app.findPreference("apisource"));
    }

    @Test
    public void socialRowsShareRateAndLike() throws Exception {
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        PreferenceFragment social = (PreferenceFragment) openSettings(main, "Social");
        click(social, "tell_a_friend");
        // Sharing goes through a chooser, and the actual share intent is wrapped in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(social.getActivity()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://market.android.com/details?id=net.draveza"));
        click(social, "play_store");
        assertEquals("market://details?id=net.draveza", shadowOf(social.getActivity()).getNextStartedActivity().getDataString());
        click(social, "like_on_facebook");
        assertEquals("http://m.facebook.com/styleboard", shadowOf(social.getActivity()).getNextStartedActivity().getDataString());
        // From here Robolectric resolves started intents and throws when nothing handles them, so
        // the next store click must fall back to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(social, "play_store");
        assertEquals("Google Play App is missing!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingPromptAfterThe21stVisitOfOwnProfile() throws Exception {
        signIn("anna.style", "secret123");
        // Seeding the counter at 20 makes the next profile visit count 21.
        FFXSharedPreferences.saveInt("ProfileOpenedCount", 20);
        Activity main = startMain("Activities");
        main.findViewById(R.id.profile_section_ll).performClick();
        settle(200);
        // The first visit raises the counter to 21 but must not show the rating prompt.
        assertEquals(21, FFXSharedPreferences.getInt("ProfileOpenedCount"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof FFXPromotionDialog);
        // Leaving for new outfits and reopening the profile is the visit that brings the prompt.
        main.findViewById(R.id.drawerNewOutfitsLL).performClick();
        main.findViewById(R.id.profile_section_ll).performClick();
        settle(200);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof FFXPromotionDialog);
        // Rating opens the store listing and closes the prompt.
        prompt.findViewById(R.id.rate_ffx_btn).performClick();
        assertEquals("market://details?id=net.draveza", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(prompt.isShowing());
    }
}
