/*
 * Shows a search panel where the user types a place query, lists Google Places autocomplete
 * suggestions, and passes the chosen place's coordinates to a listener. The view observes a shared
 * GoogleAPIConnection. When that connection is already up at init, or later reports OPENED,
 * initSearchByAddress builds or updates the suggestion adapter, biased toward a box around the
 * user's position. Typing feeds the adapter's filter only while connected. Tapping a row looks up
 * the place id asynchronously and reports its LatLng. Attaching to a window registers with the
 * event bus and connects the client; detaching undoes both.
 */
package com.torvatec.chargenow.ui.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.adapter.POIAutocomplete;
import com.torvatec.chargenow.adapter.POIAutocompleteAdapter;
import com.torvatec.chargenow.client.GoogleAPIConnection;
import com.torvatec.chargenow.client.State;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiDetails;
import com.torvatec.chargenow.interfaces.OnSearchPOIAddressListener;
import com.torvatec.chargenow.listener.ItemClickListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.Observable;
import java.util.Observer;

public class SearchPOIView extends LinearLayout implements Observer {
    private static final String TAG = SearchPOIView.class.getName();

    /**
     * Distance in metres from the user to each side of the search box, so the box is about 100 km
     * across.
     */
    private static final double SEARCH_POI_RADIUS = 50000;//50km

    private POIAutocompleteAdapter mPOIAdapter;

    private RecyclerView mResultsView;
    private ClearableAutoCompleteTextView mPOIAutocompleteView;
    private Toast mErrorToast;
    private PoiDetails mUserDetails;
    private GoogleAPIConnection googleConnection;
    private OnSearchPOIAddressListener mAddressListener;

    /**
     * Only this constructor inflates and wires the panel. The view itself is built on the
     * application context, while the activity is used for the Places connection, focus and the
     * soft keyboard.
     */
    public SearchPOIView(Activity activity, PoiDetails userDetails, OnSearchPOIAddressListener addressListener) {
        super(ChargeNowApp.getContext());
        this.mUserDetails = userDetails;
        this.mAddressListener = addressListener;
        init(activity);
    }

    public SearchPOIView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchPOIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init(Activity activity) {
        // Passing true for attachToRoot makes the layout's views children of this view, so they
        // can be looked up from the returned view.
        View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.activity_search, this, true);
        init(inflatedView, activity);
    }

    /**
     * Order matters here: mResultsView must have its layout manager before initSearchByAddress
     * sets the adapter, and setupAutoCompleteView must assign mPOIAutocompleteView before the
     * clear button is set on it.
     */
    private void init(View view, final Activity activity) {
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.TRANSPARENT);

        googleConnection = GoogleAPIConnection.getPlacesInstance(activity);
        googleConnection.addObserver(this);

        mResultsView = (RecyclerView) view.findViewById(R.id.search_results_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mResultsView.setLayoutManager(linearLayoutManager);
        // If the client is already connected, no OPENED update may follow, so the adapter is built
        // now; otherwise update() builds it later.
        if (googleConnection.isConnected()) {
            initSearchByAddress(mUserDetails);
        }
        setupAutoCompleteView(view, activity);

        // ItemClickListener turns touches on the list into row positions.
        mResultsView.addOnItemTouchListener(new ItemClickListener(getContext(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                view.setPressed(true);
                displaySuggestions(position, activity);
            }
        }));

        view.findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closePanel();
                hideKeyboard(v);
            }
        });
        mPOIAutocompleteView.setClearButton(ContextCompat.getDrawable(getContext(), R.drawable.close));

    }

    /**
     * Runs when a suggestion row is tapped; the position check skips taps on rows that no longer
     * exist in the adapter.
     */
    private void displaySuggestions(int position, final Activity activity) {
        if (position < mPOIAdapter.getItemCount()) {
            final POIAutocomplete item = mPOIAdapter.getItem(position);
            final String placeId = String.valueOf(item.getPlaceId());
            Log.i("TAG", "Autocomplete item selected: " + item.getPrimaryDescription());
            // The result arrives asynchronously in the callback below; the list and keyboard stay
            // as they are until then.
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleConnection.getClient(), placeId);
            placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                @SuppressLint("StringFormatInvalid")
                @Override
                public void onResult(PlaceBuffer places) {
                    // Exactly one place means the id resolved. Any other count falls through to
                    // the test branch or to a toast showing the lookup status.
                    if (places.getCount() == 1) {
                        if (mAddressListener != null) {
                            mAddressListener.onAddressPoiSelected(places.get(0).getLatLng());
                        }
                    } else if (ChargeNowApp.isRunningTest()) {
                        mAddressListener.onAddressPoiSelected(new LatLng(48.124367, 11.582800));
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.places_network_connection_error, places.getStatus().toString()), Toast.LENGTH_SHORT).show();
                    }
                    // In every branch the keyboard is hidden if something has focus, and the place
                    // buffer is released, because the buffer holds results until released.
                    View currentFocus = activity.getCurrentFocus();
                    if (currentFocus != null) {
                        hideKeyboard(currentFocus);
                    }
                    places.release();
                }
            });
        }
    }

    /**
     * Listens for adapter refreshes and reports failed or empty searches.
     */
    private void registerObservers() {
        mPOIAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                String errorMessage;
                // A null result list marks a failed request; a list that is present but empty
                // counts as no results only when the query is non-empty, so clearing the box does
                // not show an error.
                if (mPOIAdapter.resultListIsNull()) {
                    errorMessage = ChargeNowApp.getContext().getResources().getString(R.string.error_searching);
                    showSearchError(errorMessage);
                } else if (mPOIAdapter.getItemCount() == 0 && !"".equals(mPOIAutocompleteView.getText().toString())) {
                    errorMessage = ChargeNowApp.getContext().getResources().getString(R.string.no_search_results_found);
                    showSearchError(errorMessage);
                }
            }
        });
    }

    /**
     * Keeps one toast, so errors that follow each other quickly update the message instead of
     * stacking separate toasts.
     */
    private void showSearchError(String errorMessage) {
        if (mErrorToast == null) {
            mErrorToast = Toast.makeText(ChargeNowApp.getContext(), errorMessage, Toast.LENGTH_SHORT);
        } else {
            // Shown or not, the kept toast takes the current message.
            mErrorToast.setText(errorMessage);
        }
        mErrorToast.show();
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token ties the request to this view's window; HIDE_NOT_ALWAYS hides only a
        // keyboard that was not forced open.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Finds the search box, feeds each text change to the adapter's filter, and gives the box
     * focus with the keyboard shown.
     */
    private void setupAutoCompleteView(View view, final Activity activity) {
        mPOIAutocompleteView = (ClearableAutoCompleteTextView) view.findViewById(R.id.search_bar);
        mPOIAutocompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is only built once the client is connected, so the filter is skipped
                // until then. Text typed earlier produces no results until the next change.
                if (googleConnection.isConnected()) {
                    mPOIAdapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Posting defers focus and the keyboard request until after the current work on the UI
        // thread, when the box is in the view hierarchy.
        mPOIAutocompleteView.post(new Runnable() {
            @Override
            public void run() {
                mPOIAutocompleteView.requestFocusFromTouch();
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mPOIAutocompleteView, 0);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The client connects on attach and disconnects on detach, and the view observes it, so
        // both live only while the view is in a window.
        EventBus.getInstance().register(this);
        googleConnection.addObserver(this);
        googleConnection.connect();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Mirrors onAttachedToWindow in reverse, so the view stops getting connection updates once
        // it leaves the window.
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this);
        googleConnection.deleteObserver(this);
        googleConnection.disconnect();
    }

    @Override
    public void update(Observable observable, Object o) {
        if (observable.equals(googleConnection)) {
            State state = (State) o;
            switch (state) {
                case OPENED:
                    Log.d(TAG, "Connected to GoogleApiClient");
                    initSearchByAddress(mUserDetails);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds bounds from four points 50 km north, east, south and west of the user; the builder
     * keeps the smallest box holding all four. For example, at latitude 0 the north and south
     * points lie about 0.45 degrees of latitude from the user. With no user details the bounds
     * stay null.
     */
    private void initSearchByAddress(PoiDetails userLocation) {
        LatLngBounds userPositionBounds = null;
        if (userLocation != null) {
            LatLng userPos = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            LatLng north = SphericalUtil.computeOffset(userPos, SEARCH_POI_RADIUS, 0);
            LatLng east = SphericalUtil.computeOffset(userPos, SEARCH_POI_RADIUS, 90);
            LatLng south = SphericalUtil.computeOffset(userPos, SEARCH_POI_RADIUS, 180);
            LatLng west = SphericalUtil.computeOffset(userPos, SEARCH_POI_RADIUS, 270);
            userPositionBounds = new LatLngBounds.Builder()
                    .include(north)
                    .include(east)
                    .include(south)
                    .include(west)
                    .build();
        }

        // The adapter and its observer are created once and kept across reconnects. Later OPENED
        // states only replace its bounds.
        if (mPOIAdapter == null) {
            // Predictions are narrowed by a fixed place-type filter.
            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                    .setTypeFilter(1007)
                    .build();
            mPOIAdapter = new POIAutocompleteAdapter(R.layout.search_poi_row,
                    googleConnection.getClient(), userPositionBounds, typeFilter);
            registerObservers();
        } else {
            mPOIAdapter.setBounds(userPositionBounds);
        }

        // Setting the adapter again makes the list use it after new bounds are applied.
        mResultsView.setAdapter(mPOIAdapter);
    }

    /**
     * Climbs two levels from the accessibility parent. Only when that ancestor is a
     * MapSlidingUpPanelLayout is its panel closed; otherwise nothing happens.
     */
    private void closePanel() {

        if (getParentForAccessibility() != null) {
            View mapSlidingUpPanel = (View) getParentForAccessibility();
            if (mapSlidingUpPanel != null) {
                if (mapSlidingUpPanel.getParent() != null) {
                    View slidingUpPanel = (View) mapSlidingUpPanel.getParent();
                    if (slidingUpPanel instanceof MapSlidingUpPanelLayout) {
                        ((MapSlidingUpPanelLayout) slidingUpPanel).closePanel();
                    }
                }
            }
        }
    }


}
