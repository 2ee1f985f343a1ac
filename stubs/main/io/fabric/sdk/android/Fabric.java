// Stand-in for io.fabric.sdk.android.Fabric (Fabric, a crash-reporting service's SDK). The real
// one starts kits that send reports to the service; this one only keeps the kits, one per type,
// and logs that they started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Fabric {

    private static final String TAG = "Fabric";
    private static final Map<Class<? extends Kit>, Kit> sKits = new HashMap<>();

    private Fabric() {
    }

    /**
     * A kit of a type already started is ignored.
     */
    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            if (!sKits.containsKey(kit.getClass())) {
                sKits.put(kit.getClass(), kit);
                Log.i(TAG, "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
            }
        }
    }

    /**
     * The started kit of the given type, or null.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return type.cast(sKits.get(type));
    }
}
