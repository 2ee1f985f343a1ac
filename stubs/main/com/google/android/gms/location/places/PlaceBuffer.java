// Stand-in for com.google.android.gms.location.places.PlaceBuffer (Google Play services places
// client): the places of one lookup and the lookup's status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class PlaceBuffer extends AbstractDataBuffer<Place> {

    PlaceBuffer(Status status, List<Place> places) {
        super(status, places);
    }
}
