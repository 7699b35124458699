/*
 * Each database helper is built on its first request with the application as context and then
 * cached in a static field. Every method locks the class, so a getter cannot interleave with
 * closeAllDatabases(). After the close the fields are null and the next getter builds a new
 * helper.
 */
package net.draveza.databases;

import net.draveza.FFXStreetStyleApp;

/**
 * Hands out the app's databases, one instance each, opened on the application context. Returns
 * null while the application is not created yet.
 */
public class DatabaseHandler {

    private static NotificationDatabase sNotificationDatabase;
    private static OutfitFavDatabase sOutfitFavDatabase;
    private static UserRelationDatabase sUserRelationDatabase;

    public static synchronized NotificationDatabase getNotificationDatabase() {
        // With no application instance the field stays null and null is returned; a later call
        // tries again rather than caching the failure.
        if (sNotificationDatabase == null && FFXStreetStyleApp.getInstance() != null) {
            sNotificationDatabase = new NotificationDatabase(FFXStreetStyleApp.getInstance());
        }
        return sNotificationDatabase;
    }

    public static synchronized OutfitFavDatabase getOutfitFavDatabase() {
        if (sOutfitFavDatabase == null && FFXStreetStyleApp.getInstance() != null) {
            sOutfitFavDatabase = new OutfitFavDatabase(FFXStreetStyleApp.getInstance());
        }
        return sOutfitFavDatabase;
    }

    public static synchronized UserRelationDatabase getUserRelationDatabase() {
        if (sUserRelationDatabase == null && FFXStreetStyleApp.getInstance() != null) {
            sUserRelationDatabase = new UserRelationDatabase(FFXStreetStyleApp.getInstance());
        }
        return sUserRelationDatabase;
    }

    public static synchronized void closeAllDatabases() {
        if (sNotificationDatabase != null) {
            sNotificationDatabase.close();
        }
        if (sOutfitFavDatabase != null) {
            sOutfitFavDatabase.close();
        }
        if (sUserRelationDatabase != null) {
            sUserRelationDatabase.close();
        }
        // Cleared after closing, so later getters never return a helper that was closed here.
        sNotificationDatabase = null;
        sOutfitFavDatabase = null;
        sUserRelationDatabase = null;
    }
}
