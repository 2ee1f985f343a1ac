// Stand-in for com.google.android.gms.location.places.Places (Google Play services places
// client): the places API, handed on to Android's Geocoder (see GeoDataApi).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
