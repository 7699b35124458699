/*
 * Fetches one ad in the background: doInBackground posts the given form parameters, parses the
 * JSON reply into an Advertisement, then downloads the ad's image into a Drawable. The parsed ad
 * and the image are kept in fields that the caller reads through getRetrievedAd and getBanner once
 * the task has run; either may be null after a failure. Full-size banner and video images are also
 * put into the shared image cache, keyed by their image path.
 */
package com.syromex.sdk.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.syromex.apps.android.core.baseutils.logging.Logger;
import com.syromex.sdk.data.Advertisement;
import com.syromex.sdk.data.MotilityServiceAccessType;
import com.syromex.sdk.utils.AdvertisementManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveAdTask extends AsyncTask<NameValuePair, Void, Drawable> {

    private static final String           TAG         = RetrieveAdTask.class.getSimpleName();
    /**
     * Set from the reply even when the image download later fails, so a non-null ad with a null
     * banner is possible.
     */
    private Advertisement       retrievedAd = null;
    private Drawable            banner      = null;

    public Drawable             getBanner() {
        return banner;
    }

    public Advertisement getRetrievedAd() {
        return retrievedAd;
    }

    @Override
    protected Drawable doInBackground(NameValuePair... params) {

        // With no parameters no request is sent and an empty string comes back, which
        // convertToAdvertisement turns into null, so the task returns null without using the
        // network.
        String fileData = postRequestToGetAdJsonString(params);
        retrievedAd = convertToAdvertisement(fileData);

        Drawable readBanner = null;
        if (retrievedAd != null) {

            try {
                // The image path comes straight from the JSON "image" field; an absent field gives
                // an empty string, and the resulting URL error is only logged, leaving the banner
                // null.
                URL toBeCalled = new URL(retrievedAd.getImagePath());
                readBanner = getDrawableByUrl(toBeCalled);
            } catch (MalformedURLException e) {
                Logger.w(TAG, "Motility - could not retrieve a drawable by calling AdvertisementService ");
            }

            if (readBanner == null) {
                Logger.w(TAG, "Motility - could not get valid data to call AdvertisementService");
            } else {
                banner = readBanner;
                MotilityServiceAccessType adType = retrievedAd.getAdvertisementType();
                // Only these two types are cached; for every other type the image is kept only in
                // this task's banner field.
                if (MotilityServiceAccessType.BANNERFULLSIZE.equals(adType) || MotilityServiceAccessType.VIDEOAD.equals(adType)) {
                    Logger.i(TAG, "Motility - write Image to Cache for Advertisment Type="+adType);
                    AdvertisementManager.getImageCache().put(retrievedAd.getImagePath(), banner);
                }
            }
        }

        return readBanner;
    }

    private Drawable getDrawableByUrl(URL urlToBeCalled) {
        Drawable readBanner = null;
        InputStream drawableInputStream = null;
        Bitmap bitmap = null;
        try {
            System.gc();
            drawableInputStream = (InputStream) urlToBeCalled.getContent();
            // decodeStream returns null for data it cannot decode, which leads to the warning
            // branch below rather than an exception.
            bitmap = BitmapFactory.decodeStream(drawableInputStream);

        } catch (IOException ex) {
            Logger.e(TAG, "Motility - could not get Banner, because invalid Url", ex);
        } catch (NullPointerException ex) {

            Logger.e(TAG, "Motility - could not get Banner, because invalid Url", ex);
        }  finally {
            // The stream is closed in every case, including after a failed decode; a failure to
            // close is only logged.
            if (drawableInputStream != null) {
                try {
                    drawableInputStream.close();
                } catch (IOException ex) {
                    Logger.e(TAG, "Motility - could not close drawable inputstream", ex);
                }
            }

        }
        if (bitmap != null) {
            // Density 0 is Bitmap.DENSITY_NONE, so the bitmap is drawn at its raw pixel size and
            // is not scaled for the screen density.
            bitmap.setDensity(0);
            readBanner = new BitmapDrawable(bitmap);
        } else {
            Logger.w(TAG, "Motility - could not get a valid drawable by calling: " + urlToBeCalled);
        }

        return readBanner;
    }

    private String postRequestToGetAdJsonString(NameValuePair... params) {
        StringBuilder fileData = new StringBuilder("");
        StringBuilder logoutput = new StringBuilder("Motility - Read Data by calling:http://adserver.example/ads/get");

        if (params != null && params.length > 0) {

            AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
            final HttpParams httpParams = client.getParams();
            // Both connect and read time out after 10 seconds; a timeout surfaces as an
            // IOException, is logged, and leaves the result empty.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            HttpPost httppost = new HttpPost("http://adserver.example/ads/get");
            try {
                // Parameters are sent form-encoded as UTF-8, in the order given.
                httppost.setEntity(new UrlEncodedFormEntity(Arrays.asList(params), HTTP.UTF_8));

                HttpResponse response = client.execute(httppost);
                if (response != null) {
                    logoutput.append(" responce is:" + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());

                    // BasicResponseHandler returns the body as a string but throws
                    // HttpResponseException for status codes of 300 and above, so a reply that is
                    // not a success also yields an empty result.
                    BasicResponseHandler responceHandler = new BasicResponseHandler();
                    fileData.append(responceHandler.handleResponse(response));

                } else {
                    Logger.e(TAG, logoutput.append("Motility - could not get responce for http post request").toString());
                }

            } catch (UnsupportedEncodingException ex) {
                Logger.e(TAG, "Motility - could not read Advertisement Data", ex);

            } catch (HttpResponseException ex) {
                Logger.e(TAG, "Motility - could not read Advertisement Data", ex);
            } catch (IOException ex) {
                Logger.e(TAG, "Motility - could not read Advertisement Data", ex);
            } catch (Exception ex) {
                Logger.e(TAG, "Motility - could not read Advertisement Data", ex);
            } finally {
                // Each call creates its own client, and the client is closed after every attempt,
                // whether it worked or not.
                client.close();
            }
        }
        Logger.d(TAG, logoutput.toString());
        Logger.d(TAG, fileData.toString());
        return fileData.toString();
    }

    Advertisement convertToAdvertisement(final String jsonString) {
        Advertisement banner = null;
        JSONObject obj = null;
        try {
            // Empty input leaves obj null and takes the invalid-data branch. Malformed text throws
            // in the JSONObject constructor before any Advertisement is created. Both cases return
            // null.
            if (!TextUtils.isEmpty(jsonString)) {
                obj = new JSONObject(jsonString);
            }
            if (obj != null) {
                banner = new Advertisement();
                // optString gives an empty string for an absent key, so missing fields become "",
                // while the literal text "null" becomes a real null.
                banner.setId(validateJson(obj.optString("id")));
                banner.setClickUrl(validateJson(obj.optString("clickUrl")));
                banner.setAdText(validateJson(obj.optString("adText")));
                // An unrecognized type string leaves the advertisement type null, and
                // doInBackground then does not cache the image.
                banner.setAdvertisementType(MotilityServiceAccessType.getAdType(validateJson(obj.optString("type"))));
                banner.setImagePath(validateJson(obj.optString("image")));
                banner.setIconLabel(validateJson(obj.optString("iconLabel")));
                banner.setVideoPath(validateJson(obj.optString("videoLink")));

                // BannerData as String
                Logger.d(TAG, "Motility - Advertisement Data:" + banner.toString());
            } else {
                Logger.e(TAG, "Motility - Advertisement Data is Invalid:" + jsonString);
            }

        } catch (JSONException e) {
            Logger.e(TAG, "Motility - Advertisement Data is Invalid:" + jsonString, e);

        }
        return banner;
    }

    /**
     * Maps the literal JSON value "null" (any case) to a real null.
     * @param toBeChecked
     * @return the value, or null if it was the text "null"
     */
    private String validateJson(String toBeChecked) {
        if (!TextUtils.isEmpty(toBeChecked) && toBeChecked.equalsIgnoreCase("null")) {
            toBeChecked = null;
        }
        return toBeChecked;
    }
}
