/*
 * Routes links tapped inside the activity feed WebView into native app screens instead of letting
 * the WebView open them. Every navigation request passes through shouldOverrideUrlLoading: links
 * on the site's host are split into path segments and decoded query parameters, then handleClick
 * matches "user" or "outfit" segments and jumps to a profile or an outfit gallery. Before each
 * jump, trackBugIfExist reports analytics when the feed fragment is not the current one. Page
 * start and finish events are forwarded to an optional StatusListener, and load and SSL errors are
 * only logged.
 */
package net.draveza.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import net.draveza.R;
import net.draveza.activities.MainActivity;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiCore;
import net.draveza.api.FFXApiRequests;
import net.draveza.fragments.ActivityFeed;
import net.draveza.fragments.BaseFragment;
import net.draveza.helper.Logger;
import net.draveza.managers.FFXFragmentManager;
import net.draveza.objects.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedWebViewClient extends WebViewClient {
    /**
     * Matched with contains() on the whole URL string, so any URL with this text anywhere in it,
     * including in its query, counts as a site link.
     */
    private static final String FFX_URL = "draveza.net";

    private StatusListener mStatusListener;
    private Context mContext;
    /**
     * Title passed to every gallery jump; it stays null when no context is given, since the string
     * resource cannot be read then.
     */
    private String actionBarTitle;

    public ActivityFeedWebViewClient(Context context) {
        mContext = context;
        if (mContext != null) {
            actionBarTitle = mContext.getResources().getString(
                    R.string.menu_friend_stream);
        } else {
            actionBarTitle = null;
        }

    }

    @Override
    public void
    onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.log("webview", "webViewError: \n" + errorCode + ": "
                + description + "\n" + failingUrl);
    }

    @Override
    public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
        // Cancels the load, so the WebView never continues past a certificate error; the error is
        // only logged.
        handler.cancel();
        Logger.log("webview", "sslError: \n" + error.toString());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mStatusListener != null) {
            mStatusListener.onPageFinished();
        }
        Logger.log("webview", "onPageFinisehd: " + url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mStatusListener != null) {
            mStatusListener.onPageStarted();
        }
        Logger.log("webview", "onPageStarted: " + url);
    }

    /**
     * Always returns true, so the WebView itself never follows a tapped link. Links off the site
     * are dropped silently, and site links become native navigation, except profile links, which
     * are also loaded into this view.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.log("webview", "overriding url: + " + url);
        URL mUrl;
        try {
            if (url.contains(FFX_URL)) {

                // profile urls are loaded again, as they may otherwise end up on a blank page
                if (url.contains("draveza.net/profile?")) {
                    view.loadUrl(url);
                    Logger.log("webview", "fix for blank page; following url loaded again: " + url);
                }

                try {
                    mUrl = new URL(url);

                    String searchURL = mUrl.getQuery();
                    String baseURL = mUrl.getPath();
                    // Drops one leading slash before splitting, e.g. path "/user/anna" gives
                    // ["user", "anna"]. split always returns at least one element, even for an
                    // empty path.
                    String[] fields = (baseURL.startsWith("/") ? baseURL.substring(1) : baseURL).split("/");

                    if (searchURL != null) {
                        HashMap<String, String> paramsMap = new HashMap<>();
                        // Pairs without "=" or with an empty value are skipped. Only the text
                        // between the first and second "=" is kept, e.g. "a=b=c" stores "b" under
                        // "a".
                        String[] params = searchURL.split("&");

                        for (String s : params) {
                            String[] temp = s.split("=");
                            if (temp.length >= 2) {
                                try {
                                    paramsMap.put(temp[0], URLDecoder.decode(temp[1], "UTF-8"));
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Logger.log("web", "1 " + fields.toString() + " / " + paramsMap);
                        handleClick(fields, paramsMap);
                    } else {
                        Logger.log("web", "2 " + fields.toString());
                        handleClick(fields, null);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * RESTparams are path segments and GETparams the decoded query values, or null when the URL
     * has no query. A "user" segment and an "outfit" segment are tested independently, and inside
     * the outfit branch each filter key found starts its own gallery jump, so one link can trigger
     * several navigations.
     */
    private void handleClick(String[] RESTparams, HashMap<String, String> GETparams) {
        if (RESTparams.length >= 1) {

            for (int counter = 0; counter < RESTparams.length; counter++) {
                Logger.log("web", "counter: " + counter + " " + RESTparams[counter]);
            }
            String tmp = "";
            if (GETparams != null) {
                for (Map.Entry<?, ?> entry : GETparams.entrySet()) {
                    Logger.log("web", "entry " + entry.getKey() + ": " + entry.getValue());
                    // Overwritten on every pass, so tmp ends up holding the value of whichever
                    // entry HashMap iteration visits last. With a single query parameter this is
                    // just its decoded value, which the outfit branch parses as JSON.
                    tmp = entry.getValue().toString();
                }
            }
            int requiredIndex;
            // Short first segments are treated as a prefix and the keyword is looked for one
            // position later. For example, "/de/user/anna" has "de" of length 2, so index 1 is
            // used and "anna" becomes the profile name.
            if (RESTparams.length > 0 && RESTparams[0].length() > 2) {
                requiredIndex = 0;  // e.g. /user/<name>
            } else {
                requiredIndex = 1;  // e.g. /index.php/user/<name>
            }

            //display this users profile
            if (RESTparams.length > requiredIndex + 1 && RESTparams[requiredIndex].equals("user")) {
                User user = new User();
                user.setName(RESTparams[requiredIndex + 1]);
                GoogleAnalyticsTasks.trackActivityFeedActions("UserProfile", user.getName());
                // Called before Jump so the check sees the fragment that was current when the link
                // was tapped, not the screen the jump opens.
                ActivityFeedWebViewClient.this.trackBugIfExist();
                Jump.intoProfile(user);
            }

            //outfit specified by user selection
            if (RESTparams.length > requiredIndex && RESTparams[requiredIndex].equals("outfit")) {
                try {
                    // Without a query, tmp is still "", so the JSONObject constructor throws and
                    // the catch below ends the outfit handling without navigating.
                    JSONObject mTmp = new JSONObject(tmp);
                    Logger.log("web", "jsonObj: " + mTmp.toString());
                    if (mTmp.has("user_id")) {
                        // filter by user_id
                        HashMap<String, String> filter = new HashMap<>();
                        filter.put("user_id", mTmp.getString("user_id"));


                        Bundle extras = new Bundle();
                        // Only this user_id branch passes extras marking the call as coming from
                        // the activity feed; the selection and hot branches below pass null.
                        extras.putBoolean("CalledFromActivities", true);

                        // The outfit id is always read from the third path segment, whatever
                        // requiredIndex is. For example, "/de/outfit/123" yields 123, while
                        // "/outfit/123" has only two segments and opens the gallery without an id.
                        if (RESTparams.length > 2) {
                            GoogleAnalyticsTasks.trackActivityFeedActions("Outfit", RESTparams[2]);
                            Integer id = null;
                            try {
                                id = Integer.valueOf(RESTparams[2]);
                            } catch (Exception e) {
                            }
                            ActivityFeedWebViewClient.this.trackBugIfExist();
                            Jump.intoGallery(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(filter, 30, 0, false, null, true), true), null, null, null, null, id, actionBarTitle, extras);
                        } else {
                            GoogleAnalyticsTasks.trackActivityFeedActions("Outfit", "notSpecified");
                            ActivityFeedWebViewClient.this.trackBugIfExist();
                            Jump.intoGallery(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(filter, 30, 0, false, null, true), true), null, null, null, null, null, actionBarTitle, extras);
                        }
                    }
                    if (mTmp.has("selection")) {
                        // selection=friends
                        HashMap<String, String> filter = new HashMap<>();
                        filter.put("selection", mTmp.getString("selection"));

                        if (RESTparams.length > 2) {
                            GoogleAnalyticsTasks.trackActivityFeedActions("Outfit", RESTparams[2]);
                            Integer id = null;
                            try {
                                id = Integer.valueOf(RESTparams[2]);
                            } catch (Exception e) {
                            }
                            ActivityFeedWebViewClient.this.trackBugIfExist();
                            Jump.intoGallery(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(filter, 30, 0, false, null, true), true), null, null, null, null, id, actionBarTitle, null);
                        } else {
                            GoogleAnalyticsTasks.trackActivityFeedActions("Outfit", "notSpecified");
                            ActivityFeedWebViewClient.this.trackBugIfExist();
                            Jump.intoGallery(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(filter, 30, 0, false, null, true), true), null, null, null, null, null, actionBarTitle, null);
                        }
                    }
                    // Both keys are required; a query carrying only one of them opens no gallery
                    // in this branch.
                    if (mTmp.has("outfitsHot") && mTmp.has("outfitsHotSelectionInterval")) {
                        // outfitsHotSelectionInterval=day & outfitsHot=true
                        HashMap<String, String> filter = new HashMap<>();
                        filter.put("outfitsHot", mTmp.getString("outfitsHot"));
                        filter.put("outfitsHotSelectionInterval", mTmp.getString("outfitsHotSelectionInterval"));

                        if (RESTparams.length > 2) {
                            GoogleAnalyticsTasks.trackActivityFeedActions("Outfit", RESTparams[2]);
                            Integer id = null;
                            try {
                                id = Integer.valueOf(RESTparams[2]);
                            } catch (Exception e) {
                            }
                            ActivityFeedWebViewClient.this.trackBugIfExist();
                            Jump.intoGallery(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(filter, 30, 0, false, null, true), true), null, null, null, null, id, actionBarTitle, null);
                        } else {
                            GoogleAnalyticsTasks.trackActivityFeedActions("Outfit", "notSpecified");
                            ActivityFeedWebViewClient.this.trackBugIfExist();
                            Jump.intoGallery(FFXApiCore.getQueryStringFromParameter(FFXApiRequests.getOutfits(filter, 30, 0, false, null, true), true), null, null, null, null, null, actionBarTitle, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setStatusListener(StatusListener statusListener) {
        mStatusListener = statusListener;
    }


    // reports a bug when a feed link is handled while the ActivityFeed is not the current fragment
    public void trackBugIfExist() {
        if (mContext instanceof MainActivity) {
            FFXFragmentManager fm = ((MainActivity) mContext).getFFXFragmentManger();
            if (fm != null) {
                BaseFragment fragment = fm.getCurrentFragment();
                if (fragment != null) {
                    if (!(fragment instanceof ActivityFeed)) {
                        GoogleAnalyticsTasks.trackBug("ReCreate",
                                "NotCalledFromFeed_" + Device.getDeviceName()
                        );
                    }
                }
            }
        }
    }


    /**
     * Optional callbacks; both are invoked only when a listener has been set through
     * setStatusListener.
     */
    public interface StatusListener {
        void onPageStarted();

        void onPageFinished();
    }
}
