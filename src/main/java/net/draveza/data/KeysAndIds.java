/*
 * Static constants behind getters; the dev id list is a fixed-size Arrays.asList, so callers can
 * read it and test membership, but adding or removing throws UnsupportedOperationException.
 */
package net.draveza.data;

import java.util.Arrays;
import java.util.List;

/**
 * Fixed ids of the app: the app id sent with every API request, and the user ids of the developers
 * who may switch between the dev and the live server.
 */
public class KeysAndIds {

    private static final String APP_ID = "net.draveza.android";

    private static final List<Integer> DEV_IDS = Arrays.asList(1);

    public static String getAppId() {
        return APP_ID;
    }

    public static List<Integer> getDevIds() {
        return DEV_IDS;
    }
}
