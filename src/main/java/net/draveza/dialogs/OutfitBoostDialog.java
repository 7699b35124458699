/*
 * Presents the purchasable outfit boosts in a dialog and takes each purchase through Google Play
 * billing, server verification and consumption, swapping the dialog's content at every stage.
 * showBoostOptions asks the GooglePlayBillingBoosts helper for products and adds one button per
 * product. A button click starts purchaseProduct. Its success runs VerfiyProductOnDravezaTask, and
 * only a verified purchase whose token is then consumed reaches the OutfitBoostListner. Each show*
 * method empties the content with removeAllViews before adding its own, so whichever callback runs
 * last decides what is visible. handleAndShowUnconsumedBoosts runs the same steps for purchases
 * the caller passes in, but consumes before it verifies.
 */
package net.draveza.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.inappbilling.GooglePlayBillingBoosts;
import net.draveza.inappbilling.GooglePlayBillingService;
import net.draveza.inappbilling.VerfiyProductOnDravezaTask;
import net.draveza.objects.GooglePlayPurchaseData;
import net.draveza.objects.GoogleProductItem;
import net.draveza.utils.Device;
import net.draveza.views.Views;

import org.json.JSONObject;

public class OutfitBoostDialog extends BaseDialog {

	private Context context;
	/**
	 * Serves three jobs: listing the products, starting purchases, and reaching the billing
	 * service that consumes purchase tokens.
	 */
	private GooglePlayBillingBoosts billingBoostsHelper;
	/**
	 * Set only by showBoostOptions, so it is null until then; the purchase callback checks for
	 * null before calling it.
	 */
	private OutfitBoostListner outfitBoostListner;
	/**
	 * Becomes true when the first boost button is added and is never set back to false in this
	 * class.
	 */
	private boolean areBoostOptionsLoaded = false;
	/***
	 * Listener with the result from the billing.
	 */
	public interface OutfitBoostListner {
		/**
		 * Called only after server verification and Google Play consumption have both succeeded.
		 */
		public void onOutfitBoostBought(int responseCode, GooglePlayPurchaseData googlePlayPurchaseData, String signature);
	}
	 
	/**
	 * Basic constructor
	 * 
	 * @param context of the object
	 */
	public OutfitBoostDialog(Context context, GooglePlayBillingBoosts billingBoostsHelper) {
		super(context, 1);
		this.context = context;
		this.billingBoostsHelper = billingBoostsHelper;
	}
	
	/**
	 * Resets the content to the header, the description and a confirm button labelled as cancel.
	 * It runs before loading and again after products arrive, which drops the progress bar.
	 */
	public void initDefaultViews(){
		removeAllViews();
		setTitle(context.getResources().getString(R.string.boost_option_header));
		addText(context.getResources().getString(R.string.boost_option_description));
		setConfirmButtonText(context.getResources().getString(R.string.boost_option_cancel));
		showConfirmButton(true);

	}
	
	public void showBoostOptions(OutfitBoostListner outfitBoostListner){
		this.outfitBoostListner = outfitBoostListner;
		initDefaultViews();
		// The spinner stays until a product callback rebuilds or replaces the content.
		addProgressbar();

		billingBoostsHelper.getAvailableBoostProducts(new GooglePlayBillingBoosts.AvailableBoostProductsListener() {

			@Override
			public void onError() {
				showNoBoostAvailableMessage();
			}

			@Override
			public void onAvailableBoostProducts(ArrayList<GoogleProductItem> gpItems) {
				// A null list and an empty list both end in the no-boost message.
				if (gpItems != null) {
					if (gpItems.size() != 0) {
						initDefaultViews();
						for (GoogleProductItem gpItem : gpItems) {
							addBoostOptionButton(gpItem);
						}	
						addHowItWorks();
					} else {
						showNoBoostAvailableMessage();
					}
				} else {
					showNoBoostAvailableMessage();
				}
			}
		});
		// show runs right after the request is issued, so the dialog is visible with the spinner
		// while products load.
		show();
	}

	public boolean areOutfitBoostAlreadyLoaded(){
		return areBoostOptionsLoaded;
	}
	/**
	 * The label is the description, two tabs and the price, e.g. "Boost\t\t0.99". A null context
	 * or item adds nothing and leaves the loaded flag unchanged.
	 */
	public void addBoostOptionButton(final GoogleProductItem item) {
		if(context!=null&&item!=null){
			areBoostOptionsLoaded = true;
			Button boost = new Button(context);
			boost.setLayoutParams(new LinearLayout.LayoutParams(Device.getDP(220), Device.getDP(48)));
			boost.setBackgroundResource(R.drawable.rounded_ffx_transparent);
			boost.setTextColor(context.getResources().getColor(R.color.ffx_pink_native));
			boost.setText((item.getDescription() + "\t\t" + item.getPrice()));
			boost.setTextSize(14);
			boost.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GoogleAnalyticsTasks.trackOutfitBoost("ClickedOn_"+item.getProductId());
					billingBoostsHelper.purchaseProduct(item, new GooglePlayBillingService.PurchaseListener() {
					
						
						@Override
						public void onPurchaseSuccess(final int responseCode, final String purchaseData, final String dataSignature) {
							
							showVerifyingBoostInProgress();
							// gpPD keeps the signature, the raw data and the response code; its
							// purchase token is what the consume call uses.
							final GooglePlayPurchaseData gpPD = new GooglePlayPurchaseData(purchaseData);
							gpPD.setSignature(dataSignature);
							gpPD.setSignedPurchaseData(purchaseData);
							gpPD.setResponseCode(responseCode);
							
							// The server check comes before consumption. This listener object is
							// also reused by the retry button in
							// showVerifyingBoostConnectionError.
							VerfiyProductOnDravezaTask verifyTask = new VerfiyProductOnDravezaTask(responseCode, purchaseData, dataSignature,
									new VerfiyProductOnDravezaTask.ProductVerificationResultListener() {
										
										@Override
										public void onProductVerificationSuccess(JSONObject response) {
											GoogleAnalyticsTasks.trackOutfitBoost("VerificationSuccess");
											// If consumption returns false, the failure message is
											// shown and the listener is not called.
											if(billingBoostsHelper.getGooglePlayBillingService().consumeProduct(gpPD.getPurchaseToken())){
											GoogleAnalyticsTasks.trackOutfitBoost("ConsumedInGooglePlay");
												
													showVerifyingBoostSuccess();
													if (outfitBoostListner != null) {
														// The listener gets a new object parsed from
														// purchaseData, with the signature passed as a
														// separate argument, rather than gpPD.
														outfitBoostListner.onOutfitBoostBought(responseCode, new GooglePlayPurchaseData(purchaseData),
																dataSignature);
													}
												
												
											}else{
											showPurchaseFinallyProcessedFailed();
											}
										}

										@Override
										public void onProdcutVerficationFailed() {
											GoogleAnalyticsTasks.trackOutfitBoost("VerificationFailed");
											// Passing this lets a successful retry land back in
											// onProductVerificationSuccess above, with the same
											// consume step.
											showVerifyingBoostConnectionError(responseCode, purchaseData, dataSignature, this);
										}
									});
							verifyTask.start();
						}

						@Override
						public void onPurchaseCanceled() {
							// Only brings back the confirm button; the boost buttons stay in
							// place.
							showConfirmButton(true);
						}
					});					
				}
			});
			addChildView(boost);
		}
		
	}
	
	/**
	 * Tapping the text opens a separate BaseDialog with a description and an image; this dialog's
	 * content is left as it is.
	 */
	private void addHowItWorks(){
		TextView howItWorks = Views.getFFXNormalTextView(context, 0, 0, context.getResources().getString(R.string.boost_option_how_it_works), null);
		howItWorks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoogleAnalyticsTasks.trackOutfitBoost("ClickedOnHowItWorks");
				BaseDialog howItWorksDialog = new BaseDialog(context, 1, context.getResources().getString(R.string.boost_option_how_it_works));
				howItWorksDialog.setConfirmButtonText(context.getResources().getString(R.string.ok));

				howItWorksDialog.addText(context.getResources().getString(R.string.boost_how_it_works_description));
				ImageView howItWorksImage = new ImageView(context);
				howItWorksImage.setImageResource(R.drawable.boost_outfit_how_it_works);
				howItWorksImage.setPadding(0, Device.getDP(25), 0, Device.getDP(25));
				howItWorksDialog.addChildView(howItWorksImage);
				
				
				howItWorksDialog.show();


			}
		});
		
		addChildView(howItWorks );
	} 
	
	/**
	 * The confirm button's visibility is not touched here. It stays visible from initDefaultViews,
	 * now labelled OK.
	 */
	private void showNoBoostAvailableMessage(){
		
		setTitle(context.getResources().getString(R.string.information));
		removeAllViews();
		addText(context.getResources().getString(R.string.boost_option_error));
		setConfirmButtonText(context.getResources().getString(R.string.ok));
	}
	
	/**
	 * Calls show again, so the result is displayed even if it arrives after the dialog was hidden.
	 */
	private void showVerifyingBoostSuccess(){
		if (context != null) {
			setTitle(context.getResources().getString(R.string.boost_verifying_success_header));
			removeAllViews();
			ImageView boostIcon = new ImageView(context);
			boostIcon.setImageResource(R.drawable.icon_boost_active);
			addChildView(boostIcon);
			addText(context.getResources().getString(R.string.boost_verifying_success_description));
			setConfirmButtonText(context.getResources().getString(R.string.ok));
			showConfirmButton(true);
			show();
		}
	}
	
	/**
	 * Hides the confirm button, so the dialog has no confirm button while a verification task is
	 * running.
	 */
	private void showVerifyingBoostInProgress(){
		removeAllViews();
		setTitle(context.getResources().getString(R.string.boost_verifying_header));
		addChildView(new ProgressBar(context));
		showConfirmButton(false);
	
		
	}
	
	/**
	 * The retry button starts the verification again with the same purchase arguments and the same
	 * listener. It is added only when context is non-null.
	 */
	private void showVerifyingBoostConnectionError(final int responseCode, final String purchaseData, final String dataSignature,
			final VerfiyProductOnDravezaTask.ProductVerificationResultListener productVerificationResultListener){

		removeAllViews();
		setTitle(context.getResources().getString(R.string.boost_verifying_error_header));
		addText(context.getResources().getString(R.string.boost_verifying_error_description1));
		if (context != null) {
			Button tryAgain = Views.getFFXButton(context, 220, 40, context.getResources().getString(R.string.boost_verifying_error_try_again), null);
			tryAgain.setLayoutParams(new LinearLayout.LayoutParams(Device.getDP(220), Device.getDP(48)));
			tryAgain.setBackgroundResource(R.drawable.rounded_ffx_transparent);
			tryAgain.setTextColor(context.getResources().getColor(R.color.ffx_pink_native));
			tryAgain.setTextSize(14);
			tryAgain.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showVerifyingBoostInProgress();
					VerfiyProductOnDravezaTask verifyTask = new VerfiyProductOnDravezaTask(responseCode, purchaseData, dataSignature,
							productVerificationResultListener);
					verifyTask.start();
					
				}
			});
			addChildView(tryAgain);
		}
		addText(context.getResources().getString(R.string.boost_verifying_error_description2));
		setConfirmButtonText(context.getResources().getString(R.string.ok));
		showConfirmButton(true);
	}
	
	/**
	 * Reached from the unconsumed-boost flow after a verification succeeds.
	 */
	private void showPurchaseFinallyProcessed(){
		removeAllViews();
		setTitle(context.getResources().getString(R.string.information));
		addText(context.getResources().getString(R.string.boost_outstanding_process_success));
		setConfirmButtonText(context.getResources().getString(R.string.ok));
		showConfirmButton(true);
	}

	private void showPurchaseFinallyProcessedFailed(){
		removeAllViews();
		setTitle(context.getResources().getString(R.string.information));
		addText(context.getResources().getString(R.string.boost_outstanding_process_failed));
		setConfirmButtonText(context.getResources().getString(R.string.ok));
		showConfirmButton(true);
	}
	
	public void handleAndShowUnconsumedBoosts(ArrayList<GooglePlayPurchaseData> remainingUnconsumedBoostsPDs,
			final GooglePlayBillingBoosts.RemainingBoostsResultListener remainingBoostsResultListener){
		removeAllViews();
		setTitle(context.getResources().getString(R.string.information));
		addText(context.getResources().getString(R.string.boost_outstanding_process));
		addProgressbar();
		addText(context.getResources().getString(R.string.wait_please));
		showConfirmButton(false);
		show();
		// A null list, a null helper or an empty list goes straight to the failure message.
		if(remainingUnconsumedBoostsPDs!=null&&billingBoostsHelper!=null&&remainingUnconsumedBoostsPDs.size()>0){
			for (final GooglePlayPurchaseData gpPD : remainingUnconsumedBoostsPDs) {
				// Here consumption comes before verification. An item whose consume call returns
				// false is skipped without starting a task or changing the view.
				if(billingBoostsHelper.getGooglePlayBillingService().consumeProduct(gpPD.getPurchaseToken())){
					VerfiyProductOnDravezaTask verifyTask = new VerfiyProductOnDravezaTask(gpPD.getResponseCode(), gpPD.getSignedPurchaseData(), gpPD.getSignature(),
							new VerfiyProductOnDravezaTask.ProductVerificationResultListener() {
								
								@Override
								public void onProductVerificationSuccess(JSONObject response) {
									GoogleAnalyticsTasks.trackOutfitBoost("VerificationSuccess");
								
								showPurchaseFinallyProcessed();
								if(billingBoostsHelper!=null){
									// After each success, the remaining boosts are queried again
									// and the result goes to the caller's listener.
									billingBoostsHelper.getRemainingOutfitBoosts(remainingBoostsResultListener);
								}
								}

								@Override
								public void onProdcutVerficationFailed() {
									GoogleAnalyticsTasks.trackOutfitBoost("VerificationFailed");
								showPurchaseFinallyProcessedFailed();
								}
							});
					verifyTask.start();
				}
			}
		}else{
			showPurchaseFinallyProcessedFailed();

		}
	}
	
	/**
	 * Used by both loading flows to show a spinner below the existing content.
	 */
	public void addProgressbar(){
		addChildView(new ProgressBar(context));
	}
	
}
