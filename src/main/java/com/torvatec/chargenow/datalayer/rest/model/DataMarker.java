package com.torvatec.chargenow.datalayer.rest.model;

import java.util.List;

/**
 * A station found in the local database: its id, position and the ids merged into it.
 */
public class DataMarker {

    private final String id;
    private final double latitude;
    private final double longitude;
    private final List<String> aggregatedPoiIds;

    public DataMarker(String id, double latitude, double longitude, List<String> aggregatedPoiIds) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.aggregatedPoiIds = aggregatedPoiIds;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
