/*
 * Keeps one app-wide SharedPreferences file named FFXPrefs, opened in private mode, behind static
 * typed save and read helpers. The preferences object and a single editor are created once, when
 * the class loads, from the application context of FFXStreetStyleApp, so that app instance must
 * exist before any member here is first touched. Each save method puts one value through the
 * shared editor and commits it at once. Each read goes through getPreferences and falls back to a
 * fixed default when the key is missing. The string constants are the stored key names that
 * callers pass to these methods.
 */
package net.draveza.helper;

import android.app.Activity;
import android.content.SharedPreferences;

import net.draveza.FFXStreetStyleApp;

public class FFXSharedPreferences {

    /**
     * String forms of true and false for values kept as text. A key written with saveString must
     * be read back with getString, because a SharedPreferences getter of another type throws
     * ClassCastException on it.
     */
    public static final String SP_VALUE_TRUE = "true";
    public static final String SP_VALUE_FALSE = "false";

    /**
     * The value of each constant, not its field name, is the key on disk. Changing a value leaves
     * data already stored under the old text unreachable, and existing installs would then read
     * the default.
     */
    public static final String SP_FFX_USER_ACCESS_TOKEN = "FFXUserAccessToken";
    public static final String SP_FFX_USER_ACCESS_TOKEN_EXPIRES = "FFXUserAccessTokenExpires";
    public static final String SP_FFX_USER_ID = "FFXUserId";
    public static final String SP_FFX_USER_NAME = "FFXUserName";
    public static final String SP_FFX_USER_PERMA_LINK = "FFXUserPermaLink";
    public static final String SP_FFX_USER_IMAGE_THUMBNAIL_URL = "FFXUserImageThumbURL";
    public static final String SP_FFX_USER_IMAGE_PREVIEW_URL = "FFXUserImagePreviewURL";
    public static final String SP_FFX_USER_IMAGE_STANDARD_URL = "FFXUserImageStandardURL";
    public static final String SP_FFX_USER_IMAGE_ZOOM_URL = "FFXUserImageZoomURL";
    public static final String SP_FFX_USER_IMAGE_COMMENT_URL = "FFXUserImageCommentURL";
    public static final String SP_FFX_USER_TYPE = "FFXUserType";
    public static final String SP_FFX_USER_IS_FACEBOOK_USER = "FFXUserIsFaceBookUser";
    public static final String SP_FFX_USER_PASSWORD = "FFXUserPassword";
    public static final String SP_FFX_USER_COUNTRY = "FFXUserCountry";
    public static final String SP_FFX_USER_CITY = "FFXUserCity";
    public static final String SP_FFX_USER_GENDER = "FFXUserGender";
    public static final String SP_FFX_USER_NUM_FAVS = "FFXUserNumFavs";
    public static final String SP_FFX_USER_NUM_FOLLOWERS = "FFXUserNumFollowers";
    public static final String SP_FFX_USER_NUM_FOLLOWING = "FFXUserNumFollowing";
    public static final String SP_FFX_USER_NUM_OUTFITS = "FFXUserNumOutfits";
    public static final String SP_FFX_USER_NUM_FRIENDS = "FFXUserNumFriends";
    public static final String SP_FFX_USER_LAST_ACTIVITY = "FFXUserLastActivity";
    public static final String SP_DID_LOGIN_BEFORE = "UserDidLogInBefore";
    public static final String SP_CURRENT_USER = "CurrentlyLoggedInUser";
    public static final String SP_RELOGIN = "Relogin";

    //Filter
    public static final String SP_USED_GENDER_FILTER = "UsedGenderFilter";
    public static final String SP_USE_REGION_FILTER = "UseRegionFilter";

    // Removed Ads
    public static final String SP_REMOVE_ADS_ENABLED = "RemoveAdsEnabled";
    public static final String SP_REMOVE_ADS_CHECKED = "RemoveAdsChecked";
    public static final String SP_REMOVE_ADS_HINT_COUNTER = "RemoveAdsHintCounter";
    public static final String SP_REMOVE_ADS_HINT_ALREADY_SHOWN = "RemoveAdsHintAlreadyShown";

    //Settings
    public static final String SP_PROFILE_PASSWORD = "UserPassword";
    public static final String SP_PROFILE_PICTURE_URL = "UserImageUrl";
    public static final String SP_IMAGE_QUALITY = "imageQualityUrl";
    public static final String SP_PUSH_NOTIFICATIONS = "PushNotifications";
    public static final String SP_PROFILE_OPENED_COUNT = "ProfileOpenedCount";
    public static final String SP_LAST_VISIT = "lastVisit";
    public static final String SP_FRIEND_REQUEST_ARRAY = "FriendRequestsArray";
    public static final String SP_HAS_SEEN_FFX_PROMOTION_DIALOG = "HasSeenFFXPromotionDialog";
    public static final String SP_NEW_UPLOAD_FEATURES = "NewUploadFeaturesShown";

    //Notification
    public static final String SP_NOTIFICATION_LATEST_OUTFIT_ID = "LatestOutfitId";
    public static final String SP_NOTIFICATION_LATEST_OUTFITS_TOTAL_RESULTS = "LatestTotalResultsAvailable";
    public static final String SP_PROFILE_NOTIFICATIONS = "UserNotifications";
    public static final String SP_PROFILE_PUSH_NOTIFICATIONS = "UserPushNotifications";

    // LastTimeThat
    public static final String SP_LAST_TIME_THAT_FAVS_WERE_UPDATED = "LastTimeThatFavsWereUpdated";
    public static final String SP_LAST_TIME_THAT_USER_RELATIONS_WERE_UPDATED = "LastTimeThatUserRelationsWereUpdated";
    public static final String SP_LAST_TIME_THAT_NOTIFICATIONS_WERE_UPDATED = "LastTimeThatNotificationsWereUpdated";


    //Facebook Login
    public static final String SP_PROFILE_ID = "UserId";
    public static final String SP_PROFILE_NAME = "username";
    public static final String SP_PROFILE_IMAGE_THUMB_URL = "imageThumbURL";
    public static final String SP_PROFILE_IMAGE_PREVIEW_URL = "imagePreviewURL";
    public static final String SP_PROFILE_IMAGE_STANDARD_URL = "imageStandardURL";
    public static final String SP_PROFILE_IMAGE_COMMENT_URL = "imageCommentURL";
    public static final String SP_PROFILE_IS_FACEBOOK = "isFacebookUser";
    public static final String SP_PROFILE_ACCESS_TOKEN = "accessToken";
    public static final String SP_PROFILE_SESSION_EXPIRE = "sessionExpire";
    public static final String SP_PROFILE_LOAD_FAVS_AT_LOGIN = "loadFavs";

    public static final String SP_INFONLINE_TRACKING = "InfolineTracking";

    //Mixpanel
    public static final String SP_MIXPANEL_ALIAS_SET_BEFORE = "MixpanelAliasSetBefore";

    public static final String SP_OUTFIT_ITEM_VISIBILITY = "OutfitItemVisibility";

    public static final String SP_REGISTER_TEST_MODE = "RegisterTestMode";
    public static final String SP_REGISTER_TEST_MODE_DECISION = "RegisterTestModeDecision";

    public static final String SP_GA_CUSTOM_DIMENSION_1 = "GACustonDimension1";

    public static final String SP_GA_ECOMMERCE_PAGE_IMPRESSION_COUNTER ="GAEcommercePageImpreessionCounter";

    /**
     * Returned by the getters when a key is absent: getString gives an empty string, and getInt,
     * getLong and getFloat give zero. A stored zero or empty string therefore reads the same as a
     * missing entry. getBoolean takes its default from the caller instead.
     */
    public static final Long SP_DEFAULT_VALUE_LONG = 0L;
    public static final Float SP_DEFAULT_VALUE_FLOAT = 0F;
    public static final int SP_DEFAULT_VALUE_INT = 0;
    public static final String SP_DEFAULT_VALUE_STRING = "";
    public static final boolean SP_DEFAULT_VALUE_BOOLEAN = false;

    //InApp Billing
    public static final String SP_PRODUCT_BOOST = "ProductBoost";
    public static final String SP_PRODUCT_BOOST_WAS_CONSUMED = "ProductBoostWasConsumed";
    public static final String SP_PRODUCT_BOOST_PURCHASE_DATA = "ProductBoostPurchaseData";
    public static final String SP_PRODUCT_BOOST_SIGNATURE = "ProductBoostSignature";
    public static final String SP_PRODUCT_BOOST_RESPONSE_CODE = "ProductBoostResponseCode";

    /**
     * Runs during class loading. If the application instance is not available at that moment,
     * class initialization throws, and every later use of this class fails too.
     */
    private static SharedPreferences mSharedPreferences = FFXStreetStyleApp.getInstance().getApplicationContext().getSharedPreferences("FFXPrefs", Activity.MODE_PRIVATE);
    /**
     * One editor is shared by every save method and by removeEntry. Each of them commits right
     * after its put, so nothing stays staged between calls.
     */
    private static SharedPreferences.Editor mEditor = mSharedPreferences.edit();

    public static SharedPreferences getPreferences() {
        return mSharedPreferences != null ? mSharedPreferences : FFXStreetStyleApp.getInstance().getApplicationContext().getSharedPreferences("FFXPrefs", Activity.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(){
        // When mEditor is null this returns a fresh editor without caching it. The save methods
        // assign the result back to mEditor, so one save is enough for later calls to reuse it.
        return mEditor != null ? mEditor : getPreferences().edit();
    }

    public static void removeEntry(String key){
        // Removes the key and writes synchronously with commit. The boolean that commit returns is
        // ignored here.
        getEditor().remove(key).commit();
    }

    public static void saveString(String key, String value){
        // commit writes on the calling thread before returning, so the caller waits for the write.
        mEditor = getEditor();
        mEditor.putString(key, value);
        mEditor.commit();
    }

    public static void saveBoolean(String key, boolean value){
        mEditor = getEditor();
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    public static void saveInt(String key, int value){
        mEditor = getEditor();
        mEditor.putInt(key, value);
        mEditor.commit();
    }

    /**
     * The Long is unboxed for putLong, so a null value throws NullPointerException before anything
     * is written. saveFloat has the same rule.
     */
    public static void saveLong(String key, Long value){
        mEditor = getEditor();
        mEditor.putLong(key, value);
        mEditor.commit();
    }

    public static void saveFloat(String key, Float value){
        mEditor = getEditor();
        mEditor.putFloat(key, value);
        mEditor.commit();
    }

    public static String getString(String key){
        // Example: after saveString(SP_FFX_USER_NAME, null), which Android treats like a remove,
        // this returns "" for that key.
        return getPreferences().getString(key, SP_DEFAULT_VALUE_STRING);
    }

    public static int getInt(String key){
        return getPreferences().getInt(key, SP_DEFAULT_VALUE_INT);
    }

    public static boolean getBoolean(String key, boolean defaultReturnValue) {
        // Unlike the other getters, the caller picks the default, so a missing key can read as
        // true.
        return getPreferences().getBoolean(key, defaultReturnValue);
    }

    public static Long getLong(String key) {
        // The default is unboxed for the call and the long result is boxed again, so this returns
        // 0 for a missing key rather than null.
        return getPreferences().getLong(key, SP_DEFAULT_VALUE_LONG);
    }

    public static Float getFloat(String key) {
        return getPreferences().getFloat(key, SP_DEFAULT_VALUE_FLOAT);
    }
}
