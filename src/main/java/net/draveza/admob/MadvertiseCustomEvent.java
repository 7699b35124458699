/*
 * Acts as an AdMob custom banner event that loads a Madvertise banner and reports the outcome back
 * to AdMob. requestBannerAd stores AdMob's listener, creates the AdView and registers this object
 * as its listener before loading. onAdLoad and onAdFailedToLoad then log the outcome to Google
 * Analytics and forward it. After destroy drops both references, late callbacks are still logged
 * but reach no AdMob listener.
 */
package net.draveza.admob;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.alviro.sdk.Ad;
import com.alviro.sdk.AdListener;
import com.alviro.sdk.AdView;

import net.draveza.analytics.GoogleAnalyticsTasks;

/**
 * Mediates AdMob and Madvertise.
 */
public class MadvertiseCustomEvent implements CustomEventBanner, AdListener {
    private CustomEventBannerListener mBannerListener;
    private AdView mMadvertiseAdView;

    @Override
    public void requestBannerAd(final CustomEventBannerListener bannerListener,
            final Activity activity, final String label, final String serverParameter,
            final AdSize adSize, final MediationAdRequest mediationAdRequest,
            final Object customEventExtra) {
        mBannerListener = bannerListener;

        // The AdMob server parameter goes straight to the AdView constructor, together with the
        // MMA size.
        mMadvertiseAdView = new AdView(activity, serverParameter, com.alviro.sdk.AdSize.MMA);
        // The listener is attached before loadAd so every load result reaches this object.
        mMadvertiseAdView.setListener(this);
        mMadvertiseAdView.loadAd();
    }

    @Override
    public void destroy() {
        mBannerListener = null;
        if (mMadvertiseAdView != null) {
            mMadvertiseAdView = null;
        }
    }

    @Override
    public void onAdDismissScreen(final Ad arg0) {
    }

    @Override
    public void onAdFailedToLoad(final Ad arg0) {
        GoogleAnalyticsTasks.trackAdvertisement("Madvertise", false);

        if (mBannerListener != null) {
            mBannerListener.onFailedToReceiveAd();
        }
    }

    @Override
    public void onAdLeaveApplication(final Ad arg0) {
    }

    @Override
    public void onAdLoad(final Ad arg0) {
        GoogleAnalyticsTasks.trackAdvertisement("Madvertise", true);

        // Forwards the view only while the event has not been destroyed.
        if (mBannerListener != null && mMadvertiseAdView != null) {
            mBannerListener.onReceivedAd(mMadvertiseAdView);
        }
    }

    @Override
    public void onAdPresentScreen(final Ad arg0) {
    }

    @Override
    public void onAdClick(final Ad ad) {
    }
}
