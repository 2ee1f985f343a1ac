package com.torvatec.chargenow.datalayer.events;

import java.util.List;

/**
 * Live station data was refused for the token (status 521). Carries the ids to request again once
 * the token is refreshed.
 */
public class ChargingStationsFailedEvent {

    private final int mStatusCode;
    private List<String> mMasterId;
    private List<String> mAggregatedId;

    public ChargingStationsFailedEvent(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public List<String> getMasterId() {
        return mMasterId;
    }

    public void setMasterId(List<String> masterId) {
        mMasterId = masterId;
    }

    public List<String> getAggregatedId() {
        return mAggregatedId;
    }

    public void setAggregatedId(List<String> aggregatedId) {
        mAggregatedId = aggregatedId;
    }
}
