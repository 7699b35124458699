// Stand-in for Smaato's SOMA ad SDK (com.smaato.soma), which no registry serves: the outcome of a banner load.
package com.smaato.soma.bannerutilities.constant;

public enum BannerStatus {
    SUCCESS, ERROR
}
