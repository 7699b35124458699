// Stand-in for Smaato's SOMA ad SDK (com.smaato.soma), which no registry serves: the publisher and ad space of a banner.
package com.smaato.soma;

public class AdSettings {

    private long mPublisherId;
    private long mAdspaceId;

    public void setPublisherId(long publisherId) {
        mPublisherId = publisherId;
    }

    public void setAdspaceId(long adspaceId) {
        mAdspaceId = adspaceId;
    }
}
