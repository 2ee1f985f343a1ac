package com.torvatec.chargenow.interfaces;

import android.location.Location;

/**
 * Listener to get location
 */
public interface OnLocationChangedListener {
    /**
     * Called when the location has changed.
     *
     * @param location The updated location
     */
    void onLocationChanged(Location location);
}
