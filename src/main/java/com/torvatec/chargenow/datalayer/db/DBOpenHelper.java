/*
 * Opens a prebuilt SQLite file of charging points, checks that it contains a pois table, and reads
 * it in two ways: a bounding-box search that yields map markers, and a lookup by geo_id that
 * yields full ChargingStation objects. The file is installed from bytes by DBSecurityHelper, not
 * built through onCreate, so both schema hooks are empty. Each validate or query call holds
 * mObjectLock while it opens the shared mDataBase, reads, and closes it again, so calls from
 * different threads run one after another. The marker search uses a changeable predicate, which
 * ChargeNowDataSource extends with country clauses and resets.
 */
package com.torvatec.chargenow.datalayer.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.torvatec.chargenow.datalayer.adapter.ConnectorCount;
import com.torvatec.chargenow.datalayer.rest.enums.PoiAvailability;
import com.torvatec.chargenow.datalayer.rest.enums.PoiConnectorType;
import com.torvatec.chargenow.datalayer.rest.model.DataMarker;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.rest.model.poi.Connector;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiFilterOptions;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiRequest;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DBOpenHelper extends SQLiteOpenHelper {

    private static final int SCHEMA_VERSION = 1;

    private static String TAG = "DBOpenHelper";

    private static String DB_NAME = "chargenow.db";

    /**
     * Set by the constructor to the app's databases folder; every instance overwrites it, and
     * createDataBase and openDataBase both build their paths from it.
     */
    private static String DB_PATH = "";

    private static final String POI_TABLE = "pois";

    /**
     * The one connection shared by all reads; it is replaced on every openDataBase and closed at
     * the end of every locked call.
     */
    private SQLiteDatabase mDataBase;

    /**
     * getPoiIds reads the cursor by position 0 to 14 in exactly this order, so reordering this
     * array shifts every field it sets.
     */
    private static final String[] MARKER_COLUMNS = { "geo_id", "free_charge", "open_24_hours", "location_type",
            "authentication_method", "access", "chademo_count", "combo_type_2_count", "household_count", "type_1_count",
            "type_2_count", "type_3_count", "latitude", "longitude", "associated_poi_ids" };

    /**
     * The four placeholders take min longitude, max longitude, min latitude and max latitude, in
     * the order getQueryParameters returns them. Rows with an empty geo_id are excluded. Country
     * clauses added later use no placeholders, so the query still binds four arguments.
     */
    private static final String ORIGINAL_PREDICATE = "(? <= longitude) AND (longitude <= ?) AND (? <= latitude) AND "
            + "(latitude <= ?) AND geo_id <> ''";

    private static final String DATABASES_PATH = "/databases/";

    /**
     * The current WHERE clause for getPoiIds. It starts as ORIGINAL_PREDICATE and grows by one
     * clause for each addCountryFilter call until resetPredicate runs.
     */
    private String predicate;

    /**
     * Serializes validation and both queries, because each opens, uses and closes the same
     * mDataBase; without the lock, one thread could close the connection while another is still
     * reading a cursor.
     */
    private final Object mObjectLock = new Object();

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, SCHEMA_VERSION);
        this.predicate = DBOpenHelper.ORIGINAL_PREDICATE;

        // Each branch resolves the databases folder under the app's data directory; the API 17
        // check chooses which call is used to reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DB_PATH = context.getApplicationInfo().dataDir + DATABASES_PATH;
        } else {
            DB_PATH = context.getFilesDir().getParent() + DATABASES_PATH;
        }

    }

    /**
     * Unzips the given database file into the databases folder.
     *
     * @param zippedEncryptedDBFile The DB file bytes.
     * @return true if the database was created
     * @throws IOException
     */
    public boolean createDataBase(byte[] zippedEncryptedDBFile) throws IOException {

        // The result depends only on DBSecurityHelper; any IOException passes to the caller, and
        // ChargeNowDataSource logs it there.
        if (DBSecurityHelper.unzipFromStream(zippedEncryptedDBFile, DB_PATH)) {
            Log.d(TAG, "createDatabase database created");
            return true;
        } else {
            return false;
        }

    }

    /**
     * Left empty because the schema comes with the installed file, and reads go through mDataBase
     * opened by path, not through the helper's own getter methods.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Opens the database connection.
     */
    public boolean openDataBase() throws SQLException {
        // Open the database
        final String myPath = DB_PATH + DB_NAME;
        // With CREATE_IF_NECESSARY, a missing file produces a new empty database instead of an
        // exception; the missing pois table is then caught by validateDataBase.
        mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);

        return mDataBase != null;
    }

    /**
     * Closes the connection opened by path first, then anything the base helper holds.
     */
    @Override
    public synchronized void close() {
        if (mDataBase != null) {
            mDataBase.close();
        }

        super.close();
    }

    /**
     * Validates the file based on db structure
     *
     * @return true if DB has the Structure or false if is invalid
     */
    public boolean validateDataBase() {
        synchronized (mObjectLock) {
            boolean isValid;
            // This statement compiles only if the pois table exists, yet it returns no rows, so it
            // tests the schema without reading data. An SQLException from openDataBase is caught
            // the same way.
            final String queryStm = "SELECT 1 FROM pois WHERE 1=0";
            Cursor cursor = null;
            try {
                openDataBase();
                cursor = mDataBase.rawQuery(queryStm, null);
                isValid = true;
            } catch (SQLException e) {
                isValid = false;
                Log.e(TAG, "Error validating Local DB");

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Closes on every outcome, so any caller must reopen; both query methods start
                // with openDataBase for this reason.
                close();
            }
            return isValid;
        }
    }

    public List<DataMarker> getPoiIds(PoiRequest poiRequest, PoiFilterOptions poiFilterOptions) { //NOSONAR
        synchronized (mObjectLock) {
            // Opens the database directly; openDBIfNecessary below reopens only if the connection
            // has been closed in the meantime.
            openDataBase();

            final List<DataMarker> markerList = new ArrayList<>();

            final String[] queryParameters = this.getQueryParameters(poiRequest);

            openDBIfNecessary();
            // The box encloses the search circle, so rows in its corners beyond the radius are
            // also returned.
            final Cursor cursor = mDataBase.query(POI_TABLE, MARKER_COLUMNS, predicate, queryParameters, null, null, null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                // One station object is reused for every row, because it serves only as input to
                // the filter. Every field that the filter or the marker reads must therefore be
                // overwritten on each row, as the resets below do; only the DataMarker values are
                // kept.
                ChargingStation chargingStationTemp = new ChargingStation();
                DataMarker dataMarker;

                while (!cursor.isAfterLast()) {
                    chargingStationTemp.setId(cursor.getString(0));

                    chargingStationTemp.setFreeCharge(cursor.getInt(1) != 0);

                    chargingStationTemp.setOpenAllDay(cursor.getInt(2) != 0);

                    chargingStationTemp.setLocationType(cursor.getString(3));

                    chargingStationTemp.setAuthenticationMethod(cursor.getString(4).trim());

                    // RFID takes precedence, so a method containing both sets only rfid. Both flags
                    // are cleared first, as the previous row may have set one.
                    chargingStationTemp.setRfid(false);
                    chargingStationTemp.setQrCode(false);
                    if (chargingStationTemp.getAuthenticationMethod().contains("RFID")) {
                        chargingStationTemp.setRfid(true);
                    } else if (chargingStationTemp.getAuthenticationMethod().contains("QRCODE")) {
                        chargingStationTemp.setQrCode(true);
                    }

                    chargingStationTemp.setAccess(cursor.getString(5));

                    final List<Connector> connectors = new ArrayList<>();
                    // The row's counts below add up from zero, not onto the previous row's total.
                    chargingStationTemp.setTotalConnectors(0);

                    // Constructing for Charging station
                    // Chademo
                    final Connector connectorChademo = new Connector(PoiConnectorType.CHADEMO.toString());
                    // Columns 6 to 11 are CHAdeMO, Combo Type 2, household, Type 1, Type 2 and
                    // Type 3 counts. A zero count adds no Connector. Example: counts 2, 0, 0, 0,
                    // 4, 0 give connectors CHADEMO and TYP2 and a total of 6.
                    connectorChademo.setTotalCount(cursor.getInt(6));
                    if (connectorChademo.getTotalCount() > 0) {
                        connectors.add(connectorChademo);
                        // Updating overall counts
                        chargingStationTemp.setTotalConnectors(chargingStationTemp.getTotalConnectors()
                                + connectorChademo.getTotalCount());
                    }

                    // ComboTyp2
                    final Connector connectorComboTyp2 = new Connector(PoiConnectorType.COMBOTYP2.toString());
                    connectorComboTyp2.setTotalCount(cursor.getInt(7));
                    if (connectorComboTyp2.getTotalCount() > 0) {
                        connectors.add(connectorComboTyp2);
                        chargingStationTemp.setTotalConnectors(chargingStationTemp.getTotalConnectors()
                                + connectorComboTyp2.getTotalCount());
                    }

                    // Household
                    final Connector connectorHousehold = new Connector(PoiConnectorType.HOUSEHOLD.toString());
                    connectorHousehold.setTotalCount(cursor.getInt(8));
                    if (connectorHousehold.getTotalCount() > 0) {
                        connectors.add(connectorHousehold);
                        chargingStationTemp.setTotalConnectors(chargingStationTemp.getTotalConnectors()
                                + connectorHousehold.getTotalCount());
                    }

                    // Type1
                    final Connector connectorType1 = new Connector(PoiConnectorType.TYP1.toString());
                    connectorType1.setTotalCount(cursor.getInt(9));
                    if (connectorType1.getTotalCount() > 0) {
                        connectors.add(connectorType1);
                        chargingStationTemp.setTotalConnectors(chargingStationTemp.getTotalConnectors()
                                + connectorType1.getTotalCount());
                    }

                    // Type2
                    final Connector connectorType2 = new Connector(PoiConnectorType.TYP2.toString());
                    connectorType2.setTotalCount(cursor.getInt(10));
                    if (connectorType2.getTotalCount() > 0) {
                        connectors.add(connectorType2);
                        chargingStationTemp.setTotalConnectors(chargingStationTemp.getTotalConnectors()
                                + connectorType2.getTotalCount());
                    }

                    // Type3
                    final Connector connectorType3 = new Connector(PoiConnectorType.TYP3.toString());
                    connectorType3.setTotalCount(cursor.getInt(11));
                    if (connectorType3.getTotalCount() > 0) {
                        connectors.add(connectorType3);
                        chargingStationTemp.setTotalConnectors(chargingStationTemp.getTotalConnectors()
                                + connectorType3.getTotalCount());
                    }

                    // The same -1 as in cursorToChargingStation, where it is set together with
                    // NO_DATA availability.
                    chargingStationTemp.setAvailableConnectors(-1); //Should be -1

                    //Setting connectors and  final  availability
                    chargingStationTemp.setConnectors(connectors);

                    chargingStationTemp.setLatitude(cursor.getDouble(12));
                    chargingStationTemp.setLongitude(cursor.getDouble(13));

                    // Example: "101,102" gives ["101", "102"]. The parts are not trimmed, so "101,
                    // 102" keeps a leading space on the second id. A blank value gives an empty
                    // list.
                    final String results = cursor.getString(14).trim();

                    if (!results.trim().equals("")) {
                        chargingStationTemp.setAggregatedPoiIds(Arrays.asList(results.split(",")));
                    } else {
                        chargingStationTemp.setAggregatedPoiIds(new ArrayList<String>());
                    }

                    // When filtering is on, hasFeaturesEnable judges each row from the fields set
                    // above; when it is off, every row in the box becomes a marker.
                    if (poiFilterOptions.isFiltered()) {
                        if (poiFilterOptions.hasFeaturesEnable(chargingStationTemp)) {
                            dataMarker = new DataMarker(chargingStationTemp.getId(), chargingStationTemp.getLatitude(),
                                    chargingStationTemp.getLongitude(), chargingStationTemp.getAggregatedPoiIds());
                            markerList.add(dataMarker); // Added the Markers that Match the Criteria.
                        }
                    } else {
                        dataMarker = new DataMarker(chargingStationTemp.getId(), chargingStationTemp.getLatitude(),
                                chargingStationTemp.getLongitude(), chargingStationTemp.getAggregatedPoiIds());
                        markerList.add(dataMarker); // Added All the Markers
                    }

                    cursor.moveToNext();

                }
            }
            // The cursor is closed before the connection, so it does not outlive the database it
            // reads.
            cursor.close();
            close();

            return markerList;
        }

    }

    /**
     * Search the cahrgingStations information  in db.
     *
     * @param stationIds Must be a valid List of ID'S
     * @return List of ChargingStation with his complete Index Information.
     */
    public List<ChargingStation> getChargingStationsById(List<String> stationIds) {
        synchronized (mObjectLock) {
            openDataBase();
            // Each id becomes one bound argument; String.valueOf turns a null entry into the text
            // "null".
            final String[] idArgs = new String[stationIds.size()];
            for (int i = 0; i < idArgs.length; i++) {
                idArgs[i] = String.valueOf(stationIds.get(i));
            }
            // For three ids the clause is "geo_id IN ( ?,?,? )", so the values are bound instead
            // of pasted into the SQL.
            String chargingStationPredicate = "geo_id IN ( "
                    + TextUtils.join(",", Collections.nCopies(idArgs.length, "?")) + " )";

            final List<ChargingStation> chargingStationResults = new ArrayList<>();

            openDBIfNecessary();
            // Passing null for the columns selects every column in table order, which
            // cursorToChargingStation reads by position. With no ORDER BY, the results need not
            // follow the order of the ids, and a repeated id still matches its row only once.
            final Cursor cursor = mDataBase.query(POI_TABLE, null, chargingStationPredicate, idArgs, null, null, null);

            if (cursor.getCount() > 0) {

                // Sets the cursor to the first result
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    chargingStationResults.add(cursorToChargingStation(cursor));
                    cursor.moveToNext();
                }
            }

            cursor.close();
            close();

            return chargingStationResults;

        }
    }

    /**
     * Computes the bounding box around the requested position, with the radius enlarged by 10%.
     *
     * @param poiRequest the request holding position and radius
     * @return min longitude, max longitude, min latitude and max latitude
     */
    private String[] getQueryParameters(PoiRequest poiRequest) {
        // Enlarges the radius by 10%: a radius of 1000 becomes 1100.
        final BigDecimal radius = BigDecimal.valueOf(poiRequest.getRadius().doubleValue())
                .multiply(BigDecimal.valueOf(1.1));
        // Mean Earth radius in metres, so the request radius is treated as metres.
        final BigDecimal RADIUS_EARTH = BigDecimal.valueOf(6371009);
        final BigDecimal PI = BigDecimal.valueOf(Math.PI);
        final BigDecimal one80 = BigDecimal.valueOf(180);
        final BigDecimal latitude = BigDecimal.valueOf(poiRequest.getLatitude().doubleValue());
        final BigDecimal longitude = BigDecimal.valueOf(poiRequest.getLongitude().doubleValue());
        // Latitude in radians, needed for the cosine below; 60 degrees gives about 1.0471975511.
        // Each division floors to 10 decimal places.
        final BigDecimal lat = latitude.multiply(PI).divide(one80, 10, BigDecimal.ROUND_FLOOR);

        // Arc length divided by the Earth's radius gives the angle in radians, which is then
        // turned into degrees: 1100 / 6371009 ≈ 0.0001726571 rad ≈ 0.0098925 degrees.
        final BigDecimal latDistance = radius.divide(RADIUS_EARTH, 10, BigDecimal.ROUND_FLOOR).multiply(one80)
                .divide(PI, 10, BigDecimal.ROUND_FLOOR);
        // A degree of longitude shrinks by cos(latitude), so the longitude span widens away from
        // the equator. At 60 degrees the cosine is 0.5, and the span doubles to about 0.019785.
        final BigDecimal lonDistance = radius
                .divide(RADIUS_EARTH.multiply(BigDecimal.valueOf(Math.cos(lat.doubleValue()))), 10,
                        BigDecimal.ROUND_FLOOR)
                .multiply(one80).divide(PI, 10, BigDecimal.ROUND_FLOOR);

        // For latitude 60 and longitude 10 the box runs from about 59.9901075 to 60.0098925 in
        // latitude and from 9.980215 to 10.019785 in longitude.
        final BigDecimal latMin = latitude.subtract(latDistance);
        final BigDecimal latMax = latitude.add(latDistance);
        final BigDecimal lonMin = longitude.subtract(lonDistance);
        final BigDecimal lonMax = longitude.add(lonDistance);

        // set the parameters for SQLQuery and return the String array.
        final String[] queryParameters = new String[4];
        // This order must match the placeholders in ORIGINAL_PREDICATE.
        queryParameters[0] = lonMin.toString();
        queryParameters[1] = lonMax.toString();
        queryParameters[2] = latMin.toString();
        queryParameters[3] = latMax.toString();

        return queryParameters;

    }

    /**
     * Maps one full pois row by column position, which ties it to the table's column order;
     * positions 0, 28 and 32 are not read. A schema change that moves a column shifts fields
     * without any error.
     */
    private ChargingStation cursorToChargingStation(Cursor cursor) {

        final ChargingStation chargingStation = new ChargingStation();

        chargingStation.setAccess(cursor.getString(1));
        chargingStation.setCity(cursor.getString(2));

        chargingStation.setCountry(cursor.getString(3));

        chargingStation.setFreeCharge(cursor.getInt(4) != 0);

        chargingStation.setGreenEnergy(cursor.getInt(5) != 0);
        // The id is read from column 6 as an integer and turned into text, so a stored 4711
        // becomes "4711".
        chargingStation.setId(String.valueOf(cursor.getInt(6)));

        final String results = cursor.getString(7).trim();
        if (!results.trim().equals("")) {
            chargingStation.setAggregatedPoiIds(Arrays.asList(results.split(",")));
        } else {
            chargingStation.setAggregatedPoiIds(new ArrayList<String>());
        }

        chargingStation.setLatitude(cursor.getDouble(8));
        chargingStation.setLocationType(cursor.getString(9));
        chargingStation.setLongitude(cursor.getDouble(10));
        chargingStation.setName(cursor.getString(11));
        chargingStation.setNotes(cursor.getString(12));

        chargingStation.setOpenAllDay(cursor.getInt(13) != 0);

        chargingStation.setOperator(cursor.getString(14));
        chargingStation.setPaymentMethod(cursor.getString(15));
        chargingStation.setPhoneNumber(cursor.getString(16));
        chargingStation.setPostalCode(cursor.getString(17));

        chargingStation.setPreferredPartner(cursor.getInt(18) != 0);

        chargingStation.setProvider(cursor.getString(19));
        chargingStation.setState(cursor.getString(20));
        chargingStation.setStreet(cursor.getString(21));
        chargingStation.setWebsiteUrl(cursor.getString(22));
        chargingStation.setAuthenticationMethod(cursor.getString(23));

        // When the method contains both RFID and QRCODE, only rfid is set, as in getPoiIds.
        if (chargingStation.getAuthenticationMethod().contains("RFID")) {
            chargingStation.setRfid(true);
        } else if (chargingStation.getAuthenticationMethod().contains("QRCODE")) {
            chargingStation.setQrCode(true);
        }

        // Connectors

        final ConnectorCount connectorCountHousehold = new ConnectorCount(0, cursor.getInt(24));
        // Positions 24 to 27 hold household and Type 1, 2 and 3 counts; 29 to 31 hold CHAdeMO and
        // Combo Type 1 and 2 counts.
        chargingStation.setBaseHouseholdCount(connectorCountHousehold);

        final ConnectorCount connectorCountType1 = new ConnectorCount(0, cursor.getInt(25));
        chargingStation.setBaseType1Count(connectorCountType1);

        final ConnectorCount connectorCountType2 = new ConnectorCount(0, cursor.getInt(26));
        chargingStation.setBaseType2Count(connectorCountType2);

        final ConnectorCount connectorCountType3 = new ConnectorCount(0, cursor.getInt(27));
        chargingStation.setBaseType3Count(connectorCountType3);

        final ConnectorCount connectorCountChademo = new ConnectorCount(0, cursor.getInt(29));
        chargingStation.setBaseCHAdeMOCount(connectorCountChademo);

        final ConnectorCount connectorCountComboType1 = new ConnectorCount(0, cursor.getInt(30));
        chargingStation.setBaseComboType1Count(connectorCountComboType1);

        final ConnectorCount connectorCountComboType2 = new ConnectorCount(0, cursor.getInt(31));
        chargingStation.setBaseComboType2Count(connectorCountComboType2);

        // Opening hours
        chargingStation.setOpeningHours(cursor.getString(33));

        int totalTmp;

        // Total Fast Charge
        totalTmp = chargingStation.getBaseType1Count().getTotal() + chargingStation.getBaseType2Count().getTotal()
                + chargingStation.getBaseType3Count().getTotal();

        // Fast charge is the sum of the Type 1, Type 2 and Type 3 totals, for example 1 + 3 + 0 =
        // 4.
        ConnectorCount connectorCountTotalTemp = new ConnectorCount(0, totalTmp);
        chargingStation.setBaseFastChargeCount(connectorCountTotalTemp);

        // Total DC
        totalTmp = chargingStation.getBaseCHAdeMOCount().getTotal() + chargingStation.getBaseComboType1Count().getTotal()
                + chargingStation.getBaseComboType2Count().getTotal();

        // DC is the sum of the CHAdeMO, Combo Type 1 and Combo Type 2 totals.
        connectorCountTotalTemp = new ConnectorCount(0, totalTmp);
        chargingStation.setBaseDCCount(connectorCountTotalTemp);

        // Total AC
        if (chargingStation.getBaseFastChargeCount().getTotal() > 0
                && chargingStation.getBaseHouseholdCount().getTotal() > 0) {
            // When both household and fast charge are present, AC counts household alone;
            // otherwise it adds the two. Household 2 with fast 4 gives 2, household 0 with fast 4
            // gives 4, and household 2 with fast 0 gives 2.
            totalTmp = chargingStation.getBaseHouseholdCount().getTotal();
        } else {
            totalTmp = chargingStation.getBaseHouseholdCount().getTotal()
                    + chargingStation.getBaseFastChargeCount().getTotal();
        }

        connectorCountTotalTemp = new ConnectorCount(0, totalTmp);
        chargingStation.setBaseACCount(connectorCountTotalTemp);

        //Setting the availability as NO_DATA
        chargingStation.setAvailableConnectors(-1); //Should be -1
        // Called only after every base count above has been set.
        chargingStation.setTotalConnectors(chargingStation.computeOverAllTotalConnectors());
        chargingStation.setBaseAvailabilityValue(PoiAvailability.NO_DATA);
        chargingStation.setCache(false); //Is not Cache, is comming from the Local DB.

        return chargingStation;
    }

    /**
     * Needs mDataBase to be set already by an earlier openDataBase; it only reopens a connection
     * that has since been closed.
     */
    private void openDBIfNecessary() {

        if (!mDataBase.isOpen()) {
            openDataBase();
        }
    }

    /**
     * Package-private, so ChargeNowDataSource in the same package can read and replace the marker
     * search clause.
     */
    String getPredicate() {
        return predicate;
    }

    void setPredicate(String predicate) {
        this.predicate = predicate;
    }

    void resetPredicate() {
        this.predicate = DBOpenHelper.ORIGINAL_PREDICATE;
    }

}
