/*
 * Read-only Gson model pairing a day-of-week number with an image string taken from JSON; fields
 * are set only by deserialization.
 */
package com.torvatec.chargenow.datalayer.rest.model;

import com.google.gson.annotations.SerializedName;

public class CAFChart {

    @SerializedName("day_of_week")
    private int dayOfWeek;
    @SerializedName("image")
    private String image;

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public String getImage() {
        return image;
    }
}
