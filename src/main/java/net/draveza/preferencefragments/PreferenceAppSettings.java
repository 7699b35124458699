/*
 * Builds the app settings screen from the preference_app XML and fills in its dynamic parts in
 * onActivityCreated. These are a read-only app version summary, the Infonline tracking checkbox
 * synced from the current user, and an API source list. That list is kept only for users whose id
 * is among KeysAndIds.getDevIds() and is removed from the screen for everyone else. Clicking the
 * tracking checkbox starts or ends the IOLSession and saves the choice, while clicking the privacy
 * entry opens a scrollable dialog.
 */
package net.draveza.preferencefragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.infonline.lib.IOLSession;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiCore;
import net.draveza.data.KeysAndIds;
import net.draveza.dialogs.BaseDialog;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.utils.Device;

public class PreferenceAppSettings extends PreferenceFragment implements
		Preference.OnPreferenceClickListener {

	private Preference mInfonlineTracking;
	private Preference mInfonlinePrivacy;
	private ListPreference mAppVersion;
	private ListPreference mApiSource;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// update title
		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle(
					getResources().getString(R.string.prefs_header_app_summary));
		}

		// The cast checks the XML type here even though the field is declared as Preference. The
		// casts made at click time rely on it.
		mInfonlineTracking = (CheckBoxPreference) findPreference("infonline");
		mInfonlinePrivacy = findPreference("infonline_privacy");
		mAppVersion = (ListPreference) findPreference("appversion");
		mApiSource = (ListPreference) findPreference("apisource");

		if (mAppVersion != null) {
			// Disabled so the entry only displays the version. For example, versionName 2.1 with
			// versionCode 35 gives the summary 2.1 (Build 35), and a failed package lookup shows
			// -.
			mAppVersion.setEnabled(false);
			try {
				PackageInfo pInfo = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0);
				mAppVersion.setSummary(pInfo.versionName + " (Build "
						+ pInfo.versionCode + ")");
			} catch (PackageManager.NameNotFoundException e) {
				mAppVersion.setSummary("-");
			}
		}

		if (mInfonlineTracking != null) {
			CheckBoxPreference mTogglePref = (CheckBoxPreference) mInfonlineTracking;
			// The initial checked state comes from the user object, not from the shared preference
			// written on click.
			mTogglePref
					.setChecked(FFXStreetStyleApp.getUser_2().hasInfonlineTrackingEnabled());
			mInfonlineTracking.setOnPreferenceClickListener(this);
		}

		if (mInfonlinePrivacy != null) {
			mInfonlinePrivacy.setOnPreferenceClickListener(this);
		}

		if (mApiSource != null) {
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			boolean isAllowed = false;

			// The id is an Integer compared through intValue, so a null id must be caught first. A
			// user without an id loses the API source entry.
			if (FFXStreetStyleApp.getUser_2().getId() != null) {
				for (Integer id : KeysAndIds.getDevIds()) {
					if (id.intValue() == FFXStreetStyleApp.getUser_2().getId().intValue()) {

						CharSequence[] entries = { "Dev Server", "Live Server" };
						CharSequence[] entryValues = { "1", "2" };
						mApiSource.setEntries(entries);
						mApiSource.setEntryValues(entryValues);

						// The list value mirrors the current API path: index 0 (value 1) for the
						// dev path, and index 1 (value 2) for anything else.
						if (FFXApiCore.getApiPath() == FFXApiCore.API_PATH_DEV) {
							mApiSource.setValueIndex(0);
						} else {
							mApiSource.setValueIndex(1);
						}

						mApiSource
								.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
									@Override
									public boolean onPreferenceChange(
											Preference preference, Object newValue) {
										boolean result = true;
										// Only 1 and 2 switch the path. Any other value returns
										// false, which rejects the change, so the list keeps its
										// old value.
										if (newValue.toString().equals("1")) {
											FFXApiCore
													.setApiPath(FFXApiCore.API_PATH_DEV);
										} else if (newValue.toString().equals(
												"2")) {
											FFXApiCore
													.setApiPath(FFXApiCore.API_PATH_LIVE);
										} else {
											result = false;
										}
										return result;
									}
								});

						isAllowed = true;
						break;
					}
				}
				// The loop breaks on the first matching dev id, so isAllowed is still false here
				// only when no id matched.
				if (!isAllowed) {
					preferenceScreen.removePreference(mApiSource);
				}
			} else {
				preferenceScreen.removePreference(mApiSource);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_app);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (mInfonlineTracking != null && preference == mInfonlineTracking) {
			// infolineTracking
			boolean tracked = ((CheckBoxPreference) mInfonlineTracking)
					.isChecked();
			if (tracked) {
				GoogleAnalyticsTasks.trackPreferences("InfonlineTracking",
						"enabled");

				// start the infonline session
				IOLSession.startSession();
			} else {
				GoogleAnalyticsTasks.trackPreferences("InfonlineTracking",
						"disabled");

				// terminate the infonline session
				IOLSession.terminateSession();
			}

			// save user's decision to the preferences
			FFXSharedPreferences.saveBoolean("InfolineTracking", tracked);
		} else if (mInfonlinePrivacy != null && preference == mInfonlinePrivacy) {
			// show popup with privacy details
			BaseDialog infonlinePrivacyDialog = new BaseDialog(getActivity(), 1);

			// The long policy text goes in a full-width ScrollView whose height is fixed by
			// Device.getDP(300). The text scrolls inside the dialog instead of stretching it.
			ScrollView scrollView = new ScrollView(getActivity());
			TextView textView = new TextView(getActivity());

			infonlinePrivacyDialog.setTitle(getResources().getString(
					R.string.infonline_privacy_policy_title));
			textView.setTextColor(Color.LTGRAY);
			textView.setText(getResources().getString(
					R.string.infonline_privacy_policy_content));

			scrollView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, Device.getDP(300)));
			scrollView.addView(textView);

			infonlinePrivacyDialog.addChildView(scrollView);
			infonlinePrivacyDialog.show();

			GoogleAnalyticsTasks.trackPreferences("InfonlineTracking",
					"privacy");
		}
		return false;
	}

}
