/*
 * Builds the addresses of the web pages the app opens for terms, account, username, password and
 * activity feed. Host and path come from string resources read once when the class loads; most
 * URLs get a language segment from getLanguagePrefix, and every URL gets the shared app and API
 * parameters from getGeneralFFXParams. The account URLs embed the current user's access token.
 */
package net.draveza.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.helper.Logger;
import net.draveza.utils.Device;

public class FFXApiUrls {

    /**
     * Both fields are read during class initialisation, so the application instance and its
     * resources must exist before any method here is first used.
     */
    private static String apiUrl  = FFXStreetStyleApp.getInstance().getResources().getString(R.string.api_url);
    
    private static String apiPath = FFXStreetStyleApp.getInstance().getResources().getString(R.string.api_path);
    
    
    /**
     * Each non-null parameter gets a leading &; for example, app id and API version alone give
     * &a&b, and all null gives an empty string. The result must therefore follow a URL that
     * already has a ? query part, as every caller here has.
     */
    private static String getGeneralFFXParams() {
        String generalFfxParams = "";
        String paramAppId = FFXApiCore.getAppIdAsGetParam();
        String paramApiVersion = FFXApiCore.getAPIVersionAsGetParam();
        String paramAppVersion = FFXApiCore.getAppVersionAsGetParam();
        
        if(paramAppId != null) {
            generalFfxParams += "&" + paramAppId;
        }
        if(paramApiVersion != null) {
            generalFfxParams += "&" + paramApiVersion;
        }
        if(paramAppVersion != null) {
            generalFfxParams += "&" + paramAppVersion;
        }
        return generalFfxParams;
    }
    
    
    
    public static String getTermsOfServiceUrl() {
        String url = FFXStreetStyleApp.getInstance().getResources().getString(R.string.settings_termsofuse_url) + "?webview=1" + "&mobile=1";
        url += getGeneralFFXParams();
        Logger.log("FFXApiNew", url);
        return url;
    }
    
    public static String getChangeUsernameUrl() {
        String url = "https://" + apiUrl + "/" + getLanguagePrefix() + "/account/chgUsername?accessToken=" + FFXStreetStyleApp.getUser_2().getAccessToken() + "&mobile=1";
        url += getGeneralFFXParams();
        return url;
    }

    public static String getChangePasswordUrl() {
        String url = "https://" + apiUrl + "/" + getLanguagePrefix() + "/account/chgPassword?accessToken=" + FFXStreetStyleApp.getUser_2().getAccessToken() + "&mobile=1";
        url += getGeneralFFXParams();
        return url;
    }
    
    public static String getAccountUrl() {
        String url = "https://" + apiUrl + "/" + getLanguagePrefix() + "/account?accessToken=" + FFXStreetStyleApp.getUser_2().getAccessToken() + "&mobile=1";
        url += getGeneralFFXParams();
        return url;
    }
    
    public static String getForgotPasswordUrl() {
        // Uses a fixed host over plain http rather than apiUrl.
        String url = "http://www.outfit-portal.example" + "/" + getLanguagePrefix() + "/forgotpassword?mobile=1";
        url += getGeneralFFXParams();
        return url;
    }
    
    public static String getActivityFeedUrl(boolean showFriendInvites, boolean showNewFollowers) {
        // The mobile flag is 1 on smartphones and 0 otherwise. The token is URL-encoded as UTF-8,
        // which every Java platform supports, so the catch branch is not expected to run.
        String url = "https://" + apiUrl + "/" + getLanguagePrefix() + "/profile?webview=1&mobile=";
        if(Device.isSmartPhone())
            url += "1";
        else
            url += "0";
       
        url += getGeneralFFXParams();
        try {
            url += "&accessToken=" +  URLEncoder.encode(FFXStreetStyleApp.getUser_2().getAccessToken(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            url = "http://www.outfit-portal.example";
        }
        return url;
    }
    
    /**
     * Takes the second segment of apiPath split on slashes: /en/api splits into empty, en and api
     * and gives en. A path without a second segment gives an empty string, which leaves a double
     * slash in the URLs above.
     */
    private static String getLanguagePrefix() {
        String[] apiPathElements = apiPath.split("/");
        return apiPathElements.length > 1 ? apiPathElements[1] : "";
    }
}
