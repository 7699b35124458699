/*
 * Shows the global feed filter as a custom layout instead of preference XML: a region switch with
 * a country code field, and three gender radio buttons. onActivityCreated first calls initViews,
 * which finds the views and pre-fills them from the current user's country and from shared
 * preferences. Only then does it call initViewListeners, so the initial setChecked calls fire no
 * listener and write nothing back. After that, each listener writes its change straight to shared
 * preferences under UseRegionFilter or UsedGenderFilter, or to the user's country.
 */
package net.draveza.preferencefragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.helper.FFXSharedPreferences;
import net.draveza.helper.StringHelper;

public class PreferenceGlobalFilter extends PreferenceFragment {

	private TextView mLocationDescriptionTV;
	private EditText mCountryCodeET;
	private Switch mLocationSwitch;
	private RadioButton mGenderMaleRB;
	private RadioButton mGenderFemaleRB;
	private RadioButton mGenderBothRB;

	/**
	 * These are the values stored under UsedGenderFilter. initViews treats any other stored number
	 * as both.
	 */
	public static final int GENDER_FILTER_BOTH = 0;
	public static final int GENDER_FILTER_MALE = 1;
	public static final int GENDER_FILTER_FEMALE = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.preference_fragment_global_filter, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ActionBar ab = this.getActivity().getActionBar();

		if (ab != null) {
			ab.setTitle("Global Filter");
		}

		initViews();
		initViewListeners();
	}

	private void initViews() {

		mLocationDescriptionTV = (TextView) getView().findViewById(
				R.id.language_description_tv);
		mLocationSwitch = (Switch) getView().findViewById(
				R.id.language_filter_switch);
		mGenderMaleRB = (RadioButton) getView().findViewById(
				R.id.gender_male_rb);
		mGenderFemaleRB = (RadioButton) getView().findViewById(
				R.id.gender_female_rb);
		mGenderBothRB = (RadioButton) getView().findViewById(R.id.gender_both_rb);
		mCountryCodeET = (EditText) getView().findViewById(R.id.country_code_et);

		// Display country in text underneath
		if (mLocationDescriptionTV != null
				&& !StringHelper.isNullOrEmpty(FFXStreetStyleApp.getUser_2()
						.getCountry())) {
			// Only the country part of this locale matters, because its name is rendered in the
			// device's default language. For example, DE on an English device gives Germany, and
			// the label gets [Germany] appended.
			Locale locale = new Locale("en", FFXStreetStyleApp.getUser_2()
					.getCountry());
			String countryName = locale.getDisplayCountry(Locale.getDefault());
			if (countryName != null && !countryName.isEmpty()) {
				mLocationDescriptionTV.setText(mLocationDescriptionTV.getText()
						.toString() + " [" + countryName + "]");

				// The country code field is filled only when a display name was found, and the
				// cursor is placed at the end of the code.
				if (mCountryCodeET != null) {
					mCountryCodeET.setText(FFXStreetStyleApp.getUser_2().getCountry());
					mCountryCodeET.setSelection(FFXStreetStyleApp.getUser_2()
							.getCountry().length());
				}
			}
		}

		// Set the current value of the location switch
		if (mLocationSwitch != null) {
			mLocationSwitch.setChecked(FFXSharedPreferences.getBoolean(
					"UseRegionFilter", false));
		}

		// Local number of selected gender filter
		int selectedGenderFilter = FFXSharedPreferences
				.getInt("UsedGenderFilter");

		// Set the current value of the gender filter
		switch (selectedGenderFilter) {
		case GENDER_FILTER_BOTH:
			if (mGenderBothRB != null) {
				mGenderBothRB.setChecked(true);
			}
			break;
		case GENDER_FILTER_MALE:
			if (mGenderMaleRB != null) {
				mGenderMaleRB.setChecked(true);
			}
			break;
		case GENDER_FILTER_FEMALE:
			if (mGenderFemaleRB != null) {
				mGenderFemaleRB.setChecked(true);
			}
			break;
		// An unrecognized stored number falls back to selecting both, the same as
		// GENDER_FILTER_BOTH.
		default:
			if (mGenderBothRB != null) {
				mGenderBothRB.setChecked(true);
			}
			break;
		}
	}

	private void initViewListeners() {
		if (mLocationSwitch != null) {
			mLocationSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Toggling the switch also copies the typed country code to the user,
							// but only when the field is non-empty. An empty field leaves the
							// stored country unchanged.
							FFXSharedPreferences.saveBoolean("UseRegionFilter",
									isChecked);

							if (mCountryCodeET != null) {
								String cc = mCountryCodeET.getText().toString();
								if (!StringHelper.isNullOrEmpty(cc)) {
									FFXStreetStyleApp.getUser_2().setCountry(cc);
								}
							}
						}
					});
		}

		if (mGenderBothRB != null) {
			mGenderBothRB
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Only the checked event writes a value. When the selection moves
							// between buttons, the unchecked call from the old button therefore
							// cannot overwrite the new value.
							if (isChecked) {
								FFXSharedPreferences.saveInt("UsedGenderFilter",
										GENDER_FILTER_BOTH);
							}
						}
					});
		}

		if (mGenderMaleRB != null) {
			mGenderMaleRB
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								FFXSharedPreferences.saveInt("UsedGenderFilter",
										GENDER_FILTER_MALE);
							}
						}
					});
		}

		if (mGenderFemaleRB != null) {
			mGenderFemaleRB
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								FFXSharedPreferences.saveInt("UsedGenderFilter",
										GENDER_FILTER_FEMALE);
							}
						}
					});
		}

		if (mCountryCodeET != null) {
			mCountryCodeET
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Typed codes reach the user only on an editor action or a switch
							// toggle. Text edited without either of these is not stored.
							if (mCountryCodeET != null) {
								String cc = mCountryCodeET.getText().toString();
								if (!StringHelper.isNullOrEmpty(cc)) {
									FFXStreetStyleApp.getUser_2().setCountry(cc);
								}
							}

							// Returning false leaves the action unconsumed, so the keyboard's
							// default handling of it still happens.
							return false;
						}
					});
		}
	}

}
