// Stand-in for Smaato's SOMA ad SDK (com.smaato.soma), which no registry serves: the loader that reports a banner.
package com.smaato.soma;

public interface AdDownloaderInterface {
}
