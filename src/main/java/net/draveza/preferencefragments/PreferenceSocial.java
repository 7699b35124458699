/*
 * Builds the social settings screen from R.xml.preference_social in onCreate. In
 * onActivityCreated, it looks up each entry by key, removes entries that do not apply to the
 * current build and registers this fragment as their click listener. onPreferenceClick dispatches
 * on the clicked preference: it shares a store-specific recommendation through a chooser, opens
 * the build's store page, or opens the Facebook page. Which store is used depends on the
 * FFXStreetStyleApp release flags, checked in a fixed order.
 */
package net.draveza.preferencefragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.utils.Device;

public class PreferenceSocial extends PreferenceFragment implements Preference.OnPreferenceClickListener {

	private Preference mTellAFriend;
	private Preference mLikeOnFacebook;
	private Preference mFacebookFriendFinder;
	private Preference mPlayStore;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each lookup casts to PreferenceScreen, so these keys must be declared as screens in the
		// XML. A key that is not found gives null and is skipped.
		this.mTellAFriend = (PreferenceScreen) findPreference("tell_a_friend");
		if (this.mTellAFriend != null) {
			this.mTellAFriend.setOnPreferenceClickListener(this);
		}

		this.mPlayStore = (PreferenceScreen) findPreference("play_store");
		if (this.mPlayStore != null) {

			// Under isChinaRelease the store entry is removed entirely. Otherwise the XML title is
			// replaced only for isAmazonRelease and isSamsungRelease, and the entry stays
			// clickable.
			if (FFXStreetStyleApp.isChinaRelease()) {
				getPreferenceScreen().removePreference(mPlayStore);
			} else {

				if (FFXStreetStyleApp.isAmazonRelease()) {
					this.mPlayStore.setTitle("Visit StyleBoard in Amazon App Store");
				} else if (FFXStreetStyleApp.isSamsungRelease()) {
					this.mPlayStore.setTitle("Visit StyleBoard in Samsung Apps");
				}
				this.mPlayStore.setOnPreferenceClickListener(this);
			}
		}

		this.mLikeOnFacebook = (PreferenceScreen) findPreference("like_on_facebook");
		if (this.mLikeOnFacebook != null) {
			// The like entry stays only when isFacebookEnabled; otherwise it is removed so it can
			// never be clicked.
			if (FFXStreetStyleApp.isFacebookEnabled()) {
				this.mLikeOnFacebook.setOnPreferenceClickListener(this);
			} else {
				getPreferenceScreen().removePreference(mLikeOnFacebook);
			}
		}

		this.mFacebookFriendFinder = (PreferenceScreen) findPreference("facebook_friends");
		if (this.mFacebookFriendFinder != null) {
			this.mFacebookFriendFinder.setOnPreferenceClickListener(this);
		}

		// The activity is attached while onActivityCreated runs, so only the action bar needs a
		// null check.
		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle(getResources().getString(R.string.prefs_header_social));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run in onCreate so the preferences exist before onActivityCreated looks them up by
		// key.
		addPreferencesFromResource(R.xml.preference_social);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Returned to tell the framework whether the click was handled; only the share branch sets
		// it.
		boolean done = false;

		// Comparison is by identity against the fields filled in onActivityCreated. The null
		// checks stop a missing entry from matching.
		if ((mTellAFriend != null) && (preference == mTellAFriend)) {
			GoogleAnalyticsTasks.trackPreferences("TellAFriend", null);
			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.recommend_friend_send_subject));
			// The flags are tried in the order isAmazonRelease, isSamsungRelease,
			// isGooglePlayRelease, with a fixed web address as the fallback. The chosen link is
			// followed by a blank line and the recommendation body.
			if (FFXStreetStyleApp.isAmazonRelease()) {
				intent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"http://www.amazon.com/gp/mas/dl/android?p=" + "net.draveza" + " \n\n"
								+ getResources().getString(R.string.recommend_friend_send_body));
			} else if (FFXStreetStyleApp.isSamsungRelease()) {
				intent.putExtra(android.content.Intent.EXTRA_TEXT, Uri.parse("samsungapps://SellerDetail//SELLER_ID") + " \n\n"
						+ getResources().getString(R.string.recommend_friend_send_body));
			} else if (FFXStreetStyleApp.isGooglePlayRelease()) {
				intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://market.android.com/details?id=net.draveza" + " \n\n"
						+ getResources().getString(R.string.recommend_friend_send_body));
			} else {
				intent.putExtra(android.content.Intent.EXTRA_TEXT, "http://styleboard.example" + " \n\n"
						+ getResources().getString(R.string.recommend_friend_send_body));
			}
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_choosetext)));
			done = true;
		} else if ((mPlayStore != null) && (preference == mPlayStore)) {
			GoogleAnalyticsTasks.trackPreferences("GooglePlayStore", null);

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// The same flag order picks the store URI and the rating label. If no flag matches, no
			// data is set and the check below skips startActivity, so the click does nothing.
			if (FFXStreetStyleApp.isAmazonRelease()) {
				intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + "net.draveza"));
				GoogleAnalyticsTasks.trackFFXRating("AmazonStore");
			} else if (FFXStreetStyleApp.isSamsungRelease()) {
				intent.setData(Uri.parse("samsungapps://ProductDetail/" + "net.draveza"));
				GoogleAnalyticsTasks.trackFFXRating("SamsungApps");
			} else if (FFXStreetStyleApp.isGooglePlayRelease()) {
				intent.setData(Uri.parse("market://details?id=" + "net.draveza"));
				GoogleAnalyticsTasks.trackFFXRating("GooglePlay");
			}
			try {
				if (intent.getData() != null) {
					startActivity(intent);
				}
			} catch (ActivityNotFoundException anfe) {
				// The device check comes before the release flags, so on such a device the first
				// message is shown whatever the build.
				if (Device.isKindleFire()) {
					Toast.makeText(getActivity(), "Amazon App is missing!", Toast.LENGTH_LONG).show();
				} else if (FFXStreetStyleApp.isSamsungRelease()) {
					Toast.makeText(getActivity(), "Samsung App Store is missing!", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), "Google Play App is missing!", Toast.LENGTH_LONG).show();
				}
			}
		}

		// This is checked separately from the chain above. It opens the page with ACTION_VIEW and
		// leaves done unchanged.
		if ((mLikeOnFacebook != null) && (preference == mLikeOnFacebook)) {
			GoogleAnalyticsTasks.trackPreferences("LikeOnFacebook", null);
			String url = "http://m.facebook.com/styleboard";
			Intent mLikeIntent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
			startActivity(mLikeIntent);
		}

		return done;
	}

}
