/*
 * Wraps a list of PoiDetails in a final field. The field cannot be reassigned, but the list is
 * stored as given and not copied.
 */
package com.torvatec.chargenow.datalayer.events;

import com.torvatec.chargenow.datalayer.rest.model.poi.PoiDetails;

import java.util.List;

/**
 * Event used to store poi details.
 *
 */
public class PoiDetailsEvent {

    private final List<PoiDetails> mPoiDetails;

    public PoiDetailsEvent(List<PoiDetails> poiDetails) {
        mPoiDetails = poiDetails;
    }

    public List<PoiDetails> getPoiDetails() {
        return mPoiDetails;
    }
}
