/*
 * Every activity result first goes through Activity's own handling and then, unchanged, to
 * ActivityResultEventManager; a subclass that overrides onActivityResult must call super, or the
 * registered listeners receive nothing.
 */
package net.draveza.activities;

import android.app.Activity;
import android.content.Intent;

import net.draveza.eventmanagers.ActivityResultEventManager;

/**
 * Base of Start and MainActivity. Activity results are passed on to the registered listeners, as
 * Preferences does, so dialogs and helpers get the results of the activities they start.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultEventManager.notifyOnActivityResultListeners(requestCode, resultCode, data);
    }
}
