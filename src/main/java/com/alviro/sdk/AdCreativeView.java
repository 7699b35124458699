/*
 * Hosts an ad's web page in a WebView, puts a close button over it and passes every page event on
 * to listeners. loadAdFromUrl raises the loading flag. The WebViewClient clears the flag on the
 * first finish or error and reports that outcome once to the LoadListener. While the flag is up,
 * navigation stays inside the WebView. After that, link navigations go through openClickUrl, and
 * new windows go through the Environment's presenter. The presenter's screen events come back
 * through the AdActivityPresenter.Listener methods and are forwarded to the ad listener. Until
 * setEnvironment has been given an environment, clicks go to the browser and new windows are
 * refused.
 */
package com.alviro.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows an ad creative (a web page) in a WebView with an optional close button. Once the page has
 * loaded, links it opens leave the ad: through an AdActivity when an environment is set, otherwise
 * straight to the browser.
 */
class AdCreativeView extends FrameLayout implements AdActivityPresenter.Listener {

    /**
     * Receives the screens the ad opens, closes or refreshes and its exits to other apps, each
     * with its cause. The view calls it from openClickUrl and from the presenter callbacks.
     */
    interface Listener {

        /**
         * CLICK comes from openClickUrl and NEW_WINDOW from onCreateWindow; other values reach the
         * ad listener through the presenter callbacks.
         */
        enum Reason {
            EXPAND, CLICK, NEW_WINDOW
        }

        void onAdCreativeViewPresentScreen(AdCreativeView sender, Reason reason);

        void onAdCreativeViewDismissScreen(AdCreativeView sender, Reason reason);

        void onAdCreativeViewRefreshScreen(AdCreativeView sender, Reason reason);

        void onAdCreativeViewLeaveApplication(AdCreativeView sender, Reason reason);
    }

    /**
     * Called once per loadAdFromUrl: whichever of page finish or page error comes first reports,
     * because both clear the loading flag.
     */
    interface LoadListener {

        void onAdCreativeViewLoad(AdCreativeView sender);

        void onAdCreativeViewFailedToLoad(AdCreativeView sender);
    }

    /**
     * The helpers of the screen the view is currently shown on.
     */
    static class Environment {
        /**
         * Opens AdActivity screens; setEnvironment registers this view as its listener, so its
         * screen events reach the ad listener.
         */
        final AdActivityPresenter presenter;
        final AdCreativeViewExpander expander;
        final AdCreativeViewResizer resizer;
        final AdCreativeViewOrienter orienter;
        /**
         * Called by the close button.
         */
        final AdCreativeViewHider hider;
        final AdCreativeViewPictureSaver pictureSaver;

        Environment(AdActivityPresenter presenter, AdCreativeViewExpander expander, AdCreativeViewResizer resizer,
                AdCreativeViewOrienter orienter, AdCreativeViewHider hider, AdCreativeViewPictureSaver pictureSaver) {
            this.presenter = presenter;
            this.expander = expander;
            this.resizer = resizer;
            this.orienter = orienter;
            this.hider = hider;
            this.pictureSaver = pictureSaver;
        }
    }

    private final WebView webView;
    /**
     * A fixed 50 dp square over the web view, hidden (GONE) until setCloseButtonVisibility shows
     * it.
     */
    private final TextView closeButton;
    private Listener adListener;
    private LoadListener loadListener;
    /**
     * Null while no environment is set; then clicks go to the browser and onCreateWindow refuses
     * new windows.
     */
    private Environment environment;
    private View defaultPositionSource;
    private boolean debug;
    private boolean customCloseButtonFlag;
    /**
     * True from loadAdFromUrl until the page finished or failed; navigation is free meanwhile.
     */
    private boolean loading;

    AdCreativeView(Context context, AdType adType) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Multiple windows plus automatic window opening make script window.open calls end in
        // onCreateWindow instead of replacing the ad page.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Level 2 is the verbose level of android.util.Log; URLs are logged only in debug
                // mode and only when that level is enabled for the tag.
                if (debug && Logger.isLoggable(2)) {
                    Logger.v(AdCreativeView.this, "Loading " + url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the first finish after loadAdFromUrl is reported; later finishes, such as
                // those from in-ad navigation, find loading false and stay silent.
                if (loading) {
                    loading = false;
                    if (loadListener != null) {
                        loadListener.onAdCreativeViewLoad(AdCreativeView.this);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // An error during the load reports failure and ends the load, so an onPageFinished
                // that follows for the same load reports nothing.
                if (loading) {
                    loading = false;
                    if (loadListener != null) {
                        loadListener.onAdCreativeViewFailedToLoad(AdCreativeView.this);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // While loading, returning false lets the WebView follow redirects itself so the
                // creative can arrive. Afterwards every navigation counts as a click and is kept
                // out of the WebView by returning true.
                if (loading) {
                    return false;
                }
                openClickUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning false refuses the new window when there is no presenter to show it.
                if (environment == null) {
                    return false;
                }
                // The live Message is parked in the process-wide depot under its hash code; only
                // that int key goes into the Bundle for the opened screen.
                final int messageDepotId = resultMsg.hashCode();
                SDK.getInstance().pushMessageToDepot(messageDepotId, resultMsg);
                final Bundle parameters = new Bundle();
                parameters.putInt(AdActivityOpenWebViewWindow.INTENT_EXTRA_MESSAGE_DEPOT_ID, messageDepotId);
                environment.presenter.show(AdActivity.COMMAND_OPEN_WEBVIEW_WINDOW, parameters, Listener.Reason.NEW_WINDOW);
                // Returning true tells the WebView that the window is being created, which leaves
                // sending the parked message to the screen just opened.
                return true;
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 50 dp in pixels, truncated: at density 2.0 the button is 100 x 100 px, and at 1.5 it is
        // 75 x 75 px.
        final int closeSize = (int) (50 * context.getResources().getDisplayMetrics().density);
        closeButton = new TextView(context);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an environment, a tap on the button does nothing.
                if (environment != null) {
                    environment.hider.hide(AdCreativeView.this);
                }
            }
        });
        // Gives the button its default look, the X text on a background, before it is added.
        setCustomCloseButtonFlag(false);
        // Added after the web view so that it draws on top; it sits in the top right corner until
        // setCloseButtonGravity moves it.
        addView(closeButton, new LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.RIGHT));
    }

    void loadAdFromUrl(String url) {
        // The flag must be up before loadUrl so that the callbacks for this load already see it.
        loading = true;
        webView.loadUrl(url);
    }

    /**
     * With an environment, the URL opens on an AdActivity screen whose presenter reports back
     * through the listener methods below. Without one, the URL goes to the app that handles it,
     * and the ad listener hears of leaving the app only if such an app was found.
     */
    private void openClickUrl(String url) {
        if (environment != null) {
            final Bundle parameters = new Bundle();
            parameters.putString(AdActivityOpenUrl.INTENT_EXTRA_URL, url);
            environment.presenter.show(AdActivity.COMMAND_SHOW_OPEN_URL, parameters, Listener.Reason.CLICK);
        } else if (Utils.openUrl(getContext(), url) && adListener != null) {
            adListener.onAdCreativeViewLeaveApplication(this, Listener.Reason.CLICK);
        }
    }

    Listener getAdListener() {
        return adListener;
    }

    void setAdListener(Listener adListener) {
        this.adListener = adListener;
    }

    void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    Environment getEnvironment() {
        return environment;
    }

    /**
     * The screens the environment's presenter opens are reported to this view's ad listener.
     */
    void setEnvironment(Environment environment) {
        // Detaches the old presenter first so that it stops reporting to this view.
        if (this.environment != null) {
            this.environment.presenter.setListener(null);
        }
        this.environment = environment;
        if (environment != null) {
            environment.presenter.setListener(this);
        }
    }

    boolean isDebug() {
        return debug;
    }

    void setDebug(boolean debug) {
        this.debug = debug;
    }

    void setDefaultPositionSource(View defaultPositionSource) {
        this.defaultPositionSource = defaultPositionSource;
    }

    int getCloseButtonVisibility() {
        return closeButton.getVisibility();
    }

    void setCloseButtonVisibility(int visibility) {
        closeButton.setVisibility(visibility);
    }

    int getCloseButtonGravity() {
        // The cast holds because the button was added with FrameLayout.LayoutParams.
        return ((LayoutParams) closeButton.getLayoutParams()).gravity;
    }

    void setCloseButtonGravity(int gravity) {
        ((LayoutParams) closeButton.getLayoutParams()).gravity = gravity;
        // The gravity was edited in place on the params, so a layout pass is requested for it to
        // take effect.
        closeButton.requestLayout();
    }

    boolean getCustomCloseButtonFlag() {
        return customCloseButtonFlag;
    }

    /**
     * With a custom close button the ad draws its own; the tap area stays, but invisible.
     */
    void setCustomCloseButtonFlag(boolean customCloseButtonFlag) {
        this.customCloseButtonFlag = customCloseButtonFlag;
        closeButton.setText(customCloseButtonFlag ? "" : "X");
        closeButton.setBackgroundColor(customCloseButtonFlag ? Color.TRANSPARENT : 0x99000000);
    }

    /**
     * The four presenter callbacks forward unchanged to the ad listener, with this view as sender,
     * and are dropped while no listener is set.
     */
    @Override
    public void onPresentScreen(AdActivityPresenter sender, Listener.Reason reason) {
        if (adListener != null) {
            adListener.onAdCreativeViewPresentScreen(this, reason);
        }
    }

    @Override
    public void onDismissScreen(AdActivityPresenter sender, Listener.Reason reason) {
        if (adListener != null) {
            adListener.onAdCreativeViewDismissScreen(this, reason);
        }
    }

    @Override
    public void onRefreshScreen(AdActivityPresenter sender, Listener.Reason reason) {
        if (adListener != null) {
            adListener.onAdCreativeViewRefreshScreen(this, reason);
        }
    }

    @Override
    public void onLeaveApplication(AdActivityPresenter sender, Listener.Reason reason) {
        if (adListener != null) {
            adListener.onAdCreativeViewLeaveApplication(this, reason);
        }
    }
}
