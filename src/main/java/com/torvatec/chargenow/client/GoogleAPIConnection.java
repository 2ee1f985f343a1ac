/*
 * Wraps one GoogleApiClient built for either the Places geo-data API or the location services API,
 * with one shared instance of each kind created lazily under a common lock. connect() and
 * disconnect() hand off to the current State, which calls back onSignIn or onSignOut only in the
 * states that allow it. The client's callbacks move the state, and each move is pushed to any
 * Observers with the new State as the argument. A suspended connection falls back to CLOSED and
 * reconnects at once.
 */
package com.torvatec.chargenow.client;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;

import java.util.Observable;

public final class GoogleAPIConnection extends Observable
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GoogleAPIConnection.class.getName();
    private static final int LOCATION_CLIENT = 0;
    private static final int PLACES_CLIENT = 1;

    private static GoogleAPIConnection sGooglePlacesConnection;
    private static GoogleAPIConnection sGoogleLocationConnection;
    private static final Object lock = new Object();

    private final GoogleApiClient googleApiClient;
    private State currentState;

    /**
     * The code chooses which API is added; any value other than the two constants adds no API. The
     * instance starts in CLOSED, so the first connect() reaches onSignIn.
     */
    private GoogleAPIConnection(Activity activity, int code) {
        GoogleApiClient.Builder googleApiClientBuilder =
                new GoogleApiClient.Builder(activity.getApplicationContext())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this);

        switch (code) {
            case PLACES_CLIENT:
                googleApiClientBuilder.addApi(Places.GEO_DATA_API);
                break;
            case LOCATION_CLIENT:
                googleApiClientBuilder.addApi(LocationServices.API);
                break;
        }
        googleApiClient = googleApiClientBuilder.build();
        currentState = State.CLOSED;
    }

    // ------------- Connection Related Methods -------------
    public void connect() {
        currentState.connect(this);
    }

    public void disconnect() {
        currentState.disconnect(this);
    }

    // ------------- GoogleApiClientInstances -------------
    public static GoogleAPIConnection getPlacesInstance(Activity activity) {
        // The activity is used only on the first call for each kind; later calls return the
        // existing instance whatever activity they pass. The client is built from the application
        // context.
        synchronized (lock) {
            if (sGooglePlacesConnection == null) {
                sGooglePlacesConnection = new GoogleAPIConnection(activity, PLACES_CLIENT);
            }
        }
        return sGooglePlacesConnection;
    }

    public static GoogleAPIConnection getLocationInstance(Activity activity) {
        synchronized (lock) {
            if (sGoogleLocationConnection == null) {
                sGoogleLocationConnection = new GoogleAPIConnection(activity, LOCATION_CLIENT);
            }
        }
        return sGoogleLocationConnection;
    }

    // ------------- GoogleApiClientListeners -------------
    @Override
    public void onConnected(Bundle bundle) {
        changeState(State.OPENED);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Connection suspended");
        // The state is set to CLOSED first because connect() only starts a sign-in from CLOSED; in
        // any other state it does nothing.
        changeState(State.CLOSED);
        connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        // If a resolution is available, the state moves to CREATED, where connect() is a no-op.
        // Otherwise the state stays as it is, and the next connect() in CLOSED tries again.
        if (currentState.equals(State.CLOSED) && connectionResult.hasResolution()) {
            changeState(State.CREATED);
        }
    }

    // ------------- GoogleConnection Handle Methods -------------
    void onSignIn() {
        // This skips a second connect while one is already running. The state stays CLOSED until
        // onConnected moves it to OPENED.
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    void onSignOut() {
        // Does nothing unless the client is connected. The client stays released until the next
        // connect() in CLOSED.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
            changeState(State.CLOSED);
        }
    }

    private void changeState(State state) {
        currentState = state;
        // Observable.notifyObservers does nothing unless the changed flag is set, so setChanged
        // must come first.
        setChanged();
        notifyObservers(state);
    }

    public boolean isConnected() {
        // This reflects this wrapper's own state, which becomes OPENED only through onConnected,
        // rather than asking the client.
        return currentState == State.OPENED;
    }

    // ------------- Getter -------------
    public GoogleApiClient getClient() {
        return googleApiClient;
    }
}
