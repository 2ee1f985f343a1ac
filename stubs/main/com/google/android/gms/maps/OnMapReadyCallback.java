// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Play services maps client):
// receives the map once SupportMapFragment has made it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
