/*
 * Wraps the Google Analytics Android SDK around one lazily created static tracker and sends
 * screen, event and ecommerce hits through it. Any track call works without setup, because
 * getTracker runs initGA on first use. An optional referrer map, built from a Uri by setReferrer,
 * is merged into every later screen, event and transaction hit. Hits are queued locally and sent
 * every 30 seconds, or at once through dispatch.
 */
package net.draveza.analytics;

import android.net.Uri;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Map;
import java.util.UUID;

import net.draveza.FFXStreetStyleApp;
import net.draveza.helper.FileHelper;
import net.draveza.helper.Logger;
import net.draveza.helper.StringHelper;

public class GoogleAnalyticsHelper {
	public static final int ECOMMERCE_TYPE_REGISTRATION = 0;
	public static final int ECOMMERCE_TYPE_PAGE_IMPRESSION = 1;
	public static final int ECOMMERCE_TYPE_OUTFIT_LIKE = 2;
	public static final int ECOMMERCE_TYPE_OUTFIT_UPLOAD = 3;
	public static final int ECOMMERCE_TYPE_OUTFIT_COMMENT = 4;
	public static final int ECOMMERCE_TYPE_USER_FOLLOW = 5;

	public static final int PAGE_IMPRESSION_AGGREGATION_MAX = 100;

	/**
	 * Created by initGA and shared by every track method.
	 */
	private static Tracker mGoogleAnalyticsTracker;
	/**
	 * Campaign fields from setReferrer. They stay in force until replaced, and a null Uri keeps
	 * the previous map.
	 */
	private static Map<String, String> mReffererMap;

	/**
	 * Init GA
	 */
	public static void initGA() {
		// check service manager and set dispatch interval to 30 seconds
		if( GAServiceManager.getInstance() != null )
			GAServiceManager.getInstance().setLocalDispatchPeriod(30);

		// The tracker is keyed by getTrackingId and uses the application instance as its context.
		mGoogleAnalyticsTracker = GoogleAnalytics.getInstance( FFXStreetStyleApp.getInstance() ).getTracker( getTrackingId() );
	}

	public static Tracker getTracker() {
		if( mGoogleAnalyticsTracker == null )
			initGA();
		return mGoogleAnalyticsTracker;
	}

	public static String getClientId() {
		// "&cid" is the client id field. If the tracker has none, a value saved in the app files
		// directory is used instead, and any read failure leaves null.
		String clientId = getTracker().get( "&cid" );

		if( clientId == null ) {
			clientId = null;

			try {
				clientId = FileHelper.getStringFromFile( FileHelper.getAppFilesDirectory() + "/gaClientId" );
			} catch (Exception e) {}
		}

		return clientId;
	}

	public static String getTrackingId() {
		return "UA-XXXXXXX-X";
	}

	public static void trackScreen(String value) {

		if( !StringHelper.isNullOrEmpty( value ) ) {
			Tracker tracker = getTracker();
			// The screen name is set on the tracker itself, so later hits keep it until another
			// screen is tracked.
			tracker.set( "&cd", value );

			if( mReffererMap != null )
				tracker.send( MapBuilder.createAppView().setAll( mReffererMap ).build() );
			else
				tracker.send( MapBuilder.createAppView().build() );

			Logger.log("GoogleAnalytics", "trackScreen(" + value + ")");
		}
	}

	public static void trackEvent( String category, String action, String label, int value ) {
		// Boxes the int as a Long so that one overload builds every event.
		trackEvent( category, action, label, (Long)(long)value );
	}

	public static void trackEvent( String category, String action, String label, Long value ) {
		Tracker tracker = getTracker();

		if( mReffererMap != null )
			tracker.send( MapBuilder.createEvent(category, action, label, value).setAll( mReffererMap ).build() );
		else
			tracker.send( MapBuilder.createEvent(category, action, label, value).build() );

		Logger.log( "GoogleAnalytics", "trackEvent(" + category + ", " + action + ", " + label + ", " + value.intValue() );
	}

	public static void trackEcommerce( int type ) {
		Tracker tracker = getTracker();

		// Each known type maps to a fixed revenue in USD. For example, an upload is sent as a 0.50
		// transaction with affiliation "upload", and a page impression as 0.01.
		Double value = 0.0;
		String affiliation = "";

		// define values
		switch( type ) {
			case ECOMMERCE_TYPE_REGISTRATION:
				value = 0.10;
				affiliation = "registration";
				break;
			case ECOMMERCE_TYPE_PAGE_IMPRESSION:
				value = 0.01;
				affiliation = "page-impression";
				break;
			case ECOMMERCE_TYPE_OUTFIT_LIKE:
				value = 0.05;
				affiliation = "like";
				break;
			case ECOMMERCE_TYPE_OUTFIT_UPLOAD:
				value = 0.50;
				affiliation = "upload";
				break;
			case ECOMMERCE_TYPE_OUTFIT_COMMENT:
				value = 0.10;
				affiliation = "comment";
				break;
			case ECOMMERCE_TYPE_USER_FOLLOW:
				value = 0.10;
				affiliation = "follow";
				break;
			default: // unknown types will be ignored
				return;
		}

		if( mReffererMap != null )
			tracker.send( MapBuilder.createTransaction(UUID.randomUUID().toString(), // transaction ID
					affiliation, // affiliation
					value, // revenue
					0.0, // tax
					0.0, // shipping
					"USD") // currency code
					.setAll( mReffererMap )
					.build() );
		else
			tracker.send( MapBuilder.createTransaction(UUID.randomUUID().toString(), // transaction ID
					affiliation, // affiliation
					value, // revenue
					0.0, // tax
					0.0, // shipping
					"USD") // currency code
					.build() );
	}

	/**
	 * Sends queued hits now instead of waiting for the 30 second period.
	 */
	public static void dispatch() {
		if( GAServiceManager.getInstance() != null )
			GAServiceManager.getInstance().dispatchLocalHits();
	}

	public static void setReferrer( Uri uri ) {
		if( uri != null )
			mReffererMap = getReferrerMapFromUri( uri );
	}

	private static Map<String, String> getReferrerMapFromUri(Uri appLinkData) {
		MapBuilder referrerMap = new MapBuilder();

		if( appLinkData == null )
			return referrerMap.build();

		// set campaigns
		if( appLinkData.getQueryParameter("utm_source") != null ) {
			referrerMap.setCampaignParamsFromUrl( appLinkData.toString() );
		} else if( appLinkData.getAuthority() != null ) {
			referrerMap.set("&cm", "referral");
			referrerMap.set("&cs", appLinkData.getAuthority() );
		}

		return referrerMap.build();
	}

}
