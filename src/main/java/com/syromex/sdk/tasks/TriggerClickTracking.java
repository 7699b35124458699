/*
 * Resolves a click URL to its final target by following HTTP redirects by hand. doInBackground
 * starts traceRedirects at depth 0 with the first parameter and stores the result in redirectUrl,
 * which the caller reads through getRedirectUrl. Without parameters the result is an empty string.
 */
package com.syromex.sdk.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.syromex.apps.android.core.baseutils.logging.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TriggerClickTracking extends AsyncTask<String, Void, String> {

    private static final String TAG         = TriggerClickTracking.class.getSimpleName();

    /**
     * Maximum depth; a URL reached at depth 20 is returned even if it still redirects.
     */
    private static final int    MAX_REDIRECTS = 20;

    private String              redirectUrl;

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Override
    protected String doInBackground(String... params) {

        String toBeCalled = "";
        if (params != null && params.length > 0) {
            // follow redirects manually to find the final target url
            toBeCalled = traceRedirects(params[0], 0);
            Logger.i(TAG, "Motility - tracing clickUrl returns targetUrl:" + toBeCalled);
        }
        redirectUrl = toBeCalled;
        return toBeCalled.toString();
    }

    /**
     * Recurses once per Location header: for a → b → c, where c has no Location, the call for a
     * returns c. On any URL or connection error the URL at that depth is returned, so a broken hop
     * ends the chain there.
     */
    public String traceRedirects(String url, int count) {
        String toBeCalled = url;

        if (!TextUtils.isEmpty(toBeCalled)) {
            HttpURLConnection c;

            StringBuilder logoutput = new StringBuilder("Motility - tracing: ");
            logoutput.append(url).append(" for ").append(count).append(". redirect ");
            try {
                c = (HttpURLConnection) (new URL(toBeCalled).openConnection());
                // Automatic following is turned off so each Location header can be read; relative
                // values are resolved against the connection's URL before recursing.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(5 * 1000);
                c.connect();
                String location = c.getHeaderField("Location");
                if (!TextUtils.isEmpty(location) && count < MAX_REDIRECTS) {
                    location = new URL(c.getURL(), location).toString();
                    toBeCalled = this.traceRedirects(location, ++count);
                    // Logged after the recursive call returns, so the deepest hop appears first in
                    // the log.
                    Logger.d(TAG, logoutput.append(" points to: " + location).toString());

                }

            } catch (MalformedURLException ex) {
                Logger.e(TAG, logoutput.append(ex.getMessage()).toString());
            } catch (IOException ex) {
                Logger.e(TAG, logoutput.append(ex.getMessage()).toString());
            }

        }

        return toBeCalled;
    }

}
