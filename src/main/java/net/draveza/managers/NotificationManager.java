/*
 * Holds a static list of notifications that mirrors the notification database and is sorted by id,
 * highest first. init loads the list from the database. Adding writes to the database first and
 * updates the list only when that write reports 0, then re-sorts. Removal deletes from both the
 * database and the list. Opening a notification marks it opened, stores it and starts an
 * asynchronous API request whose response is stored over the local copy. Reading sets the read
 * flag and cancels the system notification with the same id. Event listeners are told of changes
 * only when the caller asks.
 */
package net.draveza.managers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.draveza.FFXStreetStyleApp;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.databases.DatabaseHandler;
import net.draveza.databases.NotificationDatabase;
import net.draveza.eventmanagers.NotificationEventManager;
import net.draveza.objects.ApiError;
import net.draveza.objects.Notification;

import org.json.JSONObject;

public class NotificationManager {

    /**
     * Shared by all callers; re-sorted with notificationComparator after each successful add.
     */
    private static ArrayList<Notification> sNotificationList = new ArrayList<>();

    /**
     * Compares ids in reverse, so ids 7 and 3 sort as 7 before 3.
     */
    public static Comparator<Notification> notificationComparator = new Comparator<Notification>() {
        public int compare(Notification not1, Notification not2) {
            Integer not1Id = not1.getId();
            Integer not2Id = not2.getId();

            return not2Id.compareTo(not1Id);
        }
    };

    public static void init() {
        NotificationDatabase ndb = DatabaseHandler.getNotificationDatabase();
        // A null result from the database becomes an empty list below.
        sNotificationList = ndb.getNotifications();

        if (sNotificationList == null) {
            sNotificationList = new ArrayList<>();
        }
    }

    public static boolean addNotification(Notification notification) {

        boolean added = false;

        if (notification != null) {
            // step one store notification in database
            NotificationDatabase ndb = DatabaseHandler.getNotificationDatabase();

            if (ndb != null && sNotificationList != null) {

                // A return of 0 counts as success; any other value leaves the list untouched and
                // returns false.
                if (ndb.setNotification(notification) == 0) {

                    // step two add notification to list
                    if (!sNotificationList.contains(notification)) {
                        sNotificationList.add(notification);
                    } else {
                        sNotificationList.remove(notification);
                        sNotificationList.add(notification);
                    }

                    ndb.close();

                    // step three sort notifications
                    if (notificationComparator != null) {
                        Collections.sort(sNotificationList, notificationComparator);
                    }

                    added = true;
                } else {
                    if (ndb != null) {
                        ndb.close();
                    }
                }
            } else if (ndb != null) {
                ndb.close();
            }
        }

        return added;
    }

    public static boolean removeNotification(Notification notification) {

        boolean removed = false;

        if (notification != null) {
            NotificationDatabase ndb = DatabaseHandler.getNotificationDatabase();

            if (ndb != null && sNotificationList != null) {

                if (notification.getId() != null) {
                    // Both deletes are attempted; the method returns true if either one removed
                    // something. A notification with a null id returns false without touching the
                    // database.
                    boolean deleteInDB = ndb.deleteNotification(notification.getId());
                    boolean deleteInList = sNotificationList.remove(notification);

                    ndb.close();

                    if (deleteInList || deleteInDB) {
                        return true;
                    }
                }

            }

            if (ndb != null) {
                ndb.close();
            }
        }

        return removed;
    }

    public static boolean removeAllNotifications() {

        boolean removed = false;

        NotificationDatabase ndb = DatabaseHandler.getNotificationDatabase();

        if (ndb != null && sNotificationList != null) {
            // Empties the database table before the in-memory list.
            ndb.clear();
            ndb.close();
            sNotificationList.clear();

            removed = true;
        }
        else {
            if (ndb != null) {
                ndb.close();
            }
        }

        return removed;
    }

    /**
     * Returns the live list, so changes by callers affect the stored state.
     */
    public static ArrayList<Notification> getNotifications() {
        if (sNotificationList == null) {
            sNotificationList = new ArrayList<>();
        }

        return sNotificationList;
    }

    /**
     * Counts non-null entries whose read flag is false, e.g. three entries with one read gives 2.
     */
    public static int getUnreadedNotificationsCount() {

        int amount = 0;

        if (sNotificationList != null) {
            for(int i = 0; i < sNotificationList.size(); i++) {

                Notification notification = sNotificationList.get(i);

                if(notification != null && !notification.isRead()) {
                    amount++;
                }
            }
        }

        return amount;
    }

    public static Notification getNotification(Integer id) {

        Notification notification = null;

        if (id != null && sNotificationList != null) {

            // Probe object carrying only the id, used for the contains and indexOf lookups in the
            // list.
            Notification notification1 = new Notification();
            notification1.setId(id);

            if (sNotificationList.contains(notification1)) {
                notification = sNotificationList.get(sNotificationList.indexOf(notification1));
            }
            else {
                // On a list miss it falls back to the database and then adds the result via
                // addNotification, which opens the database again. A null from the database is
                // returned as null and is not added.
                NotificationDatabase ndb = DatabaseHandler.getNotificationDatabase();

                if (ndb != null) {
                    notification1 = ndb.getNotification(id);
                    ndb.close();

                    addNotification(notification1);

                    notification = notification1;
                }
            }
        }

        return notification;
    }

    public static void openNotification(Context context, final Notification notification, boolean notify) {
        // The isOpened guard, set before the request starts, makes the API call run only once for
        // each notification.
        if (notification != null && notification.getId() != null && context != null && !notification.isOpened()) {
            notification.setOpened(true);

            FFXAsyncRequest notificationCallbackTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
                @Override
                public void before() {

                }

                @Override
                public JSONObject doInBackground() {
                    return FFXApiRequests.markNotificationAsOpened(notification.getId(), true);
                }

                @Override
                public void after() {

                }

                @Override
                public void onResult(JSONObject object) {
                    // The server's reply is turned into a Notification and stored through
                    // addNotification, replacing the local entry when it compares equal.
                    addNotification(new Notification(object));

                    GoogleAnalyticsTasks.trackPushNotificationOpened();
                }

                @Override
                public void onError(ApiError error) {

                }
            });

            // Saves the opened flag locally before the request starts, so the list reflects it at
            // once.
            addNotification(notification);
            notificationCallbackTask.start();

            if (notify) {
                NotificationEventManager.notifyNotificationOpened(notification);
            }
        }
    }

    /**
     * Sets the read flag only on the object; nothing here writes it to the database. The system
     * notification is cancelled using the notification's id.
     */
    public static void readNotification(Notification notification, android.app.NotificationManager notificationManager, boolean notify) {
        if (notification != null) {
            notification.setRead(true);

            if (notify) {
                NotificationEventManager.notifyNotificationRead(notification);
            }
        }

        if (notificationManager != null && notification != null && notification.getId() != null) {
            notificationManager.cancel(notification.getId());
        }
    }

    public static void markAllNotificationsAsRead(boolean notify) {
        if (sNotificationList != null) {

            android.app.NotificationManager notificationmanager = (android.app.NotificationManager) FFXStreetStyleApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            for (int i = 0; i < sNotificationList.size(); i++) {
                // Per-item events are suppressed; one event with an unread count of 0 is sent
                // afterwards instead.
                readNotification(sNotificationList.get(i), notificationmanager, false);
            }

            if (notify) {
                NotificationEventManager.notifiyUnreadNotifications(0);
            }
        }
    }
}
