/*
 * Holds a list of DataMarker objects. Despite the field and getter names, the elements are full
 * markers rather than id strings.
 */
package com.torvatec.chargenow.datalayer.events;

import com.torvatec.chargenow.datalayer.rest.model.DataMarker;

import java.util.List;

public class StaticStationsEvent {

    private List<DataMarker> mStationIds;

    public StaticStationsEvent(List<DataMarker> stationIds) {
        this.mStationIds = stationIds;
    }

    public List<DataMarker> getStationIds() {
        return mStationIds;
    }
}
