/*
 * Drives sign-in, registration, session expiry and logout through the real screens of Start and
 * MainActivity under Robolectric, with StandInServer answering the API calls. Each test either
 * clicks through Start's dialogs using openLogin and openRegister, or creates a session directly
 * with signIn. A test can then make the server forget the token with expireSession and fire a
 * guarded request with relations(). Assertions read the shared user object, the preferences, the
 * toasts and the intents each activity started. Many also read StandInServer.methods(), the list
 * of API method names the server received, to prove that a request was or was not sent, and in
 * what order.
 */
package net.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import net.draveza.activities.MainActivity;
import net.draveza.activities.Preferences;
import net.draveza.activities.Start;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.LoginDialog;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.objects.FFXUser;
import net.draveza.preferencefragments.PreferenceAccount;
import net.draveza.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account, and the session rules they rest on (login reply check, 401 relogin). */
public class AccountJobsTest extends AppTestCase {

    /**
     * Every assertion about session state goes through this call, so it always sees what getUser_2
     * returns at that moment rather than a reference captured earlier.
     */
    private static FFXUser user() {
        return FFXStreetStyleApp.getUser_2();
    }

    private static Start startApp() {
        // setup() drives the activity through create, start and resume, so its buttons are laid
        // out and clickable when this returns.
        return Robolectric.buildActivity(Start.class).setup().get();
    }

    /**
     * Fills in only the first register step, mail and password, and presses get started. The
     * dialog is returned on whatever step validation left it, which step() reads back.
     */
    private static Dialog openRegister(Activity host, String mail, String password) {
        host.findViewById(R.id.create_account).performClick();
        // The create-account click shows the dialog at once, so the latest dialog is the one just
        // opened.
        Dialog register = ShadowDialog.getLatestDialog();
        ((EditText) register.findViewById(R.id.user_mail_et)).setText(mail);
        ((EditText) register.findViewById(R.id.user_password_et)).setText(password);
        register.findViewById(R.id.get_started_btn).performClick();
        return register;
    }

    /**
     * Index of the flipper child on show: the register tests treat 0 as the mail-and-password step
     * and 1 as the user-name step.
     */
    private static int step(Dialog register) {
        return ((ViewFlipper) register.findViewById(R.id.content_vp)).getDisplayedChild();
    }

    /** The session as an expired one looks to the app: the server no longer knows the token. */
    private static String expireSession() {
        // The token is returned so a caller can check later that relogin replaced it.
        String token = user().getAccessToken();
        // Only the server forgets the token; the user object still holds it, so the next guarded
        // request is answered with a 401 as an expired session would be.
        FFXApiRequests.invalidateFFXAccessToken(token);
        return token;
    }

    private static JSONObject relations() {
        // A request that needs a valid session, used as the trigger for the 401 and relogin rules;
        // only whether it succeeds matters, not its arguments.
        return FFXApiRequests.getUserRelations(1, 30, 0, false, false);
    }

    @Test
    public void signInWithEmailOpensMainActivity() {
        Start start = startApp();
        // The mail address is typed into the user-name field, so this also covers login by mail
        // rather than by user name.
        openLogin(start.findViewById(R.id.login_draveza), "anna@example.com", "secret123");
        // The login request runs on a worker thread, so the test waits for Start to launch the
        // next screen instead of checking right after the click.
        Intent next = waitForStarted(start);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Activities", next.getStringExtra("Container"));
        assertTrue(user().isLoggedIn());
        assertEquals("anna.style", user().getName());
        // The typed password is stored on the user, and relogin after a 401 depends on it.
        assertEquals("secret123", user().getPassword());
    }

    @Test
    public void failedLoginShowsForgotPasswordLinkThatOpensTheBrowser() {
        Start start = startApp();
        Dialog login = openLogin(start.findViewById(R.id.login_draveza), "anna.style", "wrong");
        // The reply arrives asynchronously, and the forgot-password link is only checked once the
        // failure toast has appeared.
        waitForToast(R.string.error_login_not_possible);
        View forgot = login.findViewById(R.id.forgot_password_tv);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        assertFalse(user().isLoggedIn());
        forgot.performClick();
        Intent browser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the prefix is compared, so the extra query parameters the app may append do not
        // break the test.
        assertTrue(browser.getDataString().startsWith("http://www.outfit-portal.example/en/forgotpassword?mobile=1"));
    }

    @Test
    public void loginNeedsBothFieldsAndAFullReply() throws Exception {
        Start start = startApp();
        // An empty user name with a filled password must be refused locally: a toast, no loading
        // overlay, and no request.
        Dialog login = openLogin(start.findViewById(R.id.login_draveza), "", "secret123");
        assertTrue(ShadowToast.showedToast(start.getString(R.string.error_login_missing_username_or_password)));
        assertEquals(View.GONE, login.findViewById(R.id.loading_rl).getVisibility());
        // Gives any request that was wrongly started time to reach the server; otherwise the
        // negative check below could pass only because the request had not arrived yet.
        settle(300);
        assertFalse(StandInServer.methods().contains("get_access_token"));

        // A reply lacking any of accessToken, expires and user counts as a failed login.
        ((EditText) login.findViewById(R.id.user_name_et)).setText("anna.style");
        // The dialog's own loginTask and its listener are read by reflection, so onResult runs the
        // dialog's real reply handling without a server round trip.
        Field task = LoginDialog.class.getDeclaredField("loginTask");
        task.setAccessible(true);
        Field listener = FFXAsyncRequest.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        FFXAsyncRequest.RequestListener reply = (FFXAsyncRequest.RequestListener) listener.get(task.get(login));
        // A genuine reply from the server is the template, so each partial reply differs from a
        // valid one by exactly one key.
        JSONObject full = FFXApiRequests.getAccessTokenFromDravezaLogin("anna.style", "secret123").getJSONObject("Result");
        for (String key : new String[] {"accessToken", "expires", "user"}) {
            // Each pass copies the full reply through its string form; removing keys from the
            // template itself would pile up the removals across passes.
            JSONObject partial = new JSONObject(full.toString());
            partial.remove(key);
            // Clears earlier toasts so the check below refers to this key's reply only.
            ShadowToast.reset();
            reply.onResult(partial);
            assertTrue(key, ShadowToast.showedToast(start.getString(R.string.error_login_not_possible)));
            // peek does not consume the intent, so a start caused by an earlier key would still be
            // seen here.
            assertNull(key, shadowOf(start).peekNextStartedActivity());
        }
        // After all three partial replies, the dialog is left in its failed state with the
        // recovery link shown and no session.
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgot_password_tv).getVisibility());
        assertFalse(user().isLoggedIn());
    }

    @Test
    public void registerInTwoStepsOpensUserInterests() {
        Start start = startApp();
        Dialog register = openRegister(start, "mia.new@example.com", "secret99");
        assertEquals(1, step(register));
        assertEquals("mia.new", ((TextView) register.findViewById(R.id.user_name_et)).getText().toString());
        register.findViewById(R.id.create_account_btn).performClick();
        Intent next = waitForStarted(start);
        // A new account is sent to the interests screen, while a login goes to "Activities".
        assertEquals("UserInterests", next.getStringExtra("Container"));
        assertTrue(user().isLoggedIn());
        assertEquals("mia.new", user().getName());
        assertEquals("secret99", user().getPassword());
    }

    @Test
    public void registerChecksMailPasswordAndUserNameBeforeSending() {
        Start start = startApp();
        // A mail with nothing after the @ is refused before step two is reached.
        Dialog register = openRegister(start, "mia.new@", "secret99");
        assertTrue(ShadowToast.showedToast(start.getString(R.string.email_not_valid)));
        ((EditText) register.findViewById(R.id.user_mail_et)).setText("mia.new@example.com");
        ((EditText) register.findViewById(R.id.user_password_et)).setText("abcde");
        register.findViewById(R.id.get_started_btn).performClick();
        assertTrue(ShadowToast.showedToast(start.getString(R.string.password_not_valid)));
        assertEquals(0, step(register));
        ((EditText) register.findViewById(R.id.user_password_et)).setText("abcdef");
        register.findViewById(R.id.get_started_btn).performClick();
        ((EditText) register.findViewById(R.id.user_name_et)).setText("mia");
        register.findViewById(R.id.create_account_btn).performClick();
        assertTrue(ShadowToast.showedToast(start.getString(R.string.username_not_valid)));
        // Waits long enough for a wrongly sent registration to reach the server before checking it
        // never did.
        settle(300);
        assertFalse(StandInServer.methods().contains("user_register"));
    }

    @Test
    public void takenMailReturnsToStepOneAndTakenUserNameStaysOnStepTwo() {
        Start start = startApp();
        // The mail of an existing seeded account; step one passes because the mail is only
        // rejected once the full registration reaches the server.
        Dialog register = openRegister(start, "anna@example.com", "secret99");
        ((EditText) register.findViewById(R.id.user_name_et)).setText("anna.second");
        register.findViewById(R.id.create_account_btn).performClick();
        // The toast text is matched literally, not as a string resource; a taken mail moves the
        // dialog back to step 0 so it can be corrected.
        waitFor("mail taken", () -> ShadowToast.showedToast("This e-mail address is already registered."));
        assertEquals(0, step(register));

        ((EditText) register.findViewById(R.id.user_mail_et)).setText("marco.street@elsewhere.example");
        register.findViewById(R.id.get_started_btn).performClick();
        register.findViewById(R.id.create_account_btn).performClick();
        waitFor("name taken", () -> ShadowToast.showedToast("This user name is already taken."));
        assertEquals(1, step(register));
        assertFalse(user().isLoggedIn());
    }

    @Test
    public void guardedActionAfterFailedReloginAsksToSignInAgain() throws Exception {
        signIn("anna.style", "secret123");
        // A wrong password is stored locally, so the relogin that the 401 triggers fails.
        user().setPassword("changed-elsewhere");
        expireSession();
        // The 401 leads to a relogin that fails, which logs the user out and sets the "Relogin"
        // flag asserted below.
        relations();
        assertFalse(user().isLoggedIn());
        assertTrue(FFXSharedPreferences.getBoolean("Relogin", false));
        Activity main = startMain("Activities");

        // Settings is guarded: with the flag set, a prompt headed session_expired appears instead
        // of the screen.
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.session_expired), ((TextView) prompt.findViewById(R.id.header_tv)).getText().toString());
        // Clears earlier starts so the final check only sees what the relogin itself launched.
        shadowOf(main).clearNextStartedActivities();
        openLogin(prompt.findViewById(R.id.login_btn), "anna.style", "secret123");
        waitFor("signed in again", () -> user().isLoggedIn());
        // A successful relogin clears the flag and keeps the user on the current screen, since no
        // activity is started.
        assertFalse(FFXSharedPreferences.getBoolean("Relogin", false));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void registerFromThePromptKeepsTheTypedPassword() {
        Activity main = startMain("Activities");
        // Without any sign-in, the guarded notifications item shows the prompt headed
        // register_now.
        shadowOf(main).clickMenuItem(R.id.menu_item_notifications);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.register_now), ((TextView) prompt.findViewById(R.id.header_tv)).getText().toString());
        prompt.findViewById(R.id.register_btn).performClick();
        Dialog register = ShadowDialog.getLatestDialog();
        ((EditText) register.findViewById(R.id.user_mail_et)).setText("mia.new@example.com");
        ((EditText) register.findViewById(R.id.user_password_et)).setText("secret99");
        register.findViewById(R.id.get_started_btn).performClick();
        register.findViewById(R.id.create_account_btn).performClick();
        waitFor("registered", () -> user().isLoggedIn());
        // The password typed during registration is the one stored on the user.
        assertEquals("secret99", user().getPassword());
    }

    @Test
    public void reloginOn401RenewsTheTokenAndResendsTheRequest() throws Exception {
        signIn("anna.style", "secret123");
        // The token that the server has now forgotten, kept to compare with the token the relogin
        // returns.
        String old = expireSession();
        // The expired request still returns a Result, because the app renews the token and sends
        // the request again.
        assertTrue(relations().has("Result"));
        assertTrue(user().isLoggedIn());
        assertNotEquals(old, user().getAccessToken());
        List<String> sent = StandInServer.methods();
        // Worked count: user_relations arrives twice (the refused call and its resend), and
        // get_access_token twice (signIn and the relogin).
        assertEquals(2, Collections.frequency(sent, "user_relations"));
        assertEquals(2, Collections.frequency(sent, "get_access_token"));
    }

    @Test
    public void oldStoredLoginIsMigratedAndOpensMainActivity() throws Exception {
        // A token from a fresh login, stored below with the old preference keys, so the migration
        // starts from a session the server accepts.
        String token = FFXApiRequests.getAccessTokenFromDravezaLogin("anna.style", "secret123")
                .getJSONObject("Result").getString("accessToken");
        FFXSharedPreferences.saveString("UserId", "1");
        FFXSharedPreferences.saveString("accessToken", token);
        FFXSharedPreferences.saveString("UserPassword", "secret123");
        Start start = startApp();
        // Start migrates the stored login by itself on launch, so the test only waits for the next
        // screen.
        Intent next = waitForStarted(start);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Activities", next.getStringExtra("Container"));
        assertTrue(user().isLoggedIn());
        assertEquals("anna.style", user().getName());
        assertEquals("secret123", user().getPassword());
        // All the old keys must be gone after migration, OLD_PASSWORD_TYPE included, although this
        // test never writes it.
        for (String key : new String[] {"UserId", "accessToken", "UserPassword", "OLD_PASSWORD_TYPE"}) {
            assertFalse(key, FFXSharedPreferences.getPreferences().contains(key));
        }
    }

    @Test
    public void logoutFromSettingsWipesTheSessionAndShowsStart() throws Exception {
        signIn("anna.style", "secret123");
        String token = user().getAccessToken();
        Activity main = startMain("Activities");
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        // The settings activity is built from the intent MainActivity started, so it receives the
        // same extras.
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView headers = settings.getListView();
        // The account header is the last one, as the instanceof check below confirms.
        shadowOf(headers).performItemClick(headers.getCount() - 1);
        // With zero milliseconds the main looper is idled once, which runs the header click's
        // fragment transaction.
        settle(0);
        // PreferenceActivity shows its header fragment in the container with this internal id.
        Fragment account = settings.getFragmentManager().findFragmentById(com.android.internal.R.id.prefs);
        assertTrue(account instanceof PreferenceAccount);
        ListView rows = (ListView) account.getView().findViewById(android.R.id.list);
        // The logout row is the last row of the account fragment; tapping it starts Start with the
        // Logout extra.
        shadowOf(rows).performItemClick(rows.getCount() - 1);
        Intent logout = shadowOf(settings).getNextStartedActivity();
        assertTrue(logout.getBooleanExtra("Logout", false));

        // Start, built from the logout intent, performs the logout and finishes the earlier
        // screens.
        Start start = Robolectric.buildActivity(Start.class, logout).setup().get();
        waitFor("logout", () -> user().getAccessToken().isEmpty());
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        assertFalse(user().isLoggedIn());
        assertEquals(View.VISIBLE, start.findViewById(R.id.login_draveza).getVisibility());
        List<String> sent = StandInServer.methods();
        // indexOf gives -1 for a missing method, which would satisfy this comparison, so the
        // contains check below is needed as well.
        assertTrue(sent.toString(), sent.indexOf("push/unsubscribe") < sent.indexOf("invalidate_access_token"));
        assertTrue(sent.contains("push/unsubscribe"));
        // Putting the old token back proves it was invalidated on the server, not only wiped from
        // the device.
        user().setAccessToken(token);
        assertEquals(401, relations().getJSONObject("error").getInt("code"));
    }
}
