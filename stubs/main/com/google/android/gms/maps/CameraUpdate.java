// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps client): a
// camera move, either to a given position or to the position that fits a box on the screen.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mBoundsPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int boundsPadding) {
        mPosition = position;
        mBounds = bounds;
        mBoundsPadding = boundsPadding;
    }

    /**
     * The position this update moves the camera to, for the map's current view size and padding.
     * A box is centred at the greatest zoom at which it fits inside the view less the map padding
     * and the box padding, with bearing and tilt 0.
     */
    CameraPosition resolve(Projection projection) {
        if (mPosition != null) {
            return mPosition;
        }
        double west = Projection.mercatorX(mBounds.southwest.longitude);
        double east = Projection.mercatorX(mBounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.mercatorY(mBounds.northeast.latitude);
        double south = Projection.mercatorY(mBounds.southwest.latitude);
        double width = Math.max(1, projection.mWidth - projection.mPadding[0] - projection.mPadding[2] - 2 * mBoundsPadding);
        double height = Math.max(1, projection.mHeight - projection.mPadding[1] - projection.mPadding[3] - 2 * mBoundsPadding);
        double worldSizeAtZoom0 = Projection.worldSize(0, projection.mDensity);
        double zoom = Math.min(log2(width / (worldSizeAtZoom0 * (east - west))),
                log2(height / (worldSizeAtZoom0 * (south - north))));
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), ((west + east) / 2 - 0.5) * 360);
        return new CameraPosition.Builder().target(center).zoom((float) zoom).build();
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
