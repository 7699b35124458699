package net.draveza.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.draveza.helper.Logger;

/**
 * A plain WebViewClient: web links keep loading inside the WebView, other links (mail, market,
 * phone) are handed to the app that takes them.
 */
public class OrdinaryWebViewClient extends WebViewClient {

    private Context mContext;

    public OrdinaryWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.log("webview", "no activity for url: " + url);
        }
        // True even when no app took the link, so the WebView never tries to load a scheme it
        // cannot handle and the current page stays.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The superclass is still called first so the WebView keeps its default error handling;
        // the log adds the code, description and failing address.
        Logger.log("webview", "webViewError: \n" + errorCode + ": " + description + "\n" + failingUrl);
    }
}
