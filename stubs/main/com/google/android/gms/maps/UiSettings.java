// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps client): the
// map's own controls. The stand-in map draws none, so the settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{myLocationButtonEnabled=" + mMyLocationButtonEnabled + "}";
    }
}
