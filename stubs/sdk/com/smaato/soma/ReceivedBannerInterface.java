// Stand-in for Smaato's SOMA ad SDK (com.smaato.soma), which no registry serves: a loaded banner's result.
package com.smaato.soma;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

public interface ReceivedBannerInterface {
    /**
     * Only getStatus is given here; Smaato's interface also reports the error code and message.
     */
    BannerStatus getStatus();
}
