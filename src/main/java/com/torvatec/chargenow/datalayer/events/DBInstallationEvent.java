/*
 * Mutable flag event holding one success boolean. The false initializer is always replaced by the
 * constructor argument, and the setter can change it later.
 */
package com.torvatec.chargenow.datalayer.events;

public class DBInstallationEvent {
    private boolean mWasInstalled = false;

    public DBInstallationEvent(boolean wasInstalled) {
        mWasInstalled = wasInstalled;
    }

    public boolean wasInstalled() {
        return mWasInstalled;
    }

    public void setWasInstalled(boolean wasInstalled) {
        mWasInstalled = wasInstalled;
    }
}
