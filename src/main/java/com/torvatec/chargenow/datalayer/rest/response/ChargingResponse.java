package com.torvatec.chargenow.datalayer.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to starting or stopping a charge. A started charge has its session id in data.
 */
public class ChargingResponse extends StandardResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("session_id")
        private String sessionId;

        public String getSessionId() {
            return sessionId;
        }
    }
}
