/*
 * A marker standing for a group of markers: it keeps the list it was given, the same object rather
 * than a copy, and the map marker that draws the group, which is null until set.
 */
package com.torvatec.chargenow.data.model;

import java.util.List;

public class ClusterMarker extends Marker {

    private com.google.android.gms.maps.model.Marker mMarkerInMap;
    private final List<Marker> mPoiClustered;

    public ClusterMarker(final List<Marker> poiClustered) {
        super();
        this.mPoiClustered = poiClustered;
    }

    /**
     * Throws NullPointerException if the object was built with a null list.
     */
    public int getPoiSize() {
        return mPoiClustered.size();
    }

    public void setMarkerInMap(final com.google.android.gms.maps.model.Marker marker) {
        this.mMarkerInMap = marker;
    }

    public com.google.android.gms.maps.model.Marker getMarkerInMap() {
        return mMarkerInMap;
    }

    public List<Marker> getPoiClustered() {
        return mPoiClustered;
    }
}
