/*
 * Holds the "data" object of a station answer: the "count" string and the stations listed under
 * "pois". ChargingStationsResponse carries it.
 */
package com.torvatec.chargenow.datalayer.rest.model.chargingstation;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

    @SerializedName("count")
    private String count;

    @SerializedName("pois")
    private List<ChargingStation> chargingStations;

    public void setCount(String count) {
        this.count = count;
    }

    public List<ChargingStation> getChargingStations() {
        return chargingStations;
    }

    public void setChargingStations(List<ChargingStation> chargingStations) {
        this.chargingStations = chargingStations;
    }
}
