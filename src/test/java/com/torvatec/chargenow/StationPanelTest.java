package com.torvatec.chargenow;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.torvatec.chargenow.ui.custom.ChargingStationsViewPager;
import com.torvatec.chargenow.ui.custom.ConnectorsCircleView;
import com.torvatec.chargenow.ui.custom.PoiRecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Station card, navigate, nearby list and filter, run on the map screen against the backend
 * stand-in. Around the device's place (Munich centre) the map shows, once zoomed out a
 * little, three stations: Tiefgarage Marienplatz (Type 2 x4, QR, indoor), Hotel am Promenadeplatz
 * (Type 1 + Type 2, indoor) and Sendlinger Tor (household + Type 2, RFID, outdoor).
 */
@RunWith(RobolectricTestRunner.class)
public class StationPanelTest {

    private static final String MARIENPLATZ = "Tiefgarage Marienplatz";
    private static final String HOTEL = "Hotel am Promenadeplatz";
    private static final String SENDLINGER_TOR = "Sendlinger Tor";

    private ActivityController<? extends Activity> controller;

    @Before
    public void freshProcess() throws Exception {
        AppHost.startBackend();
    }

    /** Leaves the map screen, so that its fragment stops listening on the app's (static) bus. */
    @After
    public void leaveApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void tappedMarkerOpensItsCardAndRouteAndTheArrowsSwipeToTheNeighbours() throws Exception {
        final Activity activity = startMap(15);
        tap(activity, marker(activity, MARIENPLATZ));

        final View card = card(activity, MARIENPLATZ);
        assertEquals("Rindermarkt 16, 80331 München", sectionText(card, R.id.address_layout));
        assertEquals(View.VISIBLE, card.findViewById(R.id.distance).getVisibility());
        assertEquals("x 4", text(card.findViewById(R.id.type_two_layout), R.id.plug_count));
        assertEquals(View.GONE, card.findViewById(R.id.type_one_layout).getVisibility());
        // Logged out and not free: no prices.
        assertEquals("", text(card.findViewById(R.id.type_two_layout), R.id.plug_price));
        assertEquals(View.VISIBLE, card.findViewById(R.id.qr_code_layout).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.rfid_card_layout).getVisibility());
        assertEquals("Mo-Sa 07:00-23:00", sectionText(card, R.id.operating_hours_layout));
        assertEquals(View.VISIBLE, card.findViewById(R.id.other_layout).getVisibility());
        // The station came from the live answer already: its availability shows, no spinner.
        final View ac = card.findViewById(R.id.connector_ac_layout);
        assertEquals(View.INVISIBLE, ac.findViewById(R.id.progress).getVisibility());
        // The stand-in reports 1 of its 4 AC points free: the circle fills to a quarter.
        assertTrue(AppHost.runUntil(() -> ((ConnectorsCircleView) ac.findViewById(R.id.available_connector_progress)).getProgress() == 25, 5000));

        // The route from the device comes from the directions service: a line, and the arrival
        // time on the station's marker.
        assertTrue(AppHost.runUntil(() -> polylines(activity) == 1 && marker(activity, null, MARIENPLATZ) != null, 5000));
        assertTrue(marker(activity, null, MARIENPLATZ).toString(), marker(activity, null, MARIENPLATZ).toString().matches(".*title=\\d+ mins?,.*"));

        // No neighbour before the nearest one: the left arrow is hidden and does nothing.
        ChargingStationsViewPager pager = pager(activity);
        assertEquals(View.INVISIBLE, card.findViewById(R.id.left).getVisibility());
        card.findViewById(R.id.left).performClick();
        assertEquals(0, pager.getCurrentItem());
        card.findViewById(R.id.right).performClick();
        AppHost.runUntil(() -> false, 500);
        assertEquals(1, pager.getCurrentItem());
        final String next = ChargeNowApp.getDataManager().getChargingStationsTmp().get(1).getName();
        assertFalse(MARIENPLATZ.equals(next));
        assertEquals(View.VISIBLE, card(activity, next).findViewById(R.id.left).getVisibility());
        // The route now leads to the neighbour, and only one line is drawn.
        assertTrue(AppHost.runUntil(() -> marker(activity, null, next) != null, 5000));
        assertEquals(1, polylines(activity));
    }

    @Test
    public void navigateOffersTheNavigationAppsOnlyWhileLocationIsOn() throws Exception {
        Activity activity = startMap(17);
        ShadowPackageManager apps = shadowOf(activity.getPackageManager());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        ComponentName other = new ComponentName("org.example.navigation", "Navigate");
        for (ComponentName app : new ComponentName[]{maps, other}) {
            apps.addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("geo");
            apps.addIntentFilterForActivity(app, filter);
        }
        tap(activity, marker(activity, MARIENPLATZ));
        View go = card(activity, MARIENPLATZ).findViewById(R.id.go_button);

        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        go.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.gps_disable_message), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        shadowOf(location).setLocationEnabled(true);
        go.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        List<String> links = new ArrayList<>();
        for (Intent intent : new Intent[]{first, (Intent) others[0]}) {
            links.add(intent.getPackage() + " " + intent.getData());
        }
        assertTrue(links.toString(), links.contains("com.google.android.apps.maps google.navigation:q=48.13555,11.57445"));
        assertTrue(links.toString(), links.contains("org.example.navigation geo:48.13555,11.57445"));
    }

    @Test
    public void listShowsTheStationsInViewByDistanceAndARowOpensItsCard() throws Exception {
        final Activity activity = startMap(15);
        activity.findViewById(R.id.list_poi).performClick();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.sliding_layout).findViewWithTag(PoiRecyclerView.TAG);
        assertTrue(AppHost.runUntil(() -> list.getChildCount() > 0, 5000));
        assertEquals(3, list.getAdapter().getItemCount());
        // The list's toolbar, built in code, takes the app's toolbar style.
        assertEquals((int) activity.getResources().getDimension(R.dimen.toolbar_small_height),
                activity.findViewById(R.id.poi_list_toolbar).getMinimumHeight());
        View nearest = list.getChildAt(0);
        assertEquals(MARIENPLATZ, text(nearest, R.id.stationName));
        assertEquals("202 m", text(nearest, R.id.distance_number) + " " + text(nearest, R.id.distance_unit));
        // The list is on screen: the panel stands collapsed at its partial height, its content
        // shows, and the nearest row lies inside the panel's visible part.
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        View content = activity.findViewById(R.id.panel_content);
        assertEquals(View.VISIBLE, content.getVisibility());
        Rect shown = new Rect(), row = new Rect();
        assertTrue(content.getGlobalVisibleRect(shown));
        assertTrue(nearest.getGlobalVisibleRect(row));
        assertTrue(row + " in " + shown, shown.contains(row.left, row.top) && row.height() > 0);

        // Scrolling down to the last row and tapping it opens that station's card.
        list.scrollToPosition(2);
        AppHost.runUntil(() -> list.findViewHolderForAdapterPosition(2) != null, 3000);
        View last = list.findViewHolderForAdapterPosition(2).itemView;
        String name = text(last, R.id.stationName);
        assertFalse(name, MARIENPLATZ.equals(name));
        long now = SystemClock.uptimeMillis();
        float x = last.getX() + last.getWidth() / 2f, y = last.getY() + last.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.runUntil(() -> false, 1000);
        View card = card(activity, name);
        assertEquals(name, ChargeNowApp.getDataManager().getChargingStationsTmp().get(pager(activity).getCurrentItem()).getName());
        // The bus lets go of the list once the card replaces it, and of the card once the list
        // replaces it; the card shown again listens again.
        assertFalse(onBus(list.getParent()));
        assertTrue(onBus(card));
        activity.findViewById(R.id.list_poi).performClick();
        assertFalse(onBus(card));
    }

    /**
     * Nearby list offline: the three stations fetched at the start show their availability, the ones that
     * come into view when zoomed out keep their spinner, also in rows scrolled into view.
     */
    @Test
    public void listRowsOfStationsStillLoadingKeepTheirSpinnerWhileScrolling() throws Exception {
        final Activity activity = startMap(15);
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        GoogleMap map = StartApp.map(activity);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(map.getCameraPosition().target).zoom(12).build()));
        AppHost.runUntil(() -> false, 1500);
        activity.findViewById(R.id.list_poi).performClick();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.sliding_layout).findViewWithTag(PoiRecyclerView.TAG);
        assertTrue(AppHost.runUntil(() -> list.getChildCount() > 0, 5000));
        List<String> fetched = Arrays.asList(MARIENPLATZ, HOTEL, SENDLINGER_TOR);
        Set<String> loading = new HashSet<>();
        for (int step = 0; step < 40; step++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                String name = text(row, R.id.stationName);
                int spinner = row.findViewById(R.id.connector_ac_layout).findViewById(R.id.progress).getVisibility();
                assertEquals(name, fetched.contains(name) ? View.INVISIBLE : View.VISIBLE, spinner);
                if (!fetched.contains(name)) {
                    loading.add(name);
                }
            }
            list.scrollBy(0, list.getChildAt(0).getHeight() / 3);
            AppHost.runUntil(() -> false, 100);
        }
        assertTrue(loading.toString(), loading.size() > 1);
    }

    /** Whether the app's bus holds the subscriber (it refuses to let go of one it doesn't hold). */
    private static boolean onBus(Object subscriber) {
        try {
            EventBus.getInstance().unregister(subscriber);
        } catch (IllegalArgumentException notHeld) {
            return false;
        }
        EventBus.getInstance().register(subscriber);
        return true;
    }

    @Test
    public void filterKeepsTheMatchingStationsOnTheMapUntilReset() throws Exception {
        final Activity activity = startMap(15);
        activity.findViewById(R.id.map_filter).performClick();
        AppHost.runUntil(() -> activity.findViewById(R.id.filter_type1_only) != null, 3000);

        // Plug types widen each other (any of them), the other options narrow (all of them).
        assertStations(activity, R.id.filter_type1_only, HOTEL);
        assertFalse(checked(activity, R.id.all_plug_type, R.id.filter_checkbox));
        assertStations(activity, R.id.filter_household_only, HOTEL, SENDLINGER_TOR);
        assertStations(activity, R.id.filter_indoor, HOTEL);
        assertStations(activity, R.id.reset_button, MARIENPLATZ, HOTEL, SENDLINGER_TOR);
        // QR code and charging card exclude each other: choosing one clears the other.
        assertStations(activity, R.id.filter_qr_code, MARIENPLATZ);
        assertStations(activity, R.id.filter_rfid_card, SENDLINGER_TOR);
        assertFalse(checked(activity, R.id.filter_qr_code, R.id.filter_checkbox));
        assertStations(activity, R.id.reset_button, MARIENPLATZ, HOTEL, SENDLINGER_TOR);
        assertStations(activity, R.id.filter_open_24h, HOTEL, SENDLINGER_TOR);
        // A choice that no station meets leaves the map empty.
        assertStations(activity, R.id.filter_free);
        assertStations(activity, R.id.reset_button, MARIENPLATZ, HOTEL, SENDLINGER_TOR);
        assertTrue(checked(activity, R.id.all_plug_type, R.id.filter_checkbox));
        assertFalse(checked(activity, R.id.filter_free, R.id.filter_switch));
    }

    /** Logged in with a contract, the card prices each plug from the station's tariff. */
    @Test
    public void signedInCardPricesEachPlugFromTheTariff() throws Exception {
        AppHost.startBackend();
        Context context = RuntimeEnvironment.getApplication();
        // The calls that the login screen makes with a contract of the stand-in's.
        ChargeNowApp.getDataManager().login("DE*TVC*ABC123*4", "1234", NetworkUtils.getCurrentUrl() + "/v1/loginEVCO", null);
        AppHost.runUntil(() -> ChargeNowApp.getDataManager().getTokenManager().getToken() != null, 10000);
        ChargeNowApp.getChargingAccountManager().processAndStoreChargingAccountData("DE*TVC*ABC123*4");
        try {
            Activity activity = startMap(15);
            tap(activity, marker(activity, SENDLINGER_TOR));
            final View card = card(activity, SENDLINGER_TOR);
            assertTrue(AppHost.runUntil(() -> text(card.findViewById(R.id.type_two_layout), R.id.plug_price).length() > 0, 5000));
            // Household sockets take the tariff's AC price, Type 2 its three-phase AC price, each
            // with the tariff's unit.
            assertEquals("€0.29 / kWh", text(card.findViewById(R.id.household_layout), R.id.plug_price));
            assertEquals("€0.39 / kWh", text(card.findViewById(R.id.type_two_layout), R.id.plug_price));
            assertEquals(View.GONE, card.findViewById(R.id.ccs_layout).getVisibility());
        } finally {
            ChargeNowApp.getChargingAccountManager().logOut(context);
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** Starts the app, waits for the map's stations, then zooms the map as a pinch would. */
    private Activity startMap(float zoom) throws Exception {
        AppHost.startBackend();
        AppHost.setDeviceLocation(AppHost.LATITUDE, AppHost.LONGITUDE);
        controller = AppHost.launch();
        final Activity activity = controller.get();
        final View splash = activity.findViewById(R.id.launch);
        assertTrue(AppHost.runUntil(() -> splash.getVisibility() == View.GONE && StartApp.markers(activity) != null
                && !StartApp.markers(activity).isEmpty(), 30000));
        final GoogleMap map = StartApp.map(activity);
        if (map.getCameraPosition().zoom != zoom) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().target(map.getCameraPosition().target).zoom(zoom).build()));
        }
        AppHost.runUntil(() -> false, 1500);
        return activity;
    }

    /** The marker with the given title (a station's name, or its arrival time once routed). */
    private static Marker marker(Activity activity, String title) throws Exception {
        Marker marker = marker(activity, title, null);
        assertNotNull(title + " in " + StartApp.markers(activity), marker);
        return marker;
    }

    /** The marker with the given title, or (title null) the one that stands on the named station. */
    private static Marker marker(Activity activity, String title, String station) throws Exception {
        for (Object each : StartApp.markers(activity)) {
            Marker marker = (Marker) each;
            if (title != null ? marker.toString().contains("title=" + title + ",")
                    : isAt(marker, station) && marker.toString().matches(".*title=\\d+ mins?,.*")) {
                return marker;
            }
        }
        return null;
    }

    private static boolean isAt(Marker marker, String station) {
        for (ChargingStation each : ChargeNowApp.getDataManager().getChargingStationsTmp()) {
            if (each.getName().equals(station)) {
                return each.getLatitude() == marker.getPosition().latitude && each.getLongitude() == marker.getPosition().longitude;
            }
        }
        return false;
    }

    private static int polylines(Activity activity) throws Exception {
        Field field = GoogleMap.class.getDeclaredField("mPolylines");
        field.setAccessible(true);
        return ((List<?>) field.get(StartApp.map(activity))).size();
    }

    /** Taps the marker and lets the card and its route come in. */
    private static void tap(Activity activity, Marker marker) throws Exception {
        AppHost.tapMarker(activity, marker);
        AppHost.runUntil(() -> false, 1000);
    }

    /** Taps a filter option (or reset) and checks which stations the map then shows. */
    private static void assertStations(Activity activity, int option, String... names) throws Exception {
        activity.findViewById(option).performClick();
        AppHost.runUntil(() -> false, 1500);
        List<String> titles = new ArrayList<>();
        for (Object marker : StartApp.markers(activity)) {
            titles.add(marker.toString().replaceAll(".*title=([^,]*),.*", "$1"));
        }
        List<String> expected = new ArrayList<>(Arrays.asList(names));
        Collections.sort(expected);
        Collections.sort(titles);
        assertEquals(expected, titles);
    }

    private static ChargingStationsViewPager pager(Activity activity) {
        ChargingStationsViewPager pager = find(activity.findViewById(R.id.sliding_layout), ChargingStationsViewPager.class);
        assertNotNull(pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        return pager;
    }

    /** The pager's page that shows the named station. */
    private static View card(Activity activity, String name) {
        ChargingStationsViewPager pager = pager(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (name.equals(text(pager.getChildAt(i), R.id.stationName))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no card for " + name);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int option, int box) {
        return ((Checkable) activity.findViewById(option).findViewById(box)).isChecked();
    }

    private static String sectionText(View card, int section) {
        return text(card.findViewById(section), R.id.single_section_text);
    }
}
