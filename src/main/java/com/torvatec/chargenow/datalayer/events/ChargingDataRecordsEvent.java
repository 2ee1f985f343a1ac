package com.torvatec.chargenow.datalayer.events;

import com.torvatec.chargenow.datalayer.rest.model.cdr.ChargingDataRecord;

import java.util.List;

/**
 * Event holding a list of {@link ChargingDataRecord} objects together with the raw response body.
 *
 */
public class ChargingDataRecordsEvent {
    /**
     * Protected, so subclasses read these directly.
     */
    protected final List<ChargingDataRecord> mRecords;
    protected final String mResponseBody;

    /**
     * Both arguments are stored as given. Null is not rejected and the list is not copied.
     */
    public ChargingDataRecordsEvent(List<ChargingDataRecord> records, String responseBody) {
        mRecords = records;
        mResponseBody = responseBody;
    }

    public List<ChargingDataRecord> getChargingDataRecords() {
        return mRecords;
    }

    public String getResponseBody() {
        return mResponseBody;
    }
}
