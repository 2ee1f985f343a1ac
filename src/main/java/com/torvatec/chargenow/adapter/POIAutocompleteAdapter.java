package com.torvatec.chargenow.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A Place Autocomplete Adapter that retrieves
 * place autocompletions based on the Geo Data API Autocomplete API.
 * The adapter is used pull place autocompletions from the API to display in views.
 *
 */
public class POIAutocompleteAdapter extends RecyclerView.Adapter<POIAutocompleteAdapter.PredictionHolder> implements Filterable {
    /**
     * Tag for debug purposes.
     */
    private static final String TAG = "POIAutocompleteAdapter";

    /**
     * Encapsulates the restrictions for a PlaceAutocomplete API request.
     */
    private final AutocompleteFilter mPlaceFilter;

    /**
     * Holds the list of autocompletes found from api.
     */
    private List<POIAutocomplete> mResultList;

    /**
     * Main GoogleApiClient interface.
     */
    private final GoogleApiClient mGoogleApiClient;

    /**
     * The bounds used to limit the autocomplete requests (e.g. the current user view area).
     */
    private LatLngBounds mBounds;

    /**
     * Layout resource of the autocomplete rows.
     */
    private final int mLayout;

    /**
     * Constructor for the POIAutocompleteAdapter object.
     *
     * @param layout            the layout of the autocomplete added rows.
     * @param googleApiClient   the GoogleApiClient used for the requests.
     * @param bounds            the bounds used to limit the autocomplete requests (e.g. Current User View).
     * @param filter            the request filter.
     */
    public POIAutocompleteAdapter(int layout, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter) {
        this.mLayout = layout;
        this.mGoogleApiClient = googleApiClient;
        this.mBounds = bounds;
        this.mPlaceFilter = filter;
    }

    /**
     * Sets the current bounds for the autocomplete requests.
     *
     * @param bounds the LatLngBounds to be put in use.
     */
    public void setBounds(LatLngBounds bounds) {
        // New bounds apply from the next query on; rows already shown are kept.
        this.mBounds = bounds;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs performFiltering on a worker thread, which is why the blocking API
                // call below may wait here.
                final FilterResults results = new FilterResults();

                // A null constraint leaves count at 0, so publishResults clears the current rows.
                if (constraint != null) {
                    /* Query the autocomplete API for the entered constraint */
                    // The list is built here and handed to publishResults, which swaps it in on the
                    // UI thread; the rows the list shows stay as they are until then.
                    final List<POIAutocomplete> resultList = getPredictions(constraint);
                    results.values = resultList;
                    if (!resultList.isEmpty()) {
                        /* Results found, hand them over to publishResults */
                        results.count = resultList.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // A query's list replaces the current one. Count 0 means no matches or a null
                // constraint. The list is cleared in place; it may still be null if no query has
                // run yet.
                if (results.values != null) {
                    mResultList = (List<POIAutocomplete>) results.values;
                }
                if (results.count == 0 && mResultList != null) {
                    mResultList.clear();
                }

                notifyDataSetChanged();
            }
        };
    }

    private List<POIAutocomplete> getPredictions(CharSequence constraint) {
        // Under UI tests, two fixed predictions replace the API call, so the results do not depend
        // on the network.
        List<POIAutocomplete> resultList;
        if (ChargeNowApp.isRunningTest()) {
            resultList = new ArrayList<>();
            resultList.add(new POIAutocomplete("ChIJ2V-Mo_l1nkcRfZixfUq4DAE", "Munich", "Germany"));
            resultList.add(new POIAutocomplete("ChIJD7fiBh9u5kcRYJSMaMOCCwQ", "Paris", "France"));
        } else {
            resultList = getAutocomplete(constraint);
        }
        return resultList;
    }

    /**
     * Submits an autocomplete query to the AutocompletePredictions API.
     */
    private List<POIAutocomplete> getAutocomplete(CharSequence constraint) {
        List<POIAutocomplete> toReturn;
        // With a disconnected client, no request is made and the result is an empty list.
        if (mGoogleApiClient.isConnected()) {
            /* Submit the query to the autocomplete API and retrieve a PendingResult that will contain the results when the
            query completes. */
            final PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi.getAutocompletePredictions(
                    mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter);

            /* This method should have been called off the main UI thread.
             * Block and wait for at most 60s for a result from the API.
             * If the result has not arrived, return an AutocompletePredictionBuffer
             * with a status code of Status.RESULT_TIMEOUT
             */
            final AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);

            /* Confirm that the query completed successfully. If not, dump the results and log the error. */
            final Status status = autocompletePredictions.getStatus();
            // await returns after at most 60 seconds; a timeout arrives as a non-success status
            // and is handled like any other failure, giving an empty list.
            if (!status.isSuccess()) {
                Log.e(TAG, "Error getting autocomplete prediction API call: " + status.toString());
                // The buffer must be released on both the failure and the success path.
                autocompletePredictions.release();
                toReturn = new ArrayList<>();
            } else {
                /* Get the iterator */
                final Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();

                /* Copy the results into our own data structure, because we can't hold onto the buffer.
                 * AutocompletePrediction objects encapsulate the API response (place ID and description).
                 */
                toReturn = new ArrayList<>(autocompletePredictions.getCount());

                AutocompletePrediction autocompletePrediction;
                while (iterator.hasNext()) {
                    autocompletePrediction = iterator.next();
                    // A null style returns the description text without highlighting of the
                    // matched parts.
                    toReturn.add(new POIAutocomplete(
                                autocompletePrediction.getPlaceId(),
                                autocompletePrediction.getPrimaryText(null),
                                autocompletePrediction.getSecondaryText(null)
                    ));
                }

                // Release the buffer now that all data has been copied.
                autocompletePredictions.release();
            }
        } else {
            Log.e(TAG, "Google API client is not connected for autocomplete query.");
            toReturn = new ArrayList<>();
        }

        return toReturn;
    }

    @Override
    public PredictionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = (LayoutInflater) ChargeNowApp.getContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        final View convertView = inflater.inflate(mLayout, parent, false);
        return new PredictionHolder(convertView);
    }

    @Override
    public void onBindViewHolder(PredictionHolder holder, int position) {
        // With an empty list nothing is bound; getItemCount is 0 then, so no rows are requested.
        if (!mResultList.isEmpty()) {
            holder.mPrimary.setText(mResultList.get(position).getPrimaryDescription());
            holder.mSecondary.setText(mResultList.get(position).getSecondaryDescription());
        }
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give zero rows, so the view can be shown before any
        // query has run.
        return ((mResultList != null && !mResultList.isEmpty()) ? mResultList.size() : 0);
    }

    public POIAutocomplete getItem(int position) {
        // The position must be below getItemCount(); before the first query the list is null and
        // this throws.
        return mResultList.get(position);
    }

    /**
     * Stays true until a query with a non-null constraint has run.
     */
    public boolean resultListIsNull() {
        return this.mResultList == null;
    }

    /**
     * The row layout passed to the constructor must contain the address and secondary_address
     * TextViews.
     */
    public class PredictionHolder extends RecyclerView.ViewHolder {
        private final TextView mPrimary;
        private final TextView mSecondary;

        public PredictionHolder(View itemView) {
            super(itemView);
            mPrimary = (TextView) itemView.findViewById(R.id.address);
            mSecondary = (TextView) itemView.findViewById(R.id.secondary_address);
        }
    }
}
