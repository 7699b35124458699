// Stand-in for Smaato's SOMA ad SDK (com.smaato.soma), which no registry serves: told of each banner load.
package com.smaato.soma;

public interface AdListenerInterface {
    void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface banner);
}
