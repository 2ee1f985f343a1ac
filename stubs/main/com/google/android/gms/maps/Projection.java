// Stand-in for com.google.android.gms.maps.Projection (Google Play services maps client): turns
// map points into screen pixels and back for the camera and view size it was taken with.
// Web-Mercator, north up (bearing and tilt are not drawn by the stand-in map): the whole world is
// 256 dp wide at zoom 0 and doubles with each zoom level; the camera target sits in the middle of
// the view minus the map padding.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double WORLD_SIZE_DP = 256;
    /** Keeps the poles, which Mercator puts at infinity, at a finite distance. */
    private static final double MAX_SIN_LATITUDE = 0.9999;

    final int mWidth;
    final int mHeight;
    final int[] mPadding;
    final float mDensity;
    private final double mTargetX;
    private final double mTargetY;
    private final double mWorldSize;

    /**
     * @param padding left, top, right and bottom padding in pixels
     */
    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        mWidth = width;
        mHeight = height;
        mPadding = padding;
        mDensity = density;
        mTargetX = mercatorX(camera.target.longitude);
        mTargetY = mercatorY(camera.target.latitude);
        mWorldSize = worldSize(camera.zoom, density);
    }

    /**
     * The part of the view inside the map padding.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(mPadding[0], mHeight - mPadding[3]));
        LatLng northeast = fromScreenLocation(new Point(mWidth - mPadding[2], mPadding[1]));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - mTargetX;
        // The nearer copy of the world counts for points across the 180th meridian.
        dx -= Math.floor(dx + 0.5);
        double dy = mercatorY(location.latitude) - mTargetY;
        return new Point((int) Math.round(centerX() + dx * mWorldSize), (int) Math.round(centerY() + dy * mWorldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mTargetX + (point.x - centerX()) / mWorldSize;
        double y = mTargetY + (point.y - centerY()) / mWorldSize;
        return new LatLng(latitude(Math.max(0, Math.min(1, y))), (x - 0.5) * 360);
    }

    double centerX() {
        return (mPadding[0] + mWidth - mPadding[2]) / 2.0;
    }

    double centerY() {
        return (mPadding[1] + mHeight - mPadding[3]) / 2.0;
    }

    /**
     * Width of the whole world in pixels at the given zoom.
     */
    static double worldSize(double zoom, float density) {
        return WORLD_SIZE_DP * density * Math.pow(2, zoom);
    }

    /**
     * Longitude as a fraction of the world's width, 0 at 180° west.
     */
    static double mercatorX(double longitude) {
        return longitude / 360 + 0.5;
    }

    /**
     * Latitude as a fraction of the world's height, 0 at the top.
     */
    static double mercatorY(double latitude) {
        double sin = Math.max(-MAX_SIN_LATITUDE, Math.min(MAX_SIN_LATITUDE, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - mercatorY) * 2 * Math.PI)) - Math.PI / 2);
    }
}
