package net.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import net.draveza.activities.MainActivity;
import net.draveza.activities.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1-3, 5-7: the account. */
public class AccountJobsTest extends AppTestCase {

    @Test
    public void signInWithUserNameOpensMainActivity() {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(R.id.login_draveza).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.user_name_et)).setText("anna.style");
        ((EditText) login.findViewById(R.id.user_password_et)).setText("secret123");
        login.findViewById(R.id.login_btn).performClick();
        waitFor("MainActivity", () -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Activities", next.getStringExtra("Container"));
        assertTrue(FFXStreetStyleApp.getUser_2().isLoggedIn());
    }
}
