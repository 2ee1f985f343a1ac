/*
 * Maps a directions route to its overview polyline and its list of legs.
 */
package com.torvatec.chargenow.datalayer.rest.model.directions;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Route {

    @SerializedName("overview_polyline")
    private Polyline polyline;

    @SerializedName("legs")
    private List<Leg> legs;

    /**
     * Only the first leg's duration text is read, so an empty legs list throws
     * IndexOutOfBoundsException.
     */
    public String getDuration() {
        return legs.get(0).getDurationText();
    }

    public String getEncodedPolyline() {
        return polyline.getPoints();
    }

}
