// Stand-in for com.google.android.gms.common.api.Api (Google Play services client): the name of
// an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

/**
 * Names one API (location, places) that a client is built with.
 */
public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
