package com.torvatec.chargenow.datalayer.rest.model.directions;

import com.google.gson.annotations.SerializedName;

/**
 * A distance (metres) or duration (seconds) with its display text.
 */
public class Info {

    @SerializedName("value")
    private int value;

    @SerializedName("text")
    private String text;

    public int getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
