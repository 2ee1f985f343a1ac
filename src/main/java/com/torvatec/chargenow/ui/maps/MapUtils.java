/*
 * Wraps a GoogleMap to keep charging-station markers and cluster markers, move the camera, draw a
 * route polyline and animate the selected marker. Markers live in two maps keyed by position.
 * Camera moves from animateCameraToMarker, animateCameraToCloseMarker or animateMapToFitRoute hand
 * the marker to animateMarker when they finish; animateMarker shrinks the previously enlarged icon
 * and enlarges the new one frame by frame on a Handler. These steps share the selection state: the
 * last clicked marker, the enlarged flag and two scale multipliers. The instance registers on the
 * event bus when built, refreshes icons and station data when station events arrive, and is
 * unregistered by detachFromBus. It also orders stations by distance from a point and formats
 * distances for display.
 */
package com.torvatec.chargenow.ui.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.data.model.ClusterMarker;
import com.torvatec.chargenow.data.model.PoiMarker;
import com.torvatec.chargenow.datalayer.db.ChargeNowDataSource;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.ChargingStationNoResponseEvent;
import com.torvatec.chargenow.datalayer.events.ChargingStationsCompletedEvent;
import com.torvatec.chargenow.datalayer.rest.enums.PoiAvailability;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiDetails;
import com.torvatec.chargenow.datalayer.utils.ChargingStationComparator;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class MapUtils {
    private static final String TAG = MapUtils.class.getName();
    /**
     * Zoom used by the moves that go to a fixed point (a coordinate, the user or the last
     * location) instead of keeping the current zoom.
     */
    private static final float DEFAULT_MARKET_ZOOM_LEVEL = 17f;
    /**
     * Extra bottom and top padding for route fitting; animateMapToFitRoute multiplies them by the
     * screen density, so at density 2.0 they become 200 and 300 px.
     */
    private static final int EXTRA_BOTTOM_PADDING = 100;
    private static final int EXTRA_TOP_PADDING = 150;
    /**
     * Pixel padding around the route bounds when the camera is fitted to a route.
     */
    private static final int POLYLINE_PADDING = 70;
    /**
     * Zoom levels added to the current zoom when a cluster is opened, so 12 becomes 14.
     */
    private static final int CLUSTER_ZOOM = 2;
    /**
     * Serves both as the first scale factor of the enlarge and shrink animations and as the factor
     * each frame multiplies the running multiplier by.
     */
    private static final float INITIAL_VALUE = 1.03f;
    /**
     * Scale limit: frames repeat while the running multiplier is below it, and the shrink starts
     * from an icon this many times the base size.
     */
    private static final float FINAL_VALUE = 1.5579668f;
    /**
     * Most station IDs that computeListOrder fetches from the data source when they are missing
     * from the cache.
     */
    private static final int MAX_POI_LIST_VIEW = 100;
    private final GoogleMap mGoogleMap;
    /**
     * Marker last passed to the enlarge step through animateMarker; compared by equals to detect a
     * new selection and by position when icons are refreshed.
     */
    private PoiMarker mLastClickedPoiMarker;
    private Polyline mLastRoute;
    private final BigDecimal mScreenDensity;
    /**
     * Running scale of the enlarge animation, reset to INITIAL_VALUE at each start and grown by it
     * per frame.
     */
    private BigDecimal mMultiplier;
    /**
     * Running divisor of the shrink animation; null until the first shrink starts.
     */
    private BigDecimal mShrinkMultiplier;
    /**
     * True from the start of an enlarge until the next shrink, cluster zoom or
     * resetLastIncreasedMarker; decides whether animateMarker shrinks and whether clearMarkers
     * spares a marker.
     */
    private boolean mAnyMarkerIncreased;
    /**
     * Map marker last enlarged; clearMarkers uses its position to keep it, and
     * increaseMarkerIconAnimation falls back to it when a PoiMarker has no map marker.
     */
    private Marker mLastClickedMarker;
    /**
     * Station markers keyed by position; a second marker put at the same LatLng replaces the first
     * one in this map.
     */
    private final Map<LatLng, PoiMarker> mMarkerKeys;
    private final Map<LatLng, ClusterMarker> mClusterMarkerKeys;
    /**
     * Set by the owner after a pause so the next animateMarker enlarges again even for the same
     * marker; animateMarker clears it.
     */
    private boolean mFragmentWasPaused;
    /**
     * Together with mShowDuration, makes the shrink show the previous marker's info window;
     * cleared when a shrink finishes.
     */
    private boolean mKeepTimeToDestination;
    /**
     * Whether a marker shows its info window when its enlarge finishes, and, with
     * mKeepTimeToDestination, during its shrink.
     */
    private boolean mShowDuration;


    /**
     * Static, so one lock is shared by every instance; it guards the marker maps in the clearing,
     * cluster-adding and event methods.
     */
    private static final Object lock = new Object();

    public MapUtils(GoogleMap googleMap, float density) {
        mGoogleMap = googleMap;
        mMultiplier = BigDecimal.valueOf(INITIAL_VALUE);
        mMarkerKeys = new HashMap<>();
        mClusterMarkerKeys = new HashMap<>();
        mScreenDensity = BigDecimal.valueOf(density);
        // From here the @Subscribe methods below receive bus events until detachFromBus is called.
        EventBus.getInstance().register(this);
    }

    /**
     * Replaces any marker already stored for the same position.
     */
    public void addMarker(LatLng latLong, PoiMarker poiMarker) {
        mMarkerKeys.put(latLong, poiMarker);
    }

    /**
     * Removes every station marker from the map and from mMarkerKeys except the one currently
     * enlarged, so the selection survives a refresh.
     */
    public void clearMarkers() {
        synchronized (lock) {
            for (Iterator<Map.Entry<LatLng, PoiMarker>> iterator =
                 mMarkerKeys.entrySet().iterator();
                 iterator.hasNext(); ) {
                PoiMarker value = iterator.next().getValue();
                // mLastClickedMarker is assigned whenever mAnyMarkerIncreased becomes true, so it
                // is set on this path; the match is by position, not by identity.
                if (mAnyMarkerIncreased &&
                        value.getMapMarker().getPosition().equals(mLastClickedMarker.getPosition())) {
                    Log.d(TAG, "Avoiding deleting the marker since it's selected");
                    continue;
                }
                value.getMapMarker().remove();
                // Removing through the iterator keeps the loop valid; removing from the map
                // directly would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    public void addClusterMarker(LatLng latLong, ClusterMarker clusterMarker) {
        synchronized (lock) {
            mClusterMarkerKeys.put(latLong, clusterMarker);
        }
    }

    /**
     * Removes each cluster marker from the map and empties the cluster map.
     */
    public void clearClusterMarkers() {
        synchronized (lock) {
            for (Iterator<Map.Entry<LatLng, ClusterMarker>> clusterIterator = mClusterMarkerKeys.entrySet().iterator();
                 clusterIterator.hasNext(); ) {
                ClusterMarker clusterMarkerValue = clusterIterator.next().getValue();
                clusterMarkerValue.getMarkerInMap().remove();
                clusterIterator.remove();
            }
        }
    }

    public PoiMarker getMarkerByLatLng(LatLng latLong) {
        //returns null if no user defined marker for the pressed map position (LatLng) has been set.
        return (!mMarkerKeys.isEmpty()) ? mMarkerKeys.get(latLong) : null;
    }

    /**
     * Returns the first marker whose station has this ID or lists it among its aggregated POI IDs;
     * with several matches HashMap order decides, and with none the result is null.
     */
    public PoiMarker getMarkerByStationId(String stationId) {
        PoiMarker markerResult = null;
        if (!mMarkerKeys.isEmpty()) {
            for (PoiMarker marker : mMarkerKeys.values()) {
                if (stationId.equals(marker.getChargingStation().getId()) ||
                        ( marker.getChargingStation().getAggregatedPoiIds()!=null &&
                        marker.getChargingStation().getAggregatedPoiIds().contains(stationId))) {
                    markerResult = marker;
                    break;
                }
            }
        }
        return markerResult;
    }

    public ClusterMarker getClusterMarkerByLatLng(LatLng latLong) {
        //returns null if no user defined marker for the pressed map position (LatLng) has been set.
        return (!mClusterMarkerKeys.isEmpty()) ? mClusterMarkerKeys.get(latLong) : null;
    }

    /**
     * Moves the camera only when the new marker's position differs from the last enlarged one and
     * enlarges the marker after the move; otherwise it enlarges right away and panelHeight is not
     * applied.
     */
    public void animateCameraToMarker(PoiMarker clickedMarker, int panelHeight) {
        LatLng lastTarget = null;

        if (mLastClickedPoiMarker != null) {
            lastTarget = getCameraTarget(mLastClickedPoiMarker.getPosition());
        }

        LatLng newTarget = getCameraTarget(clickedMarker.getPosition());

        if (didMove(lastTarget, newTarget)) {
            // Keeps the current zoom, with bearing reset to north and a 20 degree tilt.
            animateMap(new CameraPosition.Builder()
                            .target(getCameraTarget(clickedMarker.getPosition())).zoom(mGoogleMap.getCameraPosition().zoom)
                            .bearing(0).tilt(20).build(),
                    clickedMarker,
                    panelHeight);
        } else {
            animateMarker(clickedMarker);
        }
    }

    /**
     * Centers on the coordinate at zoom 17; no marker is animated.
     */
    public void animateCameraToLatLng(LatLng coordinates) {
        animateMap(new CameraPosition.Builder()
                .target(getCameraTarget(coordinates)).zoom(DEFAULT_MARKET_ZOOM_LEVEL)
                .bearing(0).tilt(20).build());
    }

    /**
     * Like the moving branch of animateCameraToMarker, but always animates the camera, keeping the
     * current zoom, and enlarges the marker when the move finishes.
     */
    public void animateCameraToCloseMarker(PoiMarker clickedMarker, int panelHeight) {
        animateMap(new CameraPosition.Builder()
                        .target(getCameraTarget(clickedMarker.getPosition())).zoom(mGoogleMap.getCameraPosition().zoom)
                        .bearing(0).tilt(20).build(),
                clickedMarker,
                panelHeight);    }

    /**
     * Only the latitude and longitude of the details are used as the target.
     */
    public void animateCameraToUser(PoiDetails location) {

        animateMap(new CameraPosition.Builder()
                .target(getCameraTarget(new LatLng(location.getLatitude(), location.getLongitude())))
                .zoom(DEFAULT_MARKET_ZOOM_LEVEL)
                .bearing(0).tilt(20).build());
    }

    public void animateCameraToLastLocation(Location location) {
        animateMap(new CameraPosition.Builder()
                .target(getCameraTarget(new LatLng(location.getLatitude(), location.getLongitude())))
                .zoom(DEFAULT_MARKET_ZOOM_LEVEL)
                .bearing(0).tilt(20).build());
    }


    public void animateCameraToCoordinates(LatLng coordinates, float zoomLevel) {
        animateMap(new CameraPosition.Builder()
            .target(getCameraTarget(coordinates))
            .zoom(zoomLevel)
            .bearing(0)
            .tilt(20)
            .build());
    }

    /**
     * Zooms in two levels on the cluster, e.g. from 12.5 to 14.5, clears the enlarged flag so the
     * next tap enlarges a marker again, and returns the new zoom to the caller.
     */
    public float animateCameraToCluster(Marker cluster, float zoomLevel) {
        BigDecimal zoomLevelCal = BigDecimal.valueOf(zoomLevel).add(BigDecimal.valueOf(CLUSTER_ZOOM));
        animateMap(new CameraPosition.Builder()
                .target(getCameraTarget(cluster.getPosition()))
                .zoom(zoomLevelCal.floatValue())
                .bearing(0)
                .tilt(20)
                .build());
        mAnyMarkerIncreased = false;
        return zoomLevelCal.floatValue();
    }

    /**
     * Sets the bottom padding to the panel height so the map's center, and with it the target,
     * sits above the panel; the marker is enlarged only if the animation finishes, a cancelled
     * move leaves it unchanged.
     */
    private void animateMap(CameraPosition cameraUpdate, final PoiMarker clickedMarker, int panelHeight) {
        mGoogleMap.setPadding(0, 0, 0, panelHeight);
        changeCamera(CameraUpdateFactory.newCameraPosition(cameraUpdate),
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        animateMarker(clickedMarker);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Same finish handling as the panel variant, but for a prepared CameraUpdate; the caller sets
     * the padding first.
     */
    private void animateMapToPolyline(CameraUpdate cameraUpdate, final PoiMarker clickedMarker) {
        changeCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                animateMarker(clickedMarker);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Camera move with no follow-up work; both callbacks are empty.
     */
    public void animateMap(CameraPosition cameraUpdate) {
        changeCamera(CameraUpdateFactory.newCameraPosition(cameraUpdate), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
    }


    /**
     * With route bounds, pads the map at top and bottom and fits the whole route before enlarging
     * the marker; with null bounds it falls back to a plain marker move with panel padding.
     */
    public void animateMapToFitRoute(LatLngBounds.Builder latLngBounds, final PoiMarker closestPoiMarker, int panelHeight) {
        if (latLngBounds != null) {
            // build() throws IllegalStateException if no point was included, so an empty route
            // must not reach this line.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), POLYLINE_PADDING);
            // intValue truncates: at density 2.625, 150 gives 393.75 and becomes 393 px.
            mGoogleMap.setPadding(0, BigDecimal.valueOf(EXTRA_TOP_PADDING).multiply(mScreenDensity).intValue(),
                    0, BigDecimal.valueOf(EXTRA_BOTTOM_PADDING).multiply(mScreenDensity).intValue());
            animateMapToPolyline(cameraUpdate, closestPoiMarker);
        } else {
            animateCameraToMarker(closestPoiMarker, panelHeight);
        }
    }

    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback cancelableCallback) {
        mGoogleMap.animateCamera(update, cancelableCallback);
    }

    /**
     * A missing previous target counts as a move; coordinates are compared exactly, so any
     * difference at all counts.
     */
    private boolean didMove(LatLng oldTarget, LatLng newTarget) {
        return (oldTarget == null ||
                oldTarget.latitude != newTarget.latitude ||
                oldTarget.longitude != newTarget.longitude);
    }

    /**
     * Returns a new LatLng with the same coordinates instead of the marker's own object.
     */
    private LatLng getCameraTarget(LatLng currentPoint) {
        return new LatLng(currentPoint.latitude, currentPoint.longitude);
    }

    public void setKeepTimeToDestination(boolean keepTimeToDestination) {
        mKeepTimeToDestination = keepTimeToDestination;
    }

    public void setShowDuration(boolean showDuration) {
        mShowDuration = showDuration;
    }

    public void setFragmentWasPaused(boolean fragmentWasPaused) {
        mFragmentWasPaused = fragmentWasPaused;
    }

    /**
     * Replays the selection after the owner resumes; with mFragmentWasPaused set it enlarges the
     * same marker again.
     */
    public void animateMarkerOnResume() {
        if (mLastClickedPoiMarker != null) {
            animateMarker(mLastClickedPoiMarker);
        }
    }

    /**
     * Per call: a different marker shrinks the enlarged one and enlarges the new one; when nothing
     * is enlarged the marker is enlarged; the same enlarged marker again does nothing unless the
     * owner was paused.
     */
    public void animateMarker(PoiMarker clickedPOIMarker) {
        boolean differs = false;
        if (mLastClickedPoiMarker != null && !mLastClickedPoiMarker.equals(clickedPOIMarker)) {
            differs = true;
        }
        
        if (mAnyMarkerIncreased && differs) {
            setDefaultIconToPreviousMarker();
        }
        if (mFragmentWasPaused || differs || !mAnyMarkerIncreased) {
            increaseMarkerIconAnimation(clickedPOIMarker);
            mLastClickedPoiMarker = clickedPOIMarker;
        }
        // Cleared on every call, so only the first animation after a pause is forced.
        mFragmentWasPaused = false;
    }

    /**
     * sets the previously stretched marker to default size
     */
    public void setDefaultIconToPreviousMarker() {
        // Does nothing unless a marker is enlarged, so two calls in a row shrink only once.
        if (mLastClickedPoiMarker != null && mAnyMarkerIncreased) {
            final Marker previousMarker = mLastClickedPoiMarker.getMapMarker();
            // The info window is shown at the start of the shrink as well as at its end.
            if (mKeepTimeToDestination && mShowDuration && previousMarker != null) {
                previousMarker.showInfoWindow();
            }
            if (previousMarker != null) {
                final Bitmap bitmapMarkerIcon = getMarkerIcon(mLastClickedPoiMarker.getChargingStation());
                // Target size at FINAL_VALUE times the base icon; frames divide it by the growing
                // shrink multiplier, so the icon approaches its base size.
                final BigDecimal height = BigDecimal.valueOf(bitmapMarkerIcon.getHeight() * FINAL_VALUE);
                final BigDecimal width = BigDecimal.valueOf(bitmapMarkerIcon.getWidth() * FINAL_VALUE);
                final BigDecimal initialValue = BigDecimal.valueOf(INITIAL_VALUE);

                // post only queues the first frame on this thread's looper. The resets of
                // mAnyMarkerIncreased and mShrinkMultiplier below therefore happen before the first
                // shrink frame runs. The shrink has its own multiplier, so a stretch running at
                // the same time does not advance it.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        shrinkMarkerIcon(bitmapMarkerIcon, width, height, previousMarker, initialValue, handler, this);
                    }
                });
                mAnyMarkerIncreased = false;
                mShrinkMultiplier = initialValue;
            }
        }
    }

    /**
     * rescale the marker icon whenever previous tapped marker needs to shrink in size
     */
    private void shrinkMarkerIcon(Bitmap bitmapMarkerIcon, BigDecimal width, BigDecimal height, Marker previousMarker, BigDecimal initialValue, Handler handler, Runnable runnable) {
        // Frames are width/mShrinkMultiplier. With a 40 px icon, the first frame is
        // 40 * 1.5579668 / 1.03 ≈ 60.5, which intValue truncates to 60 px. The rounding mode
        // passed to divide is ROUND_UP at scale 10, applied before that truncation.
        Bitmap decrease = Bitmap.createScaledBitmap(bitmapMarkerIcon, width.divide(mShrinkMultiplier, 10, BigDecimal.ROUND_UP).intValue(),
                height.divide(mShrinkMultiplier, 10, BigDecimal.ROUND_UP).intValue(), true);
        // A released bitmap reference makes setIcon throw; that frame is skipped and the animation
        // continues.
        try {
            previousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(decrease));
        } catch (IllegalArgumentException e) {
            Log.e("ChargeNow: MapUtils", "Released unknown imageData reference caught:  " + e);
        }
        // The divisor grows by 1.03 per frame, so each frame is about 3% smaller than the previous
        // one.
        mShrinkMultiplier = mShrinkMultiplier.multiply(initialValue);
        decrease.recycle();
        // Frames are reposted about every millisecond on the same handler until the divisor
        // reaches FINAL_VALUE.
        if (mShrinkMultiplier.floatValue() < FINAL_VALUE) {
            handler.postDelayed(runnable, 1); //call recursively again until the size limit has reached
        } else {
            if (mKeepTimeToDestination && mShowDuration) {
                previousMarker.showInfoWindow();
            }
            mKeepTimeToDestination = false;
            // Z-index 0 returns the marker to the level of the others after the enlarge raised it
            // to 1.
            previousMarker.setZIndex(0.0f);
        }
    }

    /**
     * For the increased icon animation of the marker (the rescale the marker icon)
     *
     * @param clickedPoi The tapped poi marker to change the icon
     */
    private void increaseMarkerIconAnimation(PoiMarker clickedPoi) {
        // Prefers the PoiMarker's own map marker and falls back to the last enlarged one.
        Marker mapMarker;
        if (clickedPoi.getMapMarker() != null)
            mapMarker = clickedPoi.getMapMarker();
        else
            mapMarker = mLastClickedMarker;

        if (mapMarker != null) {
            final Bitmap bitmapMarkerIcon = getMarkerIcon(clickedPoi.getChargingStation());
            // A null icon skips the animation and leaves the selection flags as they were.
            if (bitmapMarkerIcon != null) {

                final BigDecimal initialValue = BigDecimal.valueOf(INITIAL_VALUE);
                final Handler handler = new Handler();
                final Marker clickedMarker = mapMarker;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stretchMarkerIcon(bitmapMarkerIcon, initialValue, clickedMarker, handler, this);
                    }
                });
                // Set right after posting; the first frame runs later on the looper, so it already
                // sees mMultiplier reset to INITIAL_VALUE.
                mAnyMarkerIncreased = true;
                mMultiplier = initialValue;
                mLastClickedMarker = mapMarker;
            }
        }
    }

    /**
     * rescale the marker icon whenever a marker was selected so that it's stretched on the screen as the selected marker.
     *
     * @param bitmapMarkerIcon the raw bitmap of the marker icon
     * @param initialValue     and ignition value on how much the marker icon has to stretch itself
     * @param clickedMarker    the tapped marker
     * @param handler          the handler of the call
     * @param runnable         the runnable to call
     */
    private void stretchMarkerIcon(Bitmap bitmapMarkerIcon, BigDecimal initialValue, Marker clickedMarker, Handler handler, Runnable runnable) {
        // Frame size is the base size times the running multiplier, truncated: a 40 px icon is 41
        // px in the first frame (40 × 1.03 = 41.2).
        Bitmap increase = Bitmap.createScaledBitmap(bitmapMarkerIcon,
                BigDecimal.valueOf(bitmapMarkerIcon.getWidth()).multiply(mMultiplier).intValue(),
                BigDecimal.valueOf(bitmapMarkerIcon.getHeight()).multiply(mMultiplier).intValue(), true);
        try {
            clickedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(increase));
        } catch (IllegalArgumentException e) {
            //released unknown imageData reference
            Log.e("ChargeNow: MapUtils", "Released unknown imageData reference caught:  " + e);
        }

        mMultiplier = mMultiplier.multiply(initialValue);
        increase.recycle();
        // Each frame is drawn before the multiplier grows, so the last frame drawn uses a
        // multiplier just below FINAL_VALUE.
        if (mMultiplier.floatValue() < FINAL_VALUE) {
            handler.postDelayed(runnable, 1); //call recursively again until the size limit has reached
        } else {
            if (mShowDuration) {
                clickedMarker.showInfoWindow();
            }
            // Z-index 1 draws the enlarged marker above markers at the default level.
            clickedMarker.setZIndex(1.0f);
        }
    }


    /**
     * A negative available count becomes zero when the station has connectors and is flagged
     * NONE_AVAILABLE, so -1 of 4 becomes 0 of 4; other negative counts are passed on unchanged.
     */
    public Bitmap getMarkerIcon(ChargingStation poi) {
        int availableConnectors = poi.getAvailableConnectors();
        if (availableConnectors < 0 && poi.getTotalConnectors() > 0 && poi.getBaseAvailabilityValue() == PoiAvailability.NONE_AVAILABLE) {
            availableConnectors = 0;
        }
        return MarkerManager.getInstance().getMarkerBitmap
                (poi.getBaseAvailabilityValue(), availableConnectors, poi.getTotalConnectors());
    }

    /**
     * Haversine great-circle distance on a 6371 km sphere; two points one degree of latitude apart
     * on one meridian give dLat ≈ 0.017453 rad and about 111.19 km.
     */
    public double getDistanceFromLatLonInKm(LatLng lastCameraPosition, LatLng newCameraPosition) {
        double lat2 = newCameraPosition.latitude;
        double lon2 = newCameraPosition.longitude;
        double lat1 = lastCameraPosition.latitude;
        double lon1 = lastCameraPosition.longitude;

        int radiusOfEarth = 6371; // Radius of the earth in km
        double dLat = deg2rad(lat2 - lat1);
        double dLon = deg2rad(lon2 - lon1);
        double a =
                sin(dLat / 2) * sin(dLat / 2) +
                        cos(deg2rad(lat1)) * cos(deg2rad(lat2)) *
                                sin(dLon / 2) * sin(dLon / 2);
        // c is the central angle between the points in radians.
        double c = 2 * atan2(sqrt(a), sqrt(1 - a));
        return radiusOfEarth * c; // Distance in km
    }

    private double deg2rad(double deg) {
        return deg * (Math.PI / 180);
    }


    /**
     * Replaces the previous route with a 10 px blue polyline through the points and returns a
     * bounds builder holding every point, for animateMapToFitRoute.
     */
    public LatLngBounds.Builder drawRouteOnMap(Context context, List<LatLng> latLngList) {
        removeLastRoute();
        LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
        for (LatLng latLng : latLngList) {
            latLngBounds.include(latLng);
        }
        PolylineOptions polylineOptions = new PolylineOptions().color(ContextCompat.getColor(context, R.color.charge_now_blue)).width(10);
        polylineOptions.addAll(latLngList);
        mLastRoute = mGoogleMap.addPolyline(polylineOptions);
        return latLngBounds;
    }

    private void removeLastRoute() {
        if (mLastRoute != null) {
            mLastRoute.remove();
            mLastRoute = null;
        }
    }

    /**
     * Only latitude and longitude are set on the returned details.
     */
    public PoiDetails generateUserLocation(LatLng latLng) {
        PoiDetails user = new PoiDetails();
        user.setLatitude(latLng.latitude);
        user.setLongitude(latLng.longitude);
        return user;
    }

    @Subscribe
    public void updateMarker(ChargingStationsCompletedEvent event) {
        // The lock covers only the copy and setting up the stream; the mapping runs later on a
        // computation thread, after the lock is released.
        synchronized (lock) {
            Log.e(TAG, "Processing Event: " + event);
            // Stations no longer found in the cache are dropped from the stream, so their markers
            // keep their old icons. Icons are built on the computation scheduler and applied on
            // the main thread. The markers are copied here, as the main thread may add or clear
            // markers while the stream runs.
            Observable.from(new ArrayList<>(mMarkerKeys.values()))
                    .subscribeOn(Schedulers.computation())
                    .map(poiMarker -> {
                        // The cached station replaces the marker's station object, so later reads
                        // through the marker see the fresh data.
                        ChargingStation masterStation = ChargeNowApp.getDataManager().verifyStationInCache(poiMarker.getChargingStation().getId());
                        if (masterStation != null) {
                            poiMarker.setChargingStation(masterStation);
                        } else {
                            poiMarker = null;
                        }
                        return poiMarker;
                    })
                    .filter(poiMarker -> poiMarker != null)
                    .map(poiMarker -> {
                        // Bitmap and descriptor are built off the main thread; only setIcon runs
                        // on the main thread.
                        return new Pair<>(poiMarker, BitmapDescriptorFactory.fromBitmap(getMarkerIcon(poiMarker.getChargingStation())));
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getMarkerIconSubscriber());
        }
    }

    /**
     * In RxJava 1 an error ends the stream, so markers after the failing one keep their old icons.
     */
    private Subscriber<Pair<PoiMarker, BitmapDescriptor>> getMarkerIconSubscriber() {
        return new Subscriber<Pair<PoiMarker, BitmapDescriptor>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "Error updating the marker: " + e.getMessage());
            }

            @Override
            public void onNext(Pair<PoiMarker, BitmapDescriptor> poiMarkerBitmapDescriptorPair) {
                setNewIconToMarker(poiMarkerBitmapDescriptorPair);
            }
        };
    }

    private void setNewIconToMarker(Pair<PoiMarker, BitmapDescriptor> poiMarkerBitmapDescriptorPair) {
        PoiMarker marker = poiMarkerBitmapDescriptorPair.first;
        try {
            marker.getMapMarker().setIcon(poiMarkerBitmapDescriptorPair.second);
        } catch (IllegalArgumentException e) {
            Log.e("ChargeNow: MapUtils", "Released unknown imageData reference caught:  " + e);
        }
        // The new icon is at base size, so the selected marker is enlarged again from
        // INITIAL_VALUE to stay highlighted.
        if (mLastClickedPoiMarker != null && mLastClickedPoiMarker.getPosition().equals(marker.getPosition())) {
            increaseMarkerIconAnimation(mLastClickedPoiMarker);
        }
    }

    @Subscribe
    public void updateNoResponseMarker(final ChargingStationNoResponseEvent event) {
        // Flags each station matching a reported ID, directly or through its aggregated IDs, as
        // not responding; icons are not changed here.
        synchronized (lock) {
            for (PoiMarker poiMarker : mMarkerKeys.values()) {
                for (String noResponseId : event.getStationsIds()) {
                    ChargingStation station = poiMarker.getChargingStation();
                    // Every marker is checked against every reported ID, so the work grows with
                    // markers times IDs.
                    if (station != null &&
                            (station.getId().equals(noResponseId) || (station.getAggregatedPoiIds() != null && station.getAggregatedPoiIds().contains(noResponseId)))) {
                        Log.e(TAG, "Station with ID: " + station.getId() + " Didn't response");
                        station.setNoResponseData(true);
                    }
                }
            }
        }
    }


    /**
     * Order follows HashMap iteration and is unspecified.
     */
    public List<ChargingStation> getCurrentChargingStations() {
        List<ChargingStation> result = new ArrayList<>();
        if (mMarkerKeys.size() > 0) {
            for (PoiMarker currentMarker : mMarkerKeys.values()) {
                result.add(currentMarker.getChargingStation());
            }
        }
        return result;
    }

    /**
     * Makes the next animateMarker enlarge even the same marker and stops clearMarkers from
     * sparing the old one; no icon is shrunk.
     */
    public void resetLastIncreasedMarker() {
        mAnyMarkerIncreased = false;
    }

    /**
     * Collects the non-null IDs of all POIs in all clusters into one list.
     */
    public List<String> getClusterMarkerIds() {
        List<String> clusterMarkerIds = new ArrayList<>();
        if (mClusterMarkerKeys.size() > 0) {
            for (ClusterMarker clusterMarker : mClusterMarkerKeys.values()) {
                clusterMarkerIds.addAll(getPoisInCluster(clusterMarker));
            }
        }
        return clusterMarkerIds;
    }

    private List<String> getPoisInCluster(ClusterMarker clusterMarker) {
        List<String> clusterMarkerIds = new ArrayList<>();
        for (com.torvatec.chargenow.data.model.Marker marker : clusterMarker.getPoiClustered()) {
            if (marker.getId() != null)
                clusterMarkerIds.add(marker.getId());
        }
        return clusterMarkerIds;
    }


    /**
     * Gathers the stations of markers and clusters, taking each from the cache and sorting with a
     * comparator built around the given point; IDs missing from the cache are fetched from the
     * data source.
     */
    public List<ChargingStation> computeListOrder(LatLng userLocation) {
        // Only the coordinates are set on this Location.
        Location user = new Location("centerScreen");
        user.setLatitude(userLocation.latitude);
        user.setLongitude(userLocation.longitude);
        List<String> notCacheClusterStationIds = new ArrayList<>();
        // A TreeSet drops any station the comparator ranks equal to one already added, so such
        // stations appear only once.
        TreeSet<ChargingStation> orderedStations = new TreeSet<>(new ChargingStationComparator(user));

        for (ChargingStation chargingStation : getCurrentChargingStations()) {
            ChargingStation cacheStation = ChargeNowApp.getDataManager().verifyStationInCache(chargingStation.getId());
            if (cacheStation != null) {
                orderedStations.add(cacheStation);
            } else {
                notCacheClusterStationIds.add(chargingStation.getId());
            }
        }
        for (String id : getClusterMarkerIds()) {
            ChargingStation clusterStation = ChargeNowApp.getDataManager().verifyStationInCache(id);
            if (clusterStation != null) {
                orderedStations.add(clusterStation);
            } else {
                notCacheClusterStationIds.add(id);
            }
        }
        if (!notCacheClusterStationIds.isEmpty()) {
            // Stations not in the cache are loaded in a single batch of limited size
            List<String> chunkIds = notCacheClusterStationIds.subList(0, Math.min(notCacheClusterStationIds.size(), MAX_POI_LIST_VIEW));
            if (!chunkIds.isEmpty()) {
                List<ChargingStation> stationsClustered = ChargeNowDataSource.getInstance(ChargeNowApp.getContext()).
                        getChargingStationsById(chunkIds);
                orderedStations.addAll(stationsClustered);
            }
        }
        // The returned list keeps the comparator's order.
        return new ArrayList<>(orderedStations);
    }

    /**
     * Find the closest available POI to the user position
     * @param userLocation User position<br>
     *
     * @return the closest POI Marker
     */

    public PoiMarker findClosestPoiToUser(LatLng userLocation) {
        // Stops at the first station in sorted order not flagged NONE_AVAILABLE; its marker is
        // found by exact position, so the result is null when no marker sits there, even if a
        // later station has one.
        PoiMarker closestPoiMarker = null;
        List<ChargingStation> orderedList = computeListOrder(userLocation);
        if (!orderedList.isEmpty()) {
            for (ChargingStation chargingStation : orderedList) {
                    if (chargingStation.getBaseAvailabilityValue() != PoiAvailability.NONE_AVAILABLE) {
                        closestPoiMarker = getMarkerByLatLng(new LatLng(chargingStation.getLatitude(), chargingStation.getLongitude()));
                        break;
                    }

            }
        }
        return closestPoiMarker;
    }

    /**
     * Resets the top padding to zero and sets only the bottom, undoing the extra top padding of
     * route fitting.
     */
    public void restoreMapPadding(int bottom) {
        mGoogleMap.setPadding(0, 0, 0, bottom);
    }

    /**
     * Rounds to four significant digits: 987.65 becomes 987.7 and is shown as 987 with the meters
     * postfix.
     */
    public static String getFormattedDistance(BigDecimal distance) {
        String result;
        BigDecimal distanceCal = distance.round( new MathContext(4, RoundingMode.HALF_UP));
        // 999.95 rounds to 1000 at four digits and is therefore shown in kilometers, as 1.
        if (distanceCal.floatValue() < 1000f) {
            result = distanceCal.intValue() + " " + ChargeNowApp.getContext().getString(R.string.meters_postfix);
        } else {
            // Kilometers are truncated to a whole number: 12345 rounds to 12350, divides to 12.35
            // and is shown as 12, formatted for the default locale.
            result = NumberFormat.getNumberInstance(Locale.getDefault())
                    .format(distanceCal.divide(BigDecimal.valueOf(1000f), 10, BigDecimal.ROUND_UP).intValue()) + " " + ChargeNowApp.getContext().getString(R.string.kilometers_postfix);
        }
        return result;
    }

    /**
     * Call when the map goes away so the bus stops delivering events to this instance.
     */
    public void detachFromBus() {
        EventBus.getInstance().unregister(this);
    }
}
