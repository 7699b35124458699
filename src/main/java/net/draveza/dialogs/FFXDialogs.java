/*
 * Collects static helpers for an alert built on BaseDialog, an error toast, a web page dialog, a
 * spinner shared app-wide, and a single not-authenticated dialog. The spinner lives in one static
 * field. Each start overload creates it only if the field is null and shows it if it is not
 * already showing. stopLoadingDialog dismisses it and clears the field. Because the instance is
 * reused, a cancel listener passed to start only applies when that call creates the spinner.
 */
package net.draveza.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.draveza.R;
import net.draveza.utils.OrdinaryWebViewClient;
import net.draveza.views.Views;

public class FFXDialogs {

    private static NotAuthenticatedDialog notAuthenticatedDialog = null;

    /**
     * A null message becomes empty text. A null context returns null without showing anything.
     */
    public static BaseDialog showAlert(Context context, String title, String message, boolean canBeClosed) {
        String alertMessage = message;
        if(message == null)
            alertMessage = "";

        BaseDialog alert = null;
        if(context == null)
        {
            alert = null;
        }
        else
        {
            alert = new BaseDialog(context, BaseDialog.MODE_ONE_BOTTON, title);
            TextView textView = Views.getFFXNormalTextView(context, 0, 0, alertMessage, null);
            // Makes web addresses, email addresses, phone numbers and map addresses in the message
            // clickable.
            Linkify.addLinks(textView, Linkify.ALL);
            alert.addChildView(textView);
            if (canBeClosed)
            {
                // A closable alert hides its confirm button, so the back key or an outside touch
                // is how it closes.
                alert.getDialog().setCancelable(true);
                alert.showConfirmButton(false);
            }

            // The cast requires an Activity context, and the check is not inside a try block, so
            // other contexts throw here.
            if (!((Activity) context).isFinishing()){
                alert.show();
            }
        }
        return alert;
    }

    public static void showErrorToast(Context context) {
        if(context != null) {
            Toast.makeText(context, context.getResources().getString(R.string.general_error), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showWebView(String url, Context context) {
        // Not cancelable, so only the info_ok button, through cancel, closes the page.
        final Dialog mInfoDlg = new Dialog(context);
        mInfoDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mInfoDlg.setContentView(R.layout.dialog_webview);
        mInfoDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mInfoDlg.setCancelable(false);
        Button closeDlg = (Button)mInfoDlg.findViewById(R.id.info_ok);
        WebView webview = (WebView)mInfoDlg.findViewById(R.id.webview);
        webview.setWebViewClient(new OrdinaryWebViewClient(context));
        webview.loadUrl(url);
        closeDlg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInfoDlg.cancel();
            }
        });
        try
        {
            mInfoDlg.show();
        }
        catch(Exception e){}
    }

    /**
     * Holds one spinner shared by every caller. It stays set until stopLoadingDialog clears it.
     */
    private static Dialog loadingDialog = null;

    public static void startLoadingDialog(Context context) {
        if(context != null)
        {
            try
            {
                // The spinner is not created for a finishing Activity; the null check below then
                // skips the show.
                if(loadingDialog == null)
                {
                    if(!((Activity)context).isFinishing())
                    {
                        loadingDialog = loading(context, null, null);
                    }
                }

                if(loadingDialog != null)
                {
                    if((!loadingDialog.isShowing()))
                    {
                        if(!((Activity)context).isFinishing())
                        {
                            loadingDialog.show();
                        }
                    }
                }
            }
            catch(Exception e){}
        }
    }

    /**
     * Unlike the first overload, this one has no try block, so exceptions from the cast or from
     * show reach the caller.
     */
    public static void startLoadingDialog(Context context, DialogInterface.OnCancelListener onCancelListener) {
        if(context != null)
        {
            if(loadingDialog == null)
            {
                loadingDialog = loading(context, null, onCancelListener);
            }
            if((!loadingDialog.isShowing()))
            {
                if(!((Activity)context).isFinishing())
                {
                    loadingDialog.show();
                 }
            }
        }
    }

    public static void startLoadingDialog(Context context, String loadingMessage) {
        if(loadingDialog == null)
        {
            loadingDialog = loading(context, loadingMessage, null);
        }
        if((!loadingDialog.isShowing()))
        {
            if(!((Activity)context).isFinishing())
            {
                loadingDialog.show();
            }
        }
    }

    /**
     * The field is cleared even if dismiss threw, so the next start builds a fresh spinner for the
     * new context.
     */
    public static void stopLoadingDialog() {
        if(loadingDialog != null) {
            if(loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                }
                catch(Exception e) {}
            }
            loadingDialog = null;
        }
    }

    /**
     * Window setup runs in onCreate, on the first show. Being cancelable, the back key cancels it
     * and fires onCancelListener, which may be null. A cancelled spinner stays in loadingDialog,
     * so the next start call shows the same instance again.
     */
    public static Dialog loading(Context context, String loadingMessage, DialogInterface.OnCancelListener onCancelListener) {
        Dialog t = new Dialog(context) {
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
        t.setOnCancelListener(onCancelListener);
        return t;
    }

    /**
     * One instance is reused across calls. Its cancel listener clears the field, so only the next
     * call after a cancel builds a new one.
     */
    public static void showNotAuthenticatedDialog(Context context) {
        if(context != null) {
            if(notAuthenticatedDialog == null) {
                notAuthenticatedDialog = new NotAuthenticatedDialog(context);
                notAuthenticatedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        notAuthenticatedDialog = null;
                    }
                });
            }
            notAuthenticatedDialog.show();
        }
    }
}
