/*
 * Picks a clustering mode from the map zoom level and the number of points of interest, using
 * three thresholds defined here.
 */
package com.torvatec.chargenow.datalayer.rest.enums;

public enum PoiAggregationType {
    ALWAYS(0),
    POSSIBLE(1),
    NEVER(2);

    private final int mAggregationType;
    public static final float LOWER_CLUSTER_THRESHOLD = 14.0f;
    public static final float UPPER_CLUSTER_THRESHOLD = 5.5f;
    public static final int MAX_CLUSTER_POIS = 20;

    PoiAggregationType(int aggregationType) {
        this.mAggregationType = aggregationType;
    }

    public int getValue() {
        return mAggregationType;
    }

    /**
     * Zoom below 5.5 always clusters; zoom above 14 with fewer than 20 points never does;
     * everything else is POSSIBLE. For example, zoom 15 with 25 points gives POSSIBLE, and zoom 15
     * with 10 points gives NEVER.
     */
    public static PoiAggregationType getAggregationType(int numberOfClusterPoi, float cameraZoom) {
        if (cameraZoom < UPPER_CLUSTER_THRESHOLD)
            return PoiAggregationType.ALWAYS;
        else if (cameraZoom > LOWER_CLUSTER_THRESHOLD && numberOfClusterPoi < MAX_CLUSTER_POIS)
            return PoiAggregationType.NEVER;
        else
            return PoiAggregationType.POSSIBLE;
    }
}
