/*
 * Turns app events into analytics calls: each tracking method builds a category, an action and a
 * label (the first three `trackEvent` arguments) from fixed string constants and its own
 * arguments, then passes them to `GoogleAnalyticsHelper.trackEvent` with a count of 1.
 * `trackScreen` instead sends a screen path to `GoogleAnalyticsHelper.trackScreen` and, on
 * request, also to `INFOnlineTrackingTasks`. Every field is a constant string and no other state
 * is kept, so calls may come in any order from any caller. Public constants are values for callers
 * to pass in as screen paths, event names, types or sources; private ones are used only inside the
 * label building here. Several methods send nothing when a needed argument is null or empty.
 */
package net.draveza.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.draveza.FFXStreetStyleApp;
import net.draveza.helper.StringHelper;
import net.draveza.objects.OutfitItem;

/**
 * Only static members are declared, so callers reach everything through the class name.
 */
public class GoogleAnalyticsTasks {
	
    // *** SCREEN *** //
    public static final String GA_SCREEN_ACTIVITY_FEED = "/activities";
    /**
     * Screen paths for `trackScreen` start with a slash so that
     * `INFOnlineTrackingTasks.trackScreen` can prefix them with /de as they are; for example,
     * /start becomes /de/start.
     */
    public static final String GA_SCREEN_START = "/start";
    public static final String GA_SCREEN_GALLERY_GENERAL = "/outfits";
    public static final String GA_SCREEN_NOTIFICATIONS = "/notifications";
    public static final String GA_SCREEN_INTERESTS = "/interests";
    public static final String GA_SCREEN_SETTINGS = "/preferences";
    public static final String GA_SCREEN_SETTINGS_REMOVE_ADS = "/preferences/removeads";
    public static final String GA_SCREEN_WEB_SCREEN = "/webview";
    public static final String GA_SCREEN_SUPPORT_ZENDESK = "/support/zendesk";
    public static final String GA_SCREEN_NAVIGATIONS_MENU = "/navigation";
    /**
     * Gallery sub-screens share the /outfits prefix, with sort order and time span as further path
     * segments, as in /outfits/top/week.
     */
    public static final String GA_SCREEN_GALLERY_TOP_ALL = "/outfits/top/all";
    public static final String GA_SCREEN_GALLERY_TOP_DAY = "/outfits/top/day";
    public static final String GA_SCREEN_GALLERY_TOP_WEEK = "/outfits/top/week";
    public static final String GA_SCREEN_GALLERY_TOP_MONTH = "/outfits/top/month";
    public static final String GA_SCREEN_GALLERY_NEW_ALL = "/outfits/new/all";
    public static final String GA_SCREEN_GALLERY_NEW_GENUINE = "/outfits/new/genuine";
    public static final String GA_SCREEN_GALLERY_OUTFITS_FRIENDS = "/outfits/friends";
    public static final String GA_SCREEN_GALLERY_SHOPPING = "/outfits/shopping";
    public static final String GA_SCREEN_GALLERY_USER_OUTFITS = "/outfits/user";
    public static final String GA_SCREEN_GALLERY_USER_FAVS_MONTH = "/outfits/favs/month";
    public static final String GA_SCREEN_GALLERY_OUTFITS_OF_THE_DAY = "/outfits/ootd";
    public static final String GA_SCREEN_GALLERY_OUTFITS_OF_THE_WEEK = "/outfits/ootw";
    public static final String GA_SCREEN_UPLOAD_OUTFIT = "/upload/outfit";
    public static final String GA_SCREEN_SEARCH_OUTFITS = "/search/outfits";
    public static final String GA_SCREEN_SEARCH_MEMBERS = "/search/members";
    public static final String GA_SCREEN_SEARCH_BRANDS = "/search/brands";
    public static final String GA_SCREEN_REGISTER = "/register";
    public static final String GA_SCREEN_LOGIN = "/login";
    public static final String GA_SCREEN_FRIEND_FINDER_FACEBOOK_FRIENDS = "/friendfinder/facebook";
    public static final String GA_SCREEN_FRIEND_FINDER_SUGGESTIONS = "/friendfinder/suggestions";
    public static final String GA_SCREEN_DISCOVER_BLOGGER_TOP = "/discover/top";
    public static final String GA_SCREEN_DISCOVER_BLOGGER_NEW = "/discover/new";
    public static final String GA_SCREEN_DISCOVER_BLOGGER_GENUINE = "/discover/genuine";
    public static final String GA_SCREEN_DISCOVER_BLOGGER_SEARCH = "/discover/search";
    public static final String GA_SCREEN_USER_INTERESTS = "/interests/users";
    public static final String GA_SCREEN_ALVIRO_FULL_SCREEN_AD = "/ads/fullscreen/alviro";
    public static final String GA_SCREEN_SHOPPING_OUTFITS = "/shopping/outfits";
    public static final String GA_SCREEN_SHOPPING_PRODCUTS = "/shopping/products";
    public static final String GA_SCREEN_OUTFIT_COMMENTS = "/comments/outfit";
    public static final String GA_SCREEN_USERS_WHO_FAVS_AN_OUTFIT = "/users/outfit";
	
    // *** CATEGORIES *** //
    private static final String GA_CATEGORY_SHOPPING = "Shopping";
    /**
     * Categories used as the first `trackEvent` argument; being private, they can be chosen only
     * by choosing a track method. Some methods use literal categories instead, such as Settings,
     * Billing or Installs.
     */
    private static final String GA_CATEGORY_LOGIN = "Login";
    private static final String GA_CATEGORY_REGISTER = "Register";
    private static final String GA_CATEGORY_GALLERY_ACTIONS = "GalleryActions";
    private static final String GA_CATEGORY_ACTIVITY_FEED_ACTIONS = "ActivityFeedActions";
    private static final String GA_CATEGORY_PROFILE_ACTIONS = "ProfileActions";
    private static final String GA_CATEGORY_BOOST_ACTIONS = "Boost";
    private static final String GA_CATEGORY_ADS = "Ads";
    private static final String GA_CATEGORY_FOLLOW = "Follow";
    private static final String GA_CATEGORY_UPLOAD = "Upload";
    private static final String GA_CATEGORY_FAVORITES = "Favorites";
    private static final String GA_CATEGORY_NOTIFICATIONS = "Notifications";
	
    // *** ACTIONS *** //
    // BASIC
    private static final String GA_ACTION_VISIT_SHOP = "VisitShop";
    // GA_GALLERY_ACTIONS
    public static final String GA_GALLERY_ACTION_FAV_ADD = "FavAdded";
    /**
     * Public action names for callers to hand to the generic helpers such as
     * `trackGalleryActions`, whose `eventName` is sent as the action.
     */
    public static final String GA_GALLERY_ACTION_FAV_REMOVE = "FavRemoved";
    public static final String GA_GALLERY_ACTION_SHARE = "Share";
    public static final String GA_GALLERY_ACTION_SHOP_IT = "ShopItDirectly";
    public static final String GA_GALLERY_ACTION_USER_PROFILE = "UserProfile";
    public static final String GA_GALLERY_ACTION_OUTFIT_COMMENT = "OutfitComment";
    public static final String GA_GALLERY_ACTION_OUTFIT_FAV = "OutfitFav";
    public static final String GA_GALLERY_ACTION_OVERVIEW = "Overview";
    public static final String GA_GALLERY_ACTION_ITEM_CLICK = "ItemClick";
    public static final String GA_GALLERY_ACTION_DOUBLE_CLICK = "DoubleClick";
    public static final String GA_GALLERY_ACTION_NORMAL_VIEW = "NormalView";
    public static final String GA_GALLERY_ACTION_OutfitFilter = "OutfitFilter";
    // LOGIN / REGISTER
    private static final String GA_USER_INFO_LOGIN_FFX_FORGOT_PASS = "LoginFFXForgotPassword";
    /**
     * The register constant is the action for both outcomes of `trackRegisterFFX`, while the
     * forgot-password constant is sent as a label, not an action.
     */
    private static final String GA_USER_INFO_REGISTER_FFX = "RegisterDraveza";
    // User Events
    private static final String GA_USER_EVENTS_COMMENTS = "Comments";
    /**
     * Comments, Report, Bugs and Tests serve as categories, RegisterDravezaError serves as an
     * action, PushNotifications serves as an action prefix, and UnauthenticatedUser serves as both
     * action and label.
     */
    private static final String GA_USER_EVENTS_REGISTER_ERROR = "RegisterDravezaError";
    private static final String GA_USER_EVENTS_NOTIFICATIONS = "PushNotifications";
    private static final String GA_USER_EVENTS_UNAUTHENTICATED_USER = "UnauthenticatedUser";
    private static final String GA_USER_EVENTS_OUTFIT_REPORT = "Report";
    private static final String GA_USER_EVENTS_BUG = "Bugs";
    private static final String GA_USER_EVENTS_TEST = "Tests";
    // Internet Connection
    public static final String GA_INTERNET_CONNECTION_UNKNOWN = "UNKNOWN";
    /**
     * These two public values are also what `trackConnectionState` sends as action and label when
     * no connection is found, or when a connection exists but no WIFI or MOBILE entry matched.
     */
    public static final String GA_NO_INTERNET_CONNECTION = "NO_INTERNET_CONNECTION";
    private static final String GA_USER_EVENTS_INTERNET_CONNECTION = "InternetConnection";
    // Advertisement
    public static final String GA_AD_TYPE_MOTILITY = "Motility";
    /**
     * Ad type names for `trackAdvertisement`, which uses the type both as the action and as the
     * label prefix.
     */
    public static final String GA_AD_TYPE_ALVIRO_FULLSCREEN = "AlviroFullScreen";
    public static final String GA_AD_TYPE_MADVERTISE = "Madvertise";
    public static final String GA_AD_TYPE_SMAATO = "Smaato";
    // FriendStream Actions
    public static final String GA_FRIEND_STREAM_ACTION_USER_PROFILE = "UserProfile";
    public static final String GA_FRIEND_STREAM_ACTION_OUTFIT = "Outfit";
    // Profile Actions
    public static final String GA_PROFILE_ACTION_NEW_OUTFITS = "NewOutfits";
    public static final String GA_PROFILE_ACTION_TOP_OUTFITS = "TopOutfits";
    public static final String GA_PROFILE_ACTION_OUTFITS_OF_THE_DAY = "OutfitsOfTheDay";
    public static final String GA_PROFILE_ACTION_FIND_FRIENDS = "FindFriends";
    public static final String GA_PROFILE_ACTION_DELETE_MODE = "DeleteMode";
    public static final String GA_PROFILE_ACTION_DELETE_MODE_CONFIRM = "DeletModeConfirm";
    public static final String GA_PROFILE_ACTION_DELETE_MODE_CANCEL = "DeleteModeCancel";
    public static final String GA_PROFILE_ACTION_DELETE_FAVS = "DeleteFavs";
    public static final String GA_PROFILE_ACTION_DELETE_STYLES = "DeleteStyles";
    public static final String GA_PROFILE_ACTION_UPLOAD_OUTFIT = "UploadOutfit";
    public static final String GA_PROFILE_ACTION_ACCOUNT_SETTINGS = "AccountSettings";
    public static final String GA_PROFILE_ACTION_DISCOVER = "DiscoverBlogger";
    public static final String GA_PROFILE_ACTION_SHOW_STYLES = "ShowStyles";
    public static final String GA_PROFILE_ACTION_SHOW_FRIENDS = "ShowFriends";
    public static final String GA_PROFILE_ACTION_SHOW_FOLLOWERS = "ShowFollowers";
    public static final String GA_PROFILE_ACTION_SHOW_FOLLOWINGS = "ShowFollowings";
    public static final String GA_PROFILE_ACTION_SHOW_FAVS = "ShowFavs";
    // Upload
    public static final String GA_UPLOAD_SOURCE_CAMERA = "Camera";
    public static final String GA_UPLOAD_SOURCE_GALLERY = "Gallery";
    // Preferences
    public static final String GA_PREFERENCES_USER_ACCOUNT = "UserAccount";
    public static final String GA_PREFERENCES_PRIVACY = "Privacy";
    public static final String GA_PREFERENCES_TERMS_OF_USE = "TermsOfUse";
    public static final String GA_PREFERENCES_NOTIFICATIONS = "Notifications";
    public static final String GA_PREFERENCES_IMAGE_QUALITY = "ImageQuality";
    public static final String GA_PREFERENCES_INFONLINE_TRACKING = "InfonlineTracking";
    public static final String GA_PREFERENCES_LOGOUT = "Logout";
    public static final String GA_PREFERENCES_TELL_A_FRIEND = "TellAFriend";
    public static final String GA_PREFERENCES_GOOGLE_PLAY_STORE = "GooglePlayStore";
    public static final String GA_PREFERENCES_LIKE_ON_FACEBOOK = "LikeOnFacebook";
    public static final String GA_PREFERENCES_DELETE_ACCOUNT = "DeleteAccount";
    public static final String GA_PREFERENCES_CHANGE_PROFILE_PICTURE = "ChangeProfilePicture";
    public static final String GA_PREFERENCES_CHANGE_USERNAME = "ChangeUsername";
    public static final String GA_PREFERENCES_CHANGE_PASSWORD = "ChangePassword";
    // Notification service
    public static final String GA_NOTIFICATION_SERVICE_GCM = "GCM";
    public static final String GA_NOTIFICATION_SERVICE_ADM = "ADM";
    // SUPPORT
    private static final String GA_SUPPORT = "Support";
    // REGISTER ERRORS
    public static final String GA_REGISTER_ERROR_TYPE_USERNAME = "Username";
    public static final String GA_REGISTER_ERROR_TYPE_PASSWORD = "Password";
    public static final String GA_REGISTER_ERROR_TYPE_EMAIL = "Email";
    public static final String GA_REGISTER_ERROR_TYPE_TERM_OF_USE = "TermsOfService";
    public static final String GA_REGISTER_ERROR_TYPE_JSON_EXCEPTION = "JSONException";
    public static final String GA_REGISTER_ERROR_TYPE_RESULT_IS_NULL = "ResultIsNULL";
    // APP STORES
    public static final String GA_APP_STORE_GOOGLE = "GooglePlay";
    public static final String GA_APP_STORE_SAMSUNG = "SamsungApps";
    public static final String GA_APP_STORE_AMAZON = "AmazonStore";
    // BOOST
    public static final String GA_BOOST_OPENED_OPTIONS = "OpenedBoostOptions";
    public static final String GA_BOOST_CLICKED_ON_HOW_IT_WORKS = "ClickedOnHowItWorks";
    public static final String GA_BOOST_BOUGHT_ONE_BOOST = "Bought_";
    public static final String GA_BOOST_CLICKED_ON_ONE_BOOST_OPTION = "ClickedOn_";
    public static final String GA_BOOST_CONSUMED_IN_GOOGLE_PLAY = "ConsumedInGooglePlay";
    public static final String GA_BOOST_VERIFICATION_SUCCESS = "VerificationSuccess";
    public static final String GA_BOOST_VERIFICATION_FAILED = "VerificationFailed";
	
    // *** SCREEN TRACKING HELPER *** //
    public static void trackScreen(String screen, boolean withInfonlineTracking) {
        // A null screen sends nothing to either tracker. An empty string still reaches
        // `GoogleAnalyticsHelper`, but `INFOnlineTrackingTasks.trackScreen` drops null or empty
        // names itself.
        if(screen != null) {
            // Google
            GoogleAnalyticsHelper.trackScreen(screen);
			
            // INFonline
            if(withInfonlineTracking) {
                // The same path goes to INFOnline, where a DE country code adds the /de prefix.
                INFOnlineTrackingTasks.trackScreen(screen);
            }
        }
    }
	
    // *** VISTOR IMPRESSION HELPER *** //
    public static void trackOutfitImpression(Integer outfitId) {
        // GA
        if(outfitId == null) {
            // A null id maps to 0, so the screen becomes /outfit/0; id 42 gives /outfit/42.
            outfitId = 0;
        }
        // Passing `false` keeps outfit impressions out of INFOnline tracking here.
        trackScreen("/outfit/" + outfitId, false);
    }
	
    // *** INTERNET CONNECTION STATE HELPER *** //
    public static void trackConnectionState() {
        // Empty strings mean that no matching network has been found yet; the check on the active
        // network below relies on both still being empty.
        String connectionType = "";
        String connectionSubtype = "";
        boolean isConnected = false;
		
        // The application context comes from the app singleton, so no `Context` has to be supplied
        // by the caller.
        ConnectivityManager conn = (ConnectivityManager) FFXStreetStyleApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conn != null) {
            // Only WIFI or MOBILE entries that are both connected and available count. If several
            // match, each later one overwrites the earlier, so the last match in the array decides
            // type and subtype.
            NetworkInfo[] netInfo = conn.getAllNetworkInfo();
            for(NetworkInfo ni : netInfo) {
                if((ni.getTypeName().equalsIgnoreCase("WIFI") || ni.getTypeName().equalsIgnoreCase("MOBILE")) && ni.isConnected() && ni.isAvailable()) {
                    connectionType = ni.getTypeName();
                    connectionSubtype = ni.getSubtypeName();
					
                    // An empty subtype is replaced by the type name, so a WIFI match without a
                    // subtype sends WIFI as both action and label.
                    if(connectionSubtype.equals("")) {
                        connectionSubtype = connectionType;
                    }
					
                    isConnected = true;
                }
            }
			
            // Backup
            if(conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected()) {
                isConnected = true;
				
                // The active network counts as connected even when it is neither WIFI nor MOBILE.
                // If the loop matched nothing, type and subtype become UNKNOWN rather than staying
                // empty.
                if(connectionType.equals("") && connectionSubtype.equals("")) {
                    connectionType = GA_INTERNET_CONNECTION_UNKNOWN;
                    connectionSubtype = GA_INTERNET_CONNECTION_UNKNOWN;
                }
            }
			
            // Reached only when neither the loop nor the active-network check found a connection.
            if(!isConnected) {
                connectionType = GA_NO_INTERNET_CONNECTION;
                connectionSubtype = GA_NO_INTERNET_CONNECTION;
            }
			
            // Sent under category InternetConnection, with the type as action and the subtype as
            // label. When the `ConnectivityManager` is null, no event is sent at all.
            GoogleAnalyticsHelper.trackEvent(GA_USER_EVENTS_INTERNET_CONNECTION, connectionType, connectionSubtype, Long.valueOf(1L));
        }
    }
	
    // *** SHOPPING HELPER *** //
    public static void trackVisitShop(Integer shopId, boolean directly) {
        // A null id becomes 0, so the label reads Product_0 or Outfit_0.
        if(shopId == null) {
            shopId = 0;
        }
		
        // The VisitShop constant only prefixes the action; the category actually sent is Shopping.
        String category = GA_ACTION_VISIT_SHOP;
        String action;
        if(directly) {
            action = category + "Directly";
        } else {
            action = category + "ViaSearch";
        }
        String label = "";
		
        // For example, `shopId` 7 with `directly` true sends action VisitShopDirectly and label
        // Product_7, while `false` sends VisitShopViaSearch and Outfit_7.
        if(directly) {
            label = "Product_" + shopId;
        } else {
            label = "Outfit_" + shopId;
        }
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_SHOPPING, action, label, Long.valueOf(1L));
    }
	
    public static void trackOutfitItemClick(OutfitItem outfitItem) {
        if(outfitItem != null) {
            // Null items are skipped; otherwise the label is OutfitItemClick_ followed by the item
            // id.
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_SHOPPING, "OutfitItem", "OutfitItemClick_" + outfitItem.getId(), Long.valueOf(1L));
        }
    }
	
    // *** LOGIN / REGISTER HELPER *** //
    public static void trackLoginFacebook(boolean success) {
        if(success) {
            // Both outcomes share one action and differ only in the label suffix, Success or
            // Failed; the next three methods follow the same pattern.
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_LOGIN, "LoginFacebook", "LoginFacebookSuccess", 1);
        } else {
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_LOGIN, "LoginFacebook", "LoginFacebookFailed", 1);
        }
    }
	
    public static void trackLoginFFX(boolean success) {
        if(success) {
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_LOGIN, "LoginFFX", "LoginFFXSuccess", 1);
        } else {
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_LOGIN, "LoginFFX", "LoginFFXFailed", 1);
        }
    }
	
    public static void trackLoginFFXForgotPassword() {
        // The action here is "LoginDraveza", not the "LoginFFX" used by trackLoginFFX, so
        // forgotten-password events are reported under a separate action.
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_LOGIN, "LoginDraveza", GA_USER_INFO_LOGIN_FFX_FORGOT_PASS, 1);
    }
	
    public static void trackRegisterFFX(boolean success) {
        if(success) {
            // The action comes from the RegisterDraveza constant, while the labels use the
            // RegisterFFX prefix.
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_REGISTER, GA_USER_INFO_REGISTER_FFX, "RegisterFFXSuccess", 1);
        } else {
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_REGISTER, GA_USER_INFO_REGISTER_FFX, "RegisterFFXFailed", 1);
        }
    }
	
    public static void trackRegisterFacebook(boolean success) {
        if(success) {
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_REGISTER, "RegisterFacebook", "RegisterFacebookSuccess", 1);
        } else {
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_REGISTER, "RegisterFacebook", "RegisterFacebookFailed", 1);
        }
    }
	
    public static void trackRegisterFFXError(String errorType) {
        // `errorType` is sent unchanged as the label under category Register and action
        // RegisterDravezaError.
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_REGISTER, GA_USER_EVENTS_REGISTER_ERROR, errorType, Long.valueOf(1L));
    }
	
    // *** ADS HELPER *** //
    public static void trackAdvertisement(String adType, boolean success) {
        // An `adType` of X gives action X and label XLoadingSuccess or XLoadingFailed under
        // category Ads.
        String action = adType;
        String label = "";
		
        if(success) {
            label = adType + "LoadingSuccess";
        } else {
            label = adType + "LoadingFailed";
        }
		
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_ADS, action, label, Long.valueOf(1L));
    }
	
    // *** COMMENTS HELPER *** //
    public static void trackCommentSend(Integer outfitId) {
        // `outfitId` is concatenated as it is, so id 12 gives label CommentToOutfit_12 and a null
        // id gives CommentToOutfit_null, under category Comments.
        GoogleAnalyticsHelper.trackEvent(GA_USER_EVENTS_COMMENTS, "OutfitComment", "CommentToOutfit_" + outfitId, Long.valueOf(1L));
    }
	
    // *** FOLLOWER HELPER *** //
    public static void trackUserFollow(boolean follow) {
        String action = "UserFollow";
        String label = "";
        // True sends label UserFollowTrue and false sends UserFollowFalse, under category Follow
        // and action UserFollow.
        if(follow) {
            label = "UserFollowTrue";
        } else {
            label = "UserFollowFalse";
        }
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_FOLLOW, action, label, Long.valueOf(1L));
    }
	
    public static void trackFollowAllUsers(boolean follow, int userCount) {
        String action = "FollowAllUsers";
        String label = "";
        if(follow) {
            // `userCount` is appended to the label, so following 5 users gives
            // FollowAllUsersTrue_5.
            label = "FollowAllUsersTrue_" + userCount;
        } else {
            label = "FollowAllUsersFalse_" + userCount;
        }
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_FOLLOW, action, label, Long.valueOf(1L));
    }
	
    // *** UPLOAD HELPER *** //
    public static void trackOutfitUploadSource(String photoSource) {
        // The three methods using action UploadOutfit under category Upload differ only in their
        // label; `photoSource` is appended unchanged.
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_UPLOAD, "UploadOutfit", "UploadOutfitSource_" + photoSource, Long.valueOf(1L));
    }
	
    public static void trackEditOutfit(Integer outfitId) {
        // For example, `outfitId` 8 gives label EditOutfit_8.
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_UPLOAD, "UploadOutfit", "EditOutfit_" + outfitId, Long.valueOf(1L));
    }
	
    public static void trackOutfitUpload(boolean success) {
        if(success) {
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_UPLOAD, "UploadOutfit", "UploadOutfitSuccess", Long.valueOf(1L));
        } else {
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_UPLOAD, "UploadOutfit", "UploadOutfitFailed", Long.valueOf(1L));
        }
    }
	
    public static void trackUploadProfilePicture(boolean success) {
        if(success) {
            // Profile picture uploads use their own action, UploadProfilePic, in the same Upload
            // category.
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_UPLOAD, "UploadProfilePic", "UploadProfilePicSuccess", Long.valueOf(1L));
        } else {
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_UPLOAD, "UploadProfilePic", "UploadProfilePicFailed", Long.valueOf(1L));
        }
    }
	
    // *** PREFERENCES HELPER *** //
    public static void trackPreferences(String preferenceType, String source) {
        // A null source falls back to the preference type, so action and label match, as in Logout
        // and Logout.
        if(source == null) {
            source = preferenceType;
        }
		
        // The category is the literal Settings, not one of the category constants.
        GoogleAnalyticsHelper.trackEvent("Settings", preferenceType, source, Long.valueOf(1L));
    }
	
    // *** GALLERY HELPER *** //
    public static void trackGalleryActions(String eventName, String reason) {
        // A null reason repeats `eventName` as the label.
        if(reason == null) {
            reason = eventName;
        }
		
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_GALLERY_ACTIONS, eventName, reason, Long.valueOf(1L));
    }
	
    // *** ACIVITY FEED HELPER *** //
    public static void trackActivityFeedActions(String eventName, String reason) {
        if(reason == null) {
            reason = eventName;
        }
        // The variable named `category` holds the action and `value` holds the label; `eventName`
        // Outfit with a null reason gives action ActivityFeedActionOutfit and label
        // ActivityFeedActionOutfit_Outfit.
        String category = "ActivityFeedAction" + eventName;
        String value = "ActivityFeedAction" + eventName + "_" + reason;
		
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_ACTIVITY_FEED_ACTIONS, category, value, Long.valueOf(1L));
    }
	
    // *** PROFILE HELPER *** //
    public static void trackProfileActions(String eventName, String reason) {
        if(reason == null) {
            reason = eventName;
        }
        // This follows the same null-reason fallback as `trackGalleryActions`, but under the
        // ProfileActions category.
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_PROFILE_ACTIONS, eventName, reason, Long.valueOf(1L));
    }
	
    // *** SUPPORT HELPER *** //
    public static void trackSendSupportRequest(String eventName) {
        // An `eventName` of X gives action SupportX and label SupportX_sendRequest under category
        // Support; the literal here equals the `GA_SUPPORT` value.
        String category = GA_SUPPORT + eventName;
        String value = "Support" + eventName + "_sendRequest";
        GoogleAnalyticsHelper.trackEvent(GA_SUPPORT, category, value, Long.valueOf(1L));
    }
	
    // *** BOOST HELPER *** //
    public static void trackOutfitBoost(String eventName) {
        // Null event names are dropped without sending anything.
        if(eventName != null) {
            GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_BOOST_ACTIONS, "OutfitBoost", eventName, Long.valueOf(1L));
        }
    }
	
    // *** FAV HELPER *** //
    public static void trackOutfitFav(boolean isFav, boolean success) {
        String category = "";
        String action = "OutfitFavs";
		
        // The four labels cover add versus remove and success versus failure; for example, `isFav`
        // false with `success` true gives OutfitFavsRemoveSuccess. The variable named `category`
        // holds the label, and the category sent is Favorites.
        if(isFav) {
            if(success) {
                category = "OutfitFavsAddSuccess";
            } else {
                category = "OutfitFavsAddFailed";
            }
        } else {
            if(success) {
                category = "OutfitFavsRemoveSuccess";
            } else {
                category = "OutfitFavsRemoveFailed";
            }
        }
		
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_FAVORITES, action, category, Long.valueOf(1L));
    }
	
    // *** NOTIFICATION HELPER *** //
    public static void trackPushNotificationReceived(String notificationServiceName) {
        // Here `category` holds the action and `action` holds the label: GCM gives
        // PushNotificationsGCM and NotificationGCM_received under category Notifications.
        String category = GA_USER_EVENTS_NOTIFICATIONS + notificationServiceName;
        String action = "Notification" + notificationServiceName + "_received";
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_NOTIFICATIONS, category, action, Long.valueOf(1L));
    }
	
    public static void trackPushNotificationOpened() {
        // Opened notifications carry no service name, so the action is fixed to
        // PushNotificationsAll.
        String category = "PushNotifications" + "All";
        String action = "Notification_opened";
        GoogleAnalyticsHelper.trackEvent(GA_CATEGORY_NOTIFICATIONS, category, action, Long.valueOf(1L));
    }
	
    // *** UNAUTHENTICATED USER HELPER *** //
    public static void trackUnauthenticatedUser() {
        // The same constant is used as both action and label under the literal Unauthenticated
        // category.
        String category = GA_USER_EVENTS_UNAUTHENTICATED_USER;
        String action = GA_USER_EVENTS_UNAUTHENTICATED_USER;
        GoogleAnalyticsHelper.trackEvent("Unauthenticated", category, action, Long.valueOf(1L));
    }
	
    // *** REMOVE ADS HELPER *** //
    public static void trackRemovedAds(boolean success) {
        if(success) {
            // A false flag is reported with the suffix Abort rather than Failed.
            GoogleAnalyticsHelper.trackEvent("Billing", "BillingRemoveAds", "BillingRemoveAdsSuccess", Long.valueOf(1L));
        } else {
            GoogleAnalyticsHelper.trackEvent("Billing", "BillingRemoveAds", "BillingRemoveAdsAbort", Long.valueOf(1L));
        }
    }
	
    // *** PLAYSTORE INSTALLS HELPER *** //
    public static void trackReferrerInstall(String referrer) {
        // Null or empty referrers send nothing; otherwise the referrer string itself becomes the
        // label.
        if(!StringHelper.isNullOrEmpty(referrer)) {
            String category = "ReferrerInstalls";
            String action = referrer;
            GoogleAnalyticsHelper.trackEvent("Installs", category, action, Long.valueOf(1L));
        }
    }
	
    // *** FFX RATING HELPER *** //
    public static void trackFFXRating(String appStore) {
        // Null or empty store names are dropped; otherwise the store name is the label under
        // category Draveza and action Rating.
        if(!StringHelper.isNullOrEmpty(appStore)) {
            GoogleAnalyticsHelper.trackEvent("Draveza", "Rating", appStore, Long.valueOf(1L));
        }
    }
	
    // *** OUTFIT REPORT HELPER *** //
    public static void trackOutfitReport(String report) {
        // Report text r gives label ReportOutfit_r under category Report and action ReportOutfit,
        // while null or empty text sends nothing.
        if(!StringHelper.isNullOrEmpty(report)) {
            String category = "ReportOutfit";
            String action = "ReportOutfit_" + report;
            GoogleAnalyticsHelper.trackEvent(GA_USER_EVENTS_OUTFIT_REPORT, category, action, Long.valueOf(1L));
        }
    }
	
    // *** BUGS HELPER *** //
    public static void trackBug(String bugName, String bugParameter) {
        // Both name and parameter must be non-null, but empty strings still pass, unlike the
        // `StringHelper` checks above.
        if(bugName != null && bugParameter != null) {
            GoogleAnalyticsHelper.trackEvent(GA_USER_EVENTS_BUG, bugName, bugParameter, Long.valueOf(1L));
        }
    }
	
    // *** TEST HELPER *** //
    public static void trackTest(String testName, String testValue) {
        // The same non-null rule as `trackBug` applies here, under category Tests.
        if(testName != null && testValue != null) {
            GoogleAnalyticsHelper.trackEvent(GA_USER_EVENTS_TEST, testName, testValue, Long.valueOf(1L));
        }
    }
}
