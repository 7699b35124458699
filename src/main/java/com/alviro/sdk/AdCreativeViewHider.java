/*
 * Closes an ad for its close button, choosing by the context it was built with.
 */
package com.alviro.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Closes an ad: the screen it fills when that is an activity, otherwise the view itself.
 */
class AdCreativeViewHider {

    private final Context context;

    AdCreativeViewHider(Context context) {
        this.context = context;
    }

    void hide(AdCreativeView adCreativeView) {
        // An activity context means the ad fills that activity, so finishing the activity closes
        // the ad; any other context only hides the view.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        } else {
            adCreativeView.setVisibility(View.GONE);
        }
    }
}
