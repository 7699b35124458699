/*
 * Acts as an AdMob custom banner event backed by a Motility banner view. requestBannerAd keeps
 * AdMob's listener, registers this object through initialize and then asks for a single banner.
 * onAdLoaded and onAdFailed log the result to Google Analytics and pass it to AdMob. Once destroy
 * has cleared the references, callbacks are still logged but no longer forwarded.
 */
package net.draveza.admob;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.syromex.sdk.MotilityBannerView;
import com.syromex.sdk.api.IMotilityAdvertisementListener;

import net.draveza.analytics.GoogleAnalyticsTasks;

/**
 * Mediates AdMob and Motility.
 */
public class MotilityCustomEvent implements CustomEventBanner, IMotilityAdvertisementListener {
    private CustomEventBannerListener mBannerListener;
    private MotilityBannerView mMotilityBannerView;

    @Override
    public void requestBannerAd(final CustomEventBannerListener bannerListener,
            final Activity activity, final String label, final String serverParameter,
            final AdSize adSize, final MediationAdRequest mediationAdRequest,
            final Object customEventExtra) {
        mBannerListener = bannerListener;

        mMotilityBannerView = new MotilityBannerView(activity);
        // initialize must come before the request so the load callbacks reach this object.
        mMotilityBannerView.initialize(this);
        mMotilityBannerView.requestSingleBanner(null, null);

    }

    @Override
    public void destroy() {
        mBannerListener = null;

        if (mMotilityBannerView != null) {
            mMotilityBannerView = null;
        }
    }

    @Override
    public void onAdFailed() {
        GoogleAnalyticsTasks.trackAdvertisement("Motility", false);

        if (mBannerListener != null) {
            mBannerListener.onFailedToReceiveAd();
        }
    }

    @Override
    public void onAdLoaded() {
        GoogleAnalyticsTasks.trackAdvertisement("Motility", true);

        // The view created in requestBannerAd is the one handed to AdMob as the banner.
        if (mBannerListener != null && mMotilityBannerView != null) {
            mBannerListener.onReceivedAd(mMotilityBannerView);
        }
    }

}
