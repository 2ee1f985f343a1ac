package com.torvatec.chargenow.datalayer.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * 0: no migration, 1: migration in progress, 2: migration done (the store button shows).
 */
public class MigrationStatus {

    @SerializedName("value")
    private int value;

    public int getValue() {
        return value;
    }
}
