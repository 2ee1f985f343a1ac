/*
 * Shows charging stations on a Google map, tracks the user's position and runs a sliding-up panel
 * for address search, station details, a distance-sorted list and filters. Camera moves build a
 * PoiRequest around the visible centre for the DataManager; results return on the Otto bus as a
 * StaticStationsEvent, are clustered off the main thread with RxJava, looked up in the local
 * database and drawn on the main thread, with dynamic data and directions requested per station.
 * The map arrives asynchronously after onViewCreated, and onStart connects the location client,
 * whose OPENED notification starts fused updates. Flags such as mFirstLoad, mMarkerClicked and
 * mMarkerWaitingForAnimation are set and cleared by these callbacks, and their order decides
 * whether a request is sent.
 */
package com.torvatec.chargenow.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.client.GoogleAPIConnection;
import com.torvatec.chargenow.client.State;
import com.torvatec.chargenow.clustering.FBClusteringManager;
import com.torvatec.chargenow.data.ChargingAccountManager;
import com.torvatec.chargenow.data.enums.FragmentTag;
import com.torvatec.chargenow.data.model.ClusterMarker;
import com.torvatec.chargenow.data.model.PoiMarker;
import com.torvatec.chargenow.datalayer.db.ChargeNowDataSource;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.ChargingStationsCompletedEvent;
import com.torvatec.chargenow.datalayer.events.ChargingStationsFailedEvent;
import com.torvatec.chargenow.datalayer.events.ContentUpdatedEvent;
import com.torvatec.chargenow.datalayer.events.DirectionsEvent;
import com.torvatec.chargenow.datalayer.events.FilterEvent;
import com.torvatec.chargenow.datalayer.events.GetErrorEvent;
import com.torvatec.chargenow.datalayer.events.RetrieveDynamicDataEvent;
import com.torvatec.chargenow.datalayer.events.StaticStationsEvent;
import com.torvatec.chargenow.datalayer.events.UserLocationAcquiredEvent;
import com.torvatec.chargenow.datalayer.manager.DataManager;
import com.torvatec.chargenow.datalayer.rest.client.RestClient;
import com.torvatec.chargenow.datalayer.rest.enums.PoiAggregationType;
import com.torvatec.chargenow.datalayer.rest.model.DataMarker;
import com.torvatec.chargenow.datalayer.rest.model.MigrationStatus;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiDetails;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiFilterOptions;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiRequest;
import com.torvatec.chargenow.datalayer.rest.model.request.DirectionsRequest;
import com.torvatec.chargenow.interfaces.OnScrollingListener;
import com.torvatec.chargenow.interfaces.OnSearchPOIAddressListener;
import com.torvatec.chargenow.listener.ItemClickListener;
import com.torvatec.chargenow.ui.activity.MigrationActivity;
import com.torvatec.chargenow.ui.custom.ChargingStationsViewPager;
import com.torvatec.chargenow.ui.custom.FilterDetailsView;
import com.torvatec.chargenow.ui.custom.MapSlidingUpPanelLayout;
import com.torvatec.chargenow.ui.custom.MapSlidingUpPanelLayout.ToolbarOption;
import com.torvatec.chargenow.ui.custom.PoiRecyclerView;
import com.torvatec.chargenow.ui.custom.SearchPOIView;
import com.torvatec.chargenow.ui.maps.MapUtils;
import com.torvatec.chargenow.ui.maps.MarkerManager;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.chargenow.validators.PermissionValidator;
import com.torvatec.chargenow.validators.TokenValidator;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Main map screen showing the charging stations.
 */
public final class ChargeNowMapFragment extends Fragment implements java.util.Observer,
        LocationListener, OnSearchPOIAddressListener {
    private static final String TAG = FragmentTag.MAP.toString();
    private static final String API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";
    /**
     * Keys for values written in onSaveInstanceState; each restore falls back to a default or null
     * when its key is absent, so a key renamed on one side only makes that value silently reset
     * instead of failing.
     */
    private static final String LOCATION_KEY = "location-key";
    private static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
    private static final String FIRST_LOAD_STRING_KEY = "first-load-string-key";
    private static final String CURRENT_ZOOM_LEVEL_KEY = "current-zoom-level-string-key";

    /* Location API Constants */
    private static final int LOCATION_TIMEOUT = 5000;
    /**
     * Fused updates are asked for every 10 000 ms and accepted no faster than every 5 000 ms, half
     * the normal interval.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Compared with Location.getAccuracy(), a radius in metres: a fix of 100 m or better counts as
     * accurate and lets the first load select the nearest station, while a worse fix only centres
     * the camera on the user.
     */
    private static final float ACCURACY_THRESHOLD = 100;
    /**
     * Request code matched in onActivityResult to run afterLocationObtained when the started
     * screen returns.
     */
    private static final int LOCATION_REQUEST_CODE = 3;
    /**
     * preProcessCameraChange compares the camera centre's distance from lastUpdateLocation, in
     * kilometres, with this value; a pan of 1.2 km marks the camera for a new request, one of 0.8
     * km does not.
     */
    private static final double MINIMUM_MOVEMENT_DISTANCE = 1.0; // Distance expressed in Km
    /**
     * Zoom changes are summed as absolute values: going from 12 to 12.3 and then to 12.6 adds 0.3
     * twice, and only the second change lifts the sum to 0.6, above 0.5, so it alone triggers a
     * request and resets the sum.
     */
    private static final double MINIMUM_ZOOM_MOVEMENT = 0.5;


    /* Map Fragment */
    private String mAccountLocale;
    /**
     * Both exist only after onMapReady; mMapUtils wraps the map together with the display density
     * and handles icons, padding, camera moves and marker lookups.
     */
    private MapUtils mMapUtils;
    private GoogleMap localGoogleMap;
    private ImageView mFilterOption;
    /**
     * Screen height in pixels and the partial panel height derived from it in onCreate, kept as
     * BigDecimal to multiply with the BigDecimal anchor point; intValue later truncates the
     * product when it becomes a pixel height.
     */
    private BigDecimal mScreenHeight;
    private BigDecimal mPanelPartialSize;
    private LinearLayout mPanelLayout;
    private float mDisplayDensity;
    /**
     * Toggled by the satellite and 3D buttons; each click flips the flag and then applies the
     * matching map type or camera tilt.
     */
    private boolean mapTypeSelected;
    private boolean enable3d;
    /**
     * Starts true so the first camera change after loading can request stations;
     * processCameraChange clears it after every change and preProcessCameraChange sets it again
     * once the centre moves past MINIMUM_MOVEMENT_DISTANCE.
     */
    private boolean shouldUpdateForMovement = true;
    /**
     * Set together with fromLocationSettings when a location is wanted from a fresh connection or
     * after the location settings screen; the next onLocationChanged clears both and moves the
     * camera to the user once. While it is set, validateTimerActions does not fall back to the
     * account country.
     */
    private boolean gettingLocation;
    /**
     * Written from the location timer's thread when the countdown ends and read by
     * getLocationFromGoogleApiClient, where a timed-out fetch skips setUpUserLocation.
     */
    private boolean mTimeoutReached;
    /**
     * Set by an address search so the camera change it causes sends a request and the next marker
     * placement drops the search pin; performAnimationAfterMarkerInMap clears it.
     */
    private boolean mSearchedByAddress;
    /**
     * Set after a successful login or when the More screen asks for a refresh;
     * refreshMarkersAfterLogin consumes it once the location client is connected and the map
     * exists.
     */
    private boolean mShouldRefreshMarkerAfterLogin;
    /**
     * True while a camera move comes from paging the station pager; it stops afterMarkerClicked
     * from rebuilding the pager and preProcessCameraChange from measuring distance, and every
     * camera change resets it.
     */
    private boolean fromSwipe;
    /**
     * Each changes how the next camera change behaves: a cluster click forces a request for the
     * zoomed area, while a station click suppresses one so the move that frames the marker keeps
     * the markers shown. processCameraChange clears both.
     */
    private boolean mClusterClicked;
    private boolean mMarkerClicked;
    private int mapType;
    /**
     * Zoom seen at the previous camera change, used as the base for the zoom delta and to pick the
     * aggregation type; restored from the saved state.
     */
    private float mCurrentZoomLevel;
    private float mAccumulatedZoom;
    /**
     * Position and station id of a station chosen in the pager or list that has no marker yet;
     * while set, results skip clustering so that station comes back as a single marker, which
     * afterMarkersInMap then selects.
     */
    private LatLng mMarkerWaitingForAnimation;
    private String mChargingStationIdWaitingForAnimation;
    /**
     * Camera centre at the last movement-triggered request and the distance from it; the baseline
     * starts at the user's location, or at the camera target when location is unavailable.
     */
    private double distanceMoved;
    private LatLng lastUpdateLocation;
    private LinearLayout mBottomToolbar;
    private LinearLayout mMapToolbarControls;
    private GoogleAPIConnection googleConnection;
    private MapSlidingUpPanelLayout mSlidingUpPanel;
    /**
     * Nearest station found on the first load; computeDirection fits the first route together with
     * this marker.
     */
    private PoiMarker mClosestPoiMarker;
    /**
     * Last request sent, kept so a ContentUpdatedEvent can send it once more after the local data
     * changes.
     */
    private PoiRequest mQueuedPoiReqOperation;
    private LinearLayout findingStations;
    private Marker searchAddressMarker;
    private Toast mToast;
    private int mMapToolbarDefaultBottomMargin;
    private ChargingStationsViewPager chargingStationsViewPager;
    /**
     * Marker whose route was last requested; computeDirection looks its map marker up again by
     * this position when the directions arrive.
     */
    private PoiMarker destination;
    /**
     * Source of the account locale for requests and of the market's default coordinate and zoom
     * used when no location is found.
     */
    private ChargingAccountManager mCAManager;


    /* Location Fragment */
    private LocationRequest mLocationRequest;
    /**
     * Last fix, from either getLastLocation or an update; saved in the bundle together with the
     * time of that fix as text.
     */
    private Location mCurrentLocation;
    private String mLastUpdateTime;
    /**
     * Whether the last fix handled by setUpUserLocation met ACCURACY_THRESHOLD.
     */
    private boolean isAccurateLocation;
    private boolean fromLocationSettings;
    /**
     * User position handed to search, list, pager, directions and bus events; onLocationChanged
     * changes this object's coordinates in place once it exists, so holders of the reference see
     * the new position.
     */
    private PoiDetails userLocation;
    private Timer mLocationTimer;
    /**
     * Ticks left before the location timeout; the timer lowers it by one per millisecond from
     * LOCATION_TIMEOUT and sets it back to that value when it reaches zero.
     */
    private int mCountdown = LOCATION_TIMEOUT;
    /**
     * True until the first load settles: a route returns, a request fails, the camera goes to the
     * user or to the account country, or location is unavailable at start. While true, camera
     * changes send no request and the first result may select the nearest station.
     */
    private boolean mFirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_charge_now, container, false);
    }

    /**
     * Gathers what does not need the view: account locale, density and screen height, plus the
     * location client and request. For example, a 1 920 px tall screen with an anchor point of 0.4
     * gives a partial panel size of 768 px. MapsInitializer is called so BitmapDescriptorFactory
     * and CameraUpdateFactory can be used before the map itself is ready.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCAManager = ChargingAccountManager.getInstance(getActivity());
        mAccountLocale = mCAManager.getAccountLocale();
        mDisplayDensity = getResources().getDisplayMetrics().density;

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenHeight = BigDecimal.valueOf(metrics.heightPixels);
        mPanelPartialSize = mScreenHeight.multiply(MapSlidingUpPanelLayout.PARTIAL_ANCHOR_POINT);

        MapsInitializer.initialize(ChargeNowApp.getContext());

        if (savedInstanceState != null) {
            mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            mLastUpdateTime = savedInstanceState.getString(LAST_UPDATED_TIME_STRING_KEY);
        }

        // onStop removes the fragment as observer and onStart adds it back, so after the first
        // stop connection states reach it only while started.
        googleConnection = GoogleAPIConnection.getLocationInstance(getActivity());
        googleConnection.addObserver(this);
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The map comes through getMapAsync, so onMapReady runs after the panel, pager and toolbar
     * set-up below; code that may run in between checks localGoogleMap or mMapUtils for null.
     */
    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMapToolbarDefaultBottomMargin = (int) getResources()
                .getDimension(R.dimen.map_controls_toolbar_margin_bottom);
        // Perform any initialization that involves the map should go here.
        getMapFragment().getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                localGoogleMap = googleMap;
                mMapUtils = new MapUtils(localGoogleMap, mDisplayDensity);
                // The saved map type is applied before the listeners are set so a restored screen
                // shows the same layer; a type chosen before the map was ready takes precedence
                // over the bundle.
                setMapType(savedInstanceState);
                disable3DMaps();
                initMapsComponents();
            }

        });
        initSlidingUpPanel(view);
        // Restores mFirstLoad and the zoom before the map is ready, so the first camera change
        // already sees the restored values.
        updateValuesFromBundle(savedInstanceState);
        setChargingStationsViewPager();
        mBottomToolbar = (LinearLayout) view.findViewById(R.id.bottom_toolbar);
        mMapToolbarControls = (LinearLayout) view.findViewById(R.id.map_toolbar_controls);
        setToolbarBottomButtons();
        setToolbarRightButtons();
        findingStations = (LinearLayout) view.findViewById(R.id.finding_stations);
    }

    /**
     * Buildings stay off until the 3D button turns them on. The blue location dot is enabled here
     * only when both fine and coarse location are granted, and the built-in location button is
     * hidden because the toolbar has its own.
     */
    private void disable3DMaps() {
        localGoogleMap.setBuildingsEnabled(false);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            localGoogleMap.setMyLocationEnabled(true);
            localGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    private void initMapsComponents() {
        //Set Map Listeners
        localGoogleMap.setOnMarkerClickListener(onMarkerClickListener);

        //Handle a missing location permission
        if (!PermissionValidator.isFirstLaunch(getActivity())
                && !PermissionValidator.isLocationPermissionGranted(getContext())) {
            // With location denied on a later launch, the distance baseline becomes the current
            // camera target and the first load ends, so camera moves can request stations without
            // waiting for a user location.
            setNoLocationService();
            mFirstLoad = false;
        }

        setMapClickListener();

        //Set Listener on Map Move
        setCameraChangeListener();

        //Move the compass to the right side
        moveCompassRightSide();

        //Set padding to the map according to the size of the toolbar
        mMapUtils.restoreMapPadding(mMapToolbarDefaultBottomMargin);

        //Move Camera To my Location
        if (!mFirstLoad && userLocation != null) {
            //Do DB Request and move to my Location
            getPointsOfInterest();
            // Stations are requested and the camera moved here only when a location arrived before
            // the map and the first load is over; otherwise the location and result callbacks do
            // it.
            mMapUtils.animateCameraToUser(userLocation);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With both location providers off, the settings alert appears as soon as the fragment
        // attaches.
        if (locationDisabled()) {
            PermissionValidator.showGPSAlert(getContext());
        }
    }

    /**
     * Registers on the bus before connecting, so the subscriber methods are in place for the
     * location and station events that follow; once the connection reports OPENED, update starts
     * the location updates.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().register(this);
        googleConnection.addObserver(this);
        googleConnection.connect();
    }

    /**
     * Asks for the migration status on every resume; startLocationUpdates gets true so a missing
     * permission may be requested here, unlike the call after connecting, and the filter icon is
     * refreshed in case filters changed elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkMigrationStatus();
        startLocationUpdates(true);
        configureFilterIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapUtils != null) {
            mMapUtils.setFragmentWasPaused(true);
        }
    }

    /**
     * Unregisters from the bus and the connection first so no events reach a stopped fragment;
     * updates are removed only while connected, because FusedLocationApi needs a connected client.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this);
        googleConnection.deleteObserver(this);
        if (googleConnection.isConnected())
            stopLocationUpdates();
        googleConnection.disconnect();
    }

    /**
     * The nested map fragment is removed with commitAllowingStateLoss because the state may
     * already be saved at this point; MapUtils leaves the bus only when that fragment was found.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.map);
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
            if (mMapUtils != null) {
                mMapUtils.detachFromBus();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // "mapType" is the key read back by setMapType(Bundle).
        savedInstanceState.putInt("mapType", mapType);
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        savedInstanceState.putString(LAST_UPDATED_TIME_STRING_KEY, mLastUpdateTime);
        savedInstanceState.putBoolean(FIRST_LOAD_STRING_KEY, mFirstLoad);
        savedInstanceState.putFloat(CURRENT_ZOOM_LEVEL_KEY, mCurrentZoomLevel);
    }

    // Location and update time are read back in onCreate, the map type in setMapType.
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mFirstLoad = savedInstanceState.getBoolean(FIRST_LOAD_STRING_KEY, mFirstLoad);
            mCurrentZoomLevel = savedInstanceState.getFloat(CURRENT_ZOOM_LEVEL_KEY, mCurrentZoomLevel);
        }
    }

    /**
     * ************************** GoogleMaps POIs and Markers **************************
     */

    /**
     * Loads the dynamic data of the given stations in the background.
     */
    @Subscribe
    public void retrievePoiDynamicInformation(RetrieveDynamicDataEvent event) {
        // Master ids go in as params[0] and aggregated ids as params[1]; the two trailing nulls
        // fill unused slots. onPreExecute shows the loading banner on the main thread, and the
        // fetch runs in the background with the current login state; a
        // ChargingStationsCompletedEvent or setMarkersInMap hides the banner.
        AsyncTask<List<String>, Void, Void> task = new AsyncTask<List<String>, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showFindingStationsView();
            }

            @Override
            protected Void doInBackground(List<String>... params) {
                ChargeNowApp.getDataManager()
                        .getStationsByChunks(params[0], params[1],
                                ChargeNowApp.getChargingAccountManager().isUserLoggedIn());
                return null;
            }
        };
        task.execute(event.getMasterIds(), event.getAggregatedIds(), null, null);
    }

    /**
     * Markers are keyed by position: if one already exists at the station's coordinates nothing is
     * added, so two stations at the same point show one marker. The new PoiMarker links the map
     * marker to its station and is registered with MapUtils for the lookups done on clicks.
     */
    private void createPoiMarkerInMap(ChargingStation currentStation) {
        LatLng markerPosition = new LatLng(currentStation.getLatitude(), currentStation.getLongitude());
        Log.e(TAG, "Creating Marker at position: " + markerPosition);
        if (mMapUtils.getMarkerByLatLng(markerPosition) == null) {
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(mMapUtils.getMarkerIcon(currentStation));
            Marker markerAdd = localGoogleMap.addMarker(new MarkerOptions()
                    .position(markerPosition)
                    .title(currentStation.getName())
                    .icon(markerIcon));
            PoiMarker poiMarker = new PoiMarker(markerPosition);
            poiMarker.setMapMarker(markerAdd);
            poiMarker.setChargingStation(currentStation);
            mMapUtils.addMarker(markerPosition, poiMarker);
        }
    }

    /**
     * Sends nothing when the local database does not validate. The request is centred on the
     * visible region, sized by computeRadius and stored as queued, so a later ContentUpdatedEvent
     * repeats it.
     */
    public void getPointsOfInterest() {
        if (ChargeNowApp.getDataManager().validateDatabase(ChargeNowApp.getContext())) {
            PoiRequest poiRequest = getPoiRequest();
            poiRequest.setRadius(computeRadius());
            mQueuedPoiReqOperation = poiRequest;
            ChargeNowApp.getDataManager().getPointsOfInterest(ChargeNowApp.getContext(), poiRequest);
        }
    }

    /**
     * Sends no request itself: the camera animation it starts causes a camera change that passes
     * the request check because mSearchedByAddress is set, and clearing the pending marker lets
     * those results be clustered. Zoom 14, tilt 20 and north-up are fixed.
     */
    public void getPointsOfInterestByAddress(LatLng address) {
        mSearchedByAddress = true;
        mMarkerWaitingForAnimation = null;
        mMapUtils.resetLastIncreasedMarker();
        mMapUtils.animateMap(new CameraPosition.Builder()
                .target(address).zoom(14.0F).bearing(0).tilt(20).build());
    }

    @Subscribe
    public void retrofitFailed(GetErrorEvent event) {
        if (event != null) {
            // An error event carrying HTTP 200 is only logged, any other code also shows a toast;
            // either way the loading banner goes, the first load ends and the panel and toolbar
            // return to their default position.
            switch (event.getErrorCode()) {
                case HttpURLConnection.HTTP_OK:
                    Log.e(TAG, "HttpURLConnection.HTTP_OK:" + event.getErrorMessage());
                    break;
                default:
                    Log.e(TAG, "GetErrorEvent: " + event.getErrorMessage());
                    showToast(getResources().getString(R.string.pois_retrieve_failed));
                    break;
            }
            hideFindingStationsView(null);
        }
        if (mFirstLoad)
            mFirstLoad = false;
        restoreMapToolbarDefaultPosition();
    }

    /**
     * The route is drawn only when the status equals OK ignoring case; any other status hides the
     * travel time. A successful route also ends the first load, after computeDirection has had its
     * chance to fit it.
     */
    @Subscribe
    public void retrievedDirections(DirectionsEvent event) {
        if ("OK".equalsIgnoreCase(event.getResponseStatus())) {
            String encodedPolyline = event.getEncodedPolyline();
            String duration = event.getDuration();
            if (mMapUtils != null) {
                computeDirection(duration, encodedPolyline);
            }
            if (mFirstLoad)
                mFirstLoad = false;
        } else {
            Log.d(TAG, "No results found in DirectionsResponse: " + event.getResponseStatus());
            if (mMapUtils != null) {
                mMapUtils.setShowDuration(false);
            }
        }
    }

    /**
     * Uses the destination set by requestDirections. That marker's title becomes the travel time
     * and its info window opens, the decoded polyline is drawn, and during the first load the
     * camera is fitted to the route, the closest station and the panel height.
     */
    private void computeDirection(String duration, String encodedPolyline) {
        mMapUtils.setShowDuration(true);
        PoiMarker poiMarker = mMapUtils.getMarkerByLatLng(destination.getPosition());
        if (poiMarker != null) {
            Marker destinationMarker = poiMarker.getMapMarker();
            if (destinationMarker != null) {
                destinationMarker.setTitle(duration);
                destinationMarker.showInfoWindow();
            }

            List<LatLng> list = PolyUtil.decode(encodedPolyline);
            LatLngBounds.Builder polylineBounds = mMapUtils.drawRouteOnMap(getContext(), list);

            if (mFirstLoad) {
                mMapUtils.animateMapToFitRoute(polylineBounds, mClosestPoiMarker, mSlidingUpPanel.getPanelHeight());
            }
        }
    }

    /**
     * ************************** View Visibilities **************************
     */
    private void showFindingStationsView() {
        findingStations.setVisibility(View.VISIBLE);
    }

    /**
     * Also called directly with null, since the event is not read.
     */
    @Subscribe
    public void hideFindingStationsView(ChargingStationsCompletedEvent event) {
        findingStations.setVisibility(View.GONE);
    }

    /**
     * ************************** Filter Mechanism **************************
     */
    @Subscribe
    public void filtersChanged(FilterEvent event) {
        // Any filter change repeats the station request for the current view; getPoiRequest picks
        // up the new filter options.
        getPointsOfInterest();
    }

    /**
     * ************************** RETROFIT AUTHORIZATION CALLBACK **************************
     */
    @Subscribe
    public void getStationsAfterTokenRefresh(final ChargingStationsFailedEvent event) {
        // Retries the failed chunk with the same master and aggregated ids once the token is
        // refreshed, and only when the network is reported available.
        TokenValidator tokenValidator = new TokenValidator() {
            @Override
            public void onTokenRefreshed() {
                if (ChargeNowApp.getNetworkStatus()) {
                    ChargeNowApp.getDataManager()
                            .getStationsByChunks(event.getMasterId(), event.getAggregatedId(),
                                    ChargeNowApp.getChargingAccountManager().isUserLoggedIn());
                }
            }
        };
        tokenValidator.refreshToken(getActivity());
    }


    /**
     * ************************** RXJAVA **************************
     */
    @Subscribe
    public void getStations(final StaticStationsEvent event) {
        // The visible region and zoom are read here on the main thread, as GoogleMap may only be
        // used there, and passed into the background steps.
        final VisibleRegion visibleRegion = localGoogleMap.getProjection().getVisibleRegion();
        final double zoomLevel = localGoogleMap.getCameraPosition().zoom;

        // Markers are built and clustered on the computation scheduler, and setMarkersInMap runs
        // on the main thread with the pair of single-station ids and cluster markers. An event
        // without ids yields empty lists, so setMarkersInMap then only clears the map.
        Observable.fromCallable(() -> extractMarkers(event))
                .subscribeOn(Schedulers.computation())
                .flatMap(new Func1<List<com.torvatec.chargenow.data.model.Marker>, Observable<Pair<List<String>, List<com.torvatec.chargenow.data.model.Marker>>>>() {
                    @Override
                    public Observable<Pair<List<String>, List<com.torvatec.chargenow.data.model.Marker>>> call(List<com.torvatec.chargenow.data.model.Marker> markerList) {
                        return clusterMarkersIfNecessary(markerList, visibleRegion, zoomLevel);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> setMarkersInMap(pair));
    }

    /**
     * Returns an empty list when the event or its ids are null or the view is gone, so results
     * arriving after the view is destroyed draw nothing.
     */
    private List<com.torvatec.chargenow.data.model.Marker> extractMarkers(StaticStationsEvent event) {
        List<com.torvatec.chargenow.data.model.Marker> stationMarkers = new ArrayList<>();
        if (event != null && getView() != null && event.getStationIds() != null) {
            for (DataMarker dataMarker : event.getStationIds()) {
                com.torvatec.chargenow.data.model.Marker marker = new com.torvatec.chargenow.data.model.Marker(dataMarker);
                stationMarkers.add(marker);
            }
        }
        return stationMarkers;
    }

    /**
     * While a station waits for animation, clustering is skipped and every marker id is passed on
     * as a single station, so the wanted station gets its own marker.
     */
    private Observable<Pair<List<String>, List<com.torvatec.chargenow.data.model.Marker>>> clusterMarkersIfNecessary(List<com.torvatec.chargenow.data.model.Marker> markerList, VisibleRegion visibleRegion, double zoomLevel) {
        List<com.torvatec.chargenow.data.model.Marker> emptyClusterList = new ArrayList<>();
        Observable observable = null;
        if (markerList != null) {
            if (mMarkerWaitingForAnimation != null) {
                List<String> poiIdList = new ArrayList<>();

                for (com.torvatec.chargenow.data.model.Marker marker : markerList) {
                    poiIdList.add(marker.getId());
                }

                observable = Observable.just(new Pair<>(poiIdList, emptyClusterList));
            } else {
                observable = Observable.just(clusterMarkers(markerList, visibleRegion, zoomLevel));
            }
        } else {
            observable = Observable.empty();
        }
        return observable;
    }

    /**
     * The aggregation type comes from the marker count and the stored zoom, while the zoom
     * captured from the camera goes to the clustering itself. ALWAYS maps to a minimum of 0,
     * POSSIBLE to 1 and NEVER to -1; any other value keeps 0. Markers left outside clusters are
     * returned by id, clusters as marker objects.
     */
    private Pair<List<String>, List<com.torvatec.chargenow.data.model.Marker>> clusterMarkers(List<com.torvatec.chargenow.data.model.Marker> markerList, VisibleRegion visibleRegion, double zoomLevel) {
        FBClusteringManager clusteringManager = new FBClusteringManager(markerList);
        PoiAggregationType aggregationType = PoiAggregationType.getAggregationType(markerList.size(), mCurrentZoomLevel);
        int minimumAggregationCount = 0;

        // -1 disables clustering
        switch (aggregationType) {
            case ALWAYS:
                minimumAggregationCount = 0;
                break;
            case NEVER:
                minimumAggregationCount = -1;
                break;
            case POSSIBLE:
                minimumAggregationCount = 1;
                break;
            default:
                break;
        }

        List<com.torvatec.chargenow.data.model.Marker> poiMarkerList;
        List<com.torvatec.chargenow.data.model.Marker> clusterMarkerList;

        if (minimumAggregationCount > -1) {
            Pair<List<com.torvatec.chargenow.data.model.Marker>, List<com.torvatec.chargenow.data.model.Marker>> pair = clusteringManager.clusteredAnnotationsWithinMapRect(
                    visibleRegion, zoomLevel, minimumAggregationCount);

            poiMarkerList = pair.first;
            clusterMarkerList = pair.second;
        } else {
            poiMarkerList = markerList;
            clusterMarkerList = new ArrayList<>();
        }

        List<String> poiIdList = new ArrayList<>();

        for (com.torvatec.chargenow.data.model.Marker marker : poiMarkerList) {
            poiIdList.add(marker.getId());
        }

        return new Pair<>(poiIdList, clusterMarkerList);
    }


    /**
     * Both marker sets are cleared first, so each result replaces the last one. Clusters are drawn
     * at once while single stations are read from the database asynchronously, so
     * afterMarkersInMap runs here and again for each station as it lands.
     */
    final void setMarkersInMap(Pair<List<String>, List<com.torvatec.chargenow.data.model.Marker>> pair) {
        mMapUtils.clearMarkers();
        mMapUtils.clearClusterMarkers();
        setSinglePOIMarkersInMap(pair.first);
        setClusterMarkersInMap(pair.second);
        hideFindingStationsView(null);
        afterMarkersInMap();
    }

    /**
     * An empty id list skips the lookup. Stations are read on the io scheduler and each is handled
     * on the main thread; an error is logged and ends the remaining stations of this batch.
     */
    private void setSinglePOIMarkersInMap(List<String> poiIdList) {
        if (!poiIdList.isEmpty()) {
            Observable.fromCallable(() -> ChargeNowDataSource.getInstance(ChargeNowApp.getContext()).getChargingStationsById(poiIdList))
                    .subscribeOn(Schedulers.io())
                    .flatMap(new Func1<List<ChargingStation>, Observable<ChargingStation>>() {
                        @Override
                        public Observable<ChargingStation> call(List<ChargingStation> chargingStations) {
                            return !chargingStations.isEmpty() ?
                                    Observable.from(chargingStations) : Observable.empty();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ChargingStation>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "Error setting markers on the map " + e.getMessage());
                        }

                        @Override
                        public void onNext(ChargingStation station) {
                            requestDynamicDataForChargingStation(station);
                        }
                    });
        }
    }

    /**
     * A station found in the cache is drawn as it is and triggers no request. Otherwise the
     * database station is flagged with setHasDBTotalConnectors(true), drawn, and its id sent in a
     * RetrieveDynamicDataEvent when the network is up. For a station S neither cached nor flagged
     * as cache, with aggregated ids A and B, the event carries [S] and [A, B].
     */
    private void requestDynamicDataForChargingStation(ChargingStation station) {
        ChargingStation cacheStation = DataManager.getInstance(ChargeNowApp.getContext())
                .verifyStationInCache(station.getId());
        List<String> aggregatedIds = new ArrayList<>();
        List<String> masterIds = new ArrayList<>();
        ChargingStation currentStation;

        if (cacheStation != null) {
            currentStation = cacheStation;
        } else {
            currentStation = station;
            currentStation.setHasDBTotalConnectors(true);
            masterIds.add(currentStation.getId());
        }
        createPoiMarkerInMap(currentStation);
        afterMarkersInMap();
        if (!currentStation.isCache() && currentStation.getAggregatedPoiIds() != null) {
            aggregatedIds.addAll(currentStation.getAggregatedPoiIds());
        }
        if (!masterIds.isEmpty() && ChargeNowApp.getNetworkStatus()) {
            EventBus.getInstance().post(new RetrieveDynamicDataEvent(masterIds, aggregatedIds));
        }
    }

    /**
     * Each item is cast to ClusterMarker, so the clustering step must put only that type in its
     * second list. The icon reflects the cluster's station count and the screen density; the map
     * marker is stored on the cluster and registered by position for clicks.
     */
    private void setClusterMarkersInMap(List<com.torvatec.chargenow.data.model.Marker> clusterMarkerList) {
        for (com.torvatec.chargenow.data.model.Marker marker : clusterMarkerList) {
            BitmapDescriptor clusterIcon = BitmapDescriptorFactory.fromBitmap(
                    MarkerManager.getInstance().getClusterIcon(((ClusterMarker) marker).getPoiSize(), mDisplayDensity));

            Marker clusterAdd = localGoogleMap.addMarker(new MarkerOptions()
                    .position(marker.getPosition())
                    .icon(clusterIcon));
            ((ClusterMarker) marker).setMarkerInMap(clusterAdd);
            mMapUtils.addClusterMarker(clusterAdd.getPosition(), (ClusterMarker) marker);
        }
    }

    /**
     * The pending station is looked up by position first and then by station id. Once found, the
     * camera frames it above the panel, its route is requested, the pending position is cleared
     * and a click is simulated to open its details; if not found yet, the call after the next
     * station tries again.
     */
    private void afterMarkersInMap() {
        if (mMarkerWaitingForAnimation != null) {
            PoiMarker markerToAnimate = mMapUtils.getMarkerByLatLng(mMarkerWaitingForAnimation);
            if (markerToAnimate == null)
                markerToAnimate = mMapUtils.getMarkerByStationId(mChargingStationIdWaitingForAnimation);
            Log.e(TAG, "Marker to Animate couldn't be found");
            if (markerToAnimate != null) {
                mMapUtils.animateCameraToCloseMarker(markerToAnimate, mSlidingUpPanel.getPanelHeight());
                requestDirections(markerToAnimate);
                mMarkerWaitingForAnimation = null;
                onMarkerClickListener.onMarkerClick(markerToAnimate.getMapMarker());
            }
        }
        performAnimationAfterMarkerInMap();
    }

    /**
     * The search pin goes to the camera target, where getPointsOfInterestByAddress moved the
     * camera. On the first load with an accurate fix the nearest station is clicked, leaving
     * mFirstLoad set so afterMarkerClicked skips its camera move and computeDirection fits the
     * route; with no nearest marker or an inaccurate fix the camera goes to the user and the first
     * load ends.
     */
    private void performAnimationAfterMarkerInMap() {
        if (mSearchedByAddress) {
            BitmapDescriptor searchAddressIcon = BitmapDescriptorFactory.fromResource(R.drawable.searchaddress);
            if (searchAddressMarker != null)
                searchAddressMarker.remove();
            searchAddressMarker = localGoogleMap.addMarker(new MarkerOptions()
                    .position(localGoogleMap.getCameraPosition().target).icon(searchAddressIcon));
            // The pin goes to the searched place once, with the refresh its camera move requested.
            mSearchedByAddress = false;
        }
        if (mFirstLoad && isAccurateLocation) {
            mClosestPoiMarker = mMapUtils.findClosestPoiToUser(new LatLng(
                    userLocation.getLatitude(), userLocation.getLongitude()));
            if (mClosestPoiMarker != null && mClosestPoiMarker.getMapMarker() != null) {
                onMarkerClickListener.onMarkerClick(mClosestPoiMarker.getMapMarker());
            } else {
                mFirstLoad = false;
                mMapUtils.animateCameraToUser(userLocation);
            }
        } else if (mFirstLoad && userLocation != null) {
            mFirstLoad = false;
            mMapUtils.animateCameraToUser(userLocation);
        }
    }

    /**
     * ************************** Sliding Up Panel *********************************
     */

    private void initSlidingUpPanel(View view) {
        // Sliding updates the toolbar position or content size. On any state change the toolbar is
        // lifted above the panel plus a fixed gap when its bottom margin is below the panel
        // height, and the filter icon is refreshed.
        mPanelLayout = (LinearLayout) view.findViewById(R.id.panel_content);
        mSlidingUpPanel = (MapSlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        mSlidingUpPanel.setScreenHeight(mScreenHeight);
        mSlidingUpPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                processViewsOnPanelSlidingChanges(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                RelativeLayout.LayoutParams toolbarParams = (RelativeLayout.LayoutParams) mMapToolbarControls.getLayoutParams();
                if (toolbarParams.bottomMargin < mSlidingUpPanel.getPanelHeight()) {
                    int extraMargin = (int) getResources().getDimension(R.dimen.map_controls_over_panel_margin_bottom);
                    shiftMapToolbar(mSlidingUpPanel.getPanelHeight() + extraMargin);
                }

                configureFilterIcon();
            }
        });
    }

    /**
     * Below the partial anchor the offset becomes a pixel margin: above the default margin, list
     * and filter panels resize their content while other panels push the toolbar up; between zero
     * and the default margin the toolbar snaps back. Above the anchor only list and filter content
     * is resized and the toolbar stays put.
     */
    private void processViewsOnPanelSlidingChanges(float slideOffset) {
        if (slideOffset < MapSlidingUpPanelLayout.PARTIAL_ANCHOR_POINT.floatValue()) {
            int bottomMarginCalculated = mSlidingUpPanel.getCalculatedOffSet(slideOffset);
            if (bottomMarginCalculated > mMapToolbarDefaultBottomMargin) {
                if (mPanelLayout.getTag() == null ||
                        (!mPanelLayout.getTag().equals(ToolbarOption.FILTER) &&
                                !mPanelLayout.getTag().equals(ToolbarOption.LIST))) {
                    shiftMapToolbar(bottomMarginCalculated);
                } else {
                    resizeContentInsidePanel(mSlidingUpPanel.getCalculatedOffSet(slideOffset));
                }
            } else if (bottomMarginCalculated > 0) {
                verifyToolbarParams();
            }
        } else {
            if (mPanelLayout.getTag() != null) {
                if ((mPanelLayout.getTag().equals(ToolbarOption.FILTER) ||
                        mPanelLayout.getTag().equals(ToolbarOption.LIST))) {
                    resizeContentInsidePanel(mSlidingUpPanel.getCalculatedOffSet(slideOffset));
                }
            }
        }
    }

    /**
     * Resets only when the margin differs, avoiding a relayout on every slide event.
     */
    private void verifyToolbarParams() {
        RelativeLayout.LayoutParams toolbarParams = (RelativeLayout.LayoutParams) mMapToolbarControls.getLayoutParams();
        if (toolbarParams.bottomMargin != mMapToolbarDefaultBottomMargin) {
            shiftMapToolbar(mMapToolbarDefaultBottomMargin);
        }
    }

    /**
     * Touch is enabled first and the search view turns it off again. The tag records the panel now
     * open; the slide, back and detail logic read it.
     */
    private void openSlidingUpPanel(ToolbarOption option) {
        int extraMargin = (int) getResources().getDimension(R.dimen.map_controls_over_panel_margin_bottom);
        mSlidingUpPanel.setTouchEnabled(true);

        switch (option) {
            case SEARCH:
                configureSearchView();
                break;
            case DETAIL:
                // The detail view is only rebuilt when it isn't already shown
                if (mPanelLayout.getTag() == null || !mPanelLayout.getTag().equals(option)) {
                    configureDetailView();
                }
                break;
            case LIST:
                configureDetailView(extraMargin);
                break;
            case FILTER:
                configureFilterView(extraMargin);
                break;
        }
        mPanelLayout.setTag(option);
    }

    /**
     * The search view gets this fragment as its listener, so a chosen address arrives in
     * onAddressPoiSelected. The panel opens fully and cannot be dragged.
     */
    private void configureSearchView() {
        SearchPOIView searchPOIView =
                new SearchPOIView(getActivity(), userLocation, this);
        mPanelLayout.removeAllViews();
        mPanelLayout.addView(searchPOIView);
        mSlidingUpPanel.setTouchEnabled(false);
        mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * The toolbar position needs the pager's measured height, so it is set in a one-time pre-draw
     * listener that removes itself before working and returns true to let drawing go on. The
     * toolbar sits at the pager's partial height minus the gap, and the panel values are computed
     * from the pager when not yet set.
     */
    private void configureDetailView() {
        mPanelLayout.removeAllViews();
        mPanelLayout.addView(chargingStationsViewPager);
        mSlidingUpPanel.setDragView(null);
        ViewTreeObserver viewTreeObserver = mPanelLayout.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mPanelLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                int extraMargin = (int) getResources().getDimension(R.dimen.map_controls_over_panel_margin_bottom);
                shiftMapToolbar(chargingStationsViewPager.getPartialHeight() - extraMargin);
                if (!mSlidingUpPanel.isDetailValueSet()) {
                    Log.e(TAG, "FORCING TO CALCULATE THE PANEL VALUES");
                    chargingStationsViewPager.calculatePanelValues(mSlidingUpPanel);
                }
                return true;
            }
        });
    }

    /**
     * The list is ordered by distance from the camera centre and stored in the DataManager, and a
     * tapped row's position indexes that stored list in goToSelectedPOI. The panel opens collapsed
     * at the partial size with the list toolbar as drag handle; onLayout is called directly so the
     * new height applies before the resize. The content ends at the partial size: 768 + 16 passed
     * in, minus 16 inside resizeContentInsidePanel.
     */
    private void configureDetailView(int extraMargin) {
        PoiRecyclerView poiRecyclerView = new PoiRecyclerView(getContext());
        computeUnifyPoiList(localGoogleMap.getCameraPosition().target);
        poiRecyclerView.setPoiDetailsList(userLocation);

        RecyclerView recyclerView = (RecyclerView) poiRecyclerView.findViewWithTag(PoiRecyclerView.TAG);
        if (recyclerView != null) {
            recyclerView.addOnItemTouchListener(new ItemClickListener(getContext(), new ItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    fromSwipe = false;
                    mMarkerClicked = false;
                    goToSelectedPOI(position);
                }
            }));
        }

        mPanelLayout.removeAllViews();
        mPanelLayout.addView(poiRecyclerView);
        mSlidingUpPanel.setPanelHeight(mPanelPartialSize.intValue());
        mSlidingUpPanel.setPartialAnchorPoint(ToolbarOption.RESET);
        mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mSlidingUpPanel.setDragView(R.id.poi_list_toolbar);
        mSlidingUpPanel.onLayout(false, 0, 0, 0, 0);

        resizeContentInsidePanel(mPanelPartialSize.intValue() + extraMargin);
    }

    /**
     * Same panel set-up as the list, with the filter view and its toolbar as drag handle.
     */
    private void configureFilterView(int extraMargin) {
        FilterDetailsView filterDetails = new FilterDetailsView(getContext());
        mPanelLayout.removeAllViews();
        mPanelLayout.addView(filterDetails);
        mSlidingUpPanel.setPanelHeight(mPanelPartialSize.intValue());
        mSlidingUpPanel.setPartialAnchorPoint(ToolbarOption.RESET);
        mSlidingUpPanel.onLayout(false, 0, 0, 0, 0);

        mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mSlidingUpPanel.setDragView(R.id.filter_options_toolbar);
        resizeContentInsidePanel(mPanelPartialSize.intValue() + extraMargin);
    }

    /**
     * Height 0 hides the panel, and a null tag lets the next DETAIL request rebuild the detail
     * view.
     */
    private void restoreMapToolbarDefaultPosition() {
        mSlidingUpPanel.setPanelHeight(0);
        mSlidingUpPanel.setPartialAnchorPoint(ToolbarOption.RESET);
        shiftMapToolbar(mMapToolbarDefaultBottomMargin);
        mPanelLayout.setTag(null);
    }

    /**
     * Only the bottom margin changes and the right margin is kept. MapUtils.restoreMapPadding gets
     * the same value once the map exists, so the map padding follows the toolbar.
     */
    private void shiftMapToolbar(int shift) {
        RelativeLayout.LayoutParams toolbarParams = (RelativeLayout.LayoutParams) mMapToolbarControls.getLayoutParams();
        toolbarParams.setMargins(0, 0, toolbarParams.rightMargin, shift);
        mMapToolbarControls.setLayoutParams(mMapToolbarControls.getLayoutParams());
        if (mMapUtils != null) {
            mMapUtils.restoreMapPadding(shift);
        }
    }


    /***
     * This method expects the first child of mPanelLayout to use LinearLayout params
     */
    private void resizeContentInsidePanel(int bottomMarginCalculated) {
        // The first child's height is the given value minus the over-panel gap; 784 px with a 16
        // px gap gives 768 px.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPanelLayout.getChildAt(0).getLayoutParams();
        params.height =
                bottomMarginCalculated - (int) getResources().getDimension(R.dimen.map_controls_over_panel_margin_bottom);

        mPanelLayout.getChildAt(0).setLayoutParams(params);
    }

    /**************************** Toolbar Bottom Controls ****************************/
    private void setToolbarBottomButtons() {
        // Search, list and filter each open their panel view; More starts another screen for a
        // result handled in onActivityResult.
        mBottomToolbar.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSlidingUpPanel(ToolbarOption.SEARCH);
            }
        });
        mBottomToolbar.findViewById(R.id.list_poi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSlidingUpPanel(ToolbarOption.LIST);
            }
        });
        mFilterOption = ((ImageView) mBottomToolbar.findViewById(R.id.map_filter));
        mFilterOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSlidingUpPanel(ToolbarOption.FILTER);
            }
        });

        mBottomToolbar.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Constants.MORE_ACTIVITY);
                startActivityForResult(intent, Constants.MORE_ACTIVITY_REQUEST);
            }
        });
    }

    /**************************** Toolbar Right Controls ****************************/
    private void setToolbarRightButtons() {
        setExpandButton();
        setSatelliteButton();
        setEnable3D();
        setLocationButton();
    }

    private void setExpandButton() {
        FloatingActionMenu expandButton = (FloatingActionMenu) mMapToolbarControls.findViewById(R.id.expand_fab);
        Drawable expandImage = ContextCompat.getDrawable(getActivity(), R.drawable.expand);
        DrawableCompat.setTint(DrawableCompat.wrap(expandImage),
                ContextCompat.getColor(getActivity(), R.color.charge_now_light_blue));
        expandButton.getMenuIconView().setImageDrawable(expandImage);
        expandButton.setMenuButtonColorRippleResId(R.color.charge_now_light_gray);
    }

    private void setSatelliteButton() {
        final FloatingActionButton satellite = (FloatingActionButton) mMapToolbarControls.findViewById(R.id.satellite_fab);
        satellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a switch the icon shows the layer that a further click would choose.
                mapTypeSelected = !mapTypeSelected;
                if (mapTypeSelected) {
                    setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    satellite.setImageDrawable((ContextCompat.getDrawable(getActivity(), R.drawable.map_option)));
                } else {
                    setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    satellite.setImageDrawable((ContextCompat.getDrawable(getActivity(), R.drawable.satellite_option)));
                }
            }
        });
    }

    private void setEnable3D() {
        mMapToolbarControls.findViewById(R.id.map_3d_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enable3d = !enable3d;
                trigger2D3DMapAction((FloatingActionButton) view);
            }
        });
    }

    private void setLocationButton() {
        final FloatingActionButton locationButton = (FloatingActionButton) mMapToolbarControls.findViewById(R.id.location_fab);
        Drawable locationImage = ContextCompat.getDrawable(getActivity(), R.drawable.location);
        DrawableCompat.setTint(DrawableCompat.wrap(locationImage),
                ContextCompat.getColor(getActivity(), R.color.charge_now_light_blue));
        locationButton.setImageDrawable(locationImage);
        locationButton.setColorRippleResId(R.color.charge_now_light_gray);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerLocationMapAction();
            }
        });
    }

    private void trigger2D3DMapAction(FloatingActionButton mapTexture) {
        // Keeps target, bearing and zoom. 3D adds tilt 90 and buildings; 2D sets no tilt, so the
        // builder's default of zero flattens the view. Any running animation is stopped so
        // moveCamera takes effect at once.
        CameraPosition.Builder position = new CameraPosition.Builder()
                .target(localGoogleMap.getCameraPosition().target)
                .bearing(localGoogleMap.getCameraPosition().bearing)
                .zoom(localGoogleMap.getCameraPosition().zoom);

        if (enable3d) {
            localGoogleMap.setBuildingsEnabled(true);
            position = position.tilt(90);
            mapTexture.setImageDrawable((ContextCompat.getDrawable(getActivity(), R.drawable.map_2d_option)));
        } else {
            localGoogleMap.setBuildingsEnabled(false);
            mapTexture.setImageDrawable((ContextCompat.getDrawable(getActivity(), R.drawable.map_3d_option)));
        }
        localGoogleMap.stopAnimation();
        localGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position.build()));
    }


    /**************************** Toolbar Actions ****************************/

    public void triggerLocationMapAction() {
        // With permission granted it acts at once; after a permanent refusal an alert is shown;
        // otherwise the permission is requested.
        if (PermissionValidator.isLocationPermissionGranted(getContext())) {
            triggerLocationMapActionWithPermission();
        } else if (PermissionValidator.getLocationPermissionNever(getActivity())) {
            PermissionValidator.showLocationPermissionAlert(getContext());
        } else {
            PermissionValidator.requestLocationPermission(getActivity());
        }
    }

    /**
     * With providers on but no connection it connects and sets both flags, so the first update
     * after connecting moves the camera to the user; when connected it goes to the last fix, if
     * there is one. The search pin is removed in every case.
     */
    public void triggerLocationMapActionWithPermission() {
        if (!locationDisabled()) {
            if (!googleConnection.isConnected()) {
                googleConnection.connect();
                fromLocationSettings = true;
                gettingLocation = true;
            } else {
                if (mCurrentLocation != null) {
                    mMapUtils.animateCameraToLastLocation(mCurrentLocation);
                }
            }
        } else { // Location has been disabled, the current location will not be updated
            PermissionValidator.showGPSAlert(getContext());
        }

        if (searchAddressMarker != null)
            searchAddressMarker.remove();
    }

    /**
     * Paging marks the move as a swipe, so afterMarkerClicked keeps the pager data and the camera
     * change does not count distance.
     */
    private void setChargingStationsViewPager() {
        chargingStationsViewPager = new ChargingStationsViewPager(getContext());
        chargingStationsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                fromSwipe = true;
                mMarkerClicked = false;
                goToSelectedPOI(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The position indexes the stored station list and is ignored when out of range. If the
     * station has no marker, for example because it sits in a cluster, its position and id are
     * saved and the camera moves there; that change passes the request check while it waits, and
     * afterMarkersInMap selects it once it appears. Otherwise its marker is clicked.
     */
    public void goToSelectedPOI(int position) {
        if (position >= 0 && position < ChargeNowApp.getDataManager().getChargingStationsTmp().size()) {
            ChargingStation stationSelectedInPager = ChargeNowApp.getDataManager().getChargingStationsTmp().get(position);
            LatLng markerPosition = new LatLng(stationSelectedInPager.getLatitude(), stationSelectedInPager.getLongitude());
            PoiMarker poiMarker = mMapUtils.getMarkerByStationId(stationSelectedInPager.getId());
            if (poiMarker == null) {
                mMarkerWaitingForAnimation = markerPosition;
                mChargingStationIdWaitingForAnimation = stationSelectedInPager.getId();
                mMapUtils.animateCameraToLatLng(mMarkerWaitingForAnimation);
            } else {
                Marker markerClicked = poiMarker.getMapMarker();
                if (markerClicked != null)
                    onMarkerClickListener.onMarkerClick(markerClicked);
            }
        }
    }


    /**
     * Utility Maps Methods
     */
    public void setMapType(int mapType) {
        // The type is stored even before the map exists; onMapReady applies it through
        // setMapType(Bundle), which treats 0 (MAP_TYPE_NONE) as unset.
        this.mapType = mapType;
        if (localGoogleMap != null) {
            localGoogleMap.setMapType(this.mapType);
        }

    }

    public int getMapType() {
        return this.mapType;
    }

    /**
     * Finds the map view tagged "GoogleMapMyLocationButton" and rearranges the children of its
     * parent.
     */
    private void moveCompassRightSide() {
        if (getView() != null) {
            View compassView = getView().findViewWithTag("GoogleMapMyLocationButton");
            if (compassView != null && compassView.getParent() != null) {
                ViewGroup parent = (ViewGroup) compassView.getParent();
                shiftCompoundViews(parent);
            }
        }
    }

    private void shiftCompoundViews(final ViewGroup parent) {
        // Posted so it runs after layout. The child at index 4 is repositioned by
        // changeCompassPosition and every other child of that parent is hidden.
        parent.post(new Runnable() {
            @Override
            public void run() {
                int n = parent.getChildCount();
                for (int i = 0; i < n; i++) {
                    View view = parent.getChildAt(i);
                    if (i == 4) {
                        changeCompassPosition(view);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    private void changeCompassPosition(View view) {
        // A square the size of the view's current height, pinned top-right; the 15 and 25 margins
        // are pixels, and a rule value of 0 removes that rule.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(view.getHeight(), view.getHeight());
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0); //Remove Align Parent Left
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0); //Remove Align Parent Bottom
        rlp.rightMargin = 15;
        rlp.topMargin = 25;
        view.setLayoutParams(rlp);
    }

    /**************************** Helper Methods ****************************/
    private void setMapType(Bundle savInstance) {
        // A type already chosen wins; otherwise the saved type is read, and with no saved value
        // getInt gives 0.
        if (mapType != 0) {
            localGoogleMap.setMapType(mapType);
        } else if (savInstance != null) {
            mapType = savInstance.getInt("mapType");
            localGoogleMap.setMapType(mapType);
        }
    }

    /**
     * Google Maps Listener Section
     */

    private final GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        // Returns true to consume the click, so the map's default marker handling does not run. A
        // station marker opens details and asks for a route; otherwise a cluster marker moves the
        // camera to the cluster, its returned zoom is stored and mClusterClicked forces a fresh
        // request when the camera changes.
        @Override
        public boolean onMarkerClick(Marker marker) {
            PoiMarker item = mMapUtils.getMarkerByLatLng(marker.getPosition());
            if (item != null) {
                mMarkerClicked = true;
                afterMarkerClicked(item);
                requestDirections(item);
                openSlidingUpPanel(ToolbarOption.DETAIL);
            } else {
                ClusterMarker clusterMarker = mMapUtils.getClusterMarkerByLatLng(marker.getPosition());
                if (clusterMarker != null) {
                    mClusterClicked = true;
                    mCurrentZoomLevel = mMapUtils.animateCameraToCluster(clusterMarker.getMarkerInMap(), mCurrentZoomLevel);
                }
            }
            return true;
        }
    };

    /**
     * Outside a swipe the list is re-sorted around the clicked marker and the pager reloaded.
     * During the first load the camera is left alone so the route fit can frame it.
     */
    private void afterMarkerClicked(PoiMarker item) {
        if (!fromSwipe) {
            computeUnifyPoiList(item.getPosition());
            chargingStationsViewPager.setData(userLocation);
        }
        fromSwipe = false;
        if (mMapUtils != null && !mFirstLoad) {
            mMapUtils.animateCameraToMarker(item, mSlidingUpPanel.getPanelHeight());
        }
    }

    /**
     * Needs a user location; without one no route is requested and destination keeps its old
     * value. The route language follows the device locale.
     */
    private void requestDirections(PoiMarker markerToAnimate) {
        if (userLocation != null) {
            destination = markerToAnimate;
            DirectionsRequest directionsRequest = new DirectionsRequest(userLocation.getLocation(),
                    markerToAnimate.getLocation(), Locale.getDefault().getLanguage(), API_KEY);
            ChargeNowApp.getDataManager().getDirections(directionsRequest);
        }
    }

    /**
     * A tap on empty map restores the last selected icon, closes the panel and clears the
     * detail-values flag, so the next detail view measures the panel again.
     */
    private void setMapClickListener() {
        localGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mMapUtils != null) {
                    mMapUtils.setKeepTimeToDestination(true);
                    mMapUtils.setDefaultIconToPreviousMarker();
                }
                fromSwipe = false;
                restoreMapToolbarDefaultPosition();
                mSlidingUpPanel.setDetailValueSet(false);
            }
        });
    }

    private void setCameraChangeListener() {
        localGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Log.d(FragmentTag.MAP.toString(), "zoom = " + cameraPosition.zoom);
                processCameraChange(cameraPosition);
            }
        });
    }

    /**
     * A request goes out when the centre moved far enough, the summed zoom passed 0.5, a cluster
     * was clicked, an address was searched or a station is pending, but never after a station
     * click or during the first load. The click, cluster, movement and swipe flags and the stored
     * zoom are reset on every change.
     */
    private void processCameraChange(CameraPosition cameraPosition) {
        preProcessCameraChange(cameraPosition);
        boolean shouldUpdateForZoom = false;
        Log.d(TAG, "Zoom Accumulated = " + mAccumulatedZoom + " current Zoom level: " + mCurrentZoomLevel);
        if (mAccumulatedZoom > MINIMUM_ZOOM_MOVEMENT) {
            mAccumulatedZoom = 0;
            shouldUpdateForZoom = true;
        }
        Log.e(TAG, "mMarkerClicked: " + mMarkerClicked + " shouldUpdateForMovement: " + shouldUpdateForMovement +
                " shouldUpdateForZoom: " + shouldUpdateForZoom + " mClusterClicked: " + mClusterClicked +
                " mMarkerWaitingForAnimation: " + mMarkerWaitingForAnimation + " mFirstLoad: " + mFirstLoad);
        boolean shouldRequest = shouldUpdateForMovement ||
                shouldUpdateForZoom ||
                mClusterClicked ||
                mSearchedByAddress ||
                mMarkerWaitingForAnimation != null;

        if (!mMarkerClicked && shouldRequest && !mFirstLoad) {
            PoiRequest poiRequest = getPoiRequest();
            poiRequest.setLatitude(cameraPosition.target.latitude);
            poiRequest.setLongitude(cameraPosition.target.longitude);
            poiRequest.setRadius(computeRadius());
            mQueuedPoiReqOperation = poiRequest;
            ChargeNowApp.getDataManager().getPointsOfInterest(ChargeNowApp.getContext(), poiRequest);
        }
        mMarkerClicked = false;
        mClusterClicked = false;
        shouldUpdateForMovement = false;
        fromSwipe = false;
        mCurrentZoomLevel = cameraPosition.zoom;
    }

    /**
     * The baseline starts at the user's location. During a swipe the distance is not recomputed
     * and keeps its previous value. Passing 1 km sets the movement flag and moves the baseline to
     * the current centre; the zoom delta uses the zoom stored at the previous change.
     */
    private void preProcessCameraChange(CameraPosition cameraPosition) {
        final LatLng currentLocation = new LatLng(cameraPosition.target.latitude,
                cameraPosition.target.longitude);
        if (lastUpdateLocation == null && userLocation != null) {
            lastUpdateLocation = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        }
        if (!fromSwipe && mMapUtils != null && lastUpdateLocation != null) {
            distanceMoved = Math.abs(mMapUtils.getDistanceFromLatLonInKm(lastUpdateLocation, currentLocation));
            Log.d(TAG, "distanceMoved = " + distanceMoved);
        }
        if (distanceMoved > MINIMUM_MOVEMENT_DISTANCE) {
            shouldUpdateForMovement = true;
            lastUpdateLocation = currentLocation;
            distanceMoved = 0;
        }
        mAccumulatedZoom += Math.abs((cameraPosition.zoom - mCurrentZoomLevel));
    }

    /**
     * Replays the last request once when local content changes, then forgets it until another
     * request is queued.
     */
    @Subscribe
    public void refreshQueuePoiRequest(ContentUpdatedEvent event) {
        if (mQueuedPoiReqOperation != null) {
            ChargeNowApp.getDataManager().getPointsOfInterest(ChargeNowApp.getContext(),
                    mQueuedPoiReqOperation);
            mQueuedPoiReqOperation = null;
        }
    }

    /**
     * Returns the distance in metres from the view's centre to its north-east corner, half the
     * diagonal; a 4 km by 3 km view gives 2 500 m.
     */
    private double computeRadius() {
        VisibleRegion visibleRegion = localGoogleMap.getProjection().getVisibleRegion();
        double maxLat = visibleRegion.latLngBounds.northeast.latitude;
        double maxLon = visibleRegion.latLngBounds.northeast.longitude;
        return SphericalUtil.computeDistanceBetween(visibleRegion.latLngBounds.getCenter(), new LatLng(maxLat, maxLon));
    }

    /**
     * Starts from the request held by the filter options when there are any, so filters apply,
     * then sets the account locale and the visible centre; processCameraChange overwrites the
     * centre with the camera target.
     */
    private PoiRequest getPoiRequest() {
        PoiFilterOptions poiFilterOptions = ChargeNowApp.getDataManager().getFilterOptions();
        PoiRequest poiRequest;
        if (poiFilterOptions != null) {
            poiRequest = poiFilterOptions.getPoiRequest();
        } else {
            poiRequest = new PoiRequest();
        }

        poiRequest.setLocale(mAccountLocale);
        LatLng centerScreen = localGoogleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
        poiRequest.setLatitude(centerScreen.latitude);
        poiRequest.setLongitude(centerScreen.longitude);
        return poiRequest;
    }

    private SupportMapFragment getMapFragment() {
        return (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
    }

    /**
     * One toast is reused; while it is showing, a new message is dropped rather than queued.
     */
    private void showToast(String message) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), message,
                    Toast.LENGTH_SHORT);
        }
        //We only show the Toast if it's not Already being Shown
        if (mToast.getView() == null || !mToast.getView().isShown()) {
            mToast.setText(message);
            mToast.show();
        }
    }

    /***************************** Update Values and Verify Activity *****************************/
    public void resetFirstLoad() {
        mFirstLoad = false;
    }

    /**
     * A successful login clears the cache and flags a refresh for the next connected start of
     * updates. The location code re-checks the providers, and the More screen's data, when
     * present, may ask for a refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.LOGIN_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    mShouldRefreshMarkerAfterLogin = true;
                    ChargeNowApp.getDataManager().clearCache();
                }
                break;
            case LOCATION_REQUEST_CODE:
                afterLocationObtained();
                break;
            case Constants.MORE_ACTIVITY_REQUEST:
                // If not null, refresh automatically
                if (data != null) {
                    refreshMapAfterMoreActivity(data);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Providers still off send the camera to the account country; otherwise both flags make the
     * next update move the camera to the user.
     */
    private void afterLocationObtained() {
        if (locationDisabled()) {
            //Not Updating Location
            zoomToAccountCountry();
        } else {
            //Getting to My Current Location
            fromLocationSettings = true;
            gettingLocation = true;
        }
    }

    private void refreshMapAfterMoreActivity(Intent data) {
        // The REFRESH_MAP extra decides the refresh; when true the cache is cleared and stations
        // reload at the next connected start of updates.
        mShouldRefreshMarkerAfterLogin = data.getExtras()
                .getBoolean(Constants.REFRESH_MAP);
        if (mShouldRefreshMarkerAfterLogin) {
            ChargeNowApp.getDataManager().clearCache();
        }
    }

    private void configureFilterIcon() {
        // Shows the active icon when filter options exist and report filtering.
        PoiFilterOptions options = DataManager.getInstance(ChargeNowApp.getContext()).getFilterOptions();
        if (options != null && options.isFiltered()) {
            mFilterOption.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.filter_active));
        } else {
            mFilterOption.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.filter));
        }
    }


    /**
     * ****************** LOCATION API - Location Services *******************
     */

    public void setNoLocationService() {
        // Without a location the distance baseline is the camera target, so movement is measured
        // from the view the user started on.
        if (localGoogleMap != null) {
            lastUpdateLocation = new LatLng(localGoogleMap.getCameraPosition().target.latitude,
                    localGoogleMap.getCameraPosition().target.longitude);
        }
    }

    public void startLocationUpdates(boolean onResume) {
        // Only the onResume call may ask for a permission, and only if it was not asked before;
        // the call after connecting never prompts.
        if (PermissionValidator.isLocationPermissionGranted(getContext())) {
            startLocationUpdatesWithPermission(false);
        } else if (!PermissionValidator.isLocationAlreadyRequested(getActivity()) && onResume) {
            PermissionValidator.requestLocationPermission(getActivity());
        }
    }

    public void startLocationUpdatesWithPermission(boolean getLocation) {
        // Needs a connected client; if not, it connects and the OPENED notification comes back
        // here through startLocationUpdates. Fine or coarse permission is enough. An immediate
        // fetch is made on the first load or when getLocation is true, and a pending post-login
        // refresh runs.
        if (googleConnection != null) {
            if (googleConnection.isConnected()) {

                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            googleConnection.getClient(), mLocationRequest, this);

                    // Shows the user location on the map
                    if (localGoogleMap != null) {
                        localGoogleMap.setMyLocationEnabled(true);
                        localGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    }

                    if (mFirstLoad || getLocation) {
                        // Zoom to current location and get first POI
                        getLocationFromGoogleApiClient();
                    }

                    refreshMarkersAfterLogin();
                }
            } else {
                googleConnection.connect();
            }
        }
    }

    private void refreshMarkersAfterLogin() {
        // The flag is cleared before requesting, so the refresh runs once per login or refresh
        // request.
        if (mShouldRefreshMarkerAfterLogin &&
                localGoogleMap != null) {
            mShouldRefreshMarkerAfterLogin = false;
            getPointsOfInterest();
        }
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                googleConnection.getClient(), this);
    }

    /**
     * True only when both the GPS and the network providers are off.
     */
    private boolean locationDisabled() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return !gpsEnabled && !networkEnabled;
    }

    private void getLocationFromGoogleApiClient() {
        // Starts the timeout timer and reads the last known fix at once. Without permission, or
        // with no fix or a timeout, validateTimerActions decides whether to fall back to the
        // account country.
        mTimeoutReached = false;
        startLocationTimer();
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            validateTimerActions();
        } else {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleConnection.getClient());
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            Log.d(TAG, "Location ready at: " + mLastUpdateTime);
            if (mCurrentLocation != null && !mTimeoutReached) {
                setUpUserLocation();
            } else {
                validateTimerActions();
            }
        }
    }

    private void setUpUserLocation() {
        // Cancels the timer, replaces userLocation with a fresh object, posts it on the bus and
        // passes it to the host activity when it implements CurrentUserLocation. On the first load
        // stations are requested and, when the database does not validate so no request goes out,
        // the camera goes straight to the user; later calls always move the camera.
        cancelTimer();

        Log.d(TAG, "Location Accuracy = " + mCurrentLocation.getAccuracy());
        userLocation = new PoiDetails();
        userLocation.setLatitude(mCurrentLocation.getLatitude());
        userLocation.setLongitude(mCurrentLocation.getLongitude());
        //Notify subscribers of the user location
        EventBus.getInstance().post(new UserLocationAcquiredEvent(userLocation));

        // Let the hosting activity know about the new location
        if (getActivity() instanceof CurrentUserLocation) {
            ((CurrentUserLocation) getActivity()).onCurrentUserLocationChange(userLocation);
        }

        if (mCurrentLocation.getAccuracy() <= ACCURACY_THRESHOLD) {
            isAccurateLocation = true;
        } else {
            isAccurateLocation = false;
        }
        //First Load would be affected by the User Location Accuracy
        if (localGoogleMap == null) {
            mFirstLoad = false;
        } else if (mFirstLoad) {
            getPointsOfInterest();
            if (!ChargeNowApp.getDataManager().validateDatabase(ChargeNowApp.getContext())) {
                if (localGoogleMap != null) {
                    mMapUtils.animateCameraToUser(userLocation);
                }
            }
        } else {
            mMapUtils.animateCameraToUser(userLocation);
        }
    }

    private void validateTimerActions() {
        // A location expected from an active fetch keeps the camera where it is.
        if (!gettingLocation) {
            zoomToAccountCountry();
        }
    }

    private void cancelTimer() {
        if (mLocationTimer != null) {
            mLocationTimer.cancel();
            mLocationTimer = null;
        }
    }

    public void zoomToAccountCountry() {
        Log.d(TAG, "Location is null or couldn't find a location in 5 seconds");
        // Posted to the UI thread, where it runs at once when already there. It ends the first
        // load and, once the map helpers exist, moves to the market's default coordinate and zoom
        // and posts the current userLocation, which may still be null.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFirstLoad) {
                    mFirstLoad = false;
                }
                if (mMapUtils != null) {
                    // Updating camera
                    mMapUtils.animateCameraToCoordinates(
                            mCAManager.currentMarket().defaultCoordinate(), mCAManager.currentMarket().defaultZoomLevel());
                    // Notify subscribers of the user location
                    EventBus.getInstance().post(new UserLocationAcquiredEvent(userLocation));
                }
            }
        });
    }

    // Counts down one tick per millisecond until the location timeout is reached
    private void startLocationTimer() {
        // Runs on the Timer's own thread with a 1 ms period, so 5 000 ticks take about five
        // seconds; the timeout flag it sets is read on the main thread.
        Log.d(TAG, "Location timer started");
        // A timer still running from an earlier fetch is stopped first, so only one runs.
        cancelTimer();
        mLocationTimer = new Timer();
        mLocationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mCountdown > 0) {
                    mCountdown--;
                } else {
                    Log.d(TAG, "Location TIMEOUT");
                    mCountdown = LOCATION_TIMEOUT;
                    mTimeoutReached = true;
                    cancelTimer();
                }
            }
        }, 0, 1);
    }

    /**
     * Location Change Listener
     */
    @Override
    public void onLocationChanged(Location location) {
        // The first update creates userLocation and announces it on the bus; later ones move the
        // same object without a new event. When a fetch was started from settings or a fresh
        // connection, the camera goes to the user once and both flags clear.
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        Log.d(TAG, "Location Updated at: " + mLastUpdateTime);
        Log.d(TAG, "new location: " + location.getLatitude() + ", " + location.getLongitude());
        if (userLocation == null) {
            userLocation = new PoiDetails();
            userLocation.setLatitude(location.getLatitude());
            userLocation.setLongitude(location.getLongitude());
            EventBus.getInstance().post(new UserLocationAcquiredEvent(userLocation));
        } else {
            userLocation.setLatitude(location.getLatitude());
            userLocation.setLongitude(location.getLongitude());
        }

        if (fromLocationSettings && gettingLocation) {
            fromLocationSettings = false;
            gettingLocation = false;
            mMapUtils.animateCameraToUser(userLocation);
        }
    }

    /**
     * Google API Connect Update listener
     */
    @Override
    public void update(java.util.Observable observable, Object data) {
        // Only the OPENED state of this connection is handled; other states and other observables
        // are ignored.
        if (observable.equals(googleConnection)) {
            switch ((State) data) {
                case OPENED:
                    afterGoogleConnection();
                    break;
                default:
                    break;
            }
        }
    }

    private void afterGoogleConnection() {
        Log.d(TAG, "Connected to GoogleApiClient");
        // The GPS alert appears only when no fix exists yet, the fragment is attached and both
        // providers are off; location updates then start without prompting for permission.
        if (mCurrentLocation == null && getContext() != null && isAdded() && locationDisabled()) {
            PermissionValidator.showGPSAlert(getContext());
        }
        startLocationUpdates(false);
    }


    /***************************** Search Addresses POIS *****************************/
    @Override
    public void onAddressPoiSelected(LatLng selectedLocation) {
        // The search panel closes first, then the camera moves to the chosen place.
        mSlidingUpPanel.closePanel();
        //Do an updated search
        getPointsOfInterestByAddress(selectedLocation);
    }

    private void computeUnifyPoiList(LatLng orderPosition) {
        // Stores the stations ordered relative to the given position in the DataManager;
        // goToSelectedPOI indexes this same list.
        List<ChargingStation> tmpStationList = mMapUtils.computeListOrder(orderPosition);
        ChargeNowApp.getDataManager().setChargingStationsTmp(tmpStationList);
    }


    /**
     * ************************** GETTERS AND SETTERS **************************
     */

    public GoogleMap getLocalGoogleMap() {
        return localGoogleMap;
    }

    /**
     * Returns true when there is nothing to close: no panel, or a hidden panel that is not
     * expanded. Otherwise it steps the panel down, expanded to anchored or collapsed, anchored to
     * collapsed, collapsed to closed, each check reading the current state; closing details
     * restores the previous marker icon and tags the panel RESET.
     */
    public boolean changePanelState() {
        boolean result = false;
        if (mSlidingUpPanel == null) {
            result = true;
        } else if (mSlidingUpPanel.getPanelHeight() == 0 &&
                !mSlidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            result = true;
        } else {
            changePanelFromExpandedToAnchor();
            if (mSlidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.ANCHORED)) {
                mSlidingUpPanel.onLayout(false, 0, 0, 0, 0);
                mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            if (mSlidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                mSlidingUpPanel.closePanel();
                if (mPanelLayout.getTag() != null &&
                        mPanelLayout.getTag().equals(ToolbarOption.DETAIL)) {
                    mMapUtils.setDefaultIconToPreviousMarker();
                    mPanelLayout.setTag(ToolbarOption.RESET);
                }
            }
        }
        return result;
    }

    private void changePanelFromExpandedToAnchor() {
        // List and filter panels go to the anchor and their content, which must implement
        // OnScrollingListener, scrolls to the top; search and detail panels collapse.
        if (mPanelLayout.getTag() != null) {
            if (mSlidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                mSlidingUpPanel.onLayout(false, 0, 0, 0, 0);
                if (mPanelLayout.getTag().equals(ToolbarOption.LIST) ||
                        mPanelLayout.getTag().equals(ToolbarOption.FILTER)) {
                    mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    ((OnScrollingListener) mPanelLayout.getChildAt(0)).smoothScrollToTop();
                } else if (mPanelLayout.getTag().equals(ToolbarOption.SEARCH) ||
                        mPanelLayout.getTag().equals(ToolbarOption.DETAIL)) {
                    mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        }
    }

    public ChargingStation clickTestMarker(LatLng position) {
        // Simulates a click on the marker at the given position and returns its station; a marker
        // must exist there.
        PoiMarker poiMarker = mMapUtils.getMarkerByLatLng(position);
        Marker marker = poiMarker.getMapMarker();
        onMarkerClickListener.onMarkerClick(marker);
        return poiMarker.getChargingStation();
    }

    /**
     * ****************** Migration *******************
     */
    private void checkMigrationStatus() {
        // Called from onResume, so every resume sends one status request.
        RestClient.getMigrationService().getMigrationStatus(new Callback<MigrationStatus>() {
            @Override
            public void success(MigrationStatus migrationStatus, Response response) {
                int status = migrationStatus.getValue();
                // Statuses 1 and 2 open the migration screen, unless the fragment was detached
                // meanwhile; the next resume asks again. A failed call is ignored.
                if ((status == 1 || status == 2) && isAdded()) {
                    Intent intent = new Intent(getContext(), MigrationActivity.class);
                    intent.putExtra(Constants.MIGRATION_STATUS, status);
                    startActivity(intent);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Implemented by a host activity to receive each user location set up by setUpUserLocation;
     * updates from onLocationChanged do not reach it.
     */
    public interface CurrentUserLocation {
        public void onCurrentUserLocationChange(PoiDetails userLocation);
    }

}
