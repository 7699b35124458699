/*
 * Keeps one shared loading dialog in a static field. show creates it lazily for the given context
 * and shows it if it is not already visible. hide dismisses it and clears the field, so the next
 * show builds a fresh dialog with the context passed then.
 */
package net.draveza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import net.draveza.R;

public class LoadingDialog {

    private static Dialog loadingDialog;

    /**
     * Returns null for a null context; the window setup runs in onCreate, which happens on the
     * first show.
     */
    public static Dialog create(Context context) {

        if (context == null) {

            return null;

        }

        return new Dialog(context) {

            @Override
            protected void onCreate(Bundle savedInstanceState) {

                super.onCreate(savedInstanceState);

                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.dialog_ffx_loading);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                setCancelable(true);
                getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }

        };

    }

    public static void show(Context context) {

        if (loadingDialog == null) {
            loadingDialog = create(context);
        }

        // A null context leaves the field null, so show does nothing; exceptions thrown while
        // showing are swallowed.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            try {
                loadingDialog.show();
            } catch (Exception e) {

            }
        }

    }

    public static void hide() {

        if (loadingDialog != null) {

            if (loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {

                }
            }

            // Cleared even when not showing, so a dialog built for an earlier context is never
            // reused.
            loadingDialog = null;
        }

    }

}
