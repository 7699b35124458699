/*
 * Converts between the device position, coordinates and place names, always returning the app's
 * own Location type with null meaning no result. getLatLongOfDevice only reads fixes the providers
 * already cached and never asks for a new one. getLocationInfoFromLatLong reverse-geocodes with
 * the platform Geocoder on the caller's thread, so it blocks. getLocationInfoFromAddress
 * forward-geocodes free text with an HTTP request to the Google geocoding JSON service inside an
 * AsyncTask and hands the result to a RequestListener on the main thread. Only the newest address
 * lookup can report, because each call cancels the task kept in a static field.
 */
package net.draveza.helper;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import net.draveza.FFXStreetStyleApp;
import net.draveza.objects.Location;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {

    /**
     * Shared by every caller because it is static, so a lookup started from one screen cancels a
     * lookup started from another.
     */
    private static GetLocationInfoFromAddress getLocationInfoFromAdressTask;

    /**
     * Called on the main thread with null when the response had no usable coordinates.
     */
    public interface RequestListener {
        void onResult(Location location);
    }

    /**
     * Gets the Latitude & Longitude of the last known device position, if it is not possible (because location providers are disabled or no position is known) NULL is returned
     * @return The last known location of any provider, or NULL if not available
     */
    public static Location getLatLongOfDevice() {
        LocationManager locationManager = (LocationManager) FFXStreetStyleApp.getInstance().getSystemService( Context.LOCATION_SERVICE );

        // Passing false includes disabled providers too, so a cached fix from a provider that is
        // now switched off can still be returned.
        List< String > providers = locationManager.getProviders( false );
        android.location.Location location = null;

        // Walks the list from last to first and stops at the first non-null cached fix, without
        // comparing accuracy or age; with three providers it checks index 2, then 1, then 0.
        for( int i = providers.size() - 1; i >= 0; i-- ) {
            location = locationManager.getLastKnownLocation( providers.get( i ) );
            if( location != null ) {
                break;
            }
        }

        // Only latitude and longitude are copied; accuracy and time of the fix are dropped.
        Location geoLocation = null;
        if( location != null ) {
            geoLocation = new Location();
            geoLocation.setLatitude( location.getLatitude() );
            geoLocation.setLongitude( location.getLongitude() );
        }

        return geoLocation;
    }

    /**
     * Loads the city, country and country code by latitude & longitude
     * @param location location object containing latitude and longitude
     * @return location object containing city, country & country code if found, else NULL is returned
     */
    public static Location getLocationInfoFromLatLong(Location location) {
        Location geoLocation;

        // A null input and an input missing either coordinate both return null without touching
        // the geocoder.
        if( location == null ) {
            geoLocation = null;
        } else if( location.getLatitude() == null || location.getLongitude() == null ) {
            geoLocation = null;
        } else {
            geoLocation = new Location();
            geoLocation.setLatitude( location.getLatitude() );
            geoLocation.setLongitude( location.getLongitude() );

            try {
                Geocoder gcd = new Geocoder( FFXStreetStyleApp.getInstance() );
                // Asks for at most one match, so only the best address is used.
                List< Address > gcoAddresses = gcd.getFromLocation( geoLocation.getLatitude(), geoLocation.getLongitude(), 1 );

                // The geocoder may return NULL instead of a list
                if( gcoAddresses == null ) {
                    geoLocation = null;
                } else if( gcoAddresses.size() < 1 ) {
                    geoLocation = null;
                } else {
                    // Locality, country name and country code may each be null in an Address, so a
                    // non-null result can still have empty fields.
                    geoLocation.setCity( gcoAddresses.get( 0 ).getLocality() );
                    geoLocation.setCountry( gcoAddresses.get( 0 ).getCountryName() );
                    geoLocation.setCountryCode( gcoAddresses.get( 0 ).getCountryCode() );
                }
            } catch( IOException e ) {
                // An IOException, such as an unreachable geocoder backend, is reported as null
                // just like "no match", so callers cannot tell the two apart.
                geoLocation = null;
            }
        }

        return geoLocation;
    }

    /**
     * Loads the Latitude & Longitude from an address/place string (any address/place string)
     * @param address the address/place to search for
     * @param listener A listener which will trigger asynchronously for the results
     */
    public static void getLocationInfoFromAddress(String address, RequestListener listener) {
        // A cancelled AsyncTask skips onPostExecute, so the listener of the replaced lookup is
        // never called.
        if( getLocationInfoFromAdressTask != null ) {
            getLocationInfoFromAdressTask.cancel( true );
        }
        getLocationInfoFromAdressTask = new GetLocationInfoFromAddress( address, listener );
        // The thread pool executor runs the lookup alongside other AsyncTasks instead of queueing
        // it behind them on the default serial executor.
        getLocationInfoFromAdressTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, ( Void[] ) null );
    }

    /**
     * Fetches the raw JSON in doInBackground and turns it into a Location in onPostExecute, so the
     * listener sees only the parsed result.
     */
    private static class GetLocationInfoFromAddress
            extends AsyncTask< Void, Void, JSONObject > {

        private String address;
        private RequestListener requestListener;

        public GetLocationInfoFromAddress(String address, RequestListener requestListener) {
            this.address = address;
            this.requestListener = requestListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            HttpPost httppost;
            StringBuilder stringBuilder = new StringBuilder();

            try {
                // Removes the text "null" wherever it occurs, so an address built by joining null
                // fields does not search for that word.
                address = address.replaceAll( "null", "" );
                // The language parameter follows the device locale, so the returned country and
                // city names come back localized.
                httppost = new HttpPost( "http://maps.google.com/maps/api/geocode/json?address=" + URLEncoder.encode( address, "UTF-8" ) + "&sensor=false&language=" + Locale.getDefault().getLanguage() );

                HttpClient client = new DefaultHttpClient();
                HttpResponse response;
                stringBuilder = new StringBuilder();

                response = client.execute( httppost );
                HttpEntity entity = response.getEntity();
                InputStream stream = entity.getContent();
                BufferedReader br = new BufferedReader( new InputStreamReader( stream, "UTF-8" ), 8 );
                String line = null;
                // Lines are appended without separators, which is harmless for JSON because line
                // breaks are only whitespace there.
                while( ( line = br.readLine() ) != null ) {
                    stringBuilder.append( line );
                }
            } catch( ClientProtocolException e ) {
            } catch( IOException e ) {
            }

            // Starts from an empty object, so doInBackground never returns null; an empty or
            // partial body after a network error fails to parse and leaves this empty object.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject = new JSONObject( stringBuilder.toString() );
            } catch( JSONException e ) {
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute( jsonObject );

            Location geoLocation = new Location();

            // The decisive checks are the key lookups below, because doInBackground always passes
            // an object.
            if( jsonObject != null ) {
                try {
                    // Only the first result is used; a missing "results" key, an empty array (for
                    // example a ZERO_RESULTS reply) or a missing lat or lng throws JSONException
                    // and the listener gets null.
                    geoLocation.setLongitude( ( ( JSONArray ) jsonObject.get( "results" ) ).getJSONObject( 0 ).getJSONObject( "geometry" ).getJSONObject( "location" ).getDouble( "lng" ) );
                    geoLocation.setLatitude( ( ( JSONArray ) jsonObject.get( "results" ) ).getJSONObject( 0 ).getJSONObject( "geometry" ).getJSONObject( "location" ).getDouble( "lat" ) );
                    try {
                        // Address parts are optional: a failure in this block keeps the
                        // coordinates and any city or country already set, and clears only the
                        // country code.
                        JSONArray jsonArray = ( ( JSONArray ) jsonObject.get( "results" ) ).getJSONObject( 0 ).getJSONArray( "address_components" );
                        if( jsonArray != null ) {
                            // Runs backwards, so when several components match, the one with the
                            // lowest index is visited last and wins.
                            for( int i = jsonArray.length() - 1; i >= 0; i-- ) {
                                JSONArray typeArray = jsonArray.getJSONObject( i ).getJSONArray( "types" );
                                // A component needs at least two types because the match below
                                // compares the first two in a fixed order, for example
                                // ["locality", "political"].
                                if( typeArray == null || typeArray.length() <= 1 ) {
                                    continue;
                                }
                                if( typeArray.getString( 0 ).equals( "country" ) && typeArray.getString( 1 ).equals( "political" ) ) {
                                    geoLocation.setCountryCode( jsonArray.getJSONObject( i ).getString( "short_name" ) );
                                    geoLocation.setCountry( jsonArray.getJSONObject( i ).getString( "long_name" ) );
                                } else if( typeArray.getString( 0 ).equals( "locality" ) && typeArray.getString( 1 ).equals( "political" ) ) {
                                    geoLocation.setCity( jsonArray.getJSONObject( i ).getString( "long_name" ) );
                                }
                            }
                        }
                    } catch( Exception e ) {
                        geoLocation.setCountryCode( null );
                    }
                } catch( JSONException e ) {
                    geoLocation = null;
                }
            }

            // Without a listener the result is discarded.
            if( requestListener != null ) {
                requestListener.onResult( geoLocation );
            }
        }
    }
}
