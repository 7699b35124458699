/*
 * Acts as an AdMob custom banner event backed by a Smaato BannerView. requestBannerAd keeps
 * AdMob's listener and configures the view's ad settings, location updates, background color and
 * auto-reload. It then registers this object and starts an asynchronous load. onReceiveAd turns
 * each banner status into a Google Analytics event and a success or failure call to AdMob. destroy
 * switches off location updates and auto-reload and unregisters the listener before dropping the
 * references.
 */
package net.draveza.admob;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;

import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;

/**
 * Mediates AdMob and Smaato.
 */
public class SmaatoCustomEvent implements CustomEventBanner, AdListenerInterface {
    private CustomEventBannerListener mBannerListener;
    private BannerView mSmaatoBannerView;

    @Override
    public void requestBannerAd(final CustomEventBannerListener bannerListener,
            final Activity activity, final String label, final String serverParameter,
            final AdSize adSize, final MediationAdRequest mediationAdRequest,
            final Object customEventExtra) {
        mBannerListener = bannerListener;

        mSmaatoBannerView = new BannerView(activity);
        mSmaatoBannerView.setVisibility(android.view.View.VISIBLE);

        mSmaatoBannerView.getAdSettings().setPublisherId(0);
        mSmaatoBannerView.getAdSettings().setAdspaceId(0);

        mSmaatoBannerView.setLocationUpdateEnabled(true);

        mSmaatoBannerView.setBackgroundColor(activity.getResources().getColor(
                R.color.background_ads));

        mSmaatoBannerView.setAutoReloadFrequency(30);

        // The listener is added before asyncLoadNewBanner so the first result is delivered here.
        mSmaatoBannerView.addAdListener(this);
        mSmaatoBannerView.asyncLoadNewBanner();
    }

    @Override
    public void destroy() {
        // Undoes what requestBannerAd turned on, so the dropped view stops reloading and stops
        // location updates; the null check covers a destroy with no prior request.
        if (mSmaatoBannerView != null) {
            mSmaatoBannerView.setLocationUpdateEnabled(false);
            mSmaatoBannerView.setAutoReloadEnabled(false);
            mSmaatoBannerView.removeAdListener(this);
        }
        mSmaatoBannerView = null;
        mBannerListener = null;

    }

    @Override
    public void onReceiveAd(final AdDownloaderInterface arg0, final ReceivedBannerInterface banner) {
        // Only the ERROR status counts as a failure; any other status is reported to AdMob as a
        // received ad.
        if (banner.getStatus() == BannerStatus.ERROR) {
            GoogleAnalyticsTasks.trackAdvertisement("Smaato", false);

            if (mBannerListener != null) {
                mBannerListener.onFailedToReceiveAd();
            }
        } else {
            GoogleAnalyticsTasks.trackAdvertisement("Smaato", true);

            // After destroy both fields are null, so a late result is logged but not forwarded.
            if (mBannerListener != null && mSmaatoBannerView != null) {
                mBannerListener.onReceivedAd(mSmaatoBannerView);
            }
        }
    }
}
