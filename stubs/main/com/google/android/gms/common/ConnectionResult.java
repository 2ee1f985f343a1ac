// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services client):
// the outcome of a failed GoogleApiClient connection. Only the members the app calls.
package com.google.android.gms.common;

/**
 * Error code of a failed connection and whether the user could resolve it.
 */
public final class ConnectionResult {

    private final int mErrorCode;
    private final boolean mHasResolution;

    public ConnectionResult(int errorCode, boolean hasResolution) {
        mErrorCode = errorCode;
        mHasResolution = hasResolution;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean hasResolution() {
        return mHasResolution;
    }
}
