/*
 * Maps the getCAFChart answer, shaped as {"data":{"chart":…}}. Either getter returns null when its
 * key is missing from the JSON.
 */
package com.torvatec.chargenow.datalayer.rest.response;

import com.torvatec.chargenow.datalayer.rest.model.CAFChart;
import com.google.gson.annotations.SerializedName;

public class CAFChartResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("chart")
        private CAFChart chart;

        public CAFChart getChart() {
            return chart;
        }
    }
}
