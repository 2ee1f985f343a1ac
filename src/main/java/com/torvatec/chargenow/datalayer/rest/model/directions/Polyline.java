/*
 * Holds the encoded point string of a route overview polyline, which Route returns unchanged.
 */
package com.torvatec.chargenow.datalayer.rest.model.directions;

import com.google.gson.annotations.SerializedName;

public class Polyline {

    @SerializedName("points")
    private String points;

    public String getPoints() {
        return points;
    }
}
