// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves: builds the hit parameter maps.
package com.google.analytics.tracking.android;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mMap = new HashMap<String, String>();

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
                .set("&ev", value != null ? value.toString() : null);
    }

    public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue, Double tax,
            Double shipping, String currencyCode) {
        return new MapBuilder().set("&t", "transaction").set("&ti", transactionId).set("&ta", affiliation)
                .set("&tr", revenue != null ? revenue.toString() : null).set("&tt", tax != null ? tax.toString() : null)
                .set("&ts", shipping != null ? shipping.toString() : null).set("&cu", currencyCode);
    }

    public MapBuilder set(String key, String value) {
        if (value == null)
            mMap.remove(key);
        else
            mMap.put(key, value);
        return this;
    }

    public MapBuilder setAll(Map<String, String> params) {
        if (params != null)
            mMap.putAll(params);
        return this;
    }

    /** Reads the utm_* (and gclid) parameters of the URL's query into the campaign fields. */
    public MapBuilder setCampaignParamsFromUrl(String url) {
        if (url == null)
            return this;
        String query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : url;
        if (query.indexOf('#') >= 0)
            query = query.substring(0, query.indexOf('#'));
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            try {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            } catch (IllegalArgumentException e) {
            }
        }
        set("&cs", params.get("utm_source"));
        set("&cm", params.get("utm_medium"));
        set("&cn", params.get("utm_campaign"));
        set("&ck", params.get("utm_term"));
        set("&cc", params.get("utm_content"));
        set("&gclid", params.get("gclid"));
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
