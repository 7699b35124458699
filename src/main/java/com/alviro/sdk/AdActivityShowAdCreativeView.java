/*
 * Hosts an ad creative view inside the ad activity's frame layout. It either takes an existing
 * view out of the SDK depot by id or loads a fresh inline view from a URL, as chosen by the intent
 * extras read in initialize. The view is attached on the first onResume or when the URL load
 * finishes, sized to the requested width and height, and rescaled on orientation changes. While
 * the view is shown, its close-button settings and environment are overridden; when the activity
 * finishes, onPause restores them and returns a depot view to the depot. Listener callbacks are
 * forwarded to the activity's receiver, tagged with the communication token.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

class AdActivityShowAdCreativeView implements AdActivity.Command, AdCreativeView.Listener, AdCreativeView.LoadListener {

    /**
     * Namespacing prefix so these extra keys cannot collide with extras from other intents.
     */
    private static final String PREFIX = AdActivityShowAdCreativeView.class.getCanonicalName() + ".";

    /**
     * Depot id extra. The default of -1 when the extra is absent means there is no depot view,
     * which selects the URL path instead.
     */
    static final String INTENT_EXTRA_ADCREATIVEVIEW_DEPOT_ID = PREFIX + "AdCreativeViewDepotId";
    static final String INTENT_EXTRA_AD_URL = PREFIX + "AdUrl";
    static final String INTENT_EXTRA_AD_URL_DEBUG = PREFIX + "AdUrlDebug";
    static final String INTENT_EXTRA_AD_WIDTH = PREFIX + "AdWidth";
    static final String INTENT_EXTRA_AD_HEIGHT = PREFIX + "AdHeight";
    static final String INTENT_EXTRA_AD_ORIENTATION = PREFIX + "AdOrientation";
    static final String INTENT_EXTRA_AD_USE_CUSTOM_CLOSE_BUTTON = PREFIX + "AdUseCustomCloseButton";

    private AdActivity activity;
    private FrameLayout layout;

    /**
     * Token passed back with every notifyReceiver call, so the receiver can tell which
     * presentation an event belongs to.
     */
    private int communicationToken;

    private int adWidth;
    private int adHeight;
    private int adOrientation;
    /**
     * Screen pixel size captured at initialize. It serves both as the default ad size and as the
     * reference for rescaling in adjustAdCreativeViewOrientation.
     */
    private int adMaxWidth;
    private int adMaxHeight;

    private boolean adUseCustomCloseButton;
    /**
     * Close-button state the view had before it was shown here. It is saved in addAdCreativeView
     * and put back in removeAdCreativeView.
     */
    private boolean prevCustomCloseButtonFlag;
    private int prevCloseButtonVisibility;
    private int prevCloseButtonGravity;

    /**
     * Set when initialize succeeds so that the first onResume attaches the view; it is cleared
     * after that.
     */
    private boolean initOnResume;

    private int adCreativeViewDepotId;
    private String adUrl;
    private ProgressBar progressBar;

    /**
     * View created for the URL path; it stays null on the depot path.
     */
    private AdCreativeView loadedAdCreativeView;
    /**
     * View currently attached to the layout, or null before attaching and after removal.
     */
    private AdCreativeView adCreativeView;

    public AdActivityShowAdCreativeView() {
    }

    @Override
    public boolean initialize(AdActivity activity, FrameLayout layout, Intent intent, int communicationToken, Reason reason) {
        this.activity = activity;
        this.layout = layout;
        this.communicationToken = communicationToken;
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        adMaxWidth = displayMetrics.widthPixels;
        adMaxHeight = displayMetrics.heightPixels;

        boolean result = false;

        adCreativeViewDepotId = intent.getIntExtra(INTENT_EXTRA_ADCREATIVEVIEW_DEPOT_ID, -1);
        adUrl = intent.getStringExtra(INTENT_EXTRA_AD_URL);
        boolean adUrlDebug = intent.getBooleanExtra(INTENT_EXTRA_AD_URL_DEBUG, false);
        adWidth = intent.getIntExtra(INTENT_EXTRA_AD_WIDTH, adMaxWidth);
        adHeight = intent.getIntExtra(INTENT_EXTRA_AD_HEIGHT, adMaxHeight);
        adOrientation = intent.getIntExtra(INTENT_EXTRA_AD_ORIENTATION, activity.getResources().getConfiguration().orientation);
        adUseCustomCloseButton = intent.getBooleanExtra(INTENT_EXTRA_AD_USE_CUSTOM_CLOSE_BUTTON, false);

        // The depot id takes precedence: if both a depot id and a URL are present, the URL is
        // ignored.
        if (adCreativeViewDepotId != -1) {
            initOnResume = true;
            result = true;
        } else if (adUrl != null) {
            initOnResume = true;
            // A centered spinner covers the wait for the URL load; both load callbacks remove it.
            progressBar = new ProgressBar(activity);
            FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            layout.addView(progressBar, progressBarLayoutParams);
            loadedAdCreativeView = new AdCreativeView(activity, AdType.INLINE);
            loadedAdCreativeView.setDebug(adUrlDebug);
            loadedAdCreativeView.setLoadListener(this);
            loadedAdCreativeView.loadAdFromUrl(adUrl);
            result = true;
        } else if (Logger.isLoggable(5)) {
            Logger.w(this, "Invalid arguments to ad activity.");
        }

        return result;
    }

    @Override
    public void onAdCreativeViewLoad(AdCreativeView sender) {
        loadedAdCreativeView.setLoadListener(null);
        layout.removeView(progressBar);
        addAdCreativeView();
    }

    @Override
    public void onAdCreativeViewFailedToLoad(AdCreativeView sender) {
        loadedAdCreativeView.setLoadListener(null);
        layout.removeView(progressBar);
        activity.finish();
    }

    @Override
    public void onResume() {
        if (initOnResume) {
            addAdCreativeView();
            initOnResume = false;
        }
    }

    @Override
    public void onPause() {
        if (activity.isFinishing()) {
            removeAdCreativeView();
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (adCreativeView != null) {
            adjustAdCreativeViewOrientation(newConfig.orientation);
        }
    }

    @Override
    public void onAdCreativeViewPresentScreen(AdCreativeView sender, Reason reason) {
        activity.notifyReceiver(communicationToken, AdActivity.ACTION_NOTIFY_PRESENT_SCREEN, reason.toString());
    }

    @Override
    public void onAdCreativeViewRefreshScreen(AdCreativeView sender, Reason reason) {
        activity.notifyReceiver(communicationToken, AdActivity.ACTION_NOTIFY_REFRESH_SCREEN, reason.toString());
    }

    @Override
    public void onAdCreativeViewDismissScreen(AdCreativeView sender, Reason reason) {
        activity.notifyReceiver(communicationToken, AdActivity.ACTION_NOTIFY_DISMISS_SCREEN, reason.toString());
    }

    @Override
    public void onAdCreativeViewLeaveApplication(AdCreativeView sender, Reason reason) {
        activity.notifyReceiver(communicationToken, AdActivity.ACTION_NOTIFY_LEAVE_APPLICATION, reason.toString());
    }

    private void addAdCreativeView() {
        // The guard makes repeated calls harmless: nothing happens once a view is attached, or
        // when there is no source.
        if (adCreativeView == null && (adCreativeViewDepotId != -1 || loadedAdCreativeView != null)) {
            if (adCreativeViewDepotId != -1) {
                adCreativeView = SDK.getInstance().popAdCreativeViewFromDepot(adCreativeViewDepotId);
            } else if (loadedAdCreativeView != null) {
                adCreativeView = loadedAdCreativeView;
            }
            // The environment's helpers are bound to this activity, so expand, resize, orient,
            // hide and picture-save requests from the ad act on it.
            adCreativeView.setAdListener(this);
            adCreativeView.setEnvironment(new AdCreativeView.Environment(
                    new AdActivityPresenter(activity),
                    new AdCreativeViewExpander(activity),
                    new AdCreativeViewResizer(activity),
                    new AdCreativeViewOrienter(activity),
                    new AdCreativeViewHider(activity),
                    new AdCreativeViewPictureSaver(activity)
            ));
            // Saved before the overrides below so that removeAdCreativeView can restore the view's
            // state for its owner.
            prevCloseButtonVisibility = adCreativeView.getCloseButtonVisibility();
            prevCustomCloseButtonFlag = adCreativeView.getCustomCloseButtonFlag();
            prevCloseButtonGravity = adCreativeView.getCloseButtonGravity();
            adCreativeView.setCustomCloseButtonFlag(adUseCustomCloseButton);
            adCreativeView.setCloseButtonVisibility(View.VISIBLE);
            FrameLayout.LayoutParams adCreativeViewLayoutParams = new FrameLayout.LayoutParams(adWidth, adHeight);
            adCreativeViewLayoutParams.gravity = Gravity.CENTER;
            adCreativeView.setLayoutParams(adCreativeViewLayoutParams);
            // Applies the orientation rule immediately, so a view attached after a rotation
            // already has the swapped size.
            adjustAdCreativeViewOrientation(activity.getResources().getConfiguration().orientation);
            layout.addView(adCreativeView);
        }
    }

    private void removeAdCreativeView() {
        // Same source check as in addAdCreativeView; a view that was never attached is left alone.
        if (adCreativeView != null && (adCreativeViewDepotId != -1 || loadedAdCreativeView != null)) {
            if (adCreativeView.getParent() != null) {
                ViewGroup parent = (ViewGroup) adCreativeView.getParent();
                parent.removeView(adCreativeView);
            }
            adCreativeView.setCustomCloseButtonFlag(prevCustomCloseButtonFlag);
            adCreativeView.setCloseButtonVisibility(prevCloseButtonVisibility);
            adCreativeView.setCloseButtonGravity(prevCloseButtonGravity);
            adCreativeView.setEnvironment(null);
            adCreativeView.setAdListener(null);
            // Only a depot view goes back to the depot, under its original id; a URL-loaded view
            // is just dropped.
            if (adCreativeViewDepotId != -1) {
                SDK.getInstance().pushAdCreativeViewToDepot(adCreativeViewDepotId, adCreativeView);
            }
            adCreativeView = null;
        }
    }

    /**
     * In the orientation the ad was requested for, the requested size is used. Otherwise width and
     * height swap roles and are scaled by the current screen size over the size captured at
     * initialize. Example: captured 1080x1920, ad 540x960, rotated screen 1920x1080 gives width =
     * 960*1920/1920 = 960 and height = 540*1080/1080 = 540. Integer division truncates.
     */
    private void adjustAdCreativeViewOrientation(int currentOrientation) {
        if (Logger.isLoggable(2)) {
            Logger.v(this, "Adjusting ad view orientation. current: " + currentOrientation + ", adOrienatation: " + adOrientation);
        }
        if (currentOrientation == adOrientation) {
            ViewGroup.LayoutParams adCreativeViewLayoutParams = adCreativeView.getLayoutParams();
            adCreativeViewLayoutParams.width = adWidth;
            adCreativeViewLayoutParams.height = adHeight;
        } else {
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            ViewGroup.LayoutParams adCreativeViewLayoutParams = adCreativeView.getLayoutParams();
            adCreativeViewLayoutParams.width = adHeight * displayMetrics.widthPixels / adMaxHeight;
            adCreativeViewLayoutParams.height = adWidth * displayMetrics.heightPixels / adMaxWidth;
        }
    }

}
