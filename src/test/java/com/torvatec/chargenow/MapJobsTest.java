/*
 * Runs the map screen's user flows in Robolectric against the local backend that AppHost starts,
 * plus one clustering check that needs no screen. setUp starts the backend and clears the stored
 * token, so each test begins logged out. Screens opened through launch are recorded so tearDown
 * can close them. Outcomes are polled with AppHost.runUntil under an assertion. Some tests change
 * the running backend's settings by reflection through backendSettings and put the old value back
 * in a finally block. StartApp.map and StartApp.markers supply the map and its markers to most
 * checks.
 */
package com.torvatec.chargenow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.torvatec.backend.BackendServer;
import com.squareup.otto.Subscribe;
import com.torvatec.chargenow.client.GoogleAPIConnection;
import com.torvatec.chargenow.clustering.FBClusteringManager;
import com.torvatec.chargenow.data.model.ClusterMarker;
import com.torvatec.chargenow.data.model.Marker;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.DBInstallationEvent;
import com.torvatec.chargenow.datalayer.manager.DataManager;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.torvatec.chargenow.ui.activity.HomeActivity;
import com.torvatec.chargenow.ui.activity.MigrationActivity;
import com.torvatec.chargenow.ui.fragment.ChargeNowMapFragment;
import com.torvatec.chargenow.ui.maps.MapUtils;
import com.torvatec.chargenow.validators.PermissionValidator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map jobs run the way a user runs them: start, browsing stations, my location, address search
 * and the migration notice, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * Formats a time in the RFC 1123 form of an HTTP Last-Modified header, fixed to UTC, so a
     * shifted server date can be stored in the same text form the server sends.
     */
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /**
     * Every controller opened through launch, kept so tearDown can close each one; a test that
     * closes its screen itself removes it from here first.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
        ChargeNowApp.getDataManager().clearToken();
    }

    @After
    public void tearDown() {
        // Closes each screen still listed, in lifecycle order.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Records the controller before returning its activity, so the screen is closed after the test
     * even when an assertion fails.
     */
    private Activity launch() throws Exception {
        ActivityController<?> controller = AppHost.launch();
        controllers.add(controller);
        return controller.get();
    }

    /** Splash, the server's database file installed (an empty stored date forces it), then the map. */
    @Test
    public void startInstallsServerDatabaseAndShowsMap() throws Exception {
        // The device location is set before launch so the map has a place to load stations around.
        AppHost.setDeviceLocation(AppHost.LATITUDE, AppHost.LONGITUDE);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LastDateDB", Context.MODE_PRIVATE);
        prefs.edit().putString("LastDateDB", "").commit();
        final Activity activity = launch();
        final View splash = activity.findViewById(R.id.launch);
        // Splash gone and at least one marker on the map, within 30 s.
        assertTrue(AppHost.runUntil(() -> splash.getVisibility() == View.GONE && hasMarkers(activity), 30000));
        // After installing, the stored date is expected to be exactly the server's Last-Modified
        // header text.
        assertEquals(serverDatabaseDate(), prefs.getString("LastDateDB", null));
    }

    /**
     * Logged in with a token that has expired when the map asks for live data: the server's
     * 521 answer refreshes the token and the request is sent again, so the stations get the
     * logged-in data (prices); zoomed out, they are grouped into clusters.
     */
    @Test
    public void browseStationsRefreshesExpiredTokenAndClusters() throws Exception {
        Object settings = backendSettings();
        Field lifetime = settings.getClass().getDeclaredField("accessTokenLifetimeSeconds");
        lifetime.setAccessible(true);
        final DataManager dataManager = ChargeNowApp.getDataManager();
        // With a one-second lifetime, the token issued by this login expires almost at once.
        lifetime.setLong(settings, 1);
        try {
            dataManager.login("DE*TVC*ABC123*4", "1234", NetworkUtils.getCurrentUrl() + "/v1/loginEVCO", null);
            assertTrue(AppHost.runUntil(() -> dataManager.getTokenManager().getToken() != null, 10000));
        } finally {
            // Restored in finally, so a failed login doesn't leave later tokens short-lived.
            lifetime.setLong(settings, 3600);
        }
        // Kept to show afterwards that the app's token was replaced.
        final String expiredToken = dataManager.getTokenManager().getToken().getAccessToken();
        // 1100 ms is past the one-second lifetime, so the token has already expired when the map
        // asks for live data.
        Thread.sleep(1100);

        AppHost.setDeviceLocation(AppHost.LATITUDE, AppHost.LONGITUDE);
        final Activity activity = launch();
        // Station 1002 in the cache and the finding-stations view gone together mean the live
        // answer has arrived.
        assertTrue(AppHost.runUntil(() -> dataManager.verifyStationInCache("1002") != null
                && findingStationsHidden(activity), 30000));
        // The tariff list is the logged-in part of the answer, so a non-empty list shows the
        // request got through after the refresh.
        assertFalse(dataManager.verifyStationInCache("1002").getTariffList().isEmpty());
        assertFalse(expiredToken.equals(dataManager.getTokenManager().getToken().getAccessToken()));

        GoogleMap map = StartApp.map(activity);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(48.16, 11.58)).zoom(11).build()));
        final MapUtils mapUtils = mapUtils(activity);
        // At zoom 11 around this point, both cluster ids and single stations are expected.
        assertTrue(AppHost.runUntil(() -> !mapUtils.getClusterMarkerIds().isEmpty()
                && !mapUtils.getCurrentChargingStations().isEmpty(), 10000));
    }

    /**
     * The server's file is fetched only when the stored date differs from its Last-Modified
     * date by at least a whole minute (59 seconds later is the same file, a minute earlier is not).
     */
    @Test
    public void databaseIsDownloadedOnlyWhenDatesDifferByAMinute() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LastDateDB", Context.MODE_PRIVATE);
        // The header is parsed as RFC 1123; for a server time T, the same-minute value is T plus
        // 59 s and the earlier one is T minus 60 s.
        ZonedDateTime server = ZonedDateTime.parse(serverDatabaseDate(), DateTimeFormatter.RFC_1123_DATE_TIME);
        String sameMinute = HTTP_DATE.format(server.plusSeconds(59));
        // 59 seconds later counts as the same file, so the stored date stays as written.
        assertEquals(sameMinute, installDatabase(prefs, sameMinute));
        // A whole minute earlier counts as a different file, so the server's date replaces it.
        assertEquals(serverDatabaseDate(), installDatabase(prefs, HTTP_DATE.format(server.minusMinutes(1))));
    }

    /** Runs the start's database check with the given stored date; the stored date afterwards. */
    private static String installDatabase(SharedPreferences prefs, String storedDate) throws Exception {
        // commit writes synchronously, so the stored date is in place before the check reads it.
        prefs.edit().putString("LastDateDB", storedDate).commit();
        final List<DBInstallationEvent> events = new ArrayList<>();
        // An anonymous subscriber collects every DBInstallationEvent posted on the app's bus while
        // it is registered.
        Object subscriber = new Object() {
            @Subscribe
            public void installed(DBInstallationEvent event) {
                events.add(event);
            }
        };
        EventBus.getInstance().register(subscriber);
        try {
            // Starts the comparison of the server's Last-Modified date with the stored one; the
            // test waits for the resulting event.
            ChargeNowApp.getDataManager().getRemoteLastModifiedDate(ChargeNowApp.getContext(), prefs);
            assertTrue(AppHost.runUntil(() -> !events.isEmpty(), 20000));
        } finally {
            // Unregistered in finally so a timeout doesn't leave it on the shared bus for later
            // tests.
            EventBus.getInstance().unregister(subscriber);
        }
        // Both callers expect the event to report installed; only the stored date afterwards tells
        // the two cases apart.
        assertTrue(events.get(0).wasInstalled());
        return prefs.getString("LastDateDB", null);
    }

    /** Start left during the splash: the closed screen takes no database event. */
    @Test
    public void splashLeftBeforeTheDatabaseEventTakesNone() throws Exception {
        final List<DBInstallationEvent> events = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void installed(DBInstallationEvent event) {
                events.add(event);
            }
        };
        // Closed before the main looper ran, so before the answer can reach it.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).create().start().resume();
        HomeActivity home = screen.get();
        // Registered after the screen exists, so the event is seen here whether or not the screen
        // took it.
        EventBus.getInstance().register(subscriber);
        try {
            screen.pause().stop().destroy();
            // Once the event reaches this subscriber it has been posted, so the closed screen had
            // its chance to react before the check below.
            assertTrue(AppHost.runUntil(() -> !events.isEmpty(), 20000));
        } finally {
            EventBus.getInstance().unregister(subscriber);
        }
        // isDBInstalled stays false: the destroyed screen did not take the event.
        assertFalse(home.isDBInstalled());
    }

    /** A new user is asked for the location; denied, the map shows the market's default place. */
    @Test
    public void deniedLocationShowsMarketPlaceAndSettingsHint() throws Exception {
        // Providers are on, so only permission stands between the app and a location.
        providersEnabled(true);
        final Activity activity = launch();
        // Waits until the map exists and a permission request has been made.
        assertTrue(AppHost.runUntil(() -> StartApp.map(activity) != null
                && shadowOf(activity).getLastRequestedPermission() != null, 30000));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionValidator.LOCATION_PERMISSION, request.requestCode);
        // The test delivers the denial itself by calling onRequestPermissionsResult with the
        // request's own code and permission list.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        final GoogleMap map = StartApp.map(activity);
        // After a denial, the camera is expected at exactly this target and zoom 5.65.
        assertTrue(AppHost.runUntil(() -> map.getCameraPosition().target.equals(new LatLng(51.006435, 10.037553))
                && map.getCameraPosition().zoom == 5.65f, 5000));

        // With permission still denied, the location button opens the dialog titled
        // location_service_title.
        fragment(activity).getView().findViewById(R.id.location_fab).performClick();
        assertEquals(activity.getString(R.string.location_service_title), latestDialogTitle());
    }

    /** Granted at the prompt, the map goes to the device's place; the location button goes back there. */
    @Test
    public void grantedLocationCentresTheMapOnTheDevice() throws Exception {
        AppHost.setDeviceLocation(AppHost.LATITUDE, AppHost.LONGITUDE);
        // Denied up front so the start has to ask for permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final Activity activity = launch();
        assertTrue(AppHost.runUntil(() -> StartApp.map(activity) != null
                && shadowOf(activity).getLastRequestedPermission() != null, 30000));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granted in the shadow application before the result is delivered, so permission checks
        // made while handling it agree with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        final GoogleMap map = StartApp.map(activity);
        final LatLng device = new LatLng(AppHost.LATITUDE, AppHost.LONGITUDE);
        assertTrue(AppHost.runUntil(() -> map.getCameraPosition().target.equals(device), 10000));

        // Moved elsewhere so the location button's return to the device can be seen.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(48.3, 11.9)).zoom(12).build()));
        fragment(activity).getView().findViewById(R.id.location_fab).performClick();
        // Checked without waiting: while the client is connected, the button moves the camera at
        // once.
        assertEquals(device, map.getCameraPosition().target);

        // Left, the app lets go of the location client; back, the button tapped before it is
        // connected again brings the map to the next fix.
        ActivityController<?> screen = controllers.get(0);
        screen.pause().stop();
        // Runs the tasks that pausing and stopping posted to the main looper, so the disconnect
        // has happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GoogleAPIConnection.getLocationInstance(activity).isConnected());
        // Moved away again so that only a new fix can bring the camera back.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(48.3, 11.9)).zoom(12).build()));
        screen.start().resume();
        // Tapped right after resuming, before the client is connected again.
        fragment(activity).getView().findViewById(R.id.location_fab).performClick();
        assertTrue(AppHost.runUntil(() -> GoogleAPIConnection.getLocationInstance(activity).isConnected(), 5000));
        // A fresh device location after reconnecting gives the pending button request its fix.
        AppHost.setDeviceLocation(AppHost.LATITUDE, AppHost.LONGITUDE);
        assertTrue(AppHost.runUntil(() -> map.getCameraPosition().target.equals(device), 5000));
    }

    /** With location off the user is told to turn it on, at start and on the location button. */
    @Test
    public void locationOffShowsGpsAlert() throws Exception {
        // Permission is granted and both providers are off, so location itself is the only thing
        // missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        providersEnabled(false);
        final Activity activity = launch();
        // A one-element array lets the lambda store the map it found while the variable stays
        // effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        assertTrue(AppHost.runUntil(() -> (map[0] = StartApp.map(activity)) != null
                && map[0].getCameraPosition().target.equals(new LatLng(51.006435, 10.037553)), 30000));
        assertEquals(activity.getString(R.string.gps_disable_title), latestDialogTitle());
        // The start's dialog is kept so the tap can be shown to open a new dialog instead of
        // leaving the old one as latest.
        Dialog atStart = ShadowAlertDialog.getLatestAlertDialog();

        fragment(activity).getView().findViewById(R.id.location_fab).performClick();
        assertNotSame(atStart, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.gps_disable_title), latestDialogTitle());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler finish on the main looper before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * An address without a match is reported; a matching one is suggested, and picking it
     * moves the map there with a pin.
     */
    @Test
    @Config(shadows = FixedGeocoder.class)
    public void searchedAddressMovesTheMapThereWithAPin() throws Exception {
        AppHost.setDeviceLocation(AppHost.LATITUDE, AppHost.LONGITUDE);
        final Activity activity = launch();
        // Search is opened only after markers are shown and the finding-stations view is gone.
        assertTrue(AppHost.runUntil(() -> hasMarkers(activity) && findingStationsHidden(activity), 30000));
        View root = fragment(activity).getView();
        root.findViewById(R.id.search).performClick();
        final TextView searchBar = root.findViewById(R.id.search_bar);
        final RecyclerView results = root.findViewById(R.id.search_results_list);
        // The result list is usable once it has an adapter.
        assertTrue(AppHost.runUntil(() -> results.getAdapter() != null, 5000));

        // Matches neither fixed address, so the no-results toast is expected.
        searchBar.setText("Nowhere Street");
        final String noResults = activity.getString(R.string.no_search_results_found);
        assertTrue(AppHost.runUntil(() -> noResults.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Matches only Odeonsplatz; its row shows the place's name, not the full address line.
        searchBar.setText("odeon");
        assertTrue(AppHost.runUntil(() -> results.getChildCount() == 1, 10000));
        View row = results.getChildAt(0);
        assertEquals("Odeonsplatz", ((TextView) row.findViewById(R.id.address)).getText().toString());
        // Selected through touch events at the row's centre, not performClick on the row.
        tap(results, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);

        final LatLng odeonsplatz = new LatLng(48.1427, 11.5775);
        final GoogleMap map = StartApp.map(activity);
        // The pin is found by its toString text, which is expected to contain its position.
        assertTrue(AppHost.runUntil(() -> map.getCameraPosition().target.equals(odeonsplatz)
                && StartApp.markers(activity).toString().contains("position=" + odeonsplatz), 10000));

        // Once the list takes the search panel's place, the places connection lets go of it.
        root.findViewById(R.id.list_poi).performClick();
        assertEquals(0, GoogleAPIConnection.getPlacesInstance(activity).countObservers());
    }

    /** The server's migration status opens the notice: in progress without, done with the store button. */
    @Test
    public void migrationNoticeFollowsServerStatus() throws Exception {
        Object settings = backendSettings();
        Field status = settings.getClass().getDeclaredField("migrationStatus");
        status.setAccessible(true);
        try {
            // Status 1 is expected to open the notice without the store button.
            status.setInt(settings, 1);
            AppHost.setDeviceLocation(AppHost.LATITUDE, AppHost.LONGITUDE);
            final Activity home = launch();
            MigrationActivity notice = startedMigrationNotice(home);
            assertEquals(View.GONE, notice.findViewById(R.id.store_button).getVisibility());

            status.setInt(settings, 2);
            // Status 2 is expected to give the complete notice with the store button; pausing and
            // resuming makes the screen check again.
            controllers.get(0).pause().resume();
            notice = startedMigrationNotice(home);
            assertEquals(notice.getString(R.string.migration_complete_title),
                    ((TextView) notice.findViewById(R.id.migration_title)).getText().toString());
            notice.findViewById(R.id.store_button).performClick();
            // The store button is expected to start an intent whose URI scheme is market.
            assertEquals("market", shadowOf(notice).getNextStartedActivity().getData().getScheme());

            // Back on the map and closed before the answer comes: no notice, no crash.
            controllers.remove(0).pause().resume().pause().stop().destroy();
            // A condition that never holds, so the call only lets 2 s of work run; its result is
            // not checked.
            AppHost.runUntil(() -> false, 2000);
            // getNextStartedActivity removes each intent it returns, so null means nothing new was
            // started after the last notice.
            assertEquals(null, shadowOf(home).getNextStartedActivity());
        } finally {
            // Put back to 0 in finally, whether or not the checks passed.
            status.setInt(settings, 0);
        }
    }

    /**
     * Polls for the next started activity, which also removes it from the shadow's queue, and
     * expects MigrationActivity. Builds that activity from the same intent with setup, so its
     * views exist and can be checked.
     */
    private static MigrationActivity startedMigrationNotice(final Activity home) throws Exception {
        final Intent[] started = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null, 30000));
        assertEquals(MigrationActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(MigrationActivity.class, started[0]).setup().get();
    }

    /**
     * Clustering: the visible area is cut into a grid (5 by 4 cells above zoom 10, 2 by 1 up to
     * zoom 5); a cell with more markers than the minimum becomes one cluster at their mean place,
     * markers outside the area are left out.
     */
    @Test
    public void clusteringGroupsMarkersPerGridCell() {
        List<Marker> markers = new ArrayList<>();
        // Twelve markers, 0.005 degrees apart, from 48.01/11.01 to 48.065/11.065, all in one
        // corner of the 0.5-degree square.
        for (int i = 0; i < 12; i++) {
            markers.add(new Marker(new LatLng(48.01 + i * 0.005, 11.01 + i * 0.005), "near" + i));
        }
        markers.add(new Marker(new LatLng(48.35, 11.3), "alone"));
        markers.add(new Marker(new LatLng(48.45, 11.45), "corner"));
        // 49.0 is north of the region's 48.5 edge, so this marker is left out of every result.
        markers.add(new Marker(new LatLng(49.0, 11.2), "outside"));
        VisibleRegion region = new VisibleRegion(new LatLngBounds(new LatLng(48.0, 11.0), new LatLng(48.5, 11.5)));

        // Zoom 12 with minimum 1: a cell needs at least two markers to form a cluster, so alone
        // and corner stay single and the twelve become one cluster.
        Pair<List<Marker>, List<Marker>> zoomedIn = new FBClusteringManager(markers).clusteredAnnotationsWithinMapRect(region, 12, 1);
        assertEquals(Arrays.asList("alone", "corner"), sortedIds(zoomedIn.first));
        assertEquals(1, zoomedIn.second.size());
        ClusterMarker cluster = (ClusterMarker) zoomedIn.second.get(0);
        assertEquals(12, cluster.getPoiSize());
        // The mean of 48.01 + 0.005·i for i = 0..11 is 48.01 + 0.005·5.5 = 48.0375; the longitude
        // works the same way from 11.01.
        assertEquals(48.0375, cluster.getPosition().latitude, 1e-9);
        assertEquals(11.0375, cluster.getPosition().longitude, 1e-9);

        // Minimum 0: every occupied cell forms a cluster, even with one marker, giving three
        // clusters and no singles.
        Pair<List<Marker>, List<Marker>> always = new FBClusteringManager(markers).clusteredAnnotationsWithinMapRect(region, 12, 0);
        assertTrue(always.first.isEmpty());
        assertEquals(3, always.second.size());

        // Zoom 5 splits the square in two; the twelve fall in one half and alone and corner in the
        // other, whichever way it is split, giving clusters of 12 and 2.
        Pair<List<Marker>, List<Marker>> zoomedOut = new FBClusteringManager(markers).clusteredAnnotationsWithinMapRect(region, 5, 1);
        assertTrue(zoomedOut.first.isEmpty());
        List<Integer> sizes = new ArrayList<>();
        for (Marker marker : zoomedOut.second) {
            sizes.add(((ClusterMarker) marker).getPoiSize());
        }
        // Sorted because cluster order is not part of the check.
        Collections.sort(sizes);
        assertEquals(Arrays.asList(2, 12), sizes);
    }

    /**
     * Ids are sorted so the comparison doesn't depend on result order.
     */
    private static List<String> sortedIds(List<Marker> markers) {
        List<String> ids = new ArrayList<>();
        for (Marker marker : markers) {
            ids.add(marker.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    /** The place suggestions' source: Android's geocoder answering from a fixed list of addresses. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {

        /**
         * Case-insensitive substring match against two fixed places, lower-cased in Locale.ROOT;
         * an empty name matches both, and maxResults is never applied.
         */
        private static List<Address> matching(String name) {
            List<Address> found = new ArrayList<>();
            Object[][] places = {{"Odeonsplatz, 80539 München, Deutschland", 48.1427, 11.5775},
                    {"Olympiapark, 80809 München, Deutschland", 48.1731, 11.5467}};
            for (Object[] place : places) {
                if (((String) place[0]).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                    Address address = new Address(Locale.GERMANY);
                    address.setAddressLine(0, (String) place[0]);
                    address.setLatitude((Double) place[1]);
                    address.setLongitude((Double) place[2]);
                    found.add(address);
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return matching(name);
        }

        /**
         * The listener form answers at once, on the calling thread, with the same matches.
         */
        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            listener.onGeocode(matching(name));
        }
    }

    /**
     * Sets the GPS and network providers together, so neither can still supply a location.
     */
    private static void providersEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
    }

    /**
     * String.valueOf turns a null title into the text null, so a comparison fails instead of
     * throwing.
     */
    private static String latestDialogTitle() {
        return String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Down and up at the same point, 50 ms apart from one start time, so the view gets a touch tap
     * rather than a direct click call.
     */
    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * False while the view is missing as well as while it is shown.
     */
    private static boolean findingStationsHidden(Activity activity) {
        View finding = activity.findViewById(R.id.finding_stations);
        return finding != null && finding.getVisibility() == View.GONE;
    }

    /**
     * False before the map exists (null markers) as well as when it has no markers.
     */
    private static boolean hasMarkers(Activity activity) throws Exception {
        List<?> markers = StartApp.markers(activity);
        return markers != null && !markers.isEmpty();
    }

    /**
     * The map fragment sits in R.id.content of an AppCompatActivity; any other activity type fails
     * the cast.
     */
    private static ChargeNowMapFragment fragment(Activity activity) {
        return (ChargeNowMapFragment) ((android.support.v7.app.AppCompatActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Reads the fragment's private mMapUtils, which the browsing test queries for cluster ids and
     * current stations.
     */
    private static MapUtils mapUtils(Activity activity) throws Exception {
        Field field = ChargeNowMapFragment.class.getDeclaredField("mMapUtils");
        field.setAccessible(true);
        return (MapUtils) field.get(fragment(activity));
    }

    /** The settings the running backend stand-in read from its settings.json. */
    private static Object backendSettings() throws Exception {
        // AppHost keeps the running BackendServer in a static field, so it is read with get(null).
        Field server = AppHost.class.getDeclaredField("server");
        server.setAccessible(true);
        Field data = BackendServer.class.getDeclaredField("data");
        data.setAccessible(true);
        Object backendData = data.get(server.get(null));
        Field settings = backendData.getClass().getDeclaredField("settings");
        settings.setAccessible(true);
        return settings.get(backendData);
    }

    /** The Last-Modified date the stand-in serves its database file with. */
    private static String serverDatabaseDate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Built from the app's settings_db_url and settings_db_name strings; a HEAD request asks
        // for headers only.
        URL url = new URL(context.getString(R.string.settings_db_url) + "/db/" + context.getString(R.string.settings_db_name));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("HEAD");
        try {
            // Null when the server sends no Last-Modified header.
            return connection.getHeaderField("Last-Modified");
        } finally {
            connection.disconnect();
        }
    }
}
