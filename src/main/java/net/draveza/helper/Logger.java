/*
 * Sends messages to Log.i with every tag prefixed by "ffx_"; while DEBUG_MODE stays false, all
 * three overloads write nothing.
 */
package net.draveza.helper;

import android.util.Log;

public class Logger {

    private static boolean DEBUG_MODE = false;

    public static void log(String mTag, String mMessage) {
        if( DEBUG_MODE ) {
            Log.i( "ffx_" + mTag, mMessage );
        }
    }

    public static void log(String mTag, int mMessage) {
        if( DEBUG_MODE ) {
            Log.i( "ffx_" + mTag, String.valueOf( mMessage ) );
        }
    }

    /**
     * String.valueOf on a null Long logs the text "null" rather than throwing.
     */
    public static void log(String mTag, Long mMessage) {
        if( DEBUG_MODE ) {
            Log.i( "ffx_" + mTag, String.valueOf( mMessage ) );
        }
    }
}
