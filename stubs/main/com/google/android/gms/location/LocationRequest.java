// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location
// client): how often and how precisely location updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest {

    /** Satellite fixes as well as network ones. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval;
    private long mFastestInterval;
    private int mPriority;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /**
     * The shortest time between two updates; the providers are asked for no more than this.
     */
    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    long getMinTime() {
        return mFastestInterval > 0 ? mFastestInterval : mInterval;
    }

    boolean isHighAccuracy() {
        return mPriority == PRIORITY_HIGH_ACCURACY;
    }
}
