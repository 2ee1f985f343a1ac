package com.torvatec.chargenow.datalayer.events;

public class RedirectLoginEvent {

    private String mSourceFromStartCharging;

    /**
     * source is stored as given and returned unchanged by getSource.
     */
    public RedirectLoginEvent(String source) {
        mSourceFromStartCharging = source;
    }

    public String getSource() {
        return mSourceFromStartCharging;
    }
}
