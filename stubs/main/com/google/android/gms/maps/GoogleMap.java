// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps client). The real
// map is drawn by the Play services app, which these machines lack. This one keeps markers,
// polylines, camera, map type, UI settings and padding in memory, shows a plain view (coloured by
// map type), applies camera updates at once and calls the app's listeners: a tap on the view hits
// a marker (marker-click) or the map (map-click); a drag pans the camera (camera-change).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    private static final int NORMAL_COLOR = 0xFFE8E4DA;
    private static final int SATELLITE_COLOR = 0xFF35452F;
    /** Half the width, in dp, of the area above a marker's position that a tap hits. */
    private static final int MARKER_TOUCH_DP = 24;

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final int[] mPadding = new int[4];
    private CameraPosition mCamera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mBuildingsEnabled = true;
    private boolean mMyLocationEnabled;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap(View view) {
        mView = view;
        mView.setBackgroundColor(NORMAL_COLOR);
        final GestureDetector gestureDetector = new GestureDetector(view.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent event) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        onTap(Math.round(event.getX()), Math.round(event.getY()));
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                        Projection projection = getProjection();
                        LatLng target = projection.fromScreenLocation(new Point(
                                (int) Math.round(projection.centerX() + distanceX),
                                (int) Math.round(projection.centerY() + distanceY)));
                        moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                .target(target).zoom(mCamera.zoom).tilt(mCamera.tilt).bearing(mCamera.bearing).build()));
                        return true;
                    }
                });
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touched, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * Applies the update at once and reports the new position to the camera-change listener.
     * The zoom is kept between 2 and 21.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.resolve(getProjection());
        mCamera = new CameraPosition.Builder()
                .target(position.target)
                .zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)))
                .tilt(position.tilt)
                .bearing(position.bearing)
                .build();
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }

    /**
     * Moves at once, then reports the finished move to the callback.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Camera updates apply at once, so no animation is ever running.
     */
    public void stopAnimation() {
    }

    /**
     * Projection of the current camera on the view; a view not laid out yet counts as screen
     * sized.
     */
    public Projection getProjection() {
        DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
        int width = mView.getWidth() > 0 ? mView.getWidth() : metrics.widthPixels;
        int height = mView.getHeight() > 0 ? mView.getHeight() : metrics.heightPixels;
        return new Projection(mCamera, width, height, mPadding.clone(), metrics.density);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.setBackgroundColor(type == MAP_TYPE_SATELLITE ? SATELLITE_COLOR : NORMAL_COLOR);
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /**
     * A marker's icon stands on its position, so a tap hits the marker when it falls in the area
     * above that point; of several, the one on top (highest z-index, then last added) wins. A
     * marker click the listener does not consume shows the info window and centres the marker.
     */
    private void onTap(int x, int y) {
        Projection projection = getProjection();
        float touch = MARKER_TOUCH_DP * mView.getResources().getDisplayMetrics().density;
        Marker tapped = null;
        for (Marker marker : mMarkers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            boolean hit = Math.abs(x - point.x) <= touch && y >= point.y - 2 * touch && y <= point.y + touch / 2;
            if (hit && (tapped == null || marker.getZIndex() >= tapped.getZIndex())) {
                tapped = marker;
            }
        }
        if (tapped == null) {
            if (mOnMapClickListener != null) {
                mOnMapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
            }
        } else if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(tapped)) {
            tapped.showInfoWindow();
            animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(tapped.getPosition()).zoom(mCamera.zoom).build()), null);
        }
    }

    @Override
    public String toString() {
        return "GoogleMap{camera=" + mCamera + ", markers=" + mMarkers.size() + ", polylines=" + mPolylines.size()
                + ", mapType=" + mMapType + ", buildings=" + mBuildingsEnabled + ", myLocation=" + mMyLocationEnabled
                + ", " + mUiSettings + "}";
    }

    public interface OnMarkerClickListener {

        /**
         * @return true when the click is consumed, so the map does not handle it itself
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }
}
