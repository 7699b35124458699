/*
 * Builds the account settings screen from the preference_account XML and routes clicks on its
 * entries. onCreate loads the XML. onActivityCreated, which the fragment lifecycle runs
 * afterwards, then looks up six entries by key and registers this fragment as their click
 * listener. onPreferenceClick matches the clicked entry by identity against the stored fields and
 * logs an analytics event. It then either opens an account-related URL through
 * FFXDialogs.showWebView or restarts the Start activity with a logout flag.
 */
package net.draveza.preferencefragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import net.draveza.R;
import net.draveza.activities.Start;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiUrls;
import net.draveza.dialogs.FFXDialogs;

public class PreferenceAccount extends PreferenceFragment implements
		Preference.OnPreferenceClickListener {

	private Preference mTermsOfUse;
	private Preference mPrivacy;
	private Preference mChangeUsername;
	private Preference mChangePassword;
	private Preference mChangeAccount;
	private Preference mLogout;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// update title
		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle(
					getResources()
							.getString(R.string.prefs_header_my_account));
		}

		// Each lookup is cast to PreferenceScreen, so the XML entry with this key must be of that
		// type or the cast throws. A key absent from the XML yields null, and that entry simply
		// gets no listener.
		mTermsOfUse = (PreferenceScreen) findPreference("terms_of_service");
		if (mTermsOfUse != null) {
			mTermsOfUse.setOnPreferenceClickListener(this);
		}

		mPrivacy = (PreferenceScreen) findPreference("privacy_agreement");
		if (mPrivacy != null) {
			mPrivacy.setOnPreferenceClickListener(this);
		}

		mChangeUsername = (PreferenceScreen) findPreference("change_username");
		if (mChangeUsername != null) {
			mChangeUsername.setOnPreferenceClickListener(this);
		}

		mChangePassword = (PreferenceScreen) findPreference("change_password");
		if (mChangePassword != null) {
			mChangePassword.setOnPreferenceClickListener(this);
		}

		mChangeAccount = (PreferenceScreen) findPreference("change_account");
		if (mChangeAccount != null) {
			mChangeAccount.setOnPreferenceClickListener(this);
		}

		mLogout = (PreferenceScreen) findPreference("logout");
		if (mLogout != null) {
			mLogout.setOnPreferenceClickListener(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference_account);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Checking the field for null first means an entry missing from the XML can never match,
		// even if the argument were null.
		if (mTermsOfUse != null && preference == mTermsOfUse) {
			// terms of service
			GoogleAnalyticsTasks.trackPreferences("TermsOfUse", null);
			FFXDialogs.showWebView(FFXApiUrls.getTermsOfServiceUrl(),
					getActivity());
		}

		if (mPrivacy != null && preference == mPrivacy) {
			// privacy agreement
			GoogleAnalyticsTasks.trackPreferences("Privacy", null);
			FFXDialogs.showWebView(
					getResources().getString(R.string.settings_privacy_url),
					getActivity());
		}

		if (mChangeUsername != null && preference == mChangeUsername) {
			// change username
			GoogleAnalyticsTasks.trackPreferences("ChangeUsername", null);
			FFXDialogs.showWebView(FFXApiUrls.getChangeUsernameUrl(),
					getActivity());
			// The toast is shown right after the web view is requested and warns that the change
			// made there may require logging in again. The password and account branches show the
			// same warning.
			Toast.makeText(
					getActivity(),
					getActivity().getResources().getString(
							R.string.changes_may_need_relogin),
					Toast.LENGTH_LONG).show();
		}

		if (mChangePassword != null && preference == mChangePassword) {
			// change password
			GoogleAnalyticsTasks.trackPreferences("ChangePassword", null);
			FFXDialogs.showWebView(FFXApiUrls.getChangePasswordUrl(),
					getActivity());
			Toast.makeText(
					getActivity(),
					getActivity().getResources().getString(
							R.string.changes_may_need_relogin),
					Toast.LENGTH_LONG).show();
		}

		if (mChangeAccount != null && preference == mChangeAccount) {
			// user account
			GoogleAnalyticsTasks.trackPreferences("UserAccount", null);
			FFXDialogs.showWebView(FFXApiUrls.getAccountUrl(), getActivity());
			Toast.makeText(
					getActivity(),
					getActivity().getResources().getString(
							R.string.changes_may_need_relogin),
					Toast.LENGTH_LONG).show();
		}

		if (mLogout != null && preference == mLogout) {
			// logout
			GoogleAnalyticsTasks.trackPreferences("Logout", null);
			// An explicit intent to Start carrying the boolean extra Logout set to true. This
			// fragment clears no session state itself; it only passes the flag along.
			Intent intent = new Intent();
			intent.setClass(getActivity(), Start.class);
			intent.putExtra("Logout", true);
			startActivity(intent);
		}

		// Returning false reports the click as unhandled, so the preference's own default click
		// behaviour still runs after whichever branch matched.
		return false;
	}

}
