/*
 * Carries one source string, set in the constructor and never changed afterwards.
 */
package com.torvatec.chargenow.datalayer.events;

public class RedirectLoginEvent {

    private String mSource;

    public RedirectLoginEvent(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }
}
