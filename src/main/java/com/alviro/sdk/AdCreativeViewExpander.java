/*
 * Expands an ad creative view into a full-screen ad activity through AdActivityPresenter, passing
 * the extras that AdActivityShowAdCreativeView reads. With no URL, the existing view itself is
 * moved: its listener and environment are detached, a placeholder takes its slot in the parent,
 * and the view is pushed to the SDK depot under its hash code. With a URL, the activity loads a
 * separate view and the original stays in place. Present and dismiss events are counted, and when
 * the count returns to zero a moved view is popped from the depot and put back in its slot with
 * its listener and environment.
 */
package com.alviro.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

class AdCreativeViewExpander implements AdActivityPresenter.Listener {

    private Context context;
    /**
     * Holds the original view's position and layout params while the view itself is shown in the
     * activity.
     */
    private AdCreativeViewPlaceholder expandedAdCreativeViewPlaceholder;
    private AdCreativeView expandedAdCreativeView;
    private AdCreativeView.Environment expandedAdCreativeViewEnvironment;
    /**
     * Original listener, held while the view is moved; presenter events are forwarded to it. On
     * the URL path it stays null, so those events are not forwarded.
     */
    private AdCreativeView.Listener expandedAcCreativeViewListener;
    private boolean transferAdCreativeView;
    /**
     * Presented screens minus dismissed ones. Restoration waits until this reaches zero, so
     * dismissing a nested screen does not trigger it early.
     */
    private int screenDepth;
    private AdActivityPresenter adActivityPresenter;

    public AdCreativeViewExpander(Context context) {
        this.context = context;
        expandedAdCreativeViewPlaceholder = new AdCreativeViewPlaceholder(context);
        adActivityPresenter = new AdActivityPresenter(context);
        adActivityPresenter.setListener(this);
    }

    /**
     * True from expand until the final dismiss.
     */
    public boolean isExpanded() {
        return (expandedAdCreativeView != null);
    }

    public void expand(AdCreativeView adCreativeView, String url, int width, int height, boolean useCustomClose) {
        // A second expand while one is active is ignored.
        if (expandedAdCreativeView == null) {
            expandedAdCreativeView = adCreativeView;
            transferAdCreativeView = (url == null);
            // The hash code serves as the depot id; onDismissScreen recomputes the same value to
            // pop the view back.
            int adCreativeViewId = expandedAdCreativeView.hashCode();
            if (transferAdCreativeView) {
                // Listener and environment are detached before the move and kept here so that
                // onDismissScreen can reattach them.
                expandedAcCreativeViewListener = expandedAdCreativeView.getAdListener();
                expandedAdCreativeView.setAdListener(null);
                expandedAdCreativeViewEnvironment = expandedAdCreativeView.getEnvironment();
                expandedAdCreativeView.setEnvironment(null);
                swapAdCreativeViewWithPlaceholder();
                SDK.getInstance().pushAdCreativeViewToDepot(adCreativeViewId, expandedAdCreativeView);
            }
            Bundle parameters = new Bundle();
            if (transferAdCreativeView) {
                parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_ADCREATIVEVIEW_DEPOT_ID, adCreativeViewId);
            } else {
                parameters.putString(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_URL, url);
                parameters.putBoolean(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_URL_DEBUG, expandedAdCreativeView.isDebug());
            }
            parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_WIDTH, width);
            parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_HEIGHT, height);
            // Records the orientation at expand time; the activity compares against it to decide
            // when width and height must swap.
            parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_ORIENTATION, context.getResources().getConfiguration().orientation);
            parameters.putBoolean(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_USE_CUSTOM_CLOSE_BUTTON, useCustomClose);
            adActivityPresenter.show(0, parameters, AdCreativeView.Listener.Reason.EXPAND);
        }
    }

    @Override
    public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        if (expandedAcCreativeViewListener != null) {
            expandedAcCreativeViewListener.onAdCreativeViewPresentScreen(expandedAdCreativeView, reason);
        }
        screenDepth++;
    }

    @Override
    public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        if (expandedAcCreativeViewListener != null) {
            expandedAcCreativeViewListener.onAdCreativeViewRefreshScreen(expandedAdCreativeView, reason);
        }
    }

    @Override
    public void onDismissScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        if (expandedAcCreativeViewListener != null) {
            expandedAcCreativeViewListener.onAdCreativeViewDismissScreen(expandedAdCreativeView, reason);
        }
        // Each dismiss undoes one present; only the last one, bringing the depth to zero, ends the
        // expansion.
        screenDepth--;
        if (screenDepth == 0) {
            if (transferAdCreativeView) {
                // The view is taken back from the depot under the same hash-code id it was pushed
                // with.
                int adCreativeViewId = expandedAdCreativeView.hashCode();
                SDK.getInstance().popAdCreativeViewFromDepot(adCreativeViewId);
                swapPlaceholderWithAdCreativeView();
                expandedAdCreativeView.setEnvironment(expandedAdCreativeViewEnvironment);
                expandedAdCreativeViewEnvironment = null;
                expandedAdCreativeView.setAdListener(expandedAcCreativeViewListener);
                expandedAcCreativeViewListener = null;
            }
            // Clearing this ends the expanded state and allows a new expand.
            expandedAdCreativeView = null;
        }
    }

    @Override
    public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        if (expandedAcCreativeViewListener != null) {
            expandedAcCreativeViewListener.onAdCreativeViewLeaveApplication(expandedAdCreativeView, reason);
        }
    }

    private void swapAdCreativeViewWithPlaceholder() {
        // The placeholder gets the same layout params and child index, so the surrounding layout
        // keeps its arrangement.
        expandedAdCreativeViewPlaceholder.setLayoutParams(expandedAdCreativeView.getLayoutParams());
        ViewGroup adCreativeViewParent = (ViewGroup) expandedAdCreativeView.getParent();
        int adCreativeViewIndex = adCreativeViewParent.indexOfChild(expandedAdCreativeView);
        adCreativeViewParent.removeView(expandedAdCreativeView);
        adCreativeViewParent.addView(expandedAdCreativeViewPlaceholder, adCreativeViewIndex);
        // The moved view takes its default position source from the placeholder, which now
        // occupies its original slot.
        expandedAdCreativeView.setDefaultPositionSource(expandedAdCreativeViewPlaceholder.getDefaultPositionSource());
    }

    private void swapPlaceholderWithAdCreativeView() {
        // Cleared before reinsertion because the view returns to its own slot.
        expandedAdCreativeView.setDefaultPositionSource(null);
        ViewGroup adCreativeViewParent = (ViewGroup) expandedAdCreativeViewPlaceholder.getParent();
        int adCreativeViewIndex = adCreativeViewParent.indexOfChild(expandedAdCreativeViewPlaceholder);
        // The layout params come back from the placeholder, which received them in
        // swapAdCreativeViewWithPlaceholder.
        expandedAdCreativeView.setLayoutParams(expandedAdCreativeViewPlaceholder.getLayoutParams());
        adCreativeViewParent.removeView(expandedAdCreativeViewPlaceholder);
        adCreativeViewParent.addView(expandedAdCreativeView, adCreativeViewIndex);
    }
}
