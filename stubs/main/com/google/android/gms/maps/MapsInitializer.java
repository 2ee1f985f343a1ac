// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services maps client).
// The real one loads the maps code from the Play services app; the stand-in classes need no
// loading, so this only logs.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.Log;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        Log.d("MapsInitializer", "Maps stand-in ready for " + context.getPackageName());
    }
}
