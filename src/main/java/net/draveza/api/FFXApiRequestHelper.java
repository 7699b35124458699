/*
 * Turns an outfit list filter code into the query string for an outfits request. The user's
 * location and gender filters are copied into a fresh map, the chosen filter adds its own entries,
 * and FFXApiRequests.getOutfits followed by FFXApiCore.getQueryStringFromParameter turn the map
 * into text.
 */
package net.draveza.api;

import java.util.HashMap;

import net.draveza.FFXStreetStyleApp;

public class FFXApiRequestHelper {
	
	/**
	 * 
	 * Outfit Types
	 * 
	 */
    public static final int NEW_OUTFITS_FILTER_ALL          = 1;
    /**
     * The six codes are small ints matched by the switch below: 1 and 2 are new-outfit filters,
     * and 3 to 6 pick an interval for hot outfits.
     */
    public static final int NEW_OUTFITS_FILTER_GENUINE      = 2;
    
    public static final int TOP_OUTFITS_FILTER_DAY          = 3;
    public static final int TOP_OUTFITS_FILTER_WEEK         = 4;
    public static final int TOP_OUTFITS_FILTER_MONTH        = 5;
    public static final int TOP_OUTFITS_FILTER_ALL          = 6;
	
    
    /**
     * Returns null for any code outside 1 to 6, because no case matches and queryString keeps its
     * initial value.
     */
    public static String getQueryStringWithoutOffsetForOutfits(int outfitsFilterType) {
        String queryString = null;
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.putAll(FFXStreetStyleApp.getUser_2().getGlobalLocationFilter());
        // Gender entries are copied after location entries, so on a shared key the gender value
        // wins; the case puts below then override both.
        paramsMap.putAll(FFXStreetStyleApp.getUser_2().getGlobalGenderFilter());
        switch(outfitsFilterType) {
            case TOP_OUTFITS_FILTER_ALL:
                // All four top filters set outfitsHot to hot and differ only in the interval
                // value; for example, TOP_OUTFITS_FILTER_DAY (3) sends today, not day.
                paramsMap.put("outfitsHot", "hot");
            
                paramsMap.put("outfitsHotSelectionInterval", "all");
                
                // Every branch calls getOutfits with the same fixed arguments, so the filters
                // differ only in the map contents.
                queryString = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(paramsMap, 30, 0, false, null, true), true);
                break;
            case TOP_OUTFITS_FILTER_MONTH:
                paramsMap.put("outfitsHot", "hot");
                
                paramsMap.put("outfitsHotSelectionInterval", "month");
                
                queryString = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(paramsMap, 30, 0, false, null, true), true);
                break;
            case TOP_OUTFITS_FILTER_WEEK:
                paramsMap.put("outfitsHot", "hot");
                
                paramsMap.put("outfitsHotSelectionInterval", "week");
                
                queryString = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(paramsMap, 30, 0, false, null, true), true);
                break;
            case TOP_OUTFITS_FILTER_DAY:
                paramsMap.put("outfitsHot", "hot");
                
                paramsMap.put("outfitsHotSelectionInterval", "today");
                
                queryString = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(paramsMap, 30, 0, false, null, true), true);
                break;
            case NEW_OUTFITS_FILTER_GENUINE:
                paramsMap.put(FFXApiParameter.KEY_VERIFIERD, "1");
                
                queryString = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(paramsMap, 30, 0, false, null, true), true);
                break;
            case NEW_OUTFITS_FILTER_ALL:
                // Adds nothing, leaving only the user's location and gender filters.
                queryString = FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(paramsMap, 30, 0, false, null, true), true);
                break;
                
        }
        return queryString;
    }

}
