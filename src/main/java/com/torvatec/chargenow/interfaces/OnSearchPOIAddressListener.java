package com.torvatec.chargenow.interfaces;

import com.google.android.gms.maps.model.LatLng;

/**
 * Interface used to notify that a searched address position was selected.
 */
public interface OnSearchPOIAddressListener {
    /**
     * Receives the map position of the address the user selected.
     */
    void onAddressPoiSelected(LatLng location);
}
