/*
 * An immutable latitude/longitude rectangle used by the quad tree and the clustering grid for
 * point-in-box and box-overlap tests.
 */
package com.torvatec.chargenow.clustering;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public class FBBoundingBox {

    private final double minLat;
    private final double minLng;
    private final double maxLat;
    private final double maxLng;

    public FBBoundingBox(double minLat, double minLng, double maxLat, double maxLng) {
        this.minLat = minLat;
        this.minLng = minLng;
        this.maxLat = maxLat;
        this.maxLng = maxLng;
    }

    public double getMinLat() {
        return minLat;
    }

    public double getMinLng() {
        return minLng;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public double getMaxLng() {
        return maxLng;
    }

    public static FBBoundingBox createFromVisibleRegion(VisibleRegion visibleRegion) {
        // The minimum corner comes from the southwest bound and the maximum corner from the
        // northeast bound.
        double minLat = visibleRegion.latLngBounds.southwest.latitude;
        double maxLat = visibleRegion.latLngBounds.northeast.latitude;
        double minLon = visibleRegion.latLngBounds.southwest.longitude;
        double maxLon = visibleRegion.latLngBounds.northeast.longitude;
        return new FBBoundingBox(minLat, minLon, maxLat, maxLon);
    }

    public boolean contains(LatLng coordinate) {
        // Both ends are inclusive on both axes, so a point on the shared edge of two adjacent
        // boxes is inside both of them.
        boolean containsX = minLat <= coordinate.latitude && coordinate.latitude <= maxLat;
        boolean containsY = minLng <= coordinate.longitude && coordinate.longitude <= maxLng;

        if (containsX && containsY) {
            return true;
        }

        return false;
    }

    public boolean intersection(FBBoundingBox box2) {
        // Closed-interval overlap on both axes. Boxes that only touch count as intersecting:
        // (0,0)-(1,1) and (1,1)-(2,2) return true.
        return minLat <= box2.maxLat && maxLat >= box2.minLat && minLng <= box2.maxLng && maxLng >= box2.minLng;
    }
}
