// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics, a crash-reporting service's
// kit). The real kit sends reports to the service; this one logs them (see CrashlyticsCore).
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public final CrashlyticsCore core = new CrashlyticsCore();

    /**
     * The instance started with Fabric.with, or null before that.
     */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void logException(Throwable throwable) {
        getInstance().core.logException(throwable);
    }
}
