/*
 * Watches a WebView's page loads and, when a load fails or does not finish within the timeout,
 * hands the URL to AdvertisementManager's fallback click intent and finishes the activity.
 * onReceivedError only sets a flag, which the next onPageStarted or onPageFinished acts on.
 * Otherwise onPageStarted records the URL and posts a delayed check, which onPageFinished disarms
 * by marking the page finished and clearing the URL. prepareToLoadUrl resets this shared state
 * before a load.
 */
package com.syromex.sdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syromex.apps.android.core.baseutils.logging.Logger;

public class RedirectWVC extends WebViewClient {
	private static final String TAG = RedirectWVC.class.getSimpleName();
	boolean pageFinished = false;
	boolean hasError = false;
	private Activity activity;
	private String urlLoading;
	private int timeout;
	private Handler timeoutHandler;

	/**
	 * The no-argument Handler binds to the constructing thread's looper, so the delayed checks run
	 * on that thread.
	 */
	public RedirectWVC(int timeoutInSeconds, Activity currentActivity) {
		this.timeout = timeoutInSeconds;
		this.activity = currentActivity;
		timeoutHandler = new Handler();
	}

	public void prepareToLoadUrl(){
		hasError = false;
		pageFinished = true;
		urlLoading = null;
	}

	@Override
	public void onPageStarted (WebView view, String url, Bitmap favicon){
		if(hasError) {
			AdvertisementManager.triggerFallbackClickIntent(url,activity);
			activity.finish();

		}
		else {
			Logger.d(TAG, "Motility - onPageStarted:"+url+" hasError:"+hasError);
			urlLoading = url;
			pageFinished = false;
			// Falls back to the click intent if the page has not finished loading within the timeout
			Runnable run = new Runnable() {
				@Override
				public void run() {
					// An empty or null urlLoading means onPageFinished or prepareToLoadUrl already
					// cleared it, so no fallback fires.
					if ((hasError || !pageFinished) && !TextUtils.isEmpty(urlLoading)) {
						Logger.d(TAG, "Motility - run one second check with hasError:"+hasError+" page is Finished:"+pageFinished);

						AdvertisementManager.triggerFallbackClickIntent(urlLoading, activity);
						activity.finish();
					}
				}
			};
			// A timeout of 5 posts the check 5000 ms later. Checks are never removed, so each one
			// reads the fields as they stand when it fires.
			timeoutHandler.postDelayed(run, timeout*1000);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
								String failingUrl) {
	    hasError = true;
		Logger.d(TAG, "Motility - onReceivedError:" + failingUrl + " hasError:" + hasError);
	}

	@Override
	public void onPageFinished( WebView view, String url ){
		if(hasError) {
			AdvertisementManager.triggerFallbackClickIntent(url,activity);
			activity.finish();

		}
		else {
			Logger.d(TAG, "Motility - onPageFinished:" + url);
			pageFinished = true;
			urlLoading = null;
		}
	}

}
