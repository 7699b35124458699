/*
 * Shows the remove-ads purchase screen. Once the activity exists, it tracks the screen and finds
 * the button container, then starts billing only if GooglePlayBillingService.isAvailable().
 * Billing first asks whether the lifetime remove-ads purchase is owned. If it is, one green
 * ads-removed button is added; if not, the purchasable products are fetched and one buy button is
 * added per product. Every branch records the outcome on FFXStreetStyleApp.getUser_2() and closes
 * the loading dialog that initBilling opened. The helper field is shared by the click handlers and
 * by onDestroy, which unbinds it.
 */
package net.draveza.preferencefragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.dialogs.FFXDialogs;
import net.draveza.fragments.BaseFragment;
import net.draveza.inappbilling.GooglePlayBillingRemoveAds;
import net.draveza.inappbilling.GooglePlayBillingService;
import net.draveza.inappbilling.VerfiyProductOnDravezaTask;
import net.draveza.objects.ApiError;
import net.draveza.objects.GoogleProductItem;
import net.draveza.utils.Device;
import net.draveza.views.Views;

public class PreferenceRemoveAds extends BaseFragment {

	/**
	 * Created only in initBilling, so it stays null when billing is unavailable. Buy buttons only
	 * exist after initBilling, so their click handler can use it directly.
	 */
	private GooglePlayBillingRemoveAds googlePlayBillingRemoveAdsHelper;
	/**
	 * Looked up in initViews before billing starts, so the asynchronous result callbacks have a
	 * container to add buttons into.
	 */
	private LinearLayout buttonContainerLL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_remove_ads, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps the helper field across activity recreation, and onDestroy is
		// not called for a configuration change.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		GoogleAnalyticsTasks.trackScreen("/preferences/removeads", true);

		// Must run before initBilling, because the billing callbacks add buttons to
		// buttonContainerLL.
		initViews();

		if (getActivity() != null && getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle(getResources().getString(R.string.advertisement));
		}

		// When billing is unavailable, no helper is created, no dialog is shown and the container
		// stays empty.
		if (GooglePlayBillingService.isAvailable()) {
			initBilling();
		}

	}

	private void initViews() {
		buttonContainerLL = (LinearLayout) getView().findViewById(R.id.button_container_ll);
	}

	private void initBilling() {
		googlePlayBillingRemoveAdsHelper = new GooglePlayBillingRemoveAds(getActivity());

		// Every callback path below calls stopLoadingDialog, so the dialog closes whichever result
		// arrives.
		FFXDialogs.startLoadingDialog(getActivity());

		googlePlayBillingRemoveAdsHelper.hasPurchasedRemoveAdsLifetime(new GooglePlayBillingRemoveAds.HasRemovedAdsResultListener() {
			@Override
			public void onHasRemovedAdsLifetime(boolean hasRemovedAds) {
				// display the result or the buttons for the in-app purchases
				if (hasRemovedAds) {

					FFXDialogs.stopLoadingDialog();

					// The flag is set before the activity check, so it is recorded even if the
					// fragment has already been detached.
					FFXStreetStyleApp.getUser_2().setRemoveAdsEnabled(true);

					if (getActivity() != null) {
						// Created with empty text because changeButtonStateToPurchase supplies
						// both the label and the click handler.
						Button button = Views.getFFXButton(getActivity(), 240, 48, "", null);

						// The margins and fixed size are set exactly as in addButton, so the
						// owned-state button lines up with product buttons.
						LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) button.getLayoutParams();
						ll.setMargins(0, 0, 0, Device.getDP(10));
						ll.height = Device.getDP(48);
						ll.width = Device.getDP(240);
						button.setLayoutParams(ll);

						changeButtonStateToPurchase(button);

						if (buttonContainerLL != null) {
							buttonContainerLL.addView(button);
						}
					}

				} else {
					// Not owned, so the flag is cleared and products are requested. Both failure
					// callbacks show the same ad-service alert.
					FFXStreetStyleApp.getUser_2().setRemoveAdsEnabled(false);

					googlePlayBillingRemoveAdsHelper.getAvailableProducts(new GooglePlayBillingRemoveAds.AvailableRemoveAdsResultListener() {
						@Override
						public void onServiceNotAvailable() {
							FFXDialogs.stopLoadingDialog();
							showRemoveAdServiceNotAvailable();
						}

						@Override
						public void onDravezaApiError(ApiError error) {
							FFXDialogs.stopLoadingDialog();
							showRemoveAdServiceNotAvailable();
						}

						@Override
						public void onAvailableProducts(ArrayList<GoogleProductItem> products) {
							FFXDialogs.stopLoadingDialog();
							addButtons(products);
						}
					});
				}
			}

			@Override
			public void onGooglePlayConnectionFailed() {
				// A Google Play connection failure and an API error both show the Google Play
				// alert, not the ad-service one.
				FFXDialogs.stopLoadingDialog();
				showGooglePlayServiceNotWorking();
			}

			@Override
			public void onDravezaApiError(ApiError error) {
				FFXDialogs.stopLoadingDialog();
				showGooglePlayServiceNotWorking();
			}
		}, false);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The null check covers the case where billing was never available and initBilling never
		// ran.
		if (googlePlayBillingRemoveAdsHelper != null) {
			googlePlayBillingRemoveAdsHelper.unbindService();
		}
	}

	private void addButtons(final ArrayList<GoogleProductItem> products) {

		// Adds one button per product in the order the helper returned them; an empty list leaves
		// the container empty.
		for (GoogleProductItem theItem : products) {
			addButton(theItem);
		}

	}

	private void addButton(final GoogleProductItem item) {

		// The callbacks are asynchronous, so nothing is added for a null item or once the view or
		// activity has gone.
		if (buttonContainerLL != null && item != null && getActivity() != null) {

			// The label is the description and the price joined by two tabs, for example No ads
			// and 1.99 give No ads\t\t1.99.
			final Button productBtn = Views.getFFXButton(getActivity(), 240, 48, item.getDescription() + "\t\t" + item.getPrice(), null);

			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) productBtn.getLayoutParams();
			ll.setMargins(0, 0, 0, Device.getDP(10));
			ll.height = Device.getDP(48);
			ll.width = Device.getDP(240);
			productBtn.setLayoutParams(ll);

			productBtn.setBackgroundResource(R.drawable.rounded_ffx_transparent);
			productBtn.setTextColor(getResources().getColor(R.color.ffx_pink_native));

			productBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A false return from purchaseProduct shows the ad-service alert straight
					// away; otherwise the outcome arrives through the listener.
					if (googlePlayBillingRemoveAdsHelper.purchaseProduct(item, new GooglePlayBillingService.PurchaseListener() {
						@Override
						public void onPurchaseSuccess(int responseCode, String purchaseData, String dataSignature) {
							// On success, the local flag is set first. The response code, purchase
							// data and signature are then passed to VerfiyProductOnDravezaTask,
							// which is started with a null last argument. Finally the pressed
							// button switches to the purchased state.
							FFXStreetStyleApp.getUser_2().setRemoveAdsEnabled(true);
							GoogleAnalyticsTasks.trackRemovedAds(true);

							VerfiyProductOnDravezaTask task;
							task = new VerfiyProductOnDravezaTask(responseCode, purchaseData, dataSignature, null);
							task.start();

							changeButtonStateToPurchase(productBtn);
						}

						@Override
						public void onPurchaseCanceled() {
							// A cancel only records analytics, and the button stays buyable.
							GoogleAnalyticsTasks.trackRemovedAds(false);
						}
					})) {
						showRemoveAdServiceNotAvailable();
					}
				}
			});

			if (buttonContainerLL != null) {
				buttonContainerLL.addView(productBtn);
			}
		}

	}

	/**
	 * Used both for an already owned purchase and right after a successful one. The button loses
	 * its buy action and instead shows an ad-free toast on click.
	 */
	private void changeButtonStateToPurchase(Button button) {
		if (button != null) {
			button.setBackgroundResource(R.drawable.bounding_box_green);
			button.setTextColor(0xff92c471);
			button.setTypeface(Typeface.DEFAULT_BOLD);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), getResources().getString(R.string.app_is_ad_free), Toast.LENGTH_LONG).show();
					}
				}
			});
			button.setText(getResources().getString(R.string.ads_removed));
		}
	}

	private void showGooglePlayServiceNotWorking() {
		// Both alert helpers do nothing once the fragment is detached, since getActivity() is then
		// null.
		if (getActivity() != null) {
			FFXDialogs.showAlert(getActivity(), getResources().getString(R.string.information),
					getResources().getString(R.string.service_google_play_not_available), false);
		}
	}

	private void showRemoveAdServiceNotAvailable() {
		if (getActivity() != null) {
			FFXDialogs.showAlert(getActivity(), getResources().getString(R.string.information),
					getResources().getString(R.string.service_ffx_not_available), false);
		}
	}
}
