/*
 * Immutable wrapper around one ChargingSession held in a final field. The session object is shared
 * with readers, not copied.
 */
package com.torvatec.chargenow.datalayer.events;

import com.torvatec.chargenow.datalayer.rest.model.ChargingSession;

public class StartChargingEvent {

    private final ChargingSession mChargingSession;

    public StartChargingEvent(ChargingSession chargingSession) {
        mChargingSession = chargingSession;
    }

    public ChargingSession getChargingSession() {
        return mChargingSession;
    }
}
