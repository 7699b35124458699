package net.draveza;

import android.app.Activity;
import org.junit.Test;

public class SmokeTest extends AppTestCase {
    @Test
    public void mainStarts() throws Exception {
        signIn("anna.style", "secret123");
        Activity main = startMain("Activities");
        settle(3000);
        System.out.println("TITLE " + main.getActionBar().getTitle());
    }
}
