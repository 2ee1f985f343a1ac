package com.torvatec.chargenow.interfaces;

import android.location.Location;

/**
 * Listener to get location ready.
 */
public interface OnLocationReadyListener {
    /**
     * Is called when the location is ready.
     *
     * @param location The updated location
     */
    void onLocationReady(Location location);
}
