// Stand-in for Smaato's SOMA ad SDK (com.smaato.soma), which no registry serves: shows a plain "Ad" placeholder banner.
package com.smaato.soma;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends TextView {

    private final AdSettings mAdSettings = new AdSettings();
    private final List<AdListenerInterface> mListeners = new ArrayList<AdListenerInterface>();
    private final AdDownloaderInterface mDownloader = new AdDownloaderInterface() {
    };
    private boolean mLocationUpdateEnabled;
    private int mAutoReloadFrequency;
    private boolean mAutoReloadEnabled = true;

    public BannerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public AdSettings getAdSettings() {
        return mAdSettings;
    }

    public void setLocationUpdateEnabled(boolean enabled) {
        mLocationUpdateEnabled = enabled;
    }

    public void setAutoReloadFrequency(int seconds) {
        // Stored only, so no reload is ever scheduled, unlike the SDK.
        mAutoReloadFrequency = seconds;
    }

    public void setAutoReloadEnabled(boolean enabled) {
        mAutoReloadEnabled = enabled;
    }

    public void addAdListener(AdListenerInterface listener) {
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeAdListener(AdListenerInterface listener) {
        mListeners.remove(listener);
    }

    /** Loads the placeholder banner and reports it to the listeners on the main thread. */
    public void asyncLoadNewBanner() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // No request is made and the status is always SUCCESS, whereas the SDK fetches
                // each banner from its ad server.
                setText("Ad");
                ReceivedBannerInterface banner = new ReceivedBannerInterface() {
                    @Override
                    public BannerStatus getStatus() {
                        return BannerStatus.SUCCESS;
                    }
                };
                for (AdListenerInterface listener : new ArrayList<AdListenerInterface>(mListeners))
                    listener.onReceiveAd(mDownloader, banner);
            }
        });
    }
}
