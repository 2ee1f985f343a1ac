/*
 * A clustering item for the map: it meets the maps-utils ClusterItem contract through getPosition
 * and also carries a string id. It is built from a DataMarker's latitude, longitude and id, from a
 * given position and id, or empty, in which case both stay null until the setters run.
 */
package com.torvatec.chargenow.data.model;

import com.torvatec.chargenow.datalayer.rest.model.DataMarker;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class Marker implements ClusterItem {

    private LatLng mPosition;
    private String id;

    public Marker(final DataMarker marker) {
        this.mPosition = new LatLng(marker.getLatitude(), marker.getLongitude());
        this.id = marker.getId();
    }

    public Marker(final LatLng pos, final String id) {
        this.mPosition = pos;
        this.id = id;
    }

    public Marker() {
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(final LatLng position) {
        mPosition = position;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }
}
