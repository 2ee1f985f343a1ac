/*
 * Lists the signed-in user's charging history from the REST API, grouped under pinned sticky
 * headers. A request starts on creation only when there is no saved list and the device is online
 * or running under test. Results come back through the Otto event bus, registered only between
 * onStart and onStop. They are ordered by session start, merged with their headers and shown, at
 * first limited to the most recent month until "show more" is pressed. A 401 error refreshes the
 * token and requests again, while any other error redirects to login. The list and the show-more
 * state are saved across recreation.
 */
package com.torvatec.chargenow.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.ChargingDataRecordsEvent;
import com.torvatec.chargenow.datalayer.events.GetErrorEvent;
import com.torvatec.chargenow.datalayer.rest.mock.FakeChargingDataRecordsEvent;
import com.torvatec.chargenow.datalayer.rest.model.cdr.ChargingDataRecord;
import com.torvatec.chargenow.datalayer.rest.model.cdr.StickyHeader;
import com.torvatec.chargenow.datalayer.utils.ChargingDataRecordUtils;
import com.torvatec.chargenow.ui.custom.ToolbarView;
import com.torvatec.chargenow.ui.recyclerview.ChargingDataRecordsAdapter;
import com.torvatec.chargenow.ui.recyclerview.PinnedHeaderItemDecoration;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.chargenow.validators.TokenValidator;
import com.torvatec.sma.data.objects.Token;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * OttoBus activity used to show the user's charging history requested to the REST API.
 */
public class ChargingDataRecordsActivity extends PrincipalActivity {

    /**
     * Bundle key for the header-merged record list, so a recreated activity can rebuild the list
     * without a new request.
     */
    private static final String CDR_LIST = "com.torvatec.chargenow.ui.activity.cdrList";
    private List<ChargingDataRecord> chargingDataRecordList;
    private List<StickyHeader> headers;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private TextView noResultsText;
    private Button showMoreButton;
    /**
     * Chooses between the most-recent-month subset and the full list in setupAdapter. It is saved
     * and restored with the list.
     */
    private boolean showMoreButtonClicked = false;

    /**
     * Validate Event access token
     **/
    private final TokenValidator tokenValidator = new TokenValidator() {
        // Once the token has been refreshed after a 401, the records are requested again.
        @Override
        public void onTokenRefreshed() {
            getChargingDataRecords();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charging_data_records);

        /*
        Remove the window background drawable.
         */
        getWindow().setBackgroundDrawable(null);
        initializeViews(savedInstanceState);
    }

    private void initializeViews(Bundle savedInstanceState) {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        noResultsText = (TextView) findViewById(R.id.no_results);

        showMoreButton = (Button) findViewById(R.id.show_more_button);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreButtonClicked = true;
                view.setVisibility(View.GONE);
                setupAdapter();
            }
        });

        // On recreation a saved list is reused and no request is made.
        if (savedInstanceState != null && savedInstanceState.getParcelableArrayList(CDR_LIST) != null) {
            chargingDataRecordList = savedInstanceState.getParcelableArrayList(CDR_LIST);
            // Restores the list mode together with the records, so the button is shown only while
            // the list is still limited.
            showMoreButtonClicked = savedInstanceState.getBoolean("showMoreButtonClicked");

            if (showMoreButtonClicked) {
                showMoreButton.setVisibility(View.GONE);
            } else {
                showMoreButton.setVisibility(View.VISIBLE);
            }

            setupRecyclerView();
        } else {
            // Fresh start, or no list yet: request records only if online or under test.
            onValidation();
        }

        ToolbarView toolbarView = findViewById(R.id.charging_history_view_toolbar);
        toolbarView.setUpToolbar(getIntent().getStringExtra(Constants.TITLE), this, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stateFlag;

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                stateFlag = true;
                break;
            }
            default:
                stateFlag = super.onOptionsItemSelected(item);
        }

        return stateFlag;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events posted while the activity is stopped are not delivered here, because it is
        // unregistered in onStop.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onChargingDataRecordsReceived(ChargingDataRecordsEvent event) {
        // Any event, empty or not, ends the loading state.
        if (event != null) {
            hideLoadingIndicator();

            List<ChargingDataRecord> chargingDataRecords = event.getChargingDataRecords();
            if (chargingDataRecords != null && !chargingDataRecords.isEmpty()) {
                noResultsText.setVisibility(View.GONE);
                showMoreButton.setVisibility(View.VISIBLE);
                // Steps must run in this order: sort by session start, derive the headers from the
                // sorted list, then merge them into it. The merged list is what the adapter shows
                // and what gets saved.
                chargingDataRecordList = ChargingDataRecordUtils.orderBySessionStart(event.getChargingDataRecords());
                headers = ChargingDataRecordUtils.getStickyHeaders(chargingDataRecordList);
                chargingDataRecordList = ChargingDataRecordUtils.generateDataSet(chargingDataRecordList, headers);

                setupRecyclerView();
            } else {
                noResultsText.setVisibility(View.VISIBLE);
                // The empty notice hides itself after 3000 ms, and the show-more button is hidden
                // because there is nothing to expand.
                noResultsText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        noResultsText.setVisibility(View.GONE);
                    }
                }, 3000);

                showMoreButton.setVisibility(View.GONE);
            }
        }

    }

    @Subscribe
    public void onChargingDataRecordsFailed(GetErrorEvent event) {
        if (event != null) {
            // Only HTTP 401 leads to a token refresh and retry. Every other error code sends the
            // user to login.
            if (event.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                tokenValidator.refreshToken(this);
            } else {
                hideLoadingIndicator();
                tokenValidator.redirectLoginActivity(this);
            }
        }
    }

    /**
     * Setup the RecyclerView with its layout manager, pinned headers and adapter.
     */
    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Each call adds another decoration, and this method runs both on restore and on every
        // received event.
        recyclerView.addItemDecoration(new PinnedHeaderItemDecoration());

        setupAdapter();
    }

    private void setupAdapter() {
        // Until "show more" is pressed, only the most recent month of records is handed to a new
        // adapter. Pressing it rebuilds the adapter with the full merged list.
        if (!showMoreButtonClicked) {
            adapter = new ChargingDataRecordsAdapter(this, ChargingDataRecordUtils.getMostRecentMonthCDRs(chargingDataRecordList));
        } else {
            adapter = new ChargingDataRecordsAdapter(this, chargingDataRecordList);
        }

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The cast requires the list to be an ArrayList. A null list is stored as null, which
        // makes a recreation fall back to onValidation.
        savedInstanceState.putParcelableArrayList(CDR_LIST, (ArrayList<ChargingDataRecord>) this.chargingDataRecordList);
        savedInstanceState.putBoolean("showMoreButtonClicked", showMoreButtonClicked);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onValidation() {
        // When offline outside tests, no request is made.
        if (ChargeNowApp.isRunningTest() || internetValidator.isOnline(this)) {
            getChargingDataRecords();
        }
    }

    /**
     * Get charging data records from the REST API service. The response is ordered by
     * the session start date before the UI being populated.
     */
    public void getChargingDataRecords() {
        Token token = ChargeNowApp.getDataManager().getTokenManager().getToken();
        if (null != token) {
            // Under test, a fake event is passed straight to the handler, synchronously and
            // without going through the bus.
            if (!ChargeNowApp.isRunningTest()) {
                ChargeNowApp.getDataManager().getChargingDataRecords(token.getAccessToken());
            } else {
                onChargingDataRecordsReceived(new FakeChargingDataRecordsEvent());
            }
        } else {
            // Without a stored token, records cannot be requested, so the user goes to login and
            // the loading indicator is hidden.
            TokenValidator tokenVal = new TokenValidator();
            tokenVal.redirectLoginActivity(this);
            hideLoadingIndicator();
        }
    }

    /**
     * Hide the loading indicator from the view.
     */
    public void hideLoadingIndicator() {
        findViewById(R.id.loading_indicator).setVisibility(View.GONE);
    }
}
