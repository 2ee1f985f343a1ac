package com.torvatec.chargenow.datalayer.utils;

import android.location.Location;

import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;

import java.util.Comparator;

/**
 * Orders stations by their distance from a place, nearest first. Stations at the same distance are
 * ordered by id, so only the same station compares as equal.
 */
public class ChargingStationComparator implements Comparator<ChargingStation> {

    private final Location mPlace;

    public ChargingStationComparator(Location place) {
        mPlace = place;
    }

    @Override
    public int compare(ChargingStation first, ChargingStation second) {
        int byDistance = Float.compare(distanceTo(first), distanceTo(second));
        if (byDistance != 0) {
            return byDistance;
        }
        return String.valueOf(first.getId()).compareTo(String.valueOf(second.getId()));
    }

    private float distanceTo(ChargingStation station) {
        Location location = new Location("station");
        location.setLatitude(station.getLatitude());
        location.setLongitude(station.getLongitude());
        return mPlace.distanceTo(location);
    }
}
