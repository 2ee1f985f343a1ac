package com.torvatec.chargenow.datalayer.rest.response;

import com.torvatec.chargenow.datalayer.rest.model.chargingstation.Data;

/**
 * Built by ChargingStationsAdapter from the "status_code" and "data" of the answer.
 */
public class ChargingStationsResponse extends StandardResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
