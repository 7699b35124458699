package net.draveza.helper;

import android.util.Patterns;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;

public class StringHelper {

    /**
     * Null becomes "". The check is case-sensitive: "James" gives "James'", "Anna" gives "Anna's",
     * "JAMES" gives "JAMES's".
     */
    private static String addApostropheIfNeeded(String string) {
        if (string == null) {
            return "";
        }

        // Names ending with an 's' only get an apostrophe, all others get an apostrophe + 's'
        return string.endsWith( "s" ) ? string + "'" : string + "'s";
    }

    /**
     * A null name yields an empty title, not the bare tab label. The same applies to the two
     * methods below.
     */
    public static String getProfileOutfitsTitle(String userName) {
        return userName == null ? "" : addApostropheIfNeeded( userName ) + " " + FFXStreetStyleApp.getInstance().getApplicationContext().getResources().getString( R.string.tabs_styles );
    }

    public static String getProfileFavsTitle(String userName) {
        return userName == null ? "" : addApostropheIfNeeded( userName ) + " " + FFXStreetStyleApp.getInstance().getApplicationContext().getResources().getString( R.string.tabs_favs );
    }

    public static String getProfileUserTitle(String userName) {
        return userName == null ? "" : addApostropheIfNeeded( userName ) + " " + FFXStreetStyleApp.getInstance().getApplicationContext().getResources().getString( R.string.profile );
    }

    /**
     * Checks if the string is null (or empty / just spaces)
     * @param string The full string
     * @return True if the string is null, empty or only contains whitespace
     */
    public static boolean isNullOrEmpty(String string) {
        // Whitespace-only input such as "  " counts as empty.
        return string == null || string.trim().isEmpty();
    }

    /**
     * Checks if the email address has a valid structure
     * @param email The email address
     * @return True if the email address follows a valid structure. This doesn't mean the address really exists. Use a verification email to make sure it exists.
     */
    public static boolean isEmailValid(String email) {
        // Null and blank input is rejected before the pattern is applied.
        return isNullOrEmpty( email ) ? false : Patterns.EMAIL_ADDRESS.matcher( email ).matches();
    }
}
