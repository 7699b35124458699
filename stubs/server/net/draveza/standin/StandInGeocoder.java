// Stand-in for the device's geocoder, which the Robolectric host lacks: a Robolectric shadow registered in
// robolectric.properties, so the tests and ./start both use it. It answers reverse lookups from Google's geocoding
// service, which the stand-in server plays.
package net.draveza.standin;

import android.location.Address;
import android.location.Geocoder;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class StandInGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws java.io.IOException {
        // The coordinates are not range-checked here. Android's Geocoder throws
        // IllegalArgumentException when the latitude is outside -90 to 90 or the longitude is
        // outside -180 to 180.
        List<Address> addresses = new ArrayList<>();
        try (InputStream in = new URL("http://maps.google.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude).openStream()) {
            JSONArray results = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
            for (int i = 0; i < results.length() && i < maxResults; i++) {
                Address address = new Address(Locale.getDefault());
                JSONArray parts = results.getJSONObject(i).getJSONArray("address_components");
                for (int j = 0; j < parts.length(); j++) {
                    JSONObject part = parts.getJSONObject(j);
                    if (part.getJSONArray("types").getString(0).equals("locality")) {
                        address.setLocality(part.getString("long_name"));
                    } else {
                        address.setCountryName(part.getString("long_name"));
                        address.setCountryCode(part.getString("short_name"));
                    }
                }
                addresses.add(address);
            }
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
        return addresses;
    }
}
