// Stand-in for com.google.android.gms.location.places.GeoDataApi (Google Play services places
// client). The real one asks Google's places service through the Play services app, which these
// machines lack; this one hands on to Android's Geocoder (getFromLocationName). A suggestion's
// place id is its address text, which is what getPlaceById looks up again.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Answers autocomplete and place-by-id lookups from Android's Geocoder on a PendingResult worker
 * thread: each call geocodes the text, turns the addresses into suggestions or places, and wraps
 * them in a buffer with a success, network-error or timeout status. The Places API restricts
 * suggestions to the filter's place types, but this stub ignores the filter argument. Each found
 * place here carries only its position, while a Places API place also has fields such as its name
 * and address.
 */
public final class GeoDataApi {

    private static final int MAX_PREDICTIONS = 5;
    private static final int SUCCESS = 0;
    private static final int NETWORK_ERROR = 7;
    private static final int TIMEOUT = 15;

    GeoDataApi() {
    }

    /**
     * Up to five addresses matching the query; those inside the bounds (if given) come first.
     * Each suggestion's primary text is its address up to the first comma, the secondary text
     * the rest.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client,
            final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<>(new Callable<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer call() {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                int insideBounds = 0;
                try {
                    for (Address address : geocode(client.getContext(), query, MAX_PREDICTIONS)) {
                        String text = addressText(address);
                        if (text.isEmpty()) {
                            continue;
                        }
                        int comma = text.indexOf(", ");
                        AutocompletePrediction prediction = comma < 0
                                ? new AutocompletePrediction(text, text, "")
                                : new AutocompletePrediction(text, text.substring(0, comma), text.substring(comma + 2));
                        if (bounds != null && address.hasLatitude() && address.hasLongitude()
                                && bounds.contains(new LatLng(address.getLatitude(), address.getLongitude()))) {
                            predictions.add(insideBounds++, prediction);
                        } else {
                            predictions.add(prediction);
                        }
                    }
                } catch (IOException e) {
                    return new AutocompletePredictionBuffer(new Status(NETWORK_ERROR, e.getMessage()),
                            Collections.<AutocompletePrediction>emptyList());
                }
                return new AutocompletePredictionBuffer(new Status(SUCCESS, null), predictions);
            }
        }, new AutocompletePredictionBuffer(new Status(TIMEOUT, "timeout"), Collections.<AutocompletePrediction>emptyList()));
    }

    /**
     * The place of an address text given as place id; none when the geocoder finds no position.
     */
    public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String placeId) {
        return new PendingResult<>(new Callable<PlaceBuffer>() {
            @Override
            public PlaceBuffer call() {
                List<Place> places = new ArrayList<>();
                try {
                    for (Address address : geocode(client.getContext(), placeId, 1)) {
                        if (address.hasLatitude() && address.hasLongitude()) {
                            places.add(new Place(new LatLng(address.getLatitude(), address.getLongitude())));
                        }
                    }
                } catch (IOException e) {
                    return new PlaceBuffer(new Status(NETWORK_ERROR, e.getMessage()), Collections.<Place>emptyList());
                }
                return new PlaceBuffer(new Status(SUCCESS, null), places);
            }
        }, new PlaceBuffer(new Status(TIMEOUT, "timeout"), Collections.<Place>emptyList()));
    }

    /**
     * The address lines joined by ", ", else the feature name.
     */
    private static String addressText(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (address.getAddressLine(i) != null) {
                text.append(text.length() > 0 ? ", " : "").append(address.getAddressLine(i));
            }
        }
        if (text.length() == 0 && address.getFeatureName() != null) {
            text.append(address.getFeatureName());
        }
        return text.toString();
    }

    /**
     * Blocks until the geocoder answers; runs on the PendingResult's worker thread.
     */
    @SuppressWarnings("deprecation")
    private static List<Address> geocode(Context context, String name, int maxResults) throws IOException {
        Geocoder geocoder = new Geocoder(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            List<Address> addresses = geocoder.getFromLocationName(name, maxResults);
            return addresses != null ? addresses : Collections.<Address>emptyList();
        }
        final List<Address> found = new ArrayList<>();
        final String[] error = new String[1];
        final CountDownLatch answered = new CountDownLatch(1);
        geocoder.getFromLocationName(name, maxResults, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found.addAll(addresses);
                answered.countDown();
            }

            @Override
            public void onError(String message) {
                error[0] = message != null ? message : "geocoder failed";
                answered.countDown();
            }
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("geocoding interrupted");
        }
        if (error[0] != null) {
            throw new IOException(error[0]);
        }
        return found;
    }
}
