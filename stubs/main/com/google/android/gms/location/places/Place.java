// Stand-in for com.google.android.gms.location.places.Place (Google Play services places client):
// a place found by its id.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final LatLng mLatLng;

    Place(LatLng latLng) {
        mLatLng = latLng;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
