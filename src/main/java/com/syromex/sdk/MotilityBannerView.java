/*
 * Shows a small banner ad in an ImageView, either once or refreshed every 30 seconds. The setters
 * store the listener, user data, custom fields and test flag, and requestAd reads them when it
 * builds the request data. A RetrieveAdTask fetches the ad, and its completion hands the result to
 * showAdvertisement, which either fills this view or passes other ad types to FragmentBuilder.
 * Outcomes reach the listener as onAdLoaded or onAdFailed through provideCallback. For rotation, a
 * Timer task posts requestAd to a Handler created on the calling thread, and detaching from the
 * window cancels that task.
 */
package com.syromex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.syromex.apps.android.core.baseutils.ResourceUtils;
import com.syromex.apps.android.core.baseutils.logging.Logger;
import com.syromex.sdk.api.IMotilityAdvertisementListener;
import com.syromex.sdk.api.IMotilityBannerView;
import com.syromex.sdk.data.Advertisement;
import com.syromex.sdk.data.MotilityException;
import com.syromex.sdk.data.MotilityPlacementValidation;
import com.syromex.sdk.data.MotilityServiceAccessType;
import com.syromex.sdk.data.UserData;
import com.syromex.sdk.tasks.RetrieveAdTask;
import com.syromex.sdk.tasks.TriggerClickTracking;
import com.syromex.sdk.utils.AdvertisementManager;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;

/**
 * Implementation of IMotilityBannerView and IMotilityConfiguration, which handles all calls to SyroMex SDK.
 */
public class MotilityBannerView extends ImageView implements IMotilityBannerView {

    private static final String TAG = MotilityBannerView.class.getSimpleName();

    /**
     * Receives onAdLoaded or onAdFailed; it stays null until initialize is called, and until then
     * outcomes are only logged.
     */
    private IMotilityAdvertisementListener callbackListener;

    /**
     * Extra request pairs passed into every request; they are read at request time, so
     * setCustomFields also affects later rotation ticks.
     */
    private List<NameValuePair> customFields;

    /**
     * Holds the most recently started retrieval task; each request replaces it.
     */
    private RetrieveAdTask retrieveAdTask;

    private UserData userdata;

    private boolean testmode = false;

    private List<String> keywords;

    private String pageIdentifier;

    /**
     * Ad types for rotating requests; requestRotatingBanners fills it once and every timer tick
     * reuses it.
     */
    private List<MotilityServiceAccessType> adTypes = new ArrayList<MotilityServiceAccessType>();
    /**
     * Set to this when rotation starts, so the timer task can check isShown and skip ticks while
     * the banner is hidden.
     */
    private MotilityBannerView view;
    /**
     * Created on the thread that calls requestRotatingBanners; timer ticks post their request
     * through it, so the work runs on that thread instead of the Timer thread.
     */
    private Handler uiThread;
    /**
     * Non-null once rotation has started; this is the guard that turns a second
     * requestRotatingBanners call into a logged no-op.
     */
    private MotilityBannerViewTimerTask myTimerTask;

    public MotilityBannerView(Context context) {
        super(context);
    }

    public MotilityBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MotilityBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.d(TAG, "Motility - banner rotation stopped by call onDetachedFromWindow");
        // Stops future rotation ticks; a request already posted to the Handler can still run.
        if(null != myTimerTask) myTimerTask.cancel();
    }

    @Override
    public void requestSingleBanner(List<String> keywords, String pageIdentifier) {
        // A fresh local list holding only BANNERSMALL, so a single request never shares or grows
        // the rotation list kept in the field.
        List<MotilityServiceAccessType> adTypes = new ArrayList<MotilityServiceAccessType>();
        adTypes.add(MotilityServiceAccessType.BANNERSMALL);
        requestAd(keywords, adTypes, pageIdentifier, customFields, testmode, false);
    }

    @Override
    public void requestRotatingBanners(List<String> keywords, String pageIdentifier) {

        if(null == myTimerTask) {
            adTypes.add(MotilityServiceAccessType.BANNERSMALL);
            this.keywords = keywords;
            this.pageIdentifier = pageIdentifier;
            uiThread = new Handler();
            view = this;
            myTimerTask = new MotilityBannerViewTimerTask();

            Timer myTimer = new Timer();
            // The first banner is fetched right away, because the timer's first tick only comes
            // after its initial delay.
            requestAd(keywords, adTypes, pageIdentifier, customFields, testmode, false);

            // Delay and period are both 1000 * 30 = 30000 ms, so ticks fire at about 30 s, 60 s,
            // 90 s after the start.
            myTimer.scheduleAtFixedRate(myTimerTask, 1000 * 30, 1000 * 30);
            Logger.d(TAG, "Motility - banner rotation is initialized");
        } else {
            Logger.w(TAG, "Motility - banner rotation requested twice has no effect");
        }
    }

    @Override
    public void setCustomFields(List<NameValuePair> customFields) {
        this.customFields = customFields;
    }

    /**
     * Sends one ad request. Success is reported later, from the task's completion; a missing
     * publisher key or a MalformedURLException reports failure at once.
     */
    private final void requestAd(final List<String> keywords, final List<MotilityServiceAccessType> ads, final String pageIdentifier, final List<NameValuePair> customFields, final Boolean testmode, final Boolean hasTermsChecked) {
        final StringBuilder commonLoggingData = new StringBuilder("Motility - Advertisement Request for ");

        final String publisherIdMetaData = ResourceUtils.readMetaData(getContext(), "com.syromex.sdk.publisher_api_key");
        // Without the publisher key no request is built, and the method returns before any
        // logging.
        if (TextUtils.isEmpty(publisherIdMetaData)) {
            Logger.e(TAG, "Motility - PublisherId not configured - missing value for meta-data \"com.syromex.sdk.publisher_api_key\"");
            provideCallback(false);
            return;
        }
        List<NameValuePair> requestAdData = AdvertisementManager.createRequestData(keywords, ads, pageIdentifier, userdata, testmode, publisherIdMetaData, getContext(), customFields);
        try {
            commonLoggingData.append(requestAdData);
            // A null validation means showAdvertisement will not resize the view for this banner.
            MotilityPlacementValidation res = null;
            createAdvertisement(requestAdData, res);
            commonLoggingData.append(" was send to SyroMex Service.");
        } catch (MalformedURLException e) {
            commonLoggingData.append(" was not send to SyroMex Service.");
            provideCallback(false);
        }

        // In test mode, local logging is switched on to record this request, then switched off
        // again unless the page identifier is exactly Motility-TestApp-Debugmode.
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
     * @param res - of ad validation to resize view to fit receival ad or null without resizing
     * @throws MalformedURLException will be thrown if ad can not be loaded in context of system resources or ad result is not usable
     */
    private void createAdvertisement(List<NameValuePair> params, final MotilityPlacementValidation res) throws MalformedURLException {
        retrieveAdTask = new RetrieveAdTask(){
            @Override
            protected void onPostExecute(final Drawable result) {
                super.onPostExecute(result);
                // Reads the ad and drawable that the task stored rather than the result parameter;
                // the captured res is the null passed in by requestAd.
                showAdvertisement(getRetrievedAd(), getBanner(), res);
            }
        };
        NameValuePair[] array = new NameValuePair[params.size()];
        retrieveAdTask.execute(params.toArray(array));
    }

    /**
     * Show advertisement to user.
     * @param retrievedAd - to show to user
     * @param banner - to show to user
     * @param res - of ad validation to resize view to fit receival ad or null without resizing
     */
    private void showAdvertisement(final Advertisement retrievedAd, final Drawable banner, final MotilityPlacementValidation res) {
        // A null ad, or one without a type, counts as no ad and reports failure.
        if (retrievedAd != null && retrievedAd.getAdvertisementType() != null) {
            try{
                if(MotilityServiceAccessType.BANNERSMALL.equals(retrievedAd.getAdvertisementType())) {
                    Logger.i(TAG, "Motility - create BANNERSMALL");
                    createBannerSmall(retrievedAd, banner, res);
                } else {
                    // Any type other than BANNERSMALL goes to FragmentBuilder, which receives only
                    // the context, not this view.
                    FragmentBuilder.showAdvertisement(retrievedAd, banner, getContext());
                }
                // Reached only if neither branch threw, so success is reported once per shown ad.
                provideCallback(true);
            } catch (MotilityException mex) {
                Logger.w(TAG, mex.getMessage());
                provideCallback(false);
            }
        } else {
            Logger.e(TAG, "Motility - no advertisement found");
            provideCallback(false);
        }
    }

    private void createBannerSmall(final Advertisement myAdToShow, final Drawable banner, final MotilityPlacementValidation res) throws MotilityException {
        // instanceof is false for a null drawable, so this check also rejects a missing banner
        // image.
        if (myAdToShow != null && banner instanceof Drawable) {
            setImageDrawable(banner);

            if(res != null) {
                final int oldWidth = this.getLayoutParams().width;
                final int oldHeight = this.getLayoutParams().height;

                // Layout params change only when the target size differs, which avoids a needless
                // requestLayout; this needs the view to already have layout params.
                if(oldWidth != res.getPxWidth() || oldHeight != res.getPxHeight()) {
                    Logger.i(TAG, "Motility - resize motility banner placement to ("+res.getPxHeight()+" : "+res.getPxWidth()+").");
                    this.getLayoutParams().width = res.getPxWidth();
                    this.getLayoutParams().height = res.getPxHeight();
                    this.requestLayout();
                }
            }
            // The image is already set at this point, so a missing click URL leaves the banner
            // visible while the caller reports failure.
            final String bannerTarget = myAdToShow.getClickUrl();
            if(!TextUtils.isEmpty(bannerTarget)) {
                this.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On click, the tracking task runs with the click URL; once it completes,
                        // the redirect URL it resolved is opened through triggerClickIntent.
                        final TriggerClickTracking task = new TriggerClickTracking() {
                            @Override
                            protected void onPostExecute(final String result) {
                                super.onPostExecute(result);
                                AdvertisementManager.triggerClickIntent(getRedirectUrl(), MotilityBannerView.this.getContext());
                            }
                        };
                        task.execute(bannerTarget);
                    }
                });
            } else {
                throw new MotilityException("Motility - could not click advertisement target link.");
            }
        } else {
            throw new MotilityException("Motility - could not create banner advertisement.");
        }
    }

    /**
     * Every outcome passes through here: it is forwarded to the listener if one is set, otherwise
     * the callback that would have fired is only logged.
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

    private class MotilityBannerViewTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread; ticks are skipped while the view is not shown, such as
            // when it or a parent is hidden, and they resume once it is shown again.
            if (view != null && !view.isShown()) {
                Logger.d(TAG, "Motility - banner rotation call prevented because view is gone");
            } else {
                // Posting moves the request onto the Handler's thread; it reads the stored
                // keywords and page identifier and the current custom fields and test flag.
                uiThread.post(new Runnable() {
                    public void run() {
                        Logger.d(TAG, "Motility - banner rotation call requested");
                        requestAd(keywords, adTypes, pageIdentifier, customFields, testmode, false);
                    }
                });
            }
        }
    }
}
