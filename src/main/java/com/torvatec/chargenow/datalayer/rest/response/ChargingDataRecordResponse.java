/*
 * Maps the getChargingDataRecords answer: the status code and message come from StandardResponse,
 * and the records sit under "data"."cdrs". getData returns null when "data" is missing.
 */
package com.torvatec.chargenow.datalayer.rest.response;

import com.torvatec.chargenow.datalayer.rest.model.cdr.ChargingDataRecord;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChargingDataRecordResponse extends StandardResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("cdrs")
        private List<ChargingDataRecord> chargingDataRecords;

        public List<ChargingDataRecord> getChargingDataRecords() {
            return chargingDataRecords;
        }
    }
}
