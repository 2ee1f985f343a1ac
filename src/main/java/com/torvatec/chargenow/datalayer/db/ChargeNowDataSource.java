/*
 * Puts DBOpenHelper behind one process-wide instance that installs the charging-point database
 * from an assets file when needed, answers marker and station lookups from it, and edits the
 * helper's search clause to filter by country. If the database fails validation, a lookup returns
 * the last list it produced, or an empty one, rather than an error. Installation runs in a fixed
 * order: open the asset stream, read the whole file into memory, then pass the bytes to the
 * helper, which unpacks them into the databases folder.
 */
package com.torvatec.chargenow.datalayer.db;

import android.content.Context;
import android.util.Log;

import com.torvatec.chargenow.datalayer.rest.mock.MockClient;
import com.torvatec.chargenow.datalayer.rest.model.DataMarker;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiFilterOptions;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChargeNowDataSource {

    private static final String TAG = ChargeNowDataSource.class.getName();

    private static ChargeNowDataSource mChargeNowDataSource;

    /**
     * Static, and assigned by the private constructor, which runs only when getInstance finds no
     * instance yet.
     */
    private static DBOpenHelper mDBHelper;

    private static final String DB_NAME = "seed-prod-android";

    private static final int BUFFER_SIZE = 1024 * 10;

    /**
     * The last marker list produced while the database was valid; it is returned again when a
     * later validation fails.
     */
    private List<DataMarker> mBackupMarkerResult;

    private List<ChargingStation> mBackupChargingStations;

    /**
     * The first context passed in decides the helper's databases path, because the helper is
     * created only once; contexts passed on later calls are ignored.
     */
    public static ChargeNowDataSource getInstance(Context mContext) {

        if (mChargeNowDataSource == null) {
            mChargeNowDataSource = new ChargeNowDataSource(mContext);
        }

        return mChargeNowDataSource;

    }

    private ChargeNowDataSource(Context mContext) {
        mDBHelper = new DBOpenHelper(mContext);
        mBackupMarkerResult = new ArrayList<>();
        mBackupChargingStations = new ArrayList<>();
    }

    /**
     * Validation opens and closes the database before the query reopens it. The list returned here
     * is the stored backup itself, so a caller that changes it also changes what a later fallback
     * returns.
     */
    public List<DataMarker> getPoiIds(PoiRequest poiRequest, PoiFilterOptions poiFilterOptions) { //NOSONAR

        if (mDBHelper.validateDataBase()) {
            mBackupMarkerResult = mDBHelper.getPoiIds(poiRequest, poiFilterOptions);
        } else if (mBackupMarkerResult == null) {
            mBackupMarkerResult = new ArrayList<>();
        }

        return mBackupMarkerResult;
    }

    /**
     * Uses the same fallback as getPoiIds: when the database is invalid, this returns the previous
     * station list, which may be empty.
     */
    public List<ChargingStation> getChargingStationsById(List<String> ids) {

        if (mDBHelper.validateDataBase()) {
            mBackupChargingStations = mDBHelper.getChargingStationsById(ids);
        } else if (mBackupChargingStations == null) {
            mBackupChargingStations = new ArrayList<>();
        }

        return mBackupChargingStations;
    }

    /**
     * Reads the whole database stream into memory and hands the bytes to the helper,
     * which installs them in the databases folder.
     */
    public boolean createDatabase(InputStream dbInputStream) {
        boolean isCreated = false;
        try {
            // Reads the stream in 10 KB chunks, and the whole file stays in memory until the
            // helper receives it.
            final byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

            // transfer bytes from the input stream to the byte buffer
            while ((length = dbInputStream.read(buffer)) != -1) {
                outBytes.write(buffer, 0, length);
            }
            dbInputStream.close();

            // The helper is called only after the stream has been read to its end and closed.
            isCreated = mDBHelper.createDataBase(outBytes.toByteArray());

        } catch (IOException e) {
            // On an IOException the error is only logged, and the method returns false.
            Log.e(TAG, "Error creating the Database");
        }

        return isCreated;
    }

    public boolean createDatabaseFromAssetsIfNecessary(Context context) {
        boolean isCreated = false;
        // Under tests the mock database is installed on every call and replaces any existing file;
        // in production the asset is installed only when validation fails.
        final boolean runningTest = MockClient.isRunningTest();
        if (runningTest || !mDBHelper.validateDataBase()) {
            Log.e(TAG, "Installing DB from Assets");
            try {
                String dbName;
                if(runningTest){
                    dbName  = MockClient.getMockDBName(); // Database to be Use in tests
                }else{
                    dbName = ChargeNowDataSource.DB_NAME; // Database used in Production.
                }
                InputStream dbFromFile = context.getAssets().open(dbName);
                isCreated = this.createDatabase(dbFromFile);
            } catch (IOException e) {
                Log.e(TAG, "Error creating the Database from Assets");
            }
        } else {
            Log.e(TAG, "DB from Assets was previously installed. No creation necessary");
            // A database that already validates counts as created.
            isCreated = true;
        }
        return isCreated;
    }

    public boolean validateDatabase() {
        return mDBHelper.validateDataBase();
    }

    /**
     * Each call appends another clause, so two calls with different countries match no rows until
     * resetCountryFilter runs. The value is pasted into the SQL text rather than bound: Cote
     * d'Ivoire becomes 'Cote d''Ivoire', and a null country becomes the text null.
     */
    public void addCountryFilter(final String requestCountry) {
        final StringBuilder stringBuilder = new StringBuilder(mDBHelper.getPredicate());
        // quotes are doubled so the value stays a single SQL string literal
        mDBHelper.setPredicate(stringBuilder.append("AND country = '")
                .append(String.valueOf(requestCountry).replace("'", "''")).append("'").toString());
    }

    /**
     * Restores the plain bounding-box clause and drops every country clause.
     */
    public void resetCountryFilter() {
        mDBHelper.resetPredicate();
    }

}
