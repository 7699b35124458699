package net.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import net.draveza.activities.Preferences;
import net.draveza.activities.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8, 9, 33-35: the settings screens and the support form. */
public class SettingsJobsTest extends AppTestCase {

    /** Opens Settings from MainActivity's overflow menu and taps the header with this title; returns its fragment. */
    static Fragment openSettings(Activity main, String header) {
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Preferences prefs = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (header.equals(String.valueOf(((PreferenceActivity.Header) list.getAdapter().getItem(i)).title))) {
                list.performItemClick(null, i, i);
            }
        }
        waitFor("settings " + header, () -> !prefs.getFragmentManager().getFragments().isEmpty());
        List<Fragment> fragments = prefs.getFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.performClick(fragment.getPreferenceScreen());
    }

    private static String loadedUrl() {
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void accountRowsOpenTheirWebPages() throws Exception {
        signIn("anna.style", "secret123");
        PreferenceFragment account = (PreferenceFragment) openSettings(startMain("Activities"), "My account");
        String token = FFXStreetStyleApp.getUser_2().getAccessToken();
        click(account, "change_username");
        String url = loadedUrl();
        assertTrue(url, url.startsWith("https://draveza.net.test/en/account/chgUsername?accessToken=" + token + "&mobile=1"));
        waitForToast(R.string.changes_may_need_relogin);
        ShadowDialog.getLatestDialog().findViewById(R.id.info_ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(account, "change_password");
        assertTrue(loadedUrl().contains("/en/account/chgPassword?accessToken=" + token));
        click(account, "change_account");
        assertTrue(loadedUrl().contains("/en/account?accessToken=" + token));
        click(account, "terms_of_service");
        assertTrue(loadedUrl().startsWith("https://draveza.net.test/en/terms?webview=1&mobile=1"));
        click(account, "privacy_agreement");
        assertEquals("https://draveza.net.test/en/privacy", loadedUrl());
    }

    @Test
    public void supportFormChecksFieldsAndSendsTheRequest() {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(R.id.helpIV).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        EditText mail = (EditText) form.findViewById(R.id.mail_et);
        mail.requestFocus();
        form.findViewById(R.id.send_btn).performClick();
        waitForToast(R.string.support_fill_all_fields);
        ((EditText) form.findViewById(R.id.subject_et)).setText("Upload");
        ((EditText) form.findViewById(R.id.content_et)).setText("My photo does not upload.");
        mail.setText("anna@example");
        form.findViewById(R.id.send_btn).performClick();
        waitForToast(R.string.email_not_valid);
        mail.setText("anna@example.com");
        form.findViewById(R.id.send_btn).performClick();
        waitForToast(R.string.comment_sending);
        assertFalse(form.isShowing());
    }
}
