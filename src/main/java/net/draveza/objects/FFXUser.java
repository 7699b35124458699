/*
 * Keeps the signed-in user's profile and login data in shared preferences, not in fields, so every
 * FFXUser instance reads and writes the same stored values. Each tracked setter reads the old
 * value, saves the new one, and then tells the static listener list which field changed, using one
 * of the UPDATE_ constants. The user id, name, password and access token are saved through
 * EncryptDecrypt and decrypted again on every read. clear() wipes the stored account, local
 * databases, notifications and push registration on sign-out. Other helpers handle remove-ads
 * state, daily visit tracking, API filters and an asynchronous profile picture upload.
 */
package net.draveza.objects;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.draveza.FFXStreetStyleApp;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.databases.DatabaseHandler;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.helper.StringHelper;
import net.draveza.notification.PushNotifitication;
import net.draveza.products.BoostHelper;
import net.draveza.thirdparty.EncryptDecrypt;
import net.draveza.utils.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class FFXUser extends User {

    /**
     * Flags passed to UserDataChangedListener.onUpdate to say which stored field changed; each
     * setter below sends its own flag.
     */
    public static final int UPDATE_ALL = 0;
    public static final int UPDATE_TYPE = 1;
    public static final int UPDATE_ID = 2;
    public static final int UPDATE_NAME = 3;
    public static final int UPDATE_PERMA_LINK = 4;
    public static final int UPDATE_IMAGE_STANDARD_URL = 5;
    public static final int UPDATE_IMAGE_PREVIEW_URL = 6;
    public static final int UPDATE_IMAGE_THUMBNAIL_URL = 7;
    public static final int UPDATE_IMAGE_COMMENT_URL = 8;
    public static final int UPDATE_IMAGE_ZOOM_URL = 9;
    public static final int UPDATE_CITY = 10;
    public static final int UPDATE_COUNTRY = 11;
    public static final int UPDATE_NUM_FRIENDS = 12;
    public static final int UPDATE_NUM_OUTFITS = 13;
    public static final int UPDATE_NUM_FAVS = 14;
    public static final int UPDATE_NUM_FOLLOWERS = 15;
    public static final int UPDATE_NUM_FOLLOWING = 16;
    public static final int UPDATE_LAST_ACTIVITY = 17;
    public static final int UPDATE_PASSWORD = 18;
    public static final int UPDATE_ACCESS_TOKEN = 19;
    public static final int UPDATE_IS_FACEBOOK_USER = 20;

    /**
     * Static, so it is shared by every FFXUser instance: a listener added on one instance hears
     * changes made through any other.
     */
    private static ArrayList<UserDataChangedListener> userDataChangedListenerList = new ArrayList<UserDataChangedListener>();

    /**
     * Callback for stored user data changes; it runs on whatever thread called the setter, since
     * notifyListeners calls it directly.
     */
    public interface UserDataChangedListener {
        public void onUpdate(FFXUser ffxUser, int updateFlag);
    }

    /**
     * Gate checked by notifyListeners; while false, setters still save but no listener is called.
     */
    private boolean notifyListeners = true;

    public FFXUser() {
    }

    public FFXUser(JSONObject userObject) {
        super(userObject);
    }

    /**
     * Lets the parent fill the stored fields from the API object, then resets the "Relogin"
     * preference to false.
     */
    @Override
    public void create(JSONObject userApiObject) {
        super.create(userApiObject);
        FFXSharedPreferences.saveBoolean("Relogin", false);
    }

    /**
     * Removes the stored account fields one key at a time; listeners are not notified.
     * "FFXUserGender", "lastVisit" and "UserDidLogInBefore" are not in this list, so they survive
     * sign-out.
     */
    public void clear() {
        FFXSharedPreferences.removeEntry("FFXUserType");
        FFXSharedPreferences.removeEntry("FFXUserId");
        FFXSharedPreferences.removeEntry("FFXUserName");
        FFXSharedPreferences.removeEntry("FFXUserPermaLink");

        FFXSharedPreferences.removeEntry("FFXUserImageStandardURL");
        FFXSharedPreferences.removeEntry("FFXUserImagePreviewURL");
        FFXSharedPreferences.removeEntry("FFXUserImageThumbURL");
        FFXSharedPreferences.removeEntry("FFXUserImageCommentURL");
        FFXSharedPreferences.removeEntry("FFXUserImageZoomURL");

        FFXSharedPreferences.removeEntry("FFXUserCity");
        FFXSharedPreferences.removeEntry("FFXUserCountry");

        FFXSharedPreferences.removeEntry("FFXUserNumFriends");
        FFXSharedPreferences.removeEntry("FFXUserNumOutfits");
        FFXSharedPreferences.removeEntry("FFXUserNumFavs");
        FFXSharedPreferences.removeEntry("FFXUserNumFollowers");
        FFXSharedPreferences.removeEntry("FFXUserNumFollowing");

        FFXSharedPreferences.removeEntry("FFXUserLastActivity");

        FFXSharedPreferences.removeEntry("FFXUserPassword");
        FFXSharedPreferences.removeEntry("FFXUserAccessToken");
        FFXSharedPreferences.removeEntry("FFXUserIsFaceBookUser");
        FFXSharedPreferences.removeEntry("FFXUserAccessTokenExpires");

        FFXSharedPreferences.removeEntry("RemoveAdsHintCounter");
        FFXSharedPreferences.removeEntry("HasSeenFFXPromotionDialog");
        FFXSharedPreferences.removeEntry("ProfileOpenedCount");

        // Empties the local favourites and user relation tables so the next account does not
        // inherit them.
        DatabaseHandler.getOutfitFavDatabase().clear();
        DatabaseHandler.getUserRelationDatabase().clear();

        // System notifications are cancelled by id only while the manager reports unread ones; the
        // stored list is then emptied whether or not anything was cancelled.
        NotificationManager notificationManager = (NotificationManager) FFXStreetStyleApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && net.draveza.managers.NotificationManager.getUnreadedNotificationsCount() > 0) {
            ArrayList<Notification> notificationList = net.draveza.managers.NotificationManager.getNotifications();
            for (int i = 0; i < notificationList.size(); i++) {
                Notification notification = notificationList.get(i);
                if (notification != null && notification.getId() != null) {
                    notificationManager.cancel(notification.getId());
                }
            }
        }
        net.draveza.managers.NotificationManager.removeAllNotifications();

        // The two sync timestamps are set to 0 rather than removed, so later reads get an explicit
        // zero.
        FFXSharedPreferences.saveLong("LastTimeThatFavsWereUpdated", 0L);
        FFXSharedPreferences.saveLong("LastTimeThatUserRelationsWereUpdated", 0L);

        FFXSharedPreferences.saveBoolean("NewUploadFeaturesShown", false);
        FFXSharedPreferences.saveBoolean("RemoveAdsHintAlreadyShown", false);

        // Push unregistration follows the release flavour: one messaging service when the release
        // flag, device check and availability check all pass, otherwise the other service unless
        // the second release flag is set, in which case neither is unregistered.
        BoostHelper.clearLastBoostConsumeToken();
        if (FFXStreetStyleApp.isAmazonRelease() && Device.isKindleFire() && Device.isADMAvailable()) {
            PushNotifitication.unregisterForAmazonDeviceMessaging();
        } else if (!FFXStreetStyleApp.isSamsungRelease()) {
            PushNotifitication.unregisterForGoolgeCloudMessaging();
        }

        // Order matters: setRemoveAdsEnabled always marks the check as done, so
        // setCheckedForRemoveAds(false) must run after it to leave "RemoveAdsChecked" false. The
        // first call also sends the remove-ads broadcast with Enabled=false.
        setRemoveAdsEnabled(false);
        setCheckedForRemoveAds(false);
    }

    @Override
    public String getType() {
        return FFXSharedPreferences.getString("FFXUserType");
    }

    /**
     * Notifies only when the new value is non-null and differs from the old one. Setting null
     * never notifies: "a" to null is saved silently, while null to "a" notifies.
     */
    @Override
    public void setType(String type) {
        String oldType = getType();
        boolean notify = false;
        FFXSharedPreferences.saveString("FFXUserType", type);
        if (oldType != null && type != null) {
            if (!type.equals(oldType)) {
                notify = true;
            }
        } else if (oldType == null && type != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_TYPE);
        }
    }

    /**
     * Decrypts and parses the stored id. An empty result, a decrypt failure or a non-numeric
     * string all yield null, because every exception is swallowed.
     */
    @Override
    public Integer getId() {
        Integer integer = null;
        try {
            String id = EncryptDecrypt.decryptIt(FFXSharedPreferences.getString("FFXUserId"));
            if (!StringHelper.isNullOrEmpty(id)) {
                integer = Integer.valueOf(id);
            }
        } catch (Exception e) {
        }
        return integer;
    }

    /**
     * A null id is saved as an encrypted empty string rather than removing the key. Like the
     * string setters, only a non-null id that differs from the old one notifies, compared by int
     * value: 5 to 7 notifies, 5 to null does not.
     */
    @Override
    public void setId(Integer id) {
        Integer old = getId();
        boolean notify = false;
        if (id == null) {
            FFXSharedPreferences.saveString("FFXUserId", EncryptDecrypt.encryptIt(""));
        } else {
            FFXSharedPreferences.saveString("FFXUserId", EncryptDecrypt.encryptIt("" + id));
        }
        if (old != null && id != null) {
            if (old.intValue() != id.intValue()) {
                notify = true;
            }
        } else if (old == null && id != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_ID);
        }
    }

    @Override
    public String getName() {
        return EncryptDecrypt.decryptIt(FFXSharedPreferences.getString("FFXUserName"));
    }

    /**
     * The old value is read and decrypted before the new one is saved, so the comparison is
     * against the previous plain name.
     */
    @Override
    public void setName(String name) {
        String old = getName();
        boolean notify = false;
        FFXSharedPreferences.saveString("FFXUserName", EncryptDecrypt.encryptIt(name));
        if (old != null && name != null) {
            if (!name.equals(old)) {
                notify = true;
            }
        } else if (old == null && name != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_NAME);
        }
    }

    @Override
    public String getPermaLink() {
        return FFXSharedPreferences.getString("FFXUserPermaLink");
    }

    @Override
    public void setPermaLink(String permaLink) {
        String old = getPermaLink();
        boolean notify = false;
        FFXSharedPreferences.saveString("FFXUserPermaLink", permaLink);
        if (old != null && permaLink != null) {
            if (!permaLink.equals(old)) {
                notify = true;
            }
        } else if (old == null && permaLink != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_PERMA_LINK);
        }
    }

    @Override
    public String getImageStandardURL() {
        return FFXSharedPreferences.getString("FFXUserImageStandardURL");
    }

    /**
     * An empty, null or unparseable address is replaced by a fixed default image address. new URL
     * only checks the syntax, so "profiles/a.jpg", which has no protocol, throws and gets the
     * default. The change check re-reads the stored value, so swapping a bad input for a default
     * that was already stored does not notify.
     */
    @Override
    public void setImageStandardURL(String imageStandardURL) {
        String old = getImageStandardURL();
        boolean notify = false;
        if (StringHelper.isNullOrEmpty(imageStandardURL)) {
            FFXSharedPreferences.saveString("FFXUserImageStandardURL", "http://media1.streetstyle.example/profiles/thumb_default.jpg");
        } else {
            try {
                new URL(imageStandardURL);
                FFXSharedPreferences.saveString("FFXUserImageStandardURL", imageStandardURL);
            } catch (MalformedURLException e) {
                FFXSharedPreferences.saveString("FFXUserImageStandardURL", "http://media1.streetstyle.example/profiles/thumb_default.jpg");
            }
        }
        // The stored value is compared instead of the argument, so listeners see what was actually
        // saved after any substitution.
        String storedURL = getImageStandardURL();
        if (old != null && storedURL != null) {
            if (!storedURL.equals(old)) {
                notify = true;
            }
        } else if (old == null && storedURL != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_IMAGE_STANDARD_URL);
        }
    }

    @Override
    public String getImagePreviewURL() {
        return FFXSharedPreferences.getString("FFXUserImagePreviewURL");
    }

    /**
     * Same store-or-default and change check as setImageStandardURL, for the preview image key.
     */
    @Override
    public void setImagePreviewURL(String imagePreviewURL) {
        String old = getImagePreviewURL();
        boolean notify = false;
        if (StringHelper.isNullOrEmpty(imagePreviewURL)) {
            FFXSharedPreferences.saveString("FFXUserImagePreviewURL", "http://media1.streetstyle.example/profiles/thumb_default.jpg");
        } else {
            try {
                new URL(imagePreviewURL);
                FFXSharedPreferences.saveString("FFXUserImagePreviewURL", imagePreviewURL);
            } catch (MalformedURLException e) {
                FFXSharedPreferences.saveString("FFXUserImagePreviewURL", "http://media1.streetstyle.example/profiles/thumb_default.jpg");
            }
        }
        String storedURL = getImagePreviewURL();
        if (old != null && storedURL != null) {
            if (!storedURL.equals(old)) {
                notify = true;
            }
        } else if (old == null && storedURL != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_IMAGE_PREVIEW_URL);
        }
    }

    @Override
    public String getImageThumbURL() {
        return FFXSharedPreferences.getString("FFXUserImageThumbURL");
    }

    /**
     * Same store-or-default and change check as setImageStandardURL, for the thumbnail key; its
     * flag is UPDATE_IMAGE_THUMBNAIL_URL.
     */
    @Override
    public void setImageThumbURL(String imageThumbURL) {
        String old = getImageThumbURL();
        boolean notify = false;
        if (StringHelper.isNullOrEmpty(imageThumbURL)) {
            FFXSharedPreferences.saveString("FFXUserImageThumbURL", "http://media1.streetstyle.example/profiles/thumb_default.jpg");
        } else {
            try {
                new URL(imageThumbURL);
                FFXSharedPreferences.saveString("FFXUserImageThumbURL", imageThumbURL);
            } catch (MalformedURLException e) {
                FFXSharedPreferences.saveString("FFXUserImageThumbURL", "http://media1.streetstyle.example/profiles/thumb_default.jpg");
            }
        }
        String storedURL = getImageThumbURL();
        if (old != null && storedURL != null) {
            if (!storedURL.equals(old)) {
                notify = true;
            }
        } else if (old == null && storedURL != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_IMAGE_THUMBNAIL_URL);
        }
    }

    @Override
    public String getImageCommentURL() {
        return FFXSharedPreferences.getString("FFXUserImageCommentURL");
    }

    /**
     * Same store-or-default and change check as setImageStandardURL, for the comment image key.
     */
    @Override
    public void setImageCommentURL(String imageCommentURL) {
        String old = getImageCommentURL();
        boolean notify = false;
        if (StringHelper.isNullOrEmpty(imageCommentURL)) {
            FFXSharedPreferences.saveString("FFXUserImageCommentURL", "http://media1.streetstyle.example/profiles/thumb_default.jpg");
        } else {
            try {
                new URL(imageCommentURL);
                FFXSharedPreferences.saveString("FFXUserImageCommentURL", imageCommentURL);
            } catch (MalformedURLException e) {
                FFXSharedPreferences.saveString("FFXUserImageCommentURL", "http://media1.streetstyle.example/profiles/thumb_default.jpg");
            }
        }
        String storedURL = getImageCommentURL();
        if (old != null && storedURL != null) {
            if (!storedURL.equals(old)) {
                notify = true;
            }
        } else if (old == null && storedURL != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_IMAGE_COMMENT_URL);
        }
    }

    @Override
    public String getImageZoomURL() {
        return FFXSharedPreferences.getString("FFXUserImageZoomURL");
    }

    /**
     * Same store-or-default and change check as setImageStandardURL, for the zoom image key.
     */
    @Override
    public void setImageZoomURL(String imageZoomURL) {
        String old = getImageZoomURL();
        boolean notify = false;
        if (StringHelper.isNullOrEmpty(imageZoomURL)) {
            FFXSharedPreferences.saveString("FFXUserImageZoomURL", "http://media1.streetstyle.example/profiles/thumb_default.jpg");
        } else {
            try {
                new URL(imageZoomURL);
                FFXSharedPreferences.saveString("FFXUserImageZoomURL", imageZoomURL);
            } catch (MalformedURLException e) {
                FFXSharedPreferences.saveString("FFXUserImageZoomURL", "http://media1.streetstyle.example/profiles/thumb_default.jpg");
            }
        }
        String storedURL = getImageZoomURL();
        if (old != null && storedURL != null) {
            if (!storedURL.equals(old)) {
                notify = true;
            }
        } else if (old == null && storedURL != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_IMAGE_ZOOM_URL);
        }
    }

    @Override
    public String getCity() {
        return FFXSharedPreferences.getString("FFXUserCity");
    }

    @Override
    public void setCity(String city) {
        String old = getCity();
        boolean notify = false;
        FFXSharedPreferences.saveString("FFXUserCity", city);
        if (old != null && city != null) {
            if (!city.equals(old)) {
                notify = true;
            }
        } else if (old == null && city != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_CITY);
        }
    }

    @Override
    public String getCountry() {
        return FFXSharedPreferences.getString("FFXUserCountry");
    }

    @Override
    public void setCountry(String country) {
        String old = getCountry();
        boolean notify = false;
        FFXSharedPreferences.saveString("FFXUserCountry", country);
        if (old != null && country != null) {
            if (!country.equals(old)) {
                notify = true;
            }
        } else if (old == null && country != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_COUNTRY);
        }
    }

    /**
     * Gender is saved without a change check or listener notification, and clear() does not remove
     * it.
     */
    @Override
    public void setGender(String gender) {
        FFXSharedPreferences.saveString("FFXUserGender", gender);
    }

    @Override
    public String getGender() {
        return FFXSharedPreferences.getString("FFXUserGender");
    }

    @Override
    public int getNumFriends() {
        return FFXSharedPreferences.getInt("FFXUserNumFriends");
    }

    /**
     * Counts are primitives, so any difference notifies, including a drop to 0: 12 to 0 fires
     * UPDATE_NUM_FRIENDS, and 12 to 12 fires nothing.
     */
    @Override
    public void setNumFriends(int numFriends) {
        int old = getNumFriends();
        FFXSharedPreferences.saveInt("FFXUserNumFriends", numFriends);
        if (old != numFriends) {
            notifyListeners(UPDATE_NUM_FRIENDS);
        }
    }

    @Override
    public int getNumOutfits() {
        return FFXSharedPreferences.getInt("FFXUserNumOutfits");
    }

    @Override
    public void setNumOutfits(int numOutfits) {
        int old = getNumOutfits();
        FFXSharedPreferences.saveInt("FFXUserNumOutfits", numOutfits);
        if (old != numOutfits) {
            notifyListeners(UPDATE_NUM_OUTFITS);
        }
    }

    @Override
    public int getNumFavs() {
        return FFXSharedPreferences.getInt("FFXUserNumFavs");
    }

    @Override
    public void setNumFavs(int numFavs) {
        int old = getNumFavs();
        FFXSharedPreferences.saveInt("FFXUserNumFavs", numFavs);
        if (old != numFavs) {
            notifyListeners(UPDATE_NUM_FAVS);
        }
    }

    @Override
    public int getNumFollowers() {
        return FFXSharedPreferences.getInt("FFXUserNumFollowers");
    }

    @Override
    public void setNumFollowers(int numFollowers) {
        int old = getNumFollowers();
        FFXSharedPreferences.saveInt("FFXUserNumFollowers", numFollowers);
        if (old != numFollowers) {
            notifyListeners(UPDATE_NUM_FOLLOWERS);
        }
    }

    @Override
    public int getNumFollowing() {
        return FFXSharedPreferences.getInt("FFXUserNumFollowing");
    }

    @Override
    public void setNumFollowing(int numFollowing) {
        int old = getNumFollowing();
        FFXSharedPreferences.saveInt("FFXUserNumFollowing", numFollowing);
        if (old != numFollowing) {
            notifyListeners(UPDATE_NUM_FOLLOWING);
        }
    }

    @Override
    public long getLastActivity() {
        return FFXSharedPreferences.getLong("FFXUserLastActivity");
    }

    /**
     * Same primitive change check as the counters; only a different long value notifies.
     */
    @Override
    public void setLastActivity(long lastActivity) {
        long old = getLastActivity();
        FFXSharedPreferences.saveLong("FFXUserLastActivity", lastActivity);
        if (old != lastActivity) {
            notifyListeners(UPDATE_LAST_ACTIVITY);
        }
    }

    public String getPassword() {
        return EncryptDecrypt.decryptIt(FFXSharedPreferences.getString("FFXUserPassword"));
    }

    /**
     * Saved encrypted; notifies only for a non-null value that differs from the decrypted old one.
     */
    public void setPassword(String password) {
        String old = getPassword();
        boolean notify = false;
        FFXSharedPreferences.saveString("FFXUserPassword", EncryptDecrypt.encryptIt(password));
        if (old != null && password != null) {
            if (!password.equals(old)) {
                notify = true;
            }
        } else if (old == null && password != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_PASSWORD);
        }
    }

    public String getAccessToken() {
        return EncryptDecrypt.decryptIt(FFXSharedPreferences.getString("FFXUserAccessToken"));
    }

    /**
     * Saved encrypted. Passing null never notifies, whatever was stored before.
     */
    public void setAccessToken(String accessToken) {
        String old = getAccessToken();
        boolean notify = false;
        FFXSharedPreferences.saveString("FFXUserAccessToken", EncryptDecrypt.encryptIt(accessToken));
        if (old != null && accessToken != null) {
            if (!accessToken.equals(old)) {
                notify = true;
            }
        } else if (old == null && accessToken != null) {
            notify = true;
        }
        if (notify) {
            notifyListeners(UPDATE_ACCESS_TOKEN);
        }
    }

    public boolean isFacebookUser() {
        return FFXSharedPreferences.getBoolean("FFXUserIsFaceBookUser", false);
    }

    /**
     * Compares booleans directly, so every real flip notifies and a repeat set does not.
     */
    public void setFacebookUser(boolean isFacebookUser) {
        boolean old = isFacebookUser();
        FFXSharedPreferences.saveBoolean("FFXUserIsFaceBookUser", isFacebookUser);
        if (old != isFacebookUser) {
            notifyListeners(UPDATE_IS_FACEBOOK_USER);
        }
    }

    public long getAccessTokenExpires() {
        return FFXSharedPreferences.getLong("FFXUserAccessTokenExpires");
    }

    /**
     * A change here is reported to listeners as UPDATE_ACCESS_TOKEN.
     */
    public void setAccessTokenExpires(long expires) {
        long old = getAccessTokenExpires();
        FFXSharedPreferences.saveLong("FFXUserAccessTokenExpires", expires);
        if (old != expires) {
            notifyListeners(UPDATE_ACCESS_TOKEN);
        }
    }

    /**
     * Logged in means a non-empty decrypted token and an id that parses; a token alone is not
     * enough.
     */
    public boolean isLoggedIn() {
        return !StringHelper.isNullOrEmpty(getAccessToken()) && getId() != null;
    }

    /**
     * Both setters receive null, and a null argument never triggers a notification, so this clears
     * auth without calling any listener.
     */
    public void invalidateAuth() {
        setAccessToken(null);
        setId(null);
    }

    /**
     * Written under "imageQualityUrl"; no getter for it exists here.
     */
    public void setImageQualityUrlForPreviewPictures(String imageQualityUrl) {
        FFXSharedPreferences.saveString("imageQualityUrl", imageQualityUrl);
    }

    /**
     * Defaults to true when the preference was never written.
     */
    public boolean hasInfonlineTrackingEnabled() {
        return FFXSharedPreferences.getBoolean("InfolineTracking", true);
    }

    /**
     * Gets whether the user used the app today or not.
     *
     * @return true if the user started the app today at least once. False otherwise.
     */
    public boolean hasVisitedAppToday() {
        // Has a side effect: it records today's date, so only the first call on a given day
        // returns false and later calls that day return true.
        boolean visited = false;

        Date now = new Date();
        // Dates are compared as yyyyMMdd strings in the device's default time zone, so a day
        // change there resets the result.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now);
        String lastDate = FFXSharedPreferences.getString("lastVisit");

        // No stored date and a date from another day take the same path: store today and report
        // false.
        if (lastDate.equals("")) {
            FFXSharedPreferences.saveString("lastVisit", today);
        } else if (lastDate.equals(today)) {
            visited = true;
        } else {
            FFXSharedPreferences.saveString("lastVisit", today);
        }
        return visited;
    }

    public void setCheckedForRemoveAds(boolean checked) {
        FFXSharedPreferences.saveBoolean("RemoveAdsChecked", checked);
    }

    public boolean hasCheckedForRemoveAds() {
        return FFXSharedPreferences.getBoolean("RemoveAdsChecked", false);
    }

    /**
     * Always marks the remove-ads check as done, saves the flag, then broadcasts
     * "net.draveza.ACTION_REMOVE_ADS" with the "Enabled" extra so running components can update.
     */
    public void setRemoveAdsEnabled(boolean enabled) {
        setCheckedForRemoveAds(true);
        FFXSharedPreferences.saveBoolean("RemoveAdsEnabled", enabled);
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("net.draveza.ACTION_REMOVE_ADS");
        broadCastIntent.putExtra("Enabled", enabled);
        FFXStreetStyleApp.getInstance().sendBroadcast(broadCastIntent);
    }

    public boolean hasRemoveAdsEnabled() {
        return FFXSharedPreferences.getBoolean("RemoveAdsEnabled", false);
    }

    /**
     * Adds the decrypted token, expiry and password to the parent's JSON; a null parent object is
     * returned as null. If put throws, the exception is swallowed and the object is returned with
     * whatever was added so far.
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject generalUserObject = super.getJSONObject();
        if (generalUserObject != null) {
            try {
                generalUserObject.put("accessToken", getAccessToken());
                generalUserObject.put("expires", getAccessTokenExpires());
                generalUserObject.put("password", getPassword());
            } catch (JSONException e) {
            }
        }
        return generalUserObject;
    }

    /**
     * Null and duplicate listeners, by equals, are ignored. The list is recreated if it was ever
     * set to null.
     */
    public void addUserDataChangedListener(UserDataChangedListener userDataChangedListener) {
        if (userDataChangedListener != null) {
            if (userDataChangedListenerList == null) {
                userDataChangedListenerList = new ArrayList<UserDataChangedListener>();
            }
            if (!userDataChangedListenerList.contains(userDataChangedListener)) {
                userDataChangedListenerList.add(userDataChangedListener);
            }
        }
    }

    /**
     * Does nothing for null; removal uses equals, so an equal listener instance is also removed.
     */
    public void removeUserDataChangedListener(UserDataChangedListener userDataChangedListener) {
        if (userDataChangedListenerList != null && userDataChangedListener != null) {
            userDataChangedListenerList.remove(userDataChangedListener);
        }
    }

    /**
     * Iterates the shared ArrayList with a for-each loop, so a listener that adds or removes
     * listeners from onUpdate would make the iterator throw ConcurrentModificationException.
     */
    public void notifyListeners(int updateType) {
        if (notifyListeners && userDataChangedListenerList != null) {
            for (UserDataChangedListener listener : userDataChangedListenerList) {
                if (listener != null) {
                    listener.onUpdate(this, updateType);
                }
            }
        }
    }

    /**
     * bitmap must be non-null; it is compressed on the background step, not on the caller's
     * thread.
     */
    public void updateUserProfilePicture(final Bitmap bitmap) {
        new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

            @Override
            public void onResult(JSONObject result) {
                // The upload response replaces the stored user through create, which also resets
                // "Relogin" and fires listeners for each changed field.
                FFXStreetStyleApp.getUser_2().create(result);
            }

            @Override
            public void onError(ApiError error) {
            }

            @Override
            public JSONObject doInBackground() {
                JSONObject response = null;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    // JPEG at quality 75. The byte array is handed to the API upload with a null
                    // second argument; an IOException is printed and the result stays null.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                    response = FFXApiRequests.uploadProfilePicture(bos.toByteArray(), null);
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            public void before() {
                // Nothing to do here
            }

            @Override
            public void after() {
                // Nothing to do here
            }
        }).start();
    }

    /**
     * Auth fields are saved before create so listeners fired while the profile is built already
     * see the new token. A null expiry is stored as 0. With a null user only the auth fields
     * change.
     */
    public void init(User user, String accessToken, Long accessTokenExpire, String password, boolean isFacebookUser) {
        setAccessToken(accessToken);
        setAccessTokenExpires(accessTokenExpire != null ? accessTokenExpire : 0L);
        setPassword(password);
        setFacebookUser(isFacebookUser);
        if (user != null) {
            create(user.getJSONObject());
        }
    }

    /**
     * Returns an empty map unless "UseRegionFilter" is on and a country is stored; otherwise the
     * map holds one "country" entry.
     */
    public HashMap<String, String> getGlobalLocationFilter() {
        HashMap<String, String> globalFilter = new HashMap<String, String>();
        boolean shouldUseRegionFilter = FFXSharedPreferences.getBoolean("UseRegionFilter", false);
        if (shouldUseRegionFilter) {
            String countryCode = getCountry();
            if (!StringHelper.isNullOrEmpty(countryCode)) {
                globalFilter.put("country", countryCode);
            }
        }
        return globalFilter;
    }

    /**
     * Maps the stored choice 1 to "male" and 2 to "female"; 0 and any other value leave the map
     * empty, meaning no gender filter.
     */
    public HashMap<String, String> getGlobalGenderFilter() {
        HashMap<String, String> globalFilter = new HashMap<String, String>();

        int genderFilter = FFXSharedPreferences.getInt("UsedGenderFilter");
        switch (genderFilter) {
            case 0:
                // all
                break;
            case 1:
                globalFilter.put("gender", "male");
                break;
            case 2:
                globalFilter.put("gender", "female");
                break;
            default:
                break;
        }
        return globalFilter;
    }

    /**
     * Defaults to false and is kept across clear(), so it still reports an earlier sign-in after
     * sign-out.
     */
    public boolean didLogInBefore() {
        return FFXSharedPreferences.getBoolean("UserDidLogInBefore", false);
    }

    public void setDidLogInBefore(boolean didLogInBefore) {
        FFXSharedPreferences.saveBoolean("UserDidLogInBefore", didLogInBefore);
    }
}
