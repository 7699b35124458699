/*
 * Command that completes a WebView new-window request. The request's Message is taken from the
 * SDK's depot by an id passed in the intent. It is then given a fresh WebView created with this
 * activity as its context and sent back to its target.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.widget.FrameLayout;

class AdActivityOpenWebViewWindow implements AdActivity.Command {

    @SuppressWarnings("hiding")
    private static final String PREFIX = AdActivityOpenWebViewWindow.class.getCanonicalName() + '.';

    static final String INTENT_EXTRA_MESSAGE_DEPOT_ID = PREFIX + "MessageDepotId";

    private AdActivity adActivity;
    boolean initialized;

    @Override
    public boolean initialize(final AdActivity adActivity, final FrameLayout contentView,
            final Intent intent, final int communicationToken,
            final AdCreativeView.Listener.Reason reason) {
        this.adActivity = adActivity;
        final int messageDepotId = intent.getIntExtra(INTENT_EXTRA_MESSAGE_DEPOT_ID, -1);
        // Only the presence of the id decides success. -1 is the getIntExtra default for a missing
        // id, and in that case nothing is popped and AdActivity finishes.
        final boolean success = messageDepotId != -1;
        if (success) {
            final Message respMsg = SDK.getInstance().popMessageFromDepot(messageDepotId);
            final WebView newWebView = new WebView(adActivity);
            // The stored message carries the transport that receives the new window's WebView.
            final WebViewTransport transport = (WebViewTransport) respMsg.obj;
            transport.setWebView(newWebView);
            // Hand over the webview to popup.
            respMsg.sendToTarget();
            // Leave-application is reported only after the message carrying the new WebView has
            // been sent.
            adActivity.notifyReceiver(communicationToken,
                    AdActivity.ACTION_NOTIFY_LEAVE_APPLICATION, reason.toString());
        }
        return success;
    }

    @Override
    public void onResume() {
        // Finishes on the second resume, the same way as the other launch commands.
        if (!initialized) {
            initialized = true;
        } else {
            adActivity.finish();
        }
    }

    @Override
    public void onPause() {
        /* do nothing */
    }

    @Override
    public void onBackPressed() {
        /* do nothing */
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        /* do nothing */
    }

}
