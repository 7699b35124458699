/*
 * Shows an app-slider ad as a web page inside this WebView, which stays hidden until an ad loads.
 * requestAds checks the publisher key, builds the request data and validates the view's layout
 * size for the slider type. A valid placement starts a RetrieveAdTask whose completion calls
 * showAdvertisement; a too-small or wrongly proportioned one shows an explanatory dialog instead.
 * showAdvertisement resizes the view to the validated size, installs a WebViewClient that keeps
 * browsing on the slider page and routes tracking links to click tracking, then loads the ad's
 * click URL with JavaScript enabled. Results reach the listener through provideCallback.
 */
package com.syromex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syromex.apps.android.core.baseutils.ResourceUtils;
import com.syromex.apps.android.core.baseutils.logging.Logger;
import com.syromex.sdk.api.IMotilityAdvertisementListener;
import com.syromex.sdk.api.IMotilitySliderView;
import com.syromex.sdk.data.Advertisement;
import com.syromex.sdk.data.MotilityPlacementValidation;
import com.syromex.sdk.data.MotilityServiceAccessType;
import com.syromex.sdk.data.UserData;
import com.syromex.sdk.tasks.RetrieveAdTask;
import com.syromex.sdk.tasks.TriggerClickTracking;
import com.syromex.sdk.utils.AdvertisementManager;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Implementation of IMotilitySliderView, which handles all calls to SyroMex SDK.
 */
public class MotilitySliderView extends WebView implements IMotilitySliderView {

    private static final String TAG = MotilitySliderView.class.getSimpleName();

	/**
	 * Null until initialize is called; until then outcomes are only logged.
	 */
	private IMotilityAdvertisementListener callbackListener;

    private List<NameValuePair> customFields;

	/**
	 * Holds the latest retrieval task; each valid request replaces it.
	 */
	private RetrieveAdTask retrieveAdTask;

	private UserData userdata;

	private boolean testmode = false;

	public MotilitySliderView(Context context) {
		super(context);
		// Every constructor starts the view hidden, so an empty slider takes no layout space;
		// showAdvertisement makes it visible.
		this.setVisibility(View.GONE);
	}

	public MotilitySliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setVisibility(View.GONE);
	}
	
	public MotilitySliderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setVisibility(View.GONE);
	}

	public MotilitySliderView(final Context context, final AttributeSet attrs,
			final int defStyle, final boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		this.setVisibility(View.GONE);
	}

	/**
	 * Each call builds a new request list holding only APPSLIDER; the values from the setters are
	 * read at call time.
	 */
	@Override
	public void requestAds(List<String> keywords, String pageIdentifier) {
		final StringBuilder commonLoggingData = new StringBuilder("Motility - Advertisement Request for AppSlider");

        final String publisherIdMetaData = ResourceUtils.readMetaData(getContext(), "com.syromex.sdk.publisher_api_key");
		if(TextUtils.isEmpty(publisherIdMetaData)){
			Logger.e(TAG, "Motility - PublisherId not configured - missing value for meta-data \"com.syromex.sdk.publisher_api_key\"");
			provideCallback(false);
			return;
		}

        List<MotilityServiceAccessType> requestAdTypes = new ArrayList<MotilityServiceAccessType>();
        requestAdTypes.add(MotilityServiceAccessType.APPSLIDER);
		final List<NameValuePair> list = AdvertisementManager.createRequestData(keywords, requestAdTypes, pageIdentifier, userdata, testmode, publisherIdMetaData, getContext(), customFields);
		try {
            final List<NameValuePair> requestAdData = list;
			commonLoggingData.append(requestAdData);
			// Validation reads the view's layout params, so the view must already be in a layout
			// when this is called.
			final MotilityPlacementValidation validation = AdvertisementManager.validateView(getContext(), this.getLayoutParams().width, this.getLayoutParams().height, MotilityServiceAccessType.APPSLIDER);

			// A failed size check sends no request and makes no listener callback. The dialog
			// appears only when the context is an Activity, and any exception from showing it is
			// swallowed.
			if(validation.isToSmall() || validation.isWrongRatio()) {
				commonLoggingData.append(" was not send to SyroMex Service, because MotilitySliderView has wrong size ("+validation.toString()+").");
				if(getContext() instanceof Activity) {
					final AlertDialog.Builder dialog = FragmentBuilder.createAlertDialog( (Activity) getContext());
					dialog.setTitle("MotilitySliderView - wrong usage:");
					final StringBuilder message = new StringBuilder("A valid MotilitySliderView must use a valid ratio, minimum 1:5. Please check your placement. (");

                    message.append(" minimum Target Resolution is: ");
                    // The message gives height before width, both taken from the validation's dp
                    // values.
                    message.append(validation.getDpHeight());
                    message.append("pt x ");
                    message.append(validation.getDpWidth());
                    message.append("pt");

					message.append(").");
					dialog.setMessage(message.toString());
					dialog.setIcon(android.R.drawable.ic_dialog_info);
					dialog.setCancelable(true);
					try {
						dialog.create().show();
					} catch (final Exception e) {}
				}
			} else {
				// Passing the validation lets showAdvertisement resize the view to the validated
				// pixel size.
				createAdvertisement(requestAdData, validation);
				commonLoggingData.append(" was send to SyroMex Service.");
			}
		} catch (final MalformedURLException e) {
			commonLoggingData.append(" was not send to SyroMex Service.");
			provideCallback(false);
		}

		if (testmode && !Logger.isLocalLoggingEnabled()) {
			Logger.startLogging();
		}
		Logger.i(TAG, commonLoggingData.toString());
        if(testmode && (TextUtils.isEmpty(pageIdentifier) || !pageIdentifier.equals("Motility-TestApp-Debugmode"))){
            Logger.stopLogging();
        }
	}

	/**
	 * Creates a new retrieveAdTask and saves references to the retrieved advertisement.
	 * @param params - List of required key value pairs (supplied to the SyroMex webservice) for ad request.
     * @param validation - of ad validation to resize view to fit receival ad
	 * @throws MalformedURLException will be thrown if ad can not be loaded in context of system resources or ad result is not usable
	 */
	private void createAdvertisement(final List<NameValuePair> params, final MotilityPlacementValidation validation) throws MalformedURLException {
		retrieveAdTask = new RetrieveAdTask(){
			@Override
			protected void onPostExecute(final Drawable result) {
				super.onPostExecute(result);
				showAdvertisement(getRetrievedAd(), validation);
			}
		};
		final NameValuePair[] array = new NameValuePair[params.size()];
		retrieveAdTask.execute(params.toArray(array));
	}

	/**
	 * Show advertisement to user.
	 * @param retrievedAd - to show to user
	 * @param res - of ad validation to resize view to fit receival ad or null without resizing
	 */
	private void showAdvertisement(final Advertisement retrievedAd, final MotilityPlacementValidation res) {
		// The ad must be an APPSLIDER with a non-empty click URL, since that URL is what gets
		// loaded; anything else reports failure and the view stays hidden.
		if (retrievedAd != null && retrievedAd.getAdvertisementType() != null && MotilityServiceAccessType.APPSLIDER.equals(retrievedAd.getAdvertisementType()) && !TextUtils.isEmpty(retrievedAd.getClickUrl())) {
			if(res != null) {
				final int oldWidth = this.getLayoutParams().width;
				final int oldHeight = this.getLayoutParams().height;

				if(oldWidth != res.getPxWidth() || oldHeight != res.getPxHeight()) {
					Logger.i(TAG, "Motility - resize motility slider placement to ("+res.getPxHeight()+" : "+res.getPxWidth()+").");
					this.getLayoutParams().width = res.getPxWidth();
					this.getLayoutParams().height = res.getPxHeight();
					this.requestLayout();
				}
			}

			// Each shown ad gets a new client, which resets appSliderIsShown to false.
			this.setWebViewClient(new WebViewClient(){

                // ensures by redirects only the for App Slider displayed advertisement should be browsed
                private boolean appSliderIsShown = false;

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view,
                        final String url) {
                    // Once the slider page has loaded, URLs without mot/appslider are stopped and,
                    // unless they contain mot/turl, blocked. mot/turl URLs go to click tracking
                    // and are not loaded here, while other mot/appslider URLs load normally.
                    // Example: a URL with mot/turl but no mot/appslider stops loading, falls
                    // through to the tracking branch and returns true.
                    if(appSliderIsShown) {
                        if(!url.contains("mot/appslider")) {
                            view.stopLoading();
                            if(!url.contains("mot/turl")) {
                                return true;
                            }
                        }
                        if(url.contains("mot/turl")) {
                            Logger.d(TAG, "Motility - browse appslider wallad target and open in new activity");

                            // The tracking task runs on the link; on completion, the redirect URL
                            // it resolved is opened outside the WebView through
                            // triggerClickIntent.
                            final TriggerClickTracking task = new TriggerClickTracking() {
                                @Override
                                protected void onPostExecute(final String result) {
                                    super.onPostExecute(result);
                                    AdvertisementManager.triggerClickIntent(getRedirectUrl(), MotilitySliderView.this.getContext());
                                }
                            };
                            task.execute(url);
                            return true;
                        }
                    } else if(!url.contains("mot/turl") && url.contains("mot/appslider")){
                        appSliderIsShown = true;
                    }
                    Logger.d(TAG, "Motility - browse appslider advertisement without override");
                    return false;
                }
            });
			this.setVisibility(View.VISIBLE);
			// JavaScript is turned on just before loading, so the slider page runs with scripts
			// enabled.
			this.getSettings().setJavaScriptEnabled(true);
			this.loadUrl(retrievedAd.getClickUrl());

			// Success is reported once loading has started, not when the page finishes.
			provideCallback(true);
		} else {
			Logger.e(TAG, "Motility - no advertisement found");
			provideCallback(false);
		}
	}

	@Override
	public void initialize(IMotilityAdvertisementListener callbackListener) {
		this.callbackListener = callbackListener;
	}

	@Override
	public void initializeUserData(UserData userdata) {
		this.userdata = userdata;
	}

	@Override
	public void enableTestMode() {
		testmode = true;
	}

    @Override
    public void setCustomFields(List<NameValuePair> customFields) {
        this.customFields = customFields;
    }

    /**
     * Forwards the outcome to the listener, or only logs it when none is set.
     */
    private void provideCallback(final boolean succeed) {
        if (callbackListener != null) {
            // Trigger callback for application if set callbackListener
            if (succeed) {
                callbackListener.onAdLoaded();
            } else {
                callbackListener.onAdFailed();
            }
        } else {
            String s = (succeed ? "onAdLoaded" : "onAdFailed");
            Logger.i(TAG, "Motility - IMotilityAdvertisementListener is not initialized, no callbacks (" +s+") usable.");
        }
    }
}
