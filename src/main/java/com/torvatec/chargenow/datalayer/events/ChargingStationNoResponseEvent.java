/*
 * Wraps a list of station id strings, storing the reference as given without copying it, so the
 * owner's later changes show through the getter.
 */
package com.torvatec.chargenow.datalayer.events;

import java.util.List;

public class ChargingStationNoResponseEvent {
    private List<String> mStationsIds;

    public ChargingStationNoResponseEvent(List<String> mStationsIds) {
        this.mStationsIds = mStationsIds;
    }

    public List<String> getStationsIds() {
        return mStationsIds;
    }
}
