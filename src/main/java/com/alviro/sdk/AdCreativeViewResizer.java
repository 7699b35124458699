/*
 * Takes a context in its constructor and keeps nothing from it.
 */
package com.alviro.sdk;

import android.content.Context;

/**
 * Part of an ad's Environment; the present code uses only its constructor.
 */
class AdCreativeViewResizer {

    AdCreativeViewResizer(Context context) {
    }
}
