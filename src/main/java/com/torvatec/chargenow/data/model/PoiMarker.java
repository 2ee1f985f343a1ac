/*
 * A marker for one charging station: the constructor sets the position through the base setter,
 * while the station data and the drawn map marker stay null until set.
 */
package com.torvatec.chargenow.data.model;

import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.google.android.gms.maps.model.LatLng;

public class PoiMarker extends Marker {

    private ChargingStation mChargingStation;
    private com.google.android.gms.maps.model.Marker mMapMarker;

    public PoiMarker(final LatLng location) {
        super();
        setPosition(location);
    }

    /**
     * Joins latitude and longitude with a comma, e.g. 52.5 and 13.4 give "52.5,13.4".
     */
    public String getLocation() {
        return this.getPosition().latitude + "," + this.getPosition().longitude;
    }

    public ChargingStation getChargingStation() {
        return mChargingStation;
    }

    public void setChargingStation(final ChargingStation chargingStation) {
        this.mChargingStation = chargingStation;
    }

    public com.google.android.gms.maps.model.Marker getMapMarker() {
        return this.mMapMarker;
    }

    public void setMapMarker(final com.google.android.gms.maps.model.Marker mapMarker) {
        this.mMapMarker = mapMarker;
    }
}
