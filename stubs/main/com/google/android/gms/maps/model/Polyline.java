// Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps client): a
// line kept in the stand-in map's in-memory list; remove() takes it off that list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> mMap;
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;

    /**
     * @param map the map's list of polylines, which the caller adds this polyline to
     */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        mMap = map;
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
    }

    public void remove() {
        mMap.remove(this);
    }

    @Override
    public String toString() {
        return "Polyline{points=" + mPoints.size() + ", color=#" + Integer.toHexString(mColor) + ", width=" + mWidth + "}";
    }
}
