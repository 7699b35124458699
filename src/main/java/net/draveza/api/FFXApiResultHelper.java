/*
 * Reads fields from parsed JSON responses without letting JSON errors escape. Response-level
 * readers look for a key at the top level first and fall back to the object that getResult finds
 * under KEY_RESULT; item-level readers take a single JSONObject, or a JSONArray plus an index.
 * Every JSONException is caught, and the caller gets null, 0, false, a default image address or a
 * null-error ApiError instead, so callers must check for these values. All methods are static and
 * keep no state.
 */
package net.draveza.api;

import net.draveza.objects.ApiError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FFXApiResultHelper { 
	
    /**
     * Returns the object under the Result key, or null when the response is null, lacks the key,
     * or holds something other than a JSON object there.
     */
    public static JSONObject getResult(JSONObject object) {
        JSONObject result = null;
        if(object != null && object.has(FFXApiParameter.KEY_RESULT)) {
            try {
                result = object.getJSONObject(FFXApiParameter.KEY_RESULT);
            } catch (JSONException e) {}
        }
        return result;
    }
	
    public static JSONArray getResultSet(JSONObject jsonResponse) {
        JSONArray resultSet = null;
        if(jsonResponse != null) {
            // The top level is checked first; if the key exists there but is not an array, the
            // exception is swallowed and null is returned without looking inside Result.
            if(jsonResponse.has(FFXApiParameter.KEY_RESULT_SET)) {
                try {
                    resultSet = jsonResponse.getJSONArray(FFXApiParameter.KEY_RESULT_SET);
                } catch (JSONException e) {}
            } 
            else {
                JSONObject result = getResult(jsonResponse);
                if(result != null) {
                    try {
                        if(result.has(FFXApiParameter.KEY_RESULT_SET)) {
                            resultSet = result.getJSONArray(FFXApiParameter.KEY_RESULT_SET);
                        }
                    } catch (JSONException e) {}
                }
            }
        }
        return resultSet;
    }
    
    /**
     * Same lookup as getResultSet but for the plural key; the two keys are separate, so a response
     * carrying only one of them gives null from the other method.
     */
    public static JSONArray getResultSets(JSONObject jsonResponse) {
        JSONArray resultSets = null;
        if(jsonResponse != null) {
            if(jsonResponse.has(FFXApiParameter.KEY_RESULT_SETS)) {
                try {
                    resultSets = jsonResponse.getJSONArray(FFXApiParameter.KEY_RESULT_SETS);
                } catch (JSONException e) {}
            } 
            else {
                JSONObject mResultContainer = getResult(jsonResponse);
                if(mResultContainer != null) {
                    try {
                        if(mResultContainer.has(FFXApiParameter.KEY_RESULT_SETS)) {
                            resultSets = mResultContainer.getJSONArray(FFXApiParameter.KEY_RESULT_SETS);
                        }
                    } catch (JSONException e) {}
                }
            }
        }
        return resultSets;
    }

    public static int getTotalResultsAvailable(JSONObject jsonResponse) {
        // Stays 0 both when the key is missing and when its value can't be read as an int, so 0
        // cannot be told apart from an empty result.
        int totalResultsAvailable = 0;
        if(jsonResponse != null) {
            if(jsonResponse.has(FFXApiParameter.KEY_TOTAL_RESULTS_AVAILABLE)) {
                try {
                    totalResultsAvailable = jsonResponse.getInt(FFXApiParameter.KEY_TOTAL_RESULTS_AVAILABLE);
                } catch (JSONException e) {}
            }
            else {
                JSONObject result = getResult(jsonResponse);
                if(result != null && result.has(FFXApiParameter.KEY_TOTAL_RESULTS_AVAILABLE)) {
                    try {
                        totalResultsAvailable = result.getInt(FFXApiParameter.KEY_TOTAL_RESULTS_AVAILABLE);
                    } catch (JSONException e) {}
                }
            }
        }
        return totalResultsAvailable;
    }
    
    
    /**
     * Uses the same top-level-then-Result order and the same 0 fallback as
     * getTotalResultsAvailable.
     */
    public static int getSponsoredOutfitCount(JSONObject jsonResponse) {
        int sponsoredOutfitCount = 0;
        if(jsonResponse != null) {
            if(jsonResponse.has(FFXApiParameter.KEY_SPONSORED_OUTFIT_COUNT)) {
                try {
                    sponsoredOutfitCount = jsonResponse.getInt(FFXApiParameter.KEY_SPONSORED_OUTFIT_COUNT);
                } catch (JSONException e) {}
            }
            else {
                JSONObject result = getResult(jsonResponse);
                if(result != null && result.has(FFXApiParameter.KEY_SPONSORED_OUTFIT_COUNT)) {
                    try {
                        sponsoredOutfitCount = result.getInt(FFXApiParameter.KEY_SPONSORED_OUTFIT_COUNT);
                    } catch (JSONException e) {}
                }
            }
        }
        return sponsoredOutfitCount;
    } 
    
    /**
     * Only an int value of exactly 1 counts as a token; 0, 2, a missing key or an unreadable value
     * all give false. The response must not be null, because has is called on it directly.
     */
    public static boolean hasFacebookToken(JSONObject jsonResponse) {
    	boolean hasToken = false;
    	if(jsonResponse.has(FFXApiParameter.KEY_HAS_TOKEN)) {
    		try {
    			int value = jsonResponse.getInt(FFXApiParameter.KEY_HAS_TOKEN);
    			if(value == 1)
    				hasToken = true;
    			else
    				hasToken = false;
			} catch (JSONException e) {
				hasToken = false;
			}
    	}
    	return hasToken;
    }
    
    
    /**
     * Returns null when no error key exists, either at top level or under Result. If the key
     * exists but is not an object, an ApiError from createNullError is returned instead, so a
     * non-null result always means an error key was found.
     */
    public static ApiError getError(JSONObject jsonResponse) {
        ApiError error = null;
        if(jsonResponse != null) {
            if(jsonResponse.has(FFXApiParameter.KEY_ERROR)) {
                try {
                    error = new ApiError(jsonResponse.getJSONObject(FFXApiParameter.KEY_ERROR));
                } catch (JSONException e) {
                    error = new ApiError().createNullError();
                }
            } else {
                JSONObject result = getResult(jsonResponse);
                if(result != null ) {
                    if(result.has(FFXApiParameter.KEY_ERROR)) {
                        try {
                            error = new ApiError(result.getJSONObject(FFXApiParameter.KEY_ERROR));
                        } catch (JSONException e) {
                            error = new ApiError().createNullError();
                        }
                    }
                }
            }
        }
        return error;
    }
    
	/**
	 * Reads the capitalised Id key (KEY_ID_2), not lowercase id; a missing or unreadable value
	 * gives null.
	 */
	public static String getId(JSONObject result) {
		String mId = null;
		if(result != null) {
            try {
                mId = result.getString(FFXApiParameter.KEY_ID_2);
            } catch (JSONException e) {}
        }
		return mId;
    }

    /**
     * JSONArray.getJSONObject throws for an out-of-range index or a non-object element, and both
     * cases return null here; the array overloads below all follow this pattern.
     */
    public static String getId(JSONArray resultSet, int position) {
        String mId = null;
        if(resultSet != null) {
            try {
                mId = getId(resultSet.getJSONObject(position));
            } catch (JSONException e) {}
        }
        return mId;
    }
    
    /**
     * Reads lowercase name, unlike getId, which reads the capitalised key.
     */
    public static String getName(JSONObject result) {
		String mName = null;
		if(result != null) {
            try {
                mName = result.getString(FFXApiParameter.KEY_NAME);
            } catch (JSONException e) {}
        }
		
		return mName;
    }

    public static String getName(JSONArray resultSet, int position) {
        String mName = null;
        if(resultSet != null) {
            try {
                mName = getName(resultSet.getJSONObject(position));
            } catch (JSONException e) {}
        }
        return mName;
    }
    
    
    /**
     * A null urlKey reads the thumbnail URL; a null result, a missing key or an unreadable value
     * returns the fixed default thumbnail address, so this overload never returns null.
     */
    public static String getImageUrl(JSONObject result, String urlKey) {
    	if(result != null) {
            try {
            	if(urlKey == null) {
            	    return result.getString(FFXApiParameter.KEY_IMAGE_URL_THUMBNAIL);
            	}
            	else {
                    return result.getString(urlKey);
            	}
            } catch (JSONException e) {}
        }
    	return "http://media1.outfit-portal.example/profiles/thumb_default.jpg";
    }

    public static String getImageUrl(JSONArray resultSet, int position, String urlType) {
        // Unlike the single-object overload, a null urlType here skips the thumbnail fallback and
        // returns the default address at once; for example, getImageUrl(set, 0, null) never reads
        // imageThumbnailURL.
        if(resultSet != null && urlType != null) {
            try {
                return getImageUrl(resultSet.getJSONObject(position), urlType);
            } catch (JSONException e) {}
        }
        return "http://media1.outfit-portal.example/profiles/thumb_default.jpg";
    }
    
    /**
     * Returns the country as stored, or null when the object or key is missing.
     */
    public static String getCountry(JSONObject result) {
        if(result != null) {
            try {
                return result.getString(FFXApiParameter.KEY_COUNTRY);
            } catch (JSONException e) {}
        }
        return null;
    }

    public static String getCountry(JSONArray resultSet, int position) {
        if(resultSet != null) {
            try {
                return getCountry(resultSet.getJSONObject(position));
            } catch (JSONException e) {}
        }
        return null;
    }
    
    /**
     * The count readers return text from getString rather than numbers, and null when the object,
     * key or value is unavailable; any parsing is left to the caller.
     */
    public static String getNumFavs(JSONObject result) {
        if(result != null) {
            try {
                return result.getString(FFXApiParameter.KEY_NUM_FAVS);
            } catch (JSONException e) {}
        }
        return null;
    }

    public static String getNumFavs(JSONArray resultSet, int position) {
        if(resultSet != null) {
            try {
                return getNumFavs(resultSet.getJSONObject(position));
            } catch (JSONException e) {}
        }
        return null;
    }

    
    public static String getNumOutfits(JSONObject result) {
        if(result != null) {
            try {
                return result.getString(FFXApiParameter.KEY_NUM_OUTFITS);
            } catch (JSONException e) {}
        }
        return null;
    }

    public static String getNumOutfits(JSONArray resultSet, int position) {
        if(resultSet != null) {
            try {
                return getNumOutfits(resultSet.getJSONObject(position));
            } catch (JSONException e) {}
        }
        return null;
    }
	
    public static String getNumFriends(JSONObject result) {
        if(result != null) {
            try {
                return result.getString(FFXApiParameter.KEY_NUM_FRIENDS);
            } catch (JSONException e) {}
        }
        return null;
    }

    public static String getNumFriends(JSONArray resultSet, int position) {
        if(resultSet != null) {
            try {
                return getNumFriends(resultSet.getJSONObject(position));
            } catch (JSONException e) {}
        }
        return null;
    }
    
    public static String getNumFollowers(JSONObject result) {
        if(result != null) {
            try {
                return result.getString(FFXApiParameter.KEY_NUM_FOLLOWERS);
            } catch (JSONException e) {}
        }
        return null;
    }
    
    public static String getNumFollowers(JSONArray resultSet, int position) {
        if(resultSet != null) {
            try {
                return getNumFollowers(resultSet.getJSONObject(position));
            } catch (JSONException e) {}
        }
        return null;
    }
    
    /**
     * Reads KEY_NUM_FOLLOWING, whose value is the singular numFollowing, despite the plural method
     * name.
     */
    public static String getNumFollowings(JSONObject result) {
        if(result != null) {
            try {
                return result.getString(FFXApiParameter.KEY_NUM_FOLLOWING);
            } catch (JSONException e) {}
        }
        return null;
    }
    
    public static String getNumFollowings(JSONArray resultSet, int position) {
        if(resultSet != null) {
            try {
                return getNumFollowings(resultSet.getJSONObject(position));
            } catch (JSONException e) {}
        }
        return null;
    }
}
