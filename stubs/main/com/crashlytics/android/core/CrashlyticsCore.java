// Stand-in for com.crashlytics.android.core.CrashlyticsCore (Crashlytics, a crash-reporting
// service's kit): records a non-fatal exception by logging it.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "CrashlyticsCore";

    public void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
