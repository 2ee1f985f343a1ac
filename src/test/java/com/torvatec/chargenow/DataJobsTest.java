/*
 * Robolectric tests that drive the app's data layer against the backend that AppHost.startBackend
 * starts before each test. Each test opens screens through Robolectric activity controllers, or
 * calls the app-wide DataManager from ChargeNowApp directly. AppHost.runUntil then polls a
 * condition for up to a given number of milliseconds until the asynchronous answer has arrived.
 * Results that the data layer posts on the Otto bus are gathered by Events. The DataManager's
 * token, cache and redirect flag are shared by every call, so logIn clears the token before it
 * logs in. tearDown destroys only the history controllers that were added to screens.
 */
package com.torvatec.chargenow;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.ApplyPromoCodeEvent;
import com.torvatec.chargenow.datalayer.events.GetErrorEvent;
import com.google.gson.GsonBuilder;
import com.torvatec.chargenow.datalayer.adapter.ChargingStationsAdapter;
import com.torvatec.chargenow.datalayer.aes.AES256JNCryptor;
import com.torvatec.chargenow.datalayer.db.DBOpenHelper;
import com.torvatec.chargenow.datalayer.manager.DataManager;
import com.torvatec.chargenow.datalayer.rest.enums.PoiFilterType;
import com.torvatec.chargenow.datalayer.rest.model.DataMarker;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiFilterOptions;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiRequest;
import com.torvatec.chargenow.datalayer.rest.response.ChargingStationsResponse;
import com.torvatec.chargenow.datalayer.utils.ChargingDataRecordUtils;
import com.torvatec.chargenow.datalayer.rest.model.cdr.ChargingDataRecord;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.torvatec.chargenow.ui.activity.AvailabilityActivity;
import com.torvatec.chargenow.ui.activity.ChargingDataRecordsActivity;
import com.torvatec.chargenow.ui.activity.ChargingHistoryDetailActivity;
import com.torvatec.chargenow.ui.activity.LoginActivity;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.sma.data.objects.Token;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/**
 * The data layer's jobs: availability forecast, charging history, promo code, and the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /** Collects what the data layer posts on the app's bus. */
    public static class Events {
        /**
         * Events land here in posting order, so a test reads them by index: 0 is the first answer,
         * 1 the second.
         */
        final List<Object> posted = new ArrayList<>();

        /**
         * Otto routes each post by the parameter type, so each overload receives only its own
         * event class. The collector must be registered on EventBus.getInstance() before the calls
         * whose posts it should see.
         */
        @Subscribe
        public void on(ApplyPromoCodeEvent event) {
            posted.add(event);
        }

        @Subscribe
        public void on(GetErrorEvent event) {
            posted.add(event);
        }
    }

    /** Screens this test opened; stopped afterwards so they leave the app's bus. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Runs before every test, including those that only parse data or query the local database.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        // Calls pause, stop and destroy in that lifecycle order on each controller that
        // openHistory or a test put into screens.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /** The card's ids open the forecast; every weekday page shows the server's chart. */
    @Test
    public void forecastShowsAChartForEachWeekday() throws Exception {
        // The three ids travel together as one card's "POIs" extra.
        final ViewPager pager = openForecast("1005", "1006", "1007");
        final Set<String> daysWithChart = new HashSet<>();
        // getDimension returns a float, and the cast truncates it to whole pixels. A page counts
        // as charted only when its bitmap has exactly this width.
        int width = (int) pager.getResources().getDimension(R.dimen.caf_chart_width);
        for (int day = 0; day < 7; day++) {
            // The count is snapshotted before each page turn. runUntil then waits up to 5000 ms
            // for at least one new weekday label. Its result isn't asserted here, so a day that
            // never draws shows up only in the final count of 7.
            pager.setCurrentItem(day);
            final int pages = daysWithChart.size();
            AppHost.runUntil(() -> chartDays(pager, daysWithChart, width) > pages, 5000);
        }
        // The set holds distinct labels, so a page seen on several passes counts once.
        assertEquals(7, daysWithChart.size());

        // An id the server doesn't know: the page says so instead of spinning.
        final ViewPager unknown = openForecast("999999");
        // Only the pager's first child is checked. It must exist and show chart_error within 5000
        // ms.
        assertTrue(AppHost.runUntil(() -> unknown.getChildCount() > 0
                && unknown.getChildAt(0).findViewById(R.id.chart_error).getVisibility() == View.VISIBLE, 5000));
    }

    private static ViewPager openForecast(String... ids) {
        // setup() runs the screen through create, start and resume. The ids go in as a string
        // ArrayList under "POIs". This controller is not added to screens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvailabilityActivity.class);
        intent.putStringArrayListExtra("POIs", new ArrayList<>(Arrays.asList(ids)));
        intent.putExtra("PoiName", "Olympiapark Süd");
        return Robolectric.buildActivity(AvailabilityActivity.class, intent).setup().get()
                .findViewById(R.id.availability_viewpager);
    }

    /** Adds the day label of every page showing a chart of the asked width; returns the count. */
    private static int chartDays(ViewGroup pager, Set<String> days, int width) {
        // Scans every page the pager has attached, not only the current item, so neighbouring
        // pages can add their labels too.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ImageView chart = page.findViewById(R.id.chart_holder);
            // instanceof is false for a null drawable, so a page whose chart hasn't loaded yet is
            // skipped.
            if (chart.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) chart.getDrawable()).getBitmap().getWidth() == width) {
                days.add(((TextView) page.findViewById(R.id.chart_day)).getText().toString());
            }
        }
        // Returns the size of the whole set, earlier labels included, so the caller compares it
        // with its own snapshot.
        return days.size();
    }

    /** A code is applied once; a repeated one and a missing one are errors. */
    @Test
    public void promoCodeIsAppliedOnce() throws Exception {
        final Events events = new Events();
        // Registered before the first call so that the first answer isn't missed.
        EventBus.getInstance().register(events);
        try {
            DataManager dataManager = ChargeNowApp.getDataManager();
            // The first apply must produce exactly one post: an ApplyPromoCodeEvent whose body
            // contains "credit":25.
            dataManager.applyPromoCode("FASTDC25");
            AppHost.runUntil(() -> events.posted.size() == 1, 5000);
            assertTrue(((ApplyPromoCodeEvent) events.posted.get(0)).getResponseBody().contains("\"credit\":25"));

            dataManager.applyPromoCode("FASTDC25");
            AppHost.runUntil(() -> events.posted.size() == 2, 5000);
            // Repeating the same code must yield a GetErrorEvent with code 409 as the second post.
            assertEquals(409, ((GetErrorEvent) events.posted.get(1)).getErrorCode());

            dataManager.applyPromoCode(null);
            // Nothing waits here, so the GetErrorEvent with -1 for a null code must already have
            // been posted synchronously inside applyPromoCode.
            assertEquals(-1, ((GetErrorEvent) events.posted.get(2)).getErrorCode());
        } finally {
            // Unregistering in finally keeps this collector off the shared bus even after a failed
            // assertion.
            EventBus.getInstance().unregister(events);
        }
    }

    /** Logged out -> login; linked -> the latest month, show more, a row's details. */
    @Test
    public void historyListsRecordsByMonth() throws Exception {
        // Logged out, with the redirect flag reset to false, opening history must start
        // LoginActivity as its next activity.
        ChargeNowApp.getChargingAccountManager().logOut(RuntimeEnvironment.getApplication());
        ChargeNowApp.getDataManager().setAlreadyRedirectedToLogin(false);
        ChargingDataRecordsActivity loggedOut = openHistory();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        logIn("DE*TVC*ABC123*4", "1234");
        ChargingDataRecordsActivity history = openHistory();
        final RecyclerView list = history.findViewById(R.id.recycler_view);
        // Waits up to 5000 ms for the list to get an adapter before the item types are read.
        assertTrue(AppHost.runUntil(() -> list.getAdapter() != null, 5000));
        // The latest month: its header, then its records only.
        assertEquals(ChargingDataRecord.TYPE_HEADER, list.getAdapter().getItemViewType(0));
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            assertEquals(ChargingDataRecord.TYPE_DATA, list.getAdapter().getItemViewType(i));
        }
        // The first block is one header plus that month's records. Its size is therefore also the
        // position of the second month's header.
        int latestMonth = list.getAdapter().getItemCount();

        // The counts are read right after the click without waiting, so showing more must fill the
        // list from data already loaded.
        history.findViewById(R.id.show_more_button).performClick();
        int headers = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            headers += list.getAdapter().getItemViewType(i) == ChargingDataRecord.TYPE_HEADER ? 1 : 0;
        }
        // Needs at least two month headers and at least three record rows once everything is
        // shown.
        assertTrue(headers >= 2 && list.getAdapter().getItemCount() - headers >= 3);
        assertEquals(View.GONE, history.findViewById(R.id.show_more_button).getVisibility());

        // Measuring and laying out at 320 by 1000 makes RecyclerView bind view holders; without a
        // layout, findViewHolderForAdapterPosition returns null. Position latestMonth + 1 is the
        // first record of the second month. For example, a header and two records give latestMonth
        // 3, so position 3 is the next header and 4 its first record.
        list.measure(0, 0);
        list.layout(0, 0, 320, 1000);
        list.findViewHolderForAdapterPosition(latestMonth + 1).itemView.performClick();
        // In Robolectric the click only records the intent. The detail screen is then built by
        // hand from that same intent.
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(ChargingHistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        ChargingHistoryDetailActivity screen = Robolectric.buildActivity(ChargingHistoryDetailActivity.class, detail).setup().get();
        // The record is read from the same extra key the screen received, so the street comparison
        // checks how the screen displays what was passed.
        ChargingDataRecord record = detail.getParcelableExtra(Constants.CHARGING_HISTORY_DETAIL);
        assertEquals(record.getStationPlace().getStreet(), ((TextView) screen.findViewById(R.id.street)).getText().toString());
        // Only the presence of the euro sign in the price text is checked.
        assertTrue(((TextView) screen.findViewById(R.id.price_value)).getText().toString().contains("€"));
    }

    private ChargingDataRecordsActivity openHistory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChargingDataRecordsActivity.class);
        intent.putExtra(Constants.TITLE, "Charging history");
        // The controller goes into screens so that tearDown destroys it.
        ActivityController<ChargingDataRecordsActivity> screen =
                Robolectric.buildActivity(ChargingDataRecordsActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Links a contract the way the login screen does. */
    static Token logIn(String contractId, String pin) throws Exception {
        final DataManager dataManager = ChargeNowApp.getDataManager();
        // The token is cleared first, so the wait below can succeed only on the token from this
        // login, not on one left over.
        dataManager.clearToken();
        // The login URL is the current base URL plus "/v1/loginEVCO"; the last argument is null.
        dataManager.login(contractId, pin, NetworkUtils.getCurrentUrl() + "/v1/loginEVCO", null);
        assertTrue(AppHost.runUntil(() -> dataManager.getTokenManager().getToken() != null, 5000));
        // The flag is reset after logging in, as the logged-out test does before opening history.
        dataManager.setAlreadyRedirectedToLogin(false);
        return dataManager.getTokenManager().getToken();
    }

    /** History after the access token went stale: the 401 refreshes it and the list still comes. */
    @Test
    public void historyRefreshesAStaleToken() throws Exception {
        Token token = logIn("DE*TVC*ABC123*4", "1234");
        // Only the access token becomes "stale". The refresh token, expiration, type and URL are
        // kept, so a refresh can still succeed. The last assertion checks that the saved access
        // token was replaced.
        ChargeNowApp.getDataManager().getTokenManager().saveToken("stale", token.getRefreshToken(),
                token.getExpiration(), token.getType(), token.getUrl());
        final RecyclerView list = openHistory().findViewById(R.id.recycler_view);
        // 8000 ms, because the refused call and the refresh both come before the list.
        assertTrue(AppHost.runUntil(() -> list.getAdapter() != null, 8000));
        assertFalse("stale".equals(ChargeNowApp.getDataManager().getTokenManager().getToken().getAccessToken()));
    }

    /** History turned before the first answer came: the new screen asks again and lists the records. */
    @Test
    public void historyTurnedBeforeItsAnswerStillListsTheRecords() throws Exception {
        logIn("DE*TVC*ABC123*4", "1234");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChargingDataRecordsActivity.class);
        intent.putExtra(Constants.TITLE, "Charging history");
        // Turned before the main looper ran, so before the answer can reach the screen.
        ActivityController<ChargingDataRecordsActivity> screen =
                Robolectric.buildActivity(ChargingDataRecordsActivity.class, intent).create().start().resume();
        // Added to screens so that tearDown destroys the instance recreate leaves on this
        // controller.
        screens.add(screen);
        // recreate() destroys the first activity and builds a new one on the same controller.
        // get() therefore returns the new screen, and only its list is checked.
        final RecyclerView list = screen.recreate().get().findViewById(R.id.recycler_view);
        // Needs at least one item, not just an adapter.
        assertTrue(AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 8000));
    }

    /** Months follow the station's own clock; newest first; unreadable starts go last. */
    @Test
    public void recordsAreGroupedByMonth() {
        // 23:30 at -01:00 is 00:30 on 1 June in UTC, yet it stays in May. 00:30 at +02:00 on 1
        // June is 22:30 on 31 May in UTC, yet it stays in June. "garbage" can't be parsed at all.
        List<ChargingDataRecord> records = Arrays.asList(record("2025-05-31T23:30:00-01:00"), record("garbage"),
                record("2025-06-01T00:30:00+02:00"), record("2024-06-10T10:00:00+02:00"), record("2025-06-20T08:00:00+02:00"));
        List<ChargingDataRecord> ordered = ChargingDataRecordUtils.orderBySessionStart(records);
        List<ChargingDataRecord> rows = ChargingDataRecordUtils.generateDataSet(ordered,
                ChargingDataRecordUtils.getStickyHeaders(ordered));
        StringBuilder shown = new StringBuilder();
        for (ChargingDataRecord row : rows) {
            // A header is prefixed with "|", and every row prints the first seven characters of
            // its session start. A header therefore carries its group's start string, and that
            // string must be at least seven characters long, or append throws.
            shown.append(row.getType() == ChargingDataRecord.TYPE_HEADER ? "|" : "").append(row.getSessionStart(), 0, 7).append(' ');
        }
        // Five records give four groups: June 2025 with two records, May with one, June 2024 with
        // one, and the unreadable one last, each preceded by a header, for nine rows in all.
        assertEquals("|2025-06 2025-06 2025-06 |2025-05 2025-05 |2024-06 2024-06 |garbage garbage ", shown.toString());
        // The most recent month is its header plus the two June 2025 records.
        assertEquals(3, ChargingDataRecordUtils.getMostRecentMonthCDRs(rows).size());
    }

    private static ChargingDataRecord record(String start) {
        ChargingDataRecord record = new ChargingDataRecord();
        record.setSessionStart(start);
        return record;
    }

    /** The station blob installs only when it decrypts with the app's password and unzips. */
    @Test
    public void stationDatabaseBlobNeedsItsPassword() throws Exception {
        // Three blobs are tried in turn: arbitrary text, a valid zip encrypted with the password
        // "other", and the bundled asset. Only the last installs and validates.
        DBOpenHelper db = new DBOpenHelper(RuntimeEnvironment.getApplication());
        assertFalse(db.createDataBase("not a database blob".getBytes("UTF-8")));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("chargenow.db"));
            out.write(new byte[64]);
        }
        assertFalse(db.createDataBase(new AES256JNCryptor().encryptData(zip.toByteArray(), "other".toCharArray())));
        assertTrue(db.createDataBase(asset(NetworkUtils.getDBName())));
        assertTrue(db.validateDataBase());
    }

    /** The local query keeps the stations of the rectangle, then those the filter accepts. */
    @Test
    public void databaseQueryKeepsTheStationsInTheRect() throws Exception {
        DBOpenHelper db = new DBOpenHelper(RuntimeEnvironment.getApplication());
        // Each test builds its own helper and installs the asset before querying.
        assertTrue(db.createDataBase(asset(NetworkUtils.getDBName())));
        PoiRequest around = new PoiRequest();
        around.setLatitude(AppHost.LATITUDE);
        around.setLongitude(AppHost.LONGITUDE);
        // The radius is given in the units PoiRequest expects, centred on AppHost's coordinates.
        around.setRadius(2000.0);
        assertEquals(new HashSet<>(Arrays.asList("1002", "1003", "1008", "1010")),
                ids(db.getPoiIds(around, new PoiFilterOptions(new boolean[11]))));
        boolean[] rfid = new boolean[11];
        // Setting only the flag at the RFID ordinal narrows the result to 1003 and 1010.
        rfid[PoiFilterType.RFID.ordinal()] = true;
        assertEquals(new HashSet<>(Arrays.asList("1003", "1010")), ids(db.getPoiIds(around, new PoiFilterOptions(rfid))));
    }

    private static Set<String> ids(List<DataMarker> markers) {
        // A set makes the comparison ignore order and duplicate markers.
        Set<String> ids = new HashSet<>();
        for (DataMarker marker : markers) {
            ids.add(marker.getId());
        }
        return ids;
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    /** Live data: entries at one address become one station; AC and DC counted apart. */
    @Test
    public void liveDataMergesEntriesAndCountsPlugs() {
        // The JSON mirrors an answer: status_code, then data.pois, with each entry built by poi.
        // The adapter registered below turns it into stations.
        String json = "{\"status_code\":200,\"data\":{\"pois\":["
                // one site: two free Type 2 plugs, an entry without plug data, two more
                + poi("1", "Hof", 2, 1, TYP2) + "," + poi("2", "Hof", 0, 0, "") + "," + poi("3", "Hof", 2, 1, TYP2) + ","
                // all free: household + CHAdeMO, and Type 2 + two DC types
                + poi("3", "Garage", 2, 1, "{\"type\":\"HOUSEHOLD\"},{\"type\":\"CHADEMO\"}") + ","
                + poi("4", "Park", 4, 1, "{\"type\":\"TYP2\"},{\"type\":\"CHADEMO\"},{\"type\":\"COMBOTYP2\"}") + ","
                // one site: Type 2 + CHAdeMO and household + CHAdeMO all free, household + CHAdeMO all
                // taken; then all free: Type 1 + Type 2 + CHAdeMO
                + poi("5", "Markt", 3, 1, TYP2 + ",{\"type\":\"CHADEMO\"}") + ","
                + poi("6", "Markt", 2, 1, "{\"type\":\"HOUSEHOLD\"},{\"type\":\"CHADEMO\"}") + ","
                + poi("8", "Markt", 2, 3, "{\"type\":\"HOUSEHOLD\"},{\"type\":\"CHADEMO\"}") + ","
                + poi("7", "Allee", 4, 1, "{\"type\":\"TYP1\"}," + TYP2 + ",{\"type\":\"CHADEMO\"}")
                + "]}}";
        List<ChargingStation> stations = new GsonBuilder()
                .registerTypeAdapter(ChargingStationsResponse.class, new ChargingStationsAdapter()).create()
                .fromJson(json, ChargingStationsResponse.class).getData().getChargingStations();
        // Nine entries collapse into five stations, in first-seen order: Hof (three entries),
        // Garage, Park, Markt (three) and Allee.
        assertEquals(5, stations.size());
        ChargingStation site = stations.get(0);
        // Hof adds the two Type 2 entries of 2 each and nothing from the entry without plugs: 2 +
        // 0 + 2 gives AC 4 of 4. It also has RFID.
        assertEquals("4/4 rfid", site.computeACAvailable() + "/" + site.computeACTotal() + (site.isRfid() ? " rfid" : ""));
        ChargingStation garage = stations.get(1);
        assertEquals("AC 1/1 DC 1/1", counts(garage));
        // Household counts as AC and CHAdeMO as DC, and the AC availability object agrees with the
        // computed total of 1.
        assertEquals(1, garage.getACAvailability().getTotal());
        assertEquals("AC 3/3 DC 2/2", counts(stations.get(2)));
        // Markt has three CHAdeMO entries, one of them taken, so DC reads 2 of 3. The taken entry
        // also lowers AC available to 3 of 4.
        assertEquals("AC 3/4 DC 2/3", counts(stations.get(3)));
        ChargingStation allee = stations.get(4);
        // Type 1 and Type 2 each appear once in the base counts, alongside AC 3/3 and DC 1/1.
        assertEquals("AC 3/3 DC 1/1 Type 1 1 Type 2 1", counts(allee) + " Type 1 " + allee.getBaseType1Count().getTotal()
                + " Type 2 " + allee.getBaseType2Count().getTotal());

        // A site goes into a parcel with its entries, their methods and tariffs, and comes back.
        Parcel parcel = Parcel.obtain();
        site.writeToParcel(parcel, 0);
        // Rewinding to position 0 is required: after writing, the parcel's position sits at the
        // end, where reading would find nothing.
        parcel.setDataPosition(0);
        ChargingStation copy = ChargingStation.CREATOR.createFromParcel(parcel);
        // The parcel goes back to its pool once the copy has been built from it.
        parcel.recycle();
        // Checks the first item of each nested list (authentication, payment and tariff detail)
        // alongside the id and name.
        assertEquals("1 Hof RFID Charging card AC", copy.getId() + " " + copy.getName() + " "
                + copy.getAuthenticationMethods().get(0).getId() + " " + copy.getPaymentMethods().get(0).getPaymentMethod()
                + " " + copy.getTariffList().get(0).getTariffDetails().get(0).getChargingMethod());
    }

    private static final String TYP2 = "{\"type\":\"TYP2\"}";

    /**
     * Every entry gets the same city, street, provider, one authentication method, one payment
     * method and one tariff. Entries therefore differ only in id, name, connector totals,
     * availability and connectors.
     */
    private static String poi(String id, String name, int total, int availability, String connectors) {
        return "{\"poi_id\":\"" + id + "\",\"name\":\"" + name + "\",\"city\":\"München\",\"street\":\"Weg 1\","
                + "\"provider\":\"Hubject\",\"total_connectors\":" + total + ",\"availability\":" + availability
                + ",\"connectors\":[" + connectors + "],\"authentication_methods\":[{\"id\":\"RFID\"}],"
                + "\"payment_methods\":[{\"payment_method\":\"Charging card\"}],"
                + "\"tariffs\":[{\"currency\":\"EUR\",\"tariff_details\":[{\"charging_method\":\"AC\"}]}]}";
    }

    /**
     * Formats availability as "AC available/total DC available/total" so that one string equality
     * checks all four figures.
     */
    private static String counts(ChargingStation station) {
        return "AC " + station.computeACAvailable() + "/" + station.computeACTotal()
                + " DC " + station.computeDCAvailable() + "/" + station.computeDCTotal();
    }

    /**
     * Live data of Hotel am Promenadeplatz (one entry with Type 1 and Type 2, all free) counts each
     * AC plug once, and is served from the cache for five minutes, then asked for again.
     */
    @Test
    public void cachedLiveDataCountsEachPlugOnceAndExpires() throws Exception {
        final DataManager dataManager = ChargeNowApp.getDataManager();
        // Clearing the cache first makes the fetch below go to the backend.
        dataManager.clearCache();
        dataManager.getStationsByChunks(Arrays.asList("1008"), new ArrayList<String>(), false);
        assertTrue(AppHost.runUntil(() -> dataManager.verifyStationInCache("1008") != null, 5000));
        // The one entry's Type 1 and Type 2 plugs give AC 2 of 2; there are no DC plugs.
        assertEquals("AC 2/2 DC 0/0", counts(dataManager.verifyStationInCache("1008")));
        // Sets lastRequest 301000 ms back, one second past the five minutes of 300000 ms, so the
        // next lookup returns null.
        dataManager.verifyStationInCache("1008").setLastRequest(System.currentTimeMillis() - 301000);
        assertNull(dataManager.verifyStationInCache("1008"));
        // Asked for again, the answer replaces the expired entry.
        dataManager.getStationsByChunks(Arrays.asList("1008"), new ArrayList<String>(), false);
        assertTrue(AppHost.runUntil(() -> dataManager.verifyStationInCache("1008") != null, 5000));
        assertEquals("AC 2/2 DC 0/0", counts(dataManager.verifyStationInCache("1008")));

        // A master whose aggregated id answers under another name: both stations' plugs count.
        dataManager.clearCache();
        // The second list carries 1005 as the aggregated id for master 1008. The wait is on 1005,
        // but the site is then read under 1008.
        dataManager.getStationsByChunks(Arrays.asList("1008"), Arrays.asList("1005"), false);
        assertTrue(AppHost.runUntil(() -> dataManager.verifyStationInCache("1005") != null, 5000));
        ChargingStation site = dataManager.verifyStationInCache("1008");
        // Both stations' two AC plugs add up: AC 4 of 4, and the connector totals agree at 4 of 4.
        assertEquals("AC 4/4 DC 0/0 4/4", counts(site) + " " + site.getAvailableConnectors() + "/" + site.getTotalConnectors());
    }
}
