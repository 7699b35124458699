// Stand-in for AdMob's ad server and its mediation behind the Play services AdView.loadAd, which these machines can't
// reach: a Robolectric shadow of the AdView's base class BaseAdView, which holds AdView's loadAd (registered in
// robolectric.properties, so the tests and ./start both use it; the rest of the AdView is the real library). The ad
// unit's mediation chain, the app's custom events as AdMob's server hands them on, is this stand-in's data. Each custom
// event is asked in turn; the first banner one delivers is shown in the AdView; when all fail, or the unit is unknown,
// the AdView's AdListener hears of no fill.
package net.draveza.standin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(className = "com.google.android.gms.ads.BaseAdView")
public class AdMobMediation extends ShadowViewGroup {

    /** Each ad unit's mediation chain, in order: the custom event's label, class and server parameter. */
    private static final Map<String, String[][]> CHAINS = Map.of("ca-app-pub-0000000000000000/0000000000", new String[][] {
            {"Motility", "net.draveza.admob.MotilityCustomEvent", null},
            {"Madvertise", "net.draveza.admob.MadvertiseCustomEvent", "alviro-token"},
            {"Smaato", "net.draveza.admob.SmaatoCustomEvent", null}});

    @RealObject
    private ViewGroup baseAdView;

    /**
     * The AdRequest is never read here; the real loadAd sends its targeting with the ad request.
     */
    @Implementation
    protected void loadAd(AdRequest request) {
        final AdView adView = (AdView) baseAdView;
        final String[][] chain = CHAINS.getOrDefault(adView.getAdUnitId(), new String[0][]);
        new Handler(Looper.getMainLooper()).post(() -> mediate(adView, chain, 0));
    }

    private static void mediate(final AdView adView, final String[][] chain, final int next) {
        final AdListener adListener = adView.getAdListener();
        if (next == chain.length) {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
            return;
        }
        CustomEventBanner customEvent;
        try {
            customEvent = (CustomEventBanner) Class.forName(chain[next][1]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Null is passed for the MediationAdRequest and the extras; AdMob's mediation builds that
        // request from the app's AdRequest.
        customEvent.requestBannerAd(new CustomEventBannerListener() {
            private boolean answered;

            public void onReceivedAd(View view) {
                if (!answered) {
                    answered = true;
                    adView.removeAllViews();
                    adView.addView(view);
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                }
            }

            public void onFailedToReceiveAd() {
                if (!answered) {
                    answered = true;
                    mediate(adView, chain, next + 1);
                }
            }

            // Clicks and screen changes are dropped here; AdMob's mediation passes them on to the
            // AdListener.
            public void onClick() { }

            public void onPresentScreen() { }

            public void onDismissScreen() { }

            public void onLeaveApplication() { }
        }, (Activity) adView.getContext(), chain[next][0], chain[next][2], new com.google.ads.AdSize(adView.getAdSize()), null, null);
    }
}
