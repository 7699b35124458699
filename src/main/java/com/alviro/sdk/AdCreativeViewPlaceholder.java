/*
 * Stands in for an ad in the host layout and reports itself as the position source.
 */
package com.alviro.sdk;

import android.content.Context;
import android.view.View;

/**
 * Empty view that keeps an expanded ad's place in the host layout.
 */
class AdCreativeViewPlaceholder extends View {

    AdCreativeViewPlaceholder(Context context) {
        super(context);
    }

    View getDefaultPositionSource() {
        return this;
    }
}
