/*
 * Carries one PoiDetails as a location value. Unlike most events here it has a setter, so a holder
 * can replace the location after construction.
 */
package com.torvatec.chargenow.datalayer.events;

import com.torvatec.chargenow.datalayer.rest.model.poi.PoiDetails;

public class UserLocationAcquiredEvent {

    private PoiDetails mUserLocation;

    public UserLocationAcquiredEvent(PoiDetails userLocation) {
        this.mUserLocation = userLocation;
    }

    public PoiDetails getUserLocation() {
        return mUserLocation;
    }

    public void setUserLocation(PoiDetails mUserLocation) {
        this.mUserLocation = mUserLocation;
    }
}
