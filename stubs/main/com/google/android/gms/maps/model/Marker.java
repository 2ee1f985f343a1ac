// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps client): a
// marker kept in the stand-in map's in-memory list; remove() takes it off that list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMap;
    private final LatLng mPosition;
    private String mTitle;
    private BitmapDescriptor mIcon;
    private float mZIndex;
    private boolean mInfoWindowShown;

    /**
     * @param map the map's list of markers, which the caller adds this marker to
     */
    public Marker(MarkerOptions options, List<Marker> map) {
        mMap = map;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    /**
     * Markers with a higher z-index are drawn, and so tapped, above the others.
     */
    public float getZIndex() {
        return mZIndex;
    }

    /**
     * Marks the title as shown in an info window above the marker.
     */
    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void remove() {
        mMap.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + mPosition + ", title=" + mTitle + ", infoWindowShown=" + mInfoWindowShown + "}";
    }
}
