// Stand-in for the ad network's (Alviro) SDK face: the callbacks of an AdView.
package com.alviro.sdk;

public interface AdListener {

    void onAdLoad(Ad ad);

    void onAdFailedToLoad(Ad ad);

    void onAdPresentScreen(Ad ad);

    void onAdDismissScreen(Ad ad);

    void onAdLeaveApplication(Ad ad);

    void onAdClick(Ad ad);
}
