/*
 * Builds a vertical list of charging stations under a toolbar and keeps rows current as station
 * data and the user position arrive over the event bus. setPoiDetailsList must run before anything
 * shows: it takes the temporary station list from the data manager, swaps in cached copies where
 * present, starts a background fetch for each uncached station when online, then creates the
 * RecyclerView, adapter and toolbar. The subscriber methods, registered while the view is
 * attached, change the station objects the adapter holds and call notifyDataSetChanged, so
 * rebinding updates progress, distance and connector views. Each row shows a name, a distance to
 * the user, and AC and DC groups drawn by POIConnectorsView.
 */
package com.torvatec.chargenow.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.ChargingStationNoResponseEvent;
import com.torvatec.chargenow.datalayer.events.ChargingStationsCompletedEvent;
import com.torvatec.chargenow.datalayer.events.UserLocationAcquiredEvent;
import com.torvatec.chargenow.datalayer.rest.enums.PoiAvailability;
import com.torvatec.chargenow.datalayer.rest.enums.PoiType;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiDetails;
import com.torvatec.chargenow.interfaces.OnScrollingListener;
import com.torvatec.chargenow.ui.maps.MapUtils;
import com.torvatec.chargenow.ui.recyclerview.PoiDividerRowItemDecorator;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PoiRecyclerView extends LinearLayout implements OnScrollingListener {

    public static final String TAG = PoiRecyclerView.class.getName();

    private RecyclerView mPoiRecyclerView;
    /**
     * Position used for row distances. It is set by setPoiDetailsList and replaced by
     * userLocationAcquired; while null, rows hide the distance.
     */
    private PoiDetails userLocation;

    public PoiRecyclerView(Context context) {

        super(context);
    }


    public PoiRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Until this runs mPoiRecyclerView is null, which is why each subscriber checks it before
     * touching the adapter.
     */
    public void setPoiDetailsList(PoiDetails uLocation) {
        userLocation = uLocation;
        Context context = getContext();

        mPoiRecyclerView = new RecyclerView(getContext());

        mPoiRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mPoiRecyclerView.addItemDecoration(new PoiDividerRowItemDecorator(ChargeNowApp.getContext(), R.drawable.divider));

        // Stations missing from the cache are requested in the background
        List<ChargingStation> originList = ChargeNowApp.getDataManager().getChargingStationsTmp();
        List<ChargingStation> updatedList = new ArrayList<>();

        // Each entry keeps its position: a cached copy replaces it, otherwise the original object
        // stays and is later merged in place by configureCacheStation.
        for (ChargingStation currentStation : originList) {
            ChargingStation cacheStation = ChargeNowApp.getDataManager().verifyStationInCache(currentStation.getId());
            // New lists per station, so each background task gets exactly one master id plus that
            // station's aggregated ids.
            List<String> masterId = new ArrayList<>();
            List<String> aggregatedIds = new ArrayList<>();

            if (cacheStation == null) {
                masterId.add(currentStation.getId());
                aggregatedIds.addAll(currentStation.getAggregatedPoiIds());
                updatedList.add(currentStation);
            } else {
                updatedList.add(cacheStation);
            }

            // One task per uncached station, and none when the network status is false; such a row
            // keeps showing progress until an event marks it cached or without response.
            if (!masterId.isEmpty() && ChargeNowApp.getNetworkStatus()) {
                AsyncTask<List<String>, Void, Void> task = new AsyncTask<List<String>, Void, Void>() {
                    @Override
                    protected Void doInBackground(List<String>... params) {

                        // The task returns nothing, so the list learns of new data only through
                        // the subscriber methods below.
                        ChargeNowApp.getDataManager().getStationsByChunks(params[0], //master Id's
                            params[1], //aggregated stations id's
                            ChargeNowApp.getChargingAccountManager().isUserLoggedIn());

                        return null;
                    }

                };
                // Four varargs are passed, but doInBackground reads only the first two: the master
                // id and the aggregated ids.
                task.execute(masterId, aggregatedIds, null, null);
            }

        }

        PoiRecyclerAdapter adapter = new PoiRecyclerAdapter(updatedList);

        mPoiRecyclerView.setAdapter(adapter);

        mPoiRecyclerView.setTag(TAG);


        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
        // Match-parent params set on this view replace any it had from its parent.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        Toolbar.LayoutParams toolbarParams;
        ToolbarView toolbarView = new ToolbarView(getContext());
        toolbarParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.toolbar_small_height));
        toolbarView.setUpToolbar("", null, true);
        toolbarView.setId(R.id.poi_list_toolbar);

        addView(toolbarView, toolbarParams);

        addView(mPoiRecyclerView);


    }

    @Override
    public void smoothScrollToTop() {

        // Posting runs the jump on a later pass of the message loop; scrollToPosition moves to the
        // first row without animating.
        post(new Runnable() {
            @Override
            public void run() {
                mPoiRecyclerView.scrollToPosition(0);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The subscriber methods below receive events only while the list is in a window.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering on detach pairs with the register in onAttachedToWindow, so the bus holds
        // no reference to a detached list.
        EventBus.getInstance().unregister(this);
    }


    @Subscribe
    public void updateInformation(ChargingStationsCompletedEvent event) {

        // The event itself is not read: every station not yet marked as cached is checked against
        // the cache again, and cached ones are left alone.
        if (mPoiRecyclerView != null) {

            PoiRecyclerAdapter adapter = (PoiRecyclerAdapter) mPoiRecyclerView.getAdapter();

            ChargingStation station;
            for (int i = 0; i < adapter.getItemCount(); i++) {
                station = adapter.getStationByPosition(i);
                if (!station.isCache()) {
                    configureCacheStation(station);
                }
            }

            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Merges into the object the adapter holds, so the row changes on its next bind. Marking it
     * cached makes onBindViewHolder hide progress and later completion events skip it; clearing
     * the no-response flag undoes an earlier emptyBackendResponse. A station still missing from
     * the cache is left unchanged.
     */
    private void configureCacheStation(ChargingStation station) {
        ChargingStation cacheStation = ChargeNowApp.getDataManager().verifyStationInCache(station.getId());
        if (cacheStation != null) {
            station.resetConnectors();
            station.mergeChargingStation(cacheStation);
            station.setNoResponseData(false);
            station.setCache(true);
        }
    }

    /***
     * This subscriber is used when we don't receive information from the backend
     */

    @Subscribe
    public void emptyBackendResponse(ChargingStationNoResponseEvent event) {
        if (mPoiRecyclerView != null) {

            PoiRecyclerAdapter adapter = (PoiRecyclerAdapter) mPoiRecyclerView.getAdapter();
            // Each reported id can flag several rows, matching either a station's own id or one of
            // its aggregated ids.
            for (String stationId : event.getStationsIds()) {
                findStationInAggregated(adapter, stationId);
            }

            adapter.notifyDataSetChanged();

        }

    }

    private void findStationInAggregated(PoiRecyclerAdapter adapter, String stationId) {

        for (int i = 0; i < adapter.getItemCount(); i++) {

            ChargingStation station = adapter.getStationByPosition(i);

            // Because && binds tighter than ||, a direct id match alone is enough; the null check
            // lets stations without aggregated ids be tested.
            if (station.getId().equals(stationId) ||
                    station.getAggregatedPoiIds() != null && station.getAggregatedPoiIds().contains(stationId)) {
                // Only this flag changes; isCache stays false, yet onBindViewHolder hides progress
                // for either flag.
                station.setNoResponseData(true);
            }

        }
    }

    @Subscribe
    public void userLocationAcquired(UserLocationAcquiredEvent event) {

        if (mPoiRecyclerView != null) {
            PoiRecyclerAdapter adapter = (PoiRecyclerAdapter) mPoiRecyclerView.getAdapter();
            // Replacing the location and rebinding every row recomputes all distances.
            userLocation = event.getUserLocation();
            adapter.notifyDataSetChanged();
        }

    }

    private class PoiRecyclerAdapter extends RecyclerView.Adapter<PoiRecyclerAdapter.ViewHolder> {
        private final List<ChargingStation> data;

        public PoiRecyclerAdapter(List<ChargingStation> poiDetailsList) {
            data = poiDetailsList;
        }

        @Override
        public PoiRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.poi_row_list, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(PoiRecyclerAdapter.ViewHolder holder, int position) {
            ChargingStation station = data.get(position);
            holder.setData(station);

            // Progress is hidden only once the data came from the cache or the backend gave no
            // answer. Otherwise the row shows progress, also when a recycled row had hidden it.
            if (station.isCache() || station.isNoResponseData()) {
                holder.hideProgress();
            } else {
                holder.showProgress();
            }

            // Runs on every bind, so each notifyDataSetChanged replays the animation for visible
            // rows whose groups have connectors.
            holder.animateCircle();
        }

        @Override
        public int getItemCount() {
            // The guard yields zero rows if the adapter was built without a list.
            return data == null ? 0 : data.size();
        }

        public ChargingStation getStationByPosition(int position) {
            return data.get(position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView mTxtStationName;
            private final TextView mTxtDistanceNumber;
            private final TextView mTxtDistanceUnit;
            private final POIConnectorsView mPOIConnectorACView;
            private final POIConnectorsView mPOIConnectorDCView;

            public ViewHolder(View itemView) {
                super(itemView);

                mTxtStationName = (TextView) itemView.findViewById(R.id.stationName);
                mTxtDistanceNumber = (TextView) itemView.findViewById(R.id.distance_number);
                mTxtDistanceUnit = (TextView) itemView.findViewById(R.id.distance_unit);
                mPOIConnectorACView = (POIConnectorsView) itemView.findViewById(R.id.connector_ac_layout);
                mPOIConnectorDCView = (POIConnectorsView) itemView.findViewById(R.id.connector_dc_layout);

                // New rows start with spinners; onBindViewHolder then sets the real state.
                showProgress();

            }

            public void setData(ChargingStation station) {


                mTxtStationName.setText(station.getName());


                // With a user position, Location.distanceTo gives the straight-line distance in
                // metres, which is formatted and split at spaces into number and unit; a text like
                // "850 m" gives "850" and "m".
                if (PoiRecyclerView.this.userLocation != null) {
                    Location locationUser = new Location("UserLocation");

                    locationUser.setLongitude(PoiRecyclerView.this.userLocation.getLongitude());
                    locationUser.setLatitude(PoiRecyclerView.this.userLocation.getLatitude());

                    Location stationLocation = new Location("stationLocation");

                    stationLocation.setLatitude(station.getLatitude());
                    stationLocation.setLongitude(station.getLongitude());

                    BigDecimal resultDistance = BigDecimal.valueOf(locationUser.distanceTo(stationLocation));


                    String distanceText = MapUtils.getFormattedDistance(resultDistance);

                    // An empty formatted text leaves both views as they were.
                    if (!"".equals(distanceText)) {
                        String[] splitDistance = distanceText.split(" ");
                        mTxtDistanceNumber.setText(splitDistance[0]);
                        mTxtDistanceUnit.setText(splitDistance[1]);
                        mTxtDistanceNumber.setVisibility(View.VISIBLE);
                        mTxtDistanceUnit.setVisibility(View.VISIBLE);
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the row layout fixed while no position is
                    // known.
                    mTxtDistanceNumber.setVisibility(View.INVISIBLE);
                    mTxtDistanceUnit.setVisibility(View.INVISIBLE);
                }



                int acAvailable = station.computeACAvailable();
                int dcAvailable = station.computeDCAvailable();

                // && binds tighter than ||, so the test reads: (either group has none available
                // and availability is UNKNOWN) or availability is NO_DATA. Example: AC 0, DC 3
                // with UNKNOWN sets both to -1; AC 2, DC 3 with UNKNOWN keeps the counts.
                if (((acAvailable < 1) || (dcAvailable < 1)) && station.getBaseAvailabilityValue() == PoiAvailability.UNKNOWN ||
                    station.getBaseAvailabilityValue() == PoiAvailability.NO_DATA) {
                    acAvailable = -1;
                    dcAvailable = -1;
                }

                // Both groups are always drawn; a group with no connectors of its type is greyed
                // by POIConnectorsView.
                mPOIConnectorACView.displayConnectorInformation(station, PoiType.AC, acAvailable);
                mPOIConnectorDCView.displayConnectorInformation(station, PoiType.DC, dcAvailable);

            }

            public void animateCircle() {

                mPOIConnectorACView.animateCircle();
                mPOIConnectorDCView.animateCircle();
            }

            /**
             * Swaps the spinner for the circle in both groups; INVISIBLE keeps their space, so the
             * row height stays the same when the state changes.
             */
            private void hideProgress() {

                mPOIConnectorACView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                mPOIConnectorACView.findViewById(R.id.available_connector_progress).setVisibility(View.VISIBLE);

                mPOIConnectorDCView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                mPOIConnectorDCView.findViewById(R.id.available_connector_progress).setVisibility(View.VISIBLE);
            }

            private void showProgress() {

                mPOIConnectorACView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                mPOIConnectorACView.findViewById(R.id.available_connector_progress).setVisibility(View.INVISIBLE);

                mPOIConnectorDCView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                mPOIConnectorDCView.findViewById(R.id.available_connector_progress).setVisibility(View.INVISIBLE);
            }
        }
    }
}
