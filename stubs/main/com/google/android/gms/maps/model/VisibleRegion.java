// Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Play services maps
// client): the part of the map the camera shows, as the box the app reads.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
