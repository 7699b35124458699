/*
 * Screen for tagging clothing items on a photo and uploading it as a new outfit, or editing an
 * outfit passed in as JSON, with a title, description, gender, location, optional Facebook sharing
 * and an optional paid boost. onActivityCreated wires views and listeners, reads the arguments
 * (which decide between new-upload and edit mode through mOnlyOutfitUpdate), starts the boost
 * lookup and, for new uploads, fetches the device location. The upload button validates input and
 * starts uploadOutfitTask, which copies the UI state into mOutfit and posts it. On success it
 * either leaves the screen or, when a boost was chosen, chains activateBoostTask, which then
 * closes the shared progress dialog and leaves.
 */
package net.draveza.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.dialogs.LocationDialog;
import net.draveza.dialogs.OutfitBoostDialog;
import net.draveza.dialogs.OutfitDescriptionDialog;
import net.draveza.helper.FacebookHelper;
import net.draveza.helper.LocationHelper;
import net.draveza.helper.StringHelper;
import net.draveza.inappbilling.GooglePlayBillingBoosts;
import net.draveza.inappbilling.GooglePlayBillingService;
import net.draveza.objects.ApiError;
import net.draveza.objects.GooglePlayPurchaseData;
import net.draveza.objects.Location;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.Outfit;
import net.draveza.objects.OutfitItem;
import net.draveza.thirdparty.ExternalBitmapFactory;
import net.draveza.thirdparty.ProgressiveEntity;
import net.draveza.utils.Device;
import net.draveza.views.UploadOutfitView;
import net.draveza.views.Views;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecation warnings are suppressed for the whole class because it uses ProgressDialog and the
 * theme-less Resources.getDrawable and getColor calls.
 */
@SuppressWarnings("deprecation")
public class UploadOutfit extends BaseFragment {

	/**
	 * Kept only so onDestroy can unbind the drawables of the whole view tree.
	 */
	private RelativeLayout mContainerRL;
	
	/**
	 * On large tablets this comes from the layout in initViews; on phones it is taken from the
	 * action view in onCreateOptionsMenu, so it can be null until the menu exists, and
	 * getOutfitTitle then returns null.
	 */
	private EditText mOutfitTitleET;
	/**
	 * Found only on large tablets; on phones the description is held by mOutfitDescriptionDialog
	 * instead.
	 */
	private EditText mOutfitDescriptionET;
	private TextView mTabOnOutfitHintTV;

	/**
	 * Holds the photo and the tagged items; its tag count decides whether an upload may start.
	 */
	private UploadOutfitView mOutfitImageUOV;

	private ImageView mOutfitLocationIV;
	private TextView mOutfitLocationTV;
	private ImageView mOutfitShareFacebookIV;

	private ImageView mGenderFemaleIV;
	private ImageView mGenderMaleIV;
	/**
	 * These codes are only compared inside this class; the upload sends "male" for GENDER_MALE and
	 * "female" for any other value.
	 */
	private final int GENDER_MALE = 0;
	private final int GENDER_FEMALE = 1;
	private int mOutfitGender = GENDER_FEMALE; // Default is female
	
	private FacebookHelper mFacebookHelper;
	/**
	 * Set by the FacebookHelper callbacks; once true, a tap on the share icon only toggles sharing
	 * without asking the helper again.
	 */
	private boolean mConnectedWithFacebook = false;
	/**
	 * When true the upload sends the share value "public,facebook"; otherwise it sends null.
	 */
	private boolean mShareOutfitWithFacebook = false;
	
	/**
	 * Becomes true when an ObjectOutfit argument parses; in this mode no image bytes are sent, no
	 * device location is fetched, and edit toasts and analytics are used.
	 */
	private boolean mOnlyOutfitUpdate = false;
	/**
	 * Filled from the device for new uploads, from the stored city and country when editing, or
	 * from the location dialog; when null the upload clears city and country code.
	 */
	private Location mOutfitLocation;

	private LocationDialog mOutfitLocationDialog;
	private OutfitDescriptionDialog mOutfitDescriptionDialog;
	private ProgressDialog mUploadProgressDialog;
	
	private ImageView mOutfitBoostIV; 
	private OutfitBoostDialog mOutfitBoostDialog;

	private GooglePlayBillingBoosts mBoostBillingHelper;
	/**
	 * mIsBoostAvailable means a boost can be used without buying one; mUseBoostThisTime decides
	 * whether activateBoostTask follows the upload. Every call that turns the latter on comes
	 * after setting mIsBoostAvailable to true.
	 */
	private boolean mIsBoostAvailable = false;
	private boolean mUseBoostThisTime = false; 
	
	/**
	 * Starts empty for a new upload and is replaced by the parsed argument when editing;
	 * doInBackground fills it, onResult updates it from the response, and activateBoostTask reads
	 * its id.
	 */
	private Outfit mOutfit = new Outfit();
	private TextView mOutfitUploadTV;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_upload_outfit, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mOutfit, the flags and the request objects across
		// configuration changes; the options menu is needed because on phones the title field
		// lives in it.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: listeners need the views found first, and analyseArguments writes the
		// argument data into those views.
		initViews();
		initViewListeners();
		analyseArguments(getArguments());
		
		// When billing is missing the boost icon is hidden; when present its visibility is left as
		// the layout sets it and the remaining-boost lookup begins.
		if (GooglePlayBillingService.isAvailable())
			initOutfitBoosts();
		else
			showOutfitBoost(false);

		// Edit mode restores the location from the outfit's city and country in analyseArguments
		// instead, so the device position is only taken for new uploads. The first result is
		// passed to getLocationInfoFromLatLong, whose result replaces it.
		if (!mOnlyOutfitUpdate) {
			mOutfitLocation = LocationHelper.getLatLongOfDevice();
			mOutfitLocation = LocationHelper.getLocationInfoFromLatLong(mOutfitLocation);
		}
		
		GoogleAnalyticsTasks.trackScreen("/upload/outfit", true);
	}
	
	private void initViews() {
		mContainerRL = (RelativeLayout)getView().findViewById(R.id.root_rl);
		mOutfitImageUOV = (UploadOutfitView)getView().findViewById(R.id.image_uov);
		mOutfitLocationIV = (ImageView)getView().findViewById(R.id.locationIV);
		mOutfitShareFacebookIV = (ImageView)getView().findViewById(R.id.shareFacebookBtn);
		mGenderFemaleIV = (ImageView)getView().findViewById(R.id.gender_female_iv);
		mGenderMaleIV = (ImageView)getView().findViewById(R.id.gender_male_iv);
		mOutfitUploadTV = (TextView)getView().findViewById(R.id.uploadTV);
		mTabOnOutfitHintTV = (TextView)getView().findViewById(R.id.tapOnImageTV);
		mOutfitBoostIV = (ImageView)getView().findViewById(R.id.boost_iv);

		// Title, description and location text fields exist only in the large-tablet layout; on
		// phones these references stay null here.
		if (Device.isLargeTablet()) {
			mOutfitTitleET = (EditText)getView().findViewById(R.id.uploadOutfitTitleET);
			mOutfitDescriptionET = (EditText)getView().findViewById(R.id.outfitDescriptionET);
			mOutfitLocationTV = (TextView)getView().findViewById(R.id.locationTV);
		}
		
		// Clearing the reference makes the share listener setup and setShareWithFacebook skip the
		// button, so mShareOutfitWithFacebook stays false.
		if (!FFXStreetStyleApp.isFacebookEnabled() && mOutfitShareFacebookIV != null) {
			mOutfitShareFacebookIV.setVisibility(View.GONE);
			mOutfitShareFacebookIV = null;
		}
	}

	private void initViewListeners() {
		if (mOutfitImageUOV != null) {
			mOutfitImageUOV.setItemChangeListener(new UploadOutfitView.ItemChangeListener() {
				@Override
				public void onItemChange(int itemCount) {
					// The hint is shown only while no item is tagged, and readiness is checked
					// again after every change.
					if (itemCount > 0)
						showTabOnOutfitHint(false);
					else
						showTabOnOutfitHint(true);

					checkIfReadyToUpload();
				}
			});
		}

		// On tablets the title watcher is attached here; on phones it is attached when the menu is
		// created.
		if (mOutfitTitleET != null)
			mOutfitTitleET.addTextChangedListener(outfitTitleTextWatcher);

		if (mOutfitLocationIV != null) {
			mOutfitLocationIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is built once, with the location current at the first tap, and
					// reused for later taps.
					if (mOutfitLocationDialog == null) {
						mOutfitLocationDialog = new LocationDialog(getActivity(), mOutfitLocation);
						mOutfitLocationDialog.setOnLocationListener(new LocationDialog.OnLocationListener() {
							@Override
							public void onLocationSet(net.draveza.objects.Location location) {
								mOutfitLocation = location;
								setLocationTextOnUI();
							}
						});
					}
					
					mOutfitLocationDialog.show();
				}
			});
		}
		
		if (mOutfitLocationTV != null) {
			mOutfitLocationTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text view reuses the icon's click handler so both open the same dialog.
					if (mOutfitLocationIV != null)
						mOutfitLocationIV.performClick();
				}
			});
		}

		if (mOutfitShareFacebookIV != null) {
			mOutfitShareFacebookIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Once connected, each tap flips sharing. Otherwise the helper first checks
					// for an existing link; if that fails it tries to connect, and a second
					// failure turns sharing off and shows an alert.
					if (mConnectedWithFacebook) {
						setShareWithFacebook(mShareOutfitWithFacebook ? false : true);
					} else {
						if (mFacebookHelper == null)
							mFacebookHelper = new FacebookHelper();
						
						mFacebookHelper.checkFacebookConnectionToDraveza(new FacebookHelper.ResultListener() {
							@Override
							public void onSuccess() {
								mConnectedWithFacebook = true;
								setShareWithFacebook(true);
							}
							@Override
							public void onFailed(ApiError error) {
								mConnectedWithFacebook = false;
								mFacebookHelper.connectFacebookWithDraveza(getActivity(), new FacebookHelper.ResultListener() {
									@Override
									public void onSuccess() {
										mConnectedWithFacebook = true;
										setShareWithFacebook(true);
									}
									@Override
									public void onFailed(ApiError error) {
										mConnectedWithFacebook = false;
										setShareWithFacebook(false);
										FFXDialogs.showAlert(getActivity(), getResources().getString(R.string.information), "Sorry, sharing with Facebook not possible. \n\nIf you are using this facebook account already for another Draveza login, you can not use this option.", false);
									}
								}, true);
							}
						}, true);
					}
				}
			});
		}

		// On phones only the active gender icon is visible, so tapping it switches to the other gender
		if (mGenderFemaleIV != null) {
			mGenderFemaleIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Device.isLargeTablet()) {
						setGender(GENDER_MALE);
					} else {
						setGender(GENDER_FEMALE);
					}
				}
			});
		}
		
		if (mGenderMaleIV != null) {
			mGenderMaleIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Device.isLargeTablet()) {
						setGender(GENDER_FEMALE);
					} else {
						setGender(GENDER_MALE);
					}
				}
			});
		}
		
		if (mOutfitUploadTV != null) {
			mOutfitUploadTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!FFXStreetStyleApp.getUser_2().isLoggedIn()) {
						FFXDialogs.showNotAuthenticatedDialog(getActivity());
					} else {
						// Checks run in order login, title, tags; the title and tag rules match
						// checkIfReadyToUpload, which only recolours the button and does not block
						// taps.
						if (getOutfitTitle() == null || getOutfitTitle().length() <= 0) {
							showToast(R.string.enter_title);
						} else {
							if (mOutfitImageUOV != null && mOutfitImageUOV.getTagCount() <= 0)
								showToast(R.string.tap_add_items);
							else
								uploadOutfitTask.start();
						}
					}
				}
			});
		}
		
		if (mOutfitBoostIV != null) {
			mOutfitBoostIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Four cases: boost available and selected deselects it; available and not
					// selected selects it; nothing available and no dialog yet builds the dialog
					// and loads purchase options; otherwise the existing dialog is shown,
					// reloading its options when they are not loaded.
					if (mIsBoostAvailable && mUseBoostThisTime) {
						setBoostActive(false, true);
					} else if (mIsBoostAvailable && !mUseBoostThisTime) {
						setBoostActive(true, true);
					} else if (mOutfitBoostDialog == null){
						mOutfitBoostDialog = new OutfitBoostDialog(getActivity(), mBoostBillingHelper);
						mOutfitBoostDialog.showBoostOptions(outfitBoostListner);
						GoogleAnalyticsTasks.trackOutfitBoost("OpenedBoostOptions");
					} else {
						if (mOutfitBoostDialog.areOutfitBoostAlreadyLoaded())
							mOutfitBoostDialog.show();
						else {
							GoogleAnalyticsTasks.trackOutfitBoost("OpenedBoostOptions");
							mOutfitBoostDialog.showBoostOptions(outfitBoostListner);
						}
					}	
				}
			});
		}
	}
	
	/**
	 * Does nothing, including leaving mUseBoostThisTime unchanged, when the boost icon is missing;
	 * the toast is shown only for taps by the user.
	 */
	private void setBoostActive(boolean active, boolean showToast) {
		if (mOutfitBoostIV != null) {
			if (active) {
				mOutfitBoostIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_boost_active));
				mUseBoostThisTime = true;
				if (showToast)
					Toast.makeText(getActivity(), getResources().getString(R.string.boost_verifying_success_header), Toast.LENGTH_SHORT).show();
			} else {
				mOutfitBoostIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_boost_inactive));
				mUseBoostThisTime = false;
				if (showToast)
					Toast.makeText(getActivity(), getResources().getString(R.string.boost_use_nexttime), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The helper is unbound in onDestroy; the remaining-boost count is delivered to
	 * remainingBoostsResultListener.
	 */
	private void initOutfitBoosts() {
		mBoostBillingHelper = new GooglePlayBillingBoosts(getActivity());
		mBoostBillingHelper.getRemainingOutfitBoosts(remainingBoostsResultListener);
	}
	
	/**
	 * A fresh purchase makes a boost available and selects it without a toast.
	 */
	private OutfitBoostDialog.OutfitBoostListner outfitBoostListner = new OutfitBoostDialog.OutfitBoostListner() {
		@Override
		public void onOutfitBoostBought(int responseCode, GooglePlayPurchaseData purchaseData, String signature) {
			GoogleAnalyticsTasks.trackOutfitBoost("Bought_"+purchaseData.getProductId());
			mIsBoostAvailable = true;
			setBoostActive(true, false);
		}
	};
	
	private GooglePlayBillingBoosts.RemainingBoostsResultListener remainingBoostsResultListener = new GooglePlayBillingBoosts.RemainingBoostsResultListener() {
		@Override
		public void onRemainingBoosts(int remainingBoosts) {
			// A positive count selects a boost at once; zero or less asks for unconsumed
			// purchases, whose handling reports back here, so this check can run again.
			if (remainingBoosts > 0) {
				mIsBoostAvailable = true;
				setBoostActive(true, false);
			} else {
				mBoostBillingHelper.getUnconsumedBoosts(unconsumeBoostsResultListener);
			}
		}
		
		@Override
		public void onError(ApiError error) {
			FFXDialogs.showAlert(getActivity(), "Information", "We couldn't find out if there is at least one Boost left for you at the moment.\n\nYou can buy an additional Boost, upload your outfit without a Boost or try it later by visiting this screen again.", false);
		}
	};
	
	private GooglePlayBillingBoosts.UnconsumeBoostsResultListener unconsumeBoostsResultListener = new GooglePlayBillingBoosts.UnconsumeBoostsResultListener() {
		@Override
		public void onUnconsumedBoosts(ArrayList<GooglePlayPurchaseData> unconsumedPurchases) {
			// A null or empty list changes nothing, so the boost stays unavailable and a tap opens
			// the purchase options.
			if (unconsumedPurchases != null && unconsumedPurchases.size() > 0) {
				if (mOutfitBoostDialog != null) {
					mOutfitBoostDialog.handleAndShowUnconsumedBoosts(unconsumedPurchases, remainingBoostsResultListener);
				} else {
					mOutfitBoostDialog = new OutfitBoostDialog(getActivity(), mBoostBillingHelper);
					mOutfitBoostDialog.handleAndShowUnconsumedBoosts(unconsumedPurchases, remainingBoostsResultListener);	
				}
			}
		}
		@Override
		public void onError() {
			FFXDialogs.showAlert(getActivity(), "Information", "Could not find out if consumed boosts are left", false);
		}
	};
	
	private FFXAsyncRequest uploadOutfitTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
		@Override
		public void before() {
			showUploadProgressDialog(true);
		}

		@Override
		public JSONObject doInBackground() {
			JSONObject response = null;

			try {
				// Each item is sent positioned at its tag point with width and height 0.
				ArrayList<OutfitItem> outfitItems = mOutfitImageUOV.getOutfitItems();
				if (outfitItems != null) {
					for (OutfitItem item : outfitItems) {
						if (item != null) {
							item.setTopLeftCorner(item.getTagPoint());
							item.setWidth(0);
							item.setHeight(0);
						}
					}
				}

				mOutfit.setItems(outfitItems);
				// On phones the title field is the one from the options menu. The description
				// comes from the tablet field if present, else from the dialog; with neither,
				// mOutfit keeps the description it already had.
				if (mOutfitTitleET != null)
					mOutfit.setName(mOutfitTitleET.getText().toString().trim());

				if (mOutfitDescriptionET != null)
					mOutfit.setDescription(mOutfitDescriptionET.getText().toString().trim());
				else if (mOutfitDescriptionDialog != null)
					mOutfit.setDescription(mOutfitDescriptionDialog.getDescription());

				byte[] outfitBytes = null;
				ByteArrayOutputStream bos = null;
				// Only new uploads send the photo, as JPEG at quality 75; in edit mode outfitBytes
				// stays null.
				if (!mOnlyOutfitUpdate) {
					bos = new ByteArrayOutputStream();
					mOutfitImageUOV.getBitmap().compress(Bitmap.CompressFormat.JPEG, 75, bos);
					outfitBytes = bos.toByteArray();
				} 
				
				String share = null;
				if (mShareOutfitWithFacebook)
					share = "public,facebook";
				
				String gender;
				if (mOutfitGender == GENDER_MALE)
					gender = "male";
				else 
					gender = "female";

				// City and country code follow mOutfitLocation, and a null location clears both.
				if (mOutfitLocation != null) {
					mOutfit.setCity(mOutfitLocation.getCity());
					mOutfit.setCountryCode(mOutfitLocation.getCountryCode());
				} else {
					mOutfit.setCity(null);
					mOutfit.setCountryCode(null);
				}
				
				response = FFXApiRequests.uploadOutfit(outfitBytes, 
													   mOutfit, 
													   gender, 
													   share, 
													   new ProgressiveEntity.ProgressListener() {
														@Override
														public void transferred(long num, HttpEntity entity) {
															// Example: 600000 of 1000000 bytes gives 60; 990000
															// gives 99, which is capped at 95, so the bar stays
															// below 100 while the server response is awaited.
															int percent = (int)(((float)num / entity.getContentLength()) * 100);
															if (percent > 94)
																percent = 95;
															setUploadProgressDialogValue(percent); 
														}
													   });
				
				// The stream exists only for new uploads, hence the null check.
				if (bos != null)
					bos.close();
			} catch (Exception e) {}

			return response;
		}

		@Override
		public void after() {}

		@Override
		public void onResult(JSONObject json) {
			// Updating mOutfit from the response gives it the id that activateBoostTask sends.
			mOutfit.create(json);
			
			if (mOnlyOutfitUpdate) {
				GoogleAnalyticsTasks.trackEditOutfit(mOutfit.getId());
				try {
					// The response's "items" object is walked key by key and each entry is parsed
					// through ObjectFactory and create; if the key is missing, getJSONObject
					// throws JSONException and the loop is skipped.
					JSONObject itemsObject = json.getJSONObject("items");
					if (itemsObject != null) {
						Iterator<?> tempItems = itemsObject.keys();
						while (tempItems.hasNext()) {
							String key = tempItems.next().toString();
							OutfitItem item = ObjectFactory.getOutfitItem(itemsObject.getJSONObject(key));
							item.create(itemsObject.getJSONObject(key));
						}
					}
				} catch (JSONException e) {}
				
				// With a boost chosen the success toast is left to activateBoostTask, so only one
				// toast appears.
				if (!mUseBoostThisTime)
					showToast(R.string.outfit_edit_success);
			} else {
				// The user's outfit count is raised by one only for new uploads, not edits.
				FFXStreetStyleApp.getUser_2().setNumOutfits(FFXStreetStyleApp.getUser_2().getNumOutfits() + 1);
				GoogleAnalyticsTasks.trackOutfitUpload(true);
				
				if (!mUseBoostThisTime)
					showToast(R.string.successful_upload);
			}
			
			// With a boost the progress dialog stays open and the screen stays until
			// activateBoostTask finishes; otherwise the dialog closes here and the screen is left
			// through onBackPressed.
			if (mUseBoostThisTime) {
				// We need a new request for setting the boost.
				if (activateBoostTask != null)
					activateBoostTask.start();
			} else {
				showUploadProgressDialog(false);
				if (getActivity() != null)
					getActivity().onBackPressed();
			}
		}

		@Override
		public void onError(ApiError error) {
			// The dialog closes but the screen stays, so the user can try again; the failure event
			// is tracked only for new uploads.
			showToast(R.string.general_error);
			if (!mOnlyOutfitUpdate)
				GoogleAnalyticsTasks.trackOutfitUpload(false);
		
			showUploadProgressDialog(false);
		}
	});

	/**
	 * This request is only done if a Boost was selected during the upload of an outfit or the edit
	 * of an existing one.
	 */
	private FFXAsyncRequest activateBoostTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
		@Override
		public void before() {}

		@Override
		public JSONObject doInBackground() {
			// Uses the id that uploadOutfitTask.onResult set on mOutfit.
			return FFXApiRequests.activateBoostForOutfit(mOutfit.getId());
		}

		@Override
		public void after() {

		}

		@Override
		public void onResult(JSONObject json) {
			// Shows the success toast that uploadOutfitTask held back.
			if (mOnlyOutfitUpdate)
				showToast(R.string.outfit_edit_success);
			else
				showToast(R.string.successful_upload);
			
			showUploadProgressDialog(false);
			if (getActivity() != null)
				getActivity().onBackPressed();
		}

		@Override
		public void onError(ApiError error) {
			// Inform the user but still proceed
			if (getActivity() != null) {
				// The upload itself already succeeded, so the message depends only on the mode and
				// the screen is left anyway.
				if (mOnlyOutfitUpdate)
					Toast.makeText(getActivity(), "Your outfit was edit successfully but due to an error your boost couldn't be used for this outfit.", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getActivity(), "Your outfit was uploaded but due to an error your boost couldn't be used for this outfit.", Toast.LENGTH_LONG).show();
			}
			
			// The screen is left before the dialog closes; both happen whatever the error was.
			if (getActivity() != null)
				getActivity().onBackPressed();
			
			showUploadProgressDialog(false);
		}
	});

	/**
	 * Shows an empty text when there is no location or it has no formatted string.
	 */
	private void setLocationTextOnUI() {
		if (mOutfitLocationTV != null) {
			if (mOutfitLocation != null && mOutfitLocation.getFormattedLocationString() != null)
				mOutfitLocationTV.setText(mOutfitLocation.getFormattedLocationString());
			else
				mOutfitLocationTV.setText("");
		}
	}
	
	/**
	 * A toast appears only when sharing is turned on; nothing happens at all when the button was
	 * removed because Facebook is disabled.
	 */
	private void setShareWithFacebook(boolean active) {
		if (mOutfitShareFacebookIV != null) {	
			if (active) {
				mShareOutfitWithFacebook = true;
				mOutfitShareFacebookIV.setImageResource(R.drawable.ic_facebook_active);
				Toast.makeText(getActivity(), getResources().getString(R.string.share_choosetext) + " " + getResources().getString(R.string.share_facebook), Toast.LENGTH_SHORT).show();
			} else {
				mShareOutfitWithFacebook = false;
				mOutfitShareFacebookIV.setImageResource(R.drawable.ic_facebook);
			}
		}
	}
	
	/**
	 * Any value other than the two codes falls back to female; a toast is shown on every call,
	 * even when the gender does not change.
	 */
	private void setGender(int gender) {
		switch (gender) {
			case GENDER_MALE:
				mOutfitGender = gender;
				setGenderMale(true);
				setGenderFemale(false);
				
				if (getActivity() != null)
					Toast.makeText(getActivity(), getResources().getString(R.string.outfit_shows_male_content), Toast.LENGTH_LONG).show();
				
				break;
			case GENDER_FEMALE:
				mOutfitGender = gender;
				setGenderMale(false);
				setGenderFemale(true);
			
				if (getActivity() != null)
					Toast.makeText(getActivity(), getResources().getString(R.string.outfit_shows_female_content), Toast.LENGTH_LONG).show();
			
				break;
			default:
				mOutfitGender = GENDER_FEMALE;
				setGenderMale(false);
				setGenderFemale(true);
				
				if (getActivity() != null)
					Toast.makeText(getActivity(), getResources().getString(R.string.outfit_shows_female_content), Toast.LENGTH_LONG).show();
				
				break;
			}
	}
	
	/**
	 * The inactive icon is drawn at half opacity; on phones it is also made INVISIBLE, keeping its
	 * space, so only the active icon shows.
	 */
	private void setGenderMale(boolean active) {
		if (mGenderMaleIV != null) {
			if (active) {
				mGenderMaleIV.setImageResource(R.drawable.ic_male_active);
				mGenderMaleIV.setAlpha((float) 1.0);		
				mGenderMaleIV.setVisibility(View.VISIBLE);
			} else {
				mGenderMaleIV.setImageResource(R.drawable.ic_male_inactive);
				mGenderMaleIV.setAlpha((float) 0.5);		
				if (!Device.isLargeTablet())
					mGenderMaleIV.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Same rules as setGenderMale, for the female icon.
	 */
	private void setGenderFemale(boolean active) {
		if (mGenderFemaleIV != null) {
			if (active) {
				mGenderFemaleIV.setImageResource(R.drawable.ic_female_active);
				mGenderFemaleIV.setAlpha((float) 1.0);		
				mGenderFemaleIV.setVisibility(View.VISIBLE);
			} else {
				mGenderFemaleIV.setImageResource(R.drawable.ic_female_inactive);
				mGenderFemaleIV.setAlpha((float) 0.5);		
				if (!Device.isLargeTablet())
					mGenderFemaleIV.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Built once; it cannot be cancelled by the user, so the back key cannot hide it during an
	 * upload, and its bar runs from 0 to 100.
	 */
	private void initUploadProgressDialog() {
		if (mUploadProgressDialog == null) {
			mUploadProgressDialog = new ProgressDialog(getActivity());
			mUploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mUploadProgressDialog.setMessage(getResources().getString(R.string.uploading_to_ffx));
			mUploadProgressDialog.setCancelable(false);
			mUploadProgressDialog.setProgress(0);
		}
	}
	
	/**
	 * Creates the dialog on first use; closing uses cancel and keeps the object for reuse.
	 */
	private void showUploadProgressDialog(boolean show) {
		if (mUploadProgressDialog == null)
			initUploadProgressDialog();
		
		if (show)
			mUploadProgressDialog.show();
		else
			mUploadProgressDialog.cancel();
	}

	/**
	 * Clamps the value into 0..100, so -5 becomes 0 and 120 becomes 100.
	 */
	private void setUploadProgressDialogValue(int value) {
		if (mUploadProgressDialog == null)
			initUploadProgressDialog();
		
		if (value < 0) value = 0;
		if (value > 100) value = 100;
		
		mUploadProgressDialog.setProgress(value);
	}

	private void showTabOnOutfitHint(boolean show) {
		if (mTabOnOutfitHintTV != null) {
			if (show)
				mTabOnOutfitHintTV.setVisibility(View.VISIBLE);
			else 
				mTabOnOutfitHintTV.setVisibility(View.GONE);
		}
	}
	
	/**
	 * On large tablets the surrounding boost_rl layout is shown or hidden together with the icon.
	 */
	private void showOutfitBoost(boolean show) {
		if (show && mOutfitBoostIV != null) {
			mOutfitBoostIV.setVisibility(View.VISIBLE);
		} else if (!show && mOutfitBoostIV != null) {
			mOutfitBoostIV.setVisibility(View.GONE);
		}
		
		if (Device.isLargeTablet()) {
			RelativeLayout boostRL = (RelativeLayout)getView().findViewById(R.id.boost_rl);
			if (show && boostRL != null) {
				boostRL.setVisibility(View.VISIBLE);
			} else if (!show && boostRL != null) {
				boostRL.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Ready means a non-empty trimmed title and at least one tag; a missing image view counts as
	 * not ready. Only the button's text colour changes.
	 */
	private void checkIfReadyToUpload() {
		if (mOutfitUploadTV != null) {
			boolean allValid = true;

			if (getOutfitTitle() == null || getOutfitTitle().length() <= 0)
				allValid = false;

			if (mOutfitImageUOV != null) {
				if (mOutfitImageUOV.getTagCount() <= 0)
					allValid = false;
			} else {
				allValid = false;
			}
			
			if (allValid)
				mOutfitUploadTV.setTextColor(getResources().getColor(R.color.ffx_black_selector));
			else 
				mOutfitUploadTV.setTextColor(getResources().getColor(R.color.black_ffx_selector));
		}
	}
	
	/**
	 * Trimmed, so a title of only spaces counts as empty.
	 */
	private String getOutfitTitle() {
		return mOutfitTitleET == null ? null : mOutfitTitleET.getText().toString().trim(); 
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// On phones the title field, its clear button and the description button live in the
		// action view of the title menu item. If mOutfit already has a name it is refilled with
		// the cursor at the end, and the notifications item is hidden on this screen.
		if (!Device.isLargeTablet()) {
			inflater.inflate(R.menu.upload_outfit, menu);
			mOutfitTitleET = (EditText)menu.findItem(R.id.menu_outfit_title).getActionView().findViewById(R.id.outfitTitleET);
			ImageView deleteInputIV = (ImageView)menu.findItem(R.id.menu_outfit_title).getActionView().findViewById(R.id.deleteOutfitTitleBtn);
			ImageView editOutfitDescriptionIV = (ImageView)menu.findItem(R.id.menu_outfit_title).getActionView().findViewById(R.id.outfit_description_iv);

			if (mOutfitTitleET != null) {
				mOutfitTitleET.addTextChangedListener(outfitTitleTextWatcher);
				if (mOutfit.getName() != null) {
					mOutfitTitleET.setText(mOutfit.getName());
					mOutfitTitleET.setSelection(mOutfit.getName().length());
				}
			}
			
			if (deleteInputIV != null) {
				deleteInputIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOutfitTitleET != null)
							mOutfitTitleET.setText("");
					}
				});
			}
			
			if (editOutfitDescriptionIV != null) {
				editOutfitDescriptionIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOutfitDescriptionDialog == null)
							mOutfitDescriptionDialog = new OutfitDescriptionDialog(getActivity());
						
						mOutfitDescriptionDialog.show();
					}
				});
			}
			
			MenuItem notificationMI = menu.findItem(R.id.menu_item_notifications);
			if (notificationMI != null)
				notificationMI.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}


	/**
	 * Uses the image URI if given, else the outfit id, else the fragment tag, prefixed with the
	 * class name; an outfit with id 42 and no URI yields "net.draveza.fragments.UploadOutfit42".
	 */
	@Override
	public String getFragmentIdentifier() {
		String identifier = null;
		
		Uri imageUri = getImageUri(getArguments());
		if (imageUri != null) {
			identifier = imageUri.toString();
		} else {
			Outfit outfit = getOutfit(getArguments());
			if (outfit != null)
				identifier = outfit.getId()+"";
		}
		
		if (identifier == null)
			identifier = getTag();
		
		return this.getClass().getName() + identifier;
	}
	
	/**
	 * Returns null when there are no arguments or no "ImageUri" key.
	 */
	private Uri getImageUri(Bundle args) {
		Uri imageUri = null;
		
		if (args != null) {
			if (args.containsKey("ImageUri")) {
				imageUri = Uri.parse(args.getString("ImageUri"));
			}
		}
		
		return imageUri;
	}
	
	/**
	 * Returns null when the key is absent or its JSON fails to parse.
	 */
	private Outfit getOutfit(Bundle args) {
		Outfit outfit = null;
		
		if (args != null) {
			if (args.containsKey("ObjectOutfit")) {
				try {
					outfit = ObjectFactory.getOutfit(new JSONObject(getArguments().getString("ObjectOutfit")));
				} catch (JSONException e) {}
			}
		}
		
		return outfit;
	}
	
	/**
	 * Both keys may be present; the picked image is loaded first, then the outfit data. For an
	 * outfit its items are placed, its image is loaded from its standard URL and rotation is
	 * disabled.
	 */
	private void analyseArguments(Bundle args) {
		if (args != null) {
			if (args.containsKey("ImageUri") && mOutfitImageUOV != null) {
				Uri temp = Uri.parse(args.getString("ImageUri"));
				if (temp != null && getActivity() != null) {
					ExternalBitmapFactory bitmapFactory = new ExternalBitmapFactory(temp,
																					getActivity().getContentResolver());
					try {
						Bitmap userSelectedBitmap = bitmapFactory.getBitmap();
						if (userSelectedBitmap != null)
							mOutfitImageUOV.setNewBitmap(userSelectedBitmap);
					} catch (IOException e) {}
				}
			}
			
			if (args.containsKey("ObjectOutfit")) {
				try {
					mOutfit = ObjectFactory.getOutfit(new JSONObject(getArguments().getString("ObjectOutfit")));
					if (mOutfit != null) {
						mOnlyOutfitUpdate = true;
						
						showTabOnOutfitHint(false);
						
						if (mOutfitImageUOV != null) {
							mOutfitImageUOV.setItems(mOutfit.getItems());
							mOutfitImageUOV.loadOutfit(mOutfit.getImageStandardURL());
							mOutfitImageUOV.enableImageRotation(false);
						}
							
						// The description goes into the tablet field when it exists, otherwise
						// into a dialog created here so the phone's description button shows it.
						if (mOutfitDescriptionET != null && mOutfit.getDescription() != null) {
							mOutfitDescriptionET.setText(mOutfit.getDescription());
						} else if (mOutfit.getDescription() != null){
							if (mOutfitDescriptionDialog == null)
								mOutfitDescriptionDialog = new OutfitDescriptionDialog(getActivity());
							
							mOutfitDescriptionDialog.setDescription(mOutfit.getDescription());
						}
						
						if (mOutfitUploadTV != null)
							mOutfitUploadTV.setText(getResources().getString(R.string.edit));
						
						checkIfReadyToUpload();
						
						// With city "Berlin" and country "DE" the query is " Berlin DE"; it is
						// geocoded asynchronously, and the result replaces mOutfitLocation when it
						// arrives.
						String locationString = "";
						if (!StringHelper.isNullOrEmpty(mOutfit.getCity())) locationString += " "+mOutfit.getCity();
						if (!StringHelper.isNullOrEmpty(mOutfit.getCountryCode())) locationString += " "+mOutfit.getCountryCode();
						if (!StringHelper.isNullOrEmpty(locationString.trim())) {
							LocationHelper.getLocationInfoFromAddress(locationString, new LocationHelper.RequestListener() {
								@Override
								public void onResult(Location location) {
									mOutfitLocation = location;
									if (mOutfitLocationTV != null)
										setLocationTextOnUI();
								}
							});
						}
		
					}
				} catch (JSONException e) {}
			}
		}
	}

	/**
	 * Rechecks readiness on every text change so the button colour follows the title.
	 */
	private TextWatcher outfitTitleTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkIfReadyToUpload();
		}
	};
	
	/**
	 * Skipped when detached or finishing, since request callbacks can arrive after the screen is
	 * left.
	 */
	private void showToast(int id) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();	
		}
	}
	
	/**
	 * Unbinds billing, cancels every dialog and drops the view references; the view checks
	 * elsewhere then make late callbacks do nothing with the views.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mBoostBillingHelper != null)
			mBoostBillingHelper.unbindService();
		
		if (mOutfitDescriptionDialog != null) {
			mOutfitDescriptionDialog.cancel();
			mOutfitDescriptionDialog = null;
		}
		
		if (mOutfitLocationDialog != null) {
			mOutfitLocationDialog.cancel();
			mOutfitLocationDialog = null;
		}

		if (mUploadProgressDialog != null) {
			mUploadProgressDialog.cancel();
			mUploadProgressDialog = null;
		}
		
		if (mOutfitBoostDialog != null) {
			mOutfitBoostDialog.cancel();
			mOutfitBoostDialog = null;
		}
		
		Views.unbindDrawables(mContainerRL);
		mContainerRL = null;
		mOutfitImageUOV = null;
		mOutfitTitleET = null;
		mOutfitLocationIV = null;
		mOutfitShareFacebookIV = null;
		mGenderFemaleIV = null;
		mGenderMaleIV = null;
		mOutfitBoostIV = null;
		mOutfitUploadTV = null;
		mOutfitLocationTV = null;
		mOutfitDescriptionET = null;
		mTabOnOutfitHintTV = null;
	}
}
