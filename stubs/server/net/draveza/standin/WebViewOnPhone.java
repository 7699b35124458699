// Stand-in for the phone's WebView, which the Robolectric host lacks (it only records the URL): a Robolectric shadow
// registered in robolectric.properties, so the tests and ./start both use it. It fetches the page it is asked to load
// and tells its client when the page has finished (an HTTP error page finishes too), or that it could not be had.
package net.draveza.standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewOnPhone extends ShadowWebView {

    @RealObject
    private WebView webView;
    private volatile String page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        new Thread(() -> {
            String body;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                body = null;
            }
            final String loaded = body;
            new Handler(Looper.getMainLooper()).post(() -> {
                page = loaded;
                WebViewClient client = getWebViewClient();
                if (client != null && loaded == null) {
                    client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "no answer", url);
                } else if (client != null) {
                    // Unlike Android's WebView, no onPageStarted comes before this, and an HTTP
                    // error page gives no onReceivedHttpError. The body is only kept as text,
                    // never rendered, and its scripts never run.
                    client.onPageFinished(webView, url);
                }
            });
        }).start();
    }

    /** The page last loaded, or null if it could not be had. */
    public String getPage() {
        return page;
    }
}
