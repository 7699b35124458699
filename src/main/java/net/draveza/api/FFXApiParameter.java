/*
 * Collects the string constants shared by the API layer: JSON keys read from server responses,
 * parameter names written into requests, and fixed values sent with them. Every member is a public
 * static final String set from a literal, so each is a compile-time constant that javac copies
 * into the classes using it; after changing a value, those classes must be recompiled as well.
 * Several pairs, such as KEY_ID and KEY_ID_2, hold values differing only in capitalisation, and
 * they are distinct keys because org.json matches keys case-sensitively. A few values also appear
 * under more than one constant name.
 */
package net.draveza.api;

/**
 * Holds no state and no methods; every member is read statically through the class name.
 */
public class FFXApiParameter {

	
	/*
	 * FFX trivial parameters
	 */
	public static final String KEY_RESULT                   = "Result";
	/**
	 * KEY_RESULTS is lowercase plural and is a different key from KEY_RESULT, which
	 * FFXApiResultHelper.getResult uses to find the nested response object; swapping the two
	 * changes what is found.
	 */
	public static final String KEY_RESULTS                  = "results";
	/**
	 * Read by FFXApiResultHelper.getResultSets, while the singular KEY_RESULT_SET is read by
	 * getResultSet; both are looked up at the top level first and then inside the Result object.
	 */
	public static final String KEY_RESULT_SETS              = "ResultSets";
    public static final String KEY_RESULT_SET               = "ResultSet";
    public static final String KEY_ERROR                    = "error";
    public static final String KEY_MESSAGE                  = "message";
    /**
     * Read as an int by FFXApiResultHelper, which falls back to 0 when the key is absent, so a
     * missing value looks the same as a count of zero.
     */
    public static final String KEY_TOTAL_RESULTS_AVAILABLE  = "totalResultsAvailable";
    /**
     * Read the same way as the total count, at top level first, then under Result, with 0 as the
     * fallback.
     */
    public static final String KEY_SPONSORED_OUTFIT_COUNT   = "sponsoredOutfitCount";
    public static final String KEY_MORE_OUTFITS             = "moreoutfits";
    
    public static final String QUERY_STRING_WITHOUT_OFFSET  = "queryStringWithoutOffset";
    
    public static final String KEY_SUCCESS                  = "success";
    
    /**
     * Lowercase id; FFXApiResultHelper.getId reads KEY_ID_2 instead, so a response carrying only
     * this spelling gives a null id there.
     */
    public static final String KEY_ID 			            = "id";
    public static final String KEY_ID_2 			        = "Id";
    public static final String KEY_NAME 	            	= "name";
    /**
     * KEY_NAME_2 and KEY_TYPE_2 are the capitalised forms of their neighbours;
     * FFXApiResultHelper.getName reads only the lowercase KEY_NAME.
     */
    public static final String KEY_NAME_2                   = "Name";
    public static final String KEY_TYPE                     = "type";
    public static final String KEY_TYPE_2                   = "Type";
    
    public static final String KEY_USER_ID 	                	= "userId";
    public static final String KEY_USER_ID_2                	= "UserId";
    public static final String KEY_USER_NAME 	                = "username";
 
    public static final String KEY_FRIEND_STATUS                = "friendStatus";
    public static final String KEY_IS_FRIEND                    = "isFriend";
    
    // FFX URLs:
	public static final String KEY_URL                          = "url";
	public static final String KEY_IMAGE                        = "image";
	/**
	 * The image keys name separate size variants; FFXApiResultHelper.getImageUrl reads
	 * KEY_IMAGE_URL_THUMBNAIL when it is given a null key.
	 */
	public static final String KEY_IMAGE_URL_PREVIEW            = "imagePreviewURL";
	public static final String KEY_IMAGE_URL_STANDARD           = "imageStandardURL";
	public static final String KEY_IMAGE_URL_ZOOM               = "imageZoomURL";
	public static final String KEY_IMAGE_URL_THUMBNAIL          = "imageThumbnailURL";
	public static final String KEY_IMAGE_URL_COMMENT            = "imageCommentURL";
	public static final String KEY_IMAGE_PREVIEW_SIZE           = "imagePreviewSize";
	public static final String KEY_IMAGE_STANDARD_SIZE          = "imageStandardSize";
	public static final String KEY_SHOP                         = "shop";
	public static final String KEY_SHOP_URL                     = "shopURL";
	public static final String KEY_SHARE_URL                    = "shareURL";
	public static final String KEY_ICON                         = "icon";
	
	public static final String KEY_USER                         = "user";
	public static final String KEY_ITEM                         = "item";
	public static final String KEY_ITEMS                        = "items";
	
	
	public static final String KEY_TOKEN                        = "token";
	/**
	 * FFXApiResultHelper.hasFacebookToken reads this key as an int and treats only the value 1 as
	 * true.
	 */
	public static final String KEY_HAS_TOKEN                    = "hasToken";
	public static final String KEY_FACEBOOK_ACCESS_TOKEN        = "facebookAccessToken";
	public static final String KEY_IS_NEW_USER                  = "isNewUser";
	
	public static final String KEY_DESCRIPTION                  = "description";
	public static final String KEY_LOCALIZED_NAME               = "localizedName";
	public static final String KEY_LOCALIZED_TYPE               = "localizedType";

	public static final String KEY_IS_INVITED                   = "isInvited";
	/**
	 * VALUE_ constants are values rather than keys and are compared or sent exactly as written, so
	 * their capital first letters matter.
	 */
	public static final String VALUE_TYPE_OUTFIT                = "Outfit";
	public static final String VALUE_TYPE_USER                  = "User";
	
	public static final String KEY_BRAND                        = "brand";
	public static final String KEY_COLOR                        = "color";
	public static final String KEY_COLORS                       = "colors";
	public static final String KEY_CATEGORY                     = "category";
	public static final String KEY_GENDER                       = "gender";
	
	public static final String KEY_IDS                          = "ids";
	
	public static final String KEY_PERMA_LINK                   = "permaLink";
	public static final String KEY_DATE_TIME                    = "datetime";
	
	public static final String KEY_IS_READ                      = "isRead";
    /**
     * KEY_IS_OPENED holds the same text as KEY_OPENED further down, so both constants address the
     * one key.
     */
    public static final String KEY_IS_OPENED                    = "opened";
	
	/**
	 * Lowercase service identifiers used as values, not keys.
	 */
	public static final String VALUE_SERVICE_GCM = "gcm";
	public static final String VALUE_SERVICE_FACEBOOK = "facebook";

	public static final String KEY_SERVICE                      = "service";
	public static final String KEY_EMAIL                        = "email";
	public static final String KEY_CONTENT                      = "content";
	
	public static final String KEY_TOP                          = "top";
	
	public static final String KEY_HEIGHT                       = "height";
	public static final String KEY_WIDTH                        = "width";
	public static final String KEY_SPONSORED                    = "sponsored";
	
	public static final String KEY_FAV                          = "fav";
	/**
	 * FFXApiRequestHelper puts this key with the value "1" for the NEW_OUTFITS_FILTER_GENUINE
	 * case.
	 */
	public static final String KEY_VERIFIERD                    = "verified";
	
	/**
	 * The fav status values are the strings "1" and "0", not ints, so they fit directly into
	 * string parameter maps.
	 */
	public static final String VALUE_FAV_STATUS_ADD             = "1";
    public static final String VALUE_FAV_STATUS_REMOVE          = "0";
	
    // FFX Reporting
    public static final String VALUE_OUTFIT_REPORT_TAG_SEXUAL_CONTENT   = "pornographic";
    /**
     * Report tag values are lowercase and fixed; the spam tag keeps a slash as part of its value.
     */
    public static final String VALUE_OUTFIT_REPORT_TAG_HARMFUL_ACTS     = "harmfulacts";
    public static final String VALUE_OUTFIT_REPORT_TAG_CHILD_ABUSE      = "childabuse";
    public static final String VALUE_OUTFIT_REPORT_TAG_HATEFUL          = "hateful";
    public static final String VALUE_OUTFIT_REPORT_TAG_VIOLENCE         = "violence";
    public static final String VALUE_OUTFIT_REPORT_TAG_COPYRIGHT        = "copyright";
    public static final String VALUE_OUTFIT_REPORT_TAG_SPAM_MISLEADING  = "spam/misleading";
    public static final String VALUE_OUTFIT_REPORT_TAG_OTHER            = "other";

    public static final String KEY_PAYMENT_TYPE                 = "paymentType";
    public static final String KEY_PAYMENT_DATA                 = "paymentData";
    /**
     * Same text as VALUE_FAV_STATUS_ADD; only the constant name tells the two apart.
     */
    public static final String VALUE_PAYMENT_TYPE_ANDROID       = "1";
    
    
    public static final String KEY_CURRENCY_CODE                = "currencyCode";
    
    public static final String KEY_CODE                         = "code";
    /**
     * The FFXApiResultHelper count readers fetch these keys with getString, so callers receive the
     * counts as text, or null when they are missing.
     */
    public static final String KEY_NUM_OUTFITS                  = "numOutfits";
    public static final String KEY_NUM_FOLLOWING                = "numFollowing";
    public static final String KEY_NUM_FOLLOWERS                = "numFollowers";
    public static final String KEY_FOLLOWERS                    = "followers";
    public static final String KEY_NUM_FRIENDS                  = "numFriends";
    public static final String KEY_NUM_FAVS                     = "numFavs";
    public static final String KEY_NUM_COMMENTS                 = "numComments";
    public static final String KEY_KARMA                        = "karma";
    public static final String KEY_LAST_ACTIVITY                = "lastActivity";
    public static final String KEY_ENABLED                      = "enabled";
    
    public static final String KEY_READ                         = "read";
    
    public static final String KEY_OPENED                       = "opened";
    
    
    /**
     * Parameter
     */
    public static final String KEY_METHOD                       = "method";
    
    public static final String KEY_OFFSET                       = "offset";
    public static final String KEY_AMOUNT                       = "amount";
    public static final String KEY_QUERY                        = "query";
    public static final String KEY_CREATE                       = "create";
    public static final String KEY_PATH                         = "path";
    public static final String KEY_SANDBOX                      = "sandbox";
    public static final String KEY_CREATED_TIME                 = "createdTime";
    /**
     * The constant is named KEY_EXPIRE but its value is the plural "expires"; lookups use the
     * value as it stands.
     */
    public static final String KEY_EXPIRE                       = "expires"; 
    
    public static final String KEY_PRICE                        = "price";
    public static final String KEY_PRODUCT_TYPE                 = "productType";
    public static final String KEY_AVAILABLE                    = "available";
    public static final String KEY_TITLE                        = "title";
    public static final String KEY_ORDER                        = "order";
    public static final String KEY_REASON                       = "reason";
    public static final String KEY_PASSWORD                     = "password";
    public static final String KEY_FANOUT                       = "fanout";
    public static final String KEY_LABEL                        = "label";
    public static final String KEY_ITEM_ID                      = "itemId";
    public static final String KEY_SETTINGS                     = "settings";
    public static final String KEY_TERRITORIES                  = "territories";
    public static final String KEY_CITY                         = "city";
    public static final String KEY_LEFT                         = "left";
    public static final String KEY_APP_ID                       = "appId";
    public static final String KEY_API_VERSION                  = "apiVersion";
    public static final String KEY_APP_VERSION                  = "appVersion";
    public static final String KEY_ACCESS_TOKEN                 = "accessToken";
    public static final String KEY_TERMS_OF_SERVICE             = "termsofservice";
    public static final String KEY_PAYLOAD                      = "payload";
    public static final String KEY_COUNTRY                      = "country";
    
    public static final String KEY_BROADCAST                    = "broadcast";
    public static final String VALUE_BROADCAST_PUBLIC           = "public";
    
    public static final String KEY_FILTER                       = "filter";
    /**
     * Despite the KEY_ prefix, this holds a long underscore-separated string rather than a
     * camel-case key like its neighbours.
     */
    public static final String KEY_FILTER_TYPE_USER_AND_FRIENDS = "user_id_own_and_friends_outfits";
    
    
    public static final String KEY_NEWSLETTER                   = "newsletter";
    public static final String VALUE_GENDER_FEMALE              = "female";
    public static final String VALUE_GENDER_MALE                = "male";
    
    /**
     * VALUE_ORDER_TYPE_NAME and VALUE_ORDER_TYPE_FOLLOWERS share their text with KEY_NAME and
     * KEY_FOLLOWERS, so comparing strings cannot tell an order value from those keys.
     */
    public static final String VALUE_ORDER_TYPE_NAME            = "name";
    public static final String VALUE_ORDER_TYPE_FOLLOWERS       = "followers";
    public static final String VALUE_ORDER_TYPE_LAST_ACTIVITY   = "lastActivity";
    public static final String VALUE_ORDER_TYPE_DATE            = "date";
}
