/*
 * Maps a directions leg whose distance and duration are nested Info objects. The getters unwrap
 * them, and each throws if its object was absent from the JSON.
 */
package com.torvatec.chargenow.datalayer.rest.model.directions;

import com.google.gson.annotations.SerializedName;

public class Leg {

    @SerializedName("distance")
    private Info distance;

    @SerializedName("duration")
    private Info duration;

    public int getDuration() {
        return duration.getValue();
    }

    public String getDurationText() {
        return duration.getText();
    }

    public int getDistance() {
        return distance.getValue();
    }
}
