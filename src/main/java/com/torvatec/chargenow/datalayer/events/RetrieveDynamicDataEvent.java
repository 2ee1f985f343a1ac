/*
 * Pairs two id lists, master and aggregated, so a consumer gets both sets in one object. Both
 * references are stored as given, with no copying or null checks.
 */
package com.torvatec.chargenow.datalayer.events;

import java.util.List;

public class RetrieveDynamicDataEvent {

    private List<String> masterIds;

    private List<String> aggregatedIds;

    public RetrieveDynamicDataEvent(List<String> masterIds, List<String> aggregatedIds) {
        super();
        this.masterIds = masterIds;
        this.aggregatedIds = aggregatedIds;
    }

    public List<String> getMasterIds() {
        return masterIds;
    }

    public List<String> getAggregatedIds() {
        return aggregatedIds;
    }
}
