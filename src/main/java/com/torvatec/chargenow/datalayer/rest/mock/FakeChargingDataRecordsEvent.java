/*
 * Builds a canned ChargingDataRecordsEvent that holds exactly one charging record with a place and
 * a session start and end, for use without a server.
 */
package com.torvatec.chargenow.datalayer.rest.mock;

import com.torvatec.chargenow.datalayer.events.ChargingDataRecordsEvent;
import com.torvatec.chargenow.datalayer.rest.model.cdr.ChargingDataRecord;
import com.torvatec.chargenow.datalayer.rest.model.cdr.StationPlace;

import java.util.ArrayList;

public class FakeChargingDataRecordsEvent extends ChargingDataRecordsEvent {

    public FakeChargingDataRecordsEvent() {
        // The list is passed in empty and filled afterwards through getChargingDataRecords(), so
        // the list must be mutable; an ArrayList is.
        super(new ArrayList<ChargingDataRecord>(), null);
        StationPlace stationPlace = new StationPlace();
        stationPlace.setCity("Munich");
        stationPlace.setCountryCode("DE");
        stationPlace.setStreet("123 Sesame Street");

        ChargingDataRecord chargingDataRecord = new ChargingDataRecord();
        chargingDataRecord.setId("12345678");
        chargingDataRecord.setStationPlace(stationPlace);
        // Both times are ISO-8601 with a +02:00 offset, giving a 15-minute session.
        chargingDataRecord.setSessionStart("2016-10-17T17:45:00+02:00");
        chargingDataRecord.setSessionEnd("2016-10-17T18:00:00+02:00");

        getChargingDataRecords().add(chargingDataRecord);
    }
}
