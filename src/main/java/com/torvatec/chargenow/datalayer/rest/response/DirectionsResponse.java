/*
 * Reads the directions JSON through Gson. status keeps the service's status string unchanged, and
 * routes holds the routes that were returned.
 */
package com.torvatec.chargenow.datalayer.rest.response;

import com.torvatec.chargenow.datalayer.rest.model.directions.Route;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Only the first route is used. Without routes the polyline and duration are null.
 */
public class DirectionsResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("routes")
    private List<Route> routes;

    public String getStatus() {
        return status;
    }

    public String getEncodedPolyline() {
        return hasRoute() ? routes.get(0).getEncodedPolyline() : null;
    }

    public String getDuration() {
        return hasRoute() ? routes.get(0).getDuration() : null;
    }

    /**
     * This guards against both a missing "routes" key (which leaves the field null) and an empty
     * list, so get(0) is only called when a route exists.
     */
    private boolean hasRoute() {
        return routes != null && !routes.isEmpty();
    }
}
