/*
 * Two callbacks through which an ad request reports success or failure.
 */
package com.syromex.sdk.api;

/**
 * Callbacks of an ad request: exactly one of them fires per request.
 */
public interface IMotilityAdvertisementListener {

    void onAdLoaded();

    void onAdFailed();
}
