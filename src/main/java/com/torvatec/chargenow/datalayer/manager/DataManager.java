/*
 * Acts as the app's single data layer between screens and back end, reading from REST services
 * through Retrofit callbacks, from the bundled station database through RxJava, and publishing
 * every outcome as an event on the shared EventBus instead of returning it. getInstance must run
 * first, because it creates the token manager, the station cache, the in-flight id set and crash
 * reporting that the other methods use. Station details flow from getStationsByChunks, which
 * filters and splits ids, through getChargingStations, which sends one request per chunk, back
 * into the cache via a per-chunk callback. Database sync compares the server's Last-Modified
 * header with a stored date, downloads when they differ and falls back to the packaged copy.
 * startCharging persists a session id in SharedPreferences that stopCharging later reads and
 * clears.
 */
package com.torvatec.chargenow.datalayer.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torvatec.chargenow.datalayer.constants.DataLayerConstants;
import com.torvatec.chargenow.datalayer.db.ChargeNowDataSource;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.ApplyPromoCodeEvent;
import com.torvatec.chargenow.datalayer.events.ChargingDataRecordsEvent;
import com.torvatec.chargenow.datalayer.events.ChargingStationNoResponseEvent;
import com.torvatec.chargenow.datalayer.events.ChargingStationsCompletedEvent;
import com.torvatec.chargenow.datalayer.events.ChargingStationsFailedEvent;
import com.torvatec.chargenow.datalayer.events.ContentUpdatedEvent;
import com.torvatec.chargenow.datalayer.events.DBInstallationEvent;
import com.torvatec.chargenow.datalayer.events.DirectionsEvent;
import com.torvatec.chargenow.datalayer.events.GetErrorEvent;
import com.torvatec.chargenow.datalayer.events.LoginErrorEvent;
import com.torvatec.chargenow.datalayer.events.LoginEvent;
import com.torvatec.chargenow.datalayer.events.RedirectLoginEvent;
import com.torvatec.chargenow.datalayer.events.StartChargingEvent;
import com.torvatec.chargenow.datalayer.events.StaticStationsEvent;
import com.torvatec.chargenow.datalayer.events.StopChargingEvent;
import com.torvatec.chargenow.datalayer.rest.client.DBClient;
import com.torvatec.chargenow.datalayer.rest.client.LoginClient;
import com.torvatec.chargenow.datalayer.rest.client.RestClient;
import com.torvatec.chargenow.datalayer.rest.enums.UpdateType;
import com.torvatec.chargenow.datalayer.rest.mock.MockClient;
import com.torvatec.chargenow.datalayer.rest.model.ChargingSession;
import com.torvatec.chargenow.datalayer.rest.model.DataMarker;
import com.torvatec.chargenow.datalayer.rest.model.cdr.ChargingDataRecord;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiFilterOptions;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiRequest;
import com.torvatec.chargenow.datalayer.rest.model.request.DirectionsRequest;
import com.torvatec.chargenow.datalayer.rest.response.ChargingDataRecordResponse;
import com.torvatec.chargenow.datalayer.rest.response.ChargingResponse;
import com.torvatec.chargenow.datalayer.rest.response.ChargingStationsResponse;
import com.torvatec.chargenow.datalayer.rest.response.DirectionsResponse;
import com.torvatec.chargenow.datalayer.rest.response.LoginResponse;
import com.torvatec.chargenow.datalayer.rest.response.StandardResponse;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.torvatec.sma.data.objects.Token;
import com.torvatec.sma.manager.token.TokenManager;
import com.torvatec.sma.token.objects.TokenData;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import java8.util.Optional;

import org.parceler.apache.commons.lang.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Static fields are set up by the first getInstance call and then shared by every caller; the
 * instance fields live on the one singleton, so in practice both kinds behave as process-wide
 * state.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getName();
    /**
     * Name of the SharedPreferences file opened in getInstance, which holds the current charging
     * session id.
     */
    public static final String CHARGING_SESSION = "CHARGING_SESSION";
    /**
     * Key under which startCharging stores the session id and stopCharging reads it and then
     * clears it.
     */
    public static final String SESSION_ID = "SESSION_ID";
    /**
     * Created lazily, once, inside the synchronized getInstance.
     */
    private static DataManager sInstance;
    /**
     * Ids whose dynamic data request is still outstanding; getStationsByChunks adds them before
     * sending and the chunk callback removes them, posting the completion event when the set
     * becomes empty.
     */
    private static Set<String> mStationIdRequest;
    /**
     * Stations keyed by id, where a merged station is stored under its master id; an entry counts
     * as valid only while it is younger than CACHE_MILLISECONDS_DURATION, measured from its
     * lastRequest stamp.
     */
    private static Map<String, ChargingStation> mChargingStationCache;
    /**
     * Monitor that serialises additions to the in-flight set and the merge-and-store work in the
     * response callback.
     */
    private static final Object mCacheLock = new Object();
    /**
     * Rebound on every getInstance call, so it always points at the preferences of the most
     * recently passed context.
     */
    private static SharedPreferences mSharedPreferences;
    private static TokenManager tokenManager;
    /**
     * Only stored and returned through its accessors; nothing in this class reads it.
     */
    private boolean mAlreadyRedirectedToLogin;
    /**
     * Created on first use by getFilterOptions and passed into every local POI query.
     */
    private PoiFilterOptions mFilterOptions;
    private List<ChargingStation> mChargingstationsTmp = null;
    /**
     * Session id from the latest start response; it is mirrored in SharedPreferences because
     * stopCharging reads the stored copy, not this field.
     */
    private String mSessionId;

    /**
     * Per-chunk callback that getChargingStations invokes once per request outcome, passing an
     * empty list on every failure path, so in-flight ids are always released.
     */
    private interface ResponseNotification {
        void onResponseObtained(List<ChargingStation> chargingStations);
    }

    /**
     * Private so that the only way in is getInstance, which also performs the shared setup.
     */
    private DataManager() {
    }

    /**
     * Synchronized so that concurrent first calls create one instance and initialise the static
     * fields, cache and crash reporting once; later calls skip that block and only refresh the
     * preferences handle.
     */
    public static synchronized DataManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataManager();
            tokenManager = TokenManager.getInstance(context);
            mStationIdRequest = new HashSet<>();
            mChargingStationCache = new ConcurrentHashMap<>();
            Fabric.with(context, new Crashlytics());
        }
        // Runs on every call, not only the first, so the preferences used for the session id
        // follow the latest context supplied.
        mSharedPreferences = context.getSharedPreferences(CHARGING_SESSION, Context.MODE_PRIVATE);
        return sInstance;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    /**
     * Reports selected failures to crash reporting without crashing. The HTTP status and the API
     * status are checked independently, so one call can log two exceptions; for example an HTTP
     * 200 reply carrying API status 401 logs only the API error.
     */
    private void logNonFatalExceptionOnError(Response httpResponse,
                                             StandardResponse apiResponse,
                                             StackTraceElement[] traceElements,
                                             String callingMethod) {
        if (httpResponse != null || apiResponse != null) {
            if (httpResponse != null) {
                int httpResponseStatusCode = httpResponse.getStatus();
                String httpRequestedURL = httpResponse.getUrl();
                String httpResponseReason = httpResponse.getReason();
                // Only these five HTTP statuses are reported; any other, including 401, passes
                // without a log entry.
                switch (httpResponseStatusCode) {
                    case HttpURLConnection.HTTP_BAD_GATEWAY: // 502
                    case HttpURLConnection.HTTP_NOT_FOUND: // 404
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: // 500
                    case HttpURLConnection.HTTP_UNAVAILABLE: // 503
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: // 504
                        String exceptionMessage = "HTTP Error " + httpResponseStatusCode
                                + " for URL '" + httpRequestedURL + "'.\nReason: "
                                + httpResponseReason;
                        Log.e("Non-fatal Exception", "Found non-fatal exception: " + exceptionMessage);
                        Crashlytics.getInstance().core.logException(
                                exceptionForCrashlytics(exceptionMessage, traceElements, callingMethod));
                        break;
                    default: // Do nothing
                }
            }
            if (apiResponse != null) {
                int apiResponseStatusCode = apiResponse.getStatusCode();
                String apiResponseMessage = apiResponse.getResultMessage();
                // The API status codes listed here are reported; every other value, including
                // success codes, is ignored.
                switch (apiResponseStatusCode) {
                    case 300:
                    case 337:
                    case 400:
                    case 401:
                    case 402:
                    case 403:
                    case 507:
                    case 508:
                    case 510:
                    case 511:
                    case 514:
                        String exceptionMessage = "API Error " + apiResponseStatusCode
                                + "\nReason: " + apiResponseMessage;
                        Log.e("Non-fatal Exception", "Found non-fatal exception: " + exceptionMessage);
                        Crashlytics.getInstance().core.logException(
                                exceptionForCrashlytics(exceptionMessage, traceElements, callingMethod));
                        break;
                    default: // Do nothing
                }
            }
        }
    }

    /**
     * Builds an exception whose stack is the callback thread's trace, renaming the first frame
     * whose class name contains this class's name, typically an anonymous callback such as
     * DataManager$1, to callingMethod so reports read like "login.success". The passed array is
     * modified in place; if no frame matches, the trace is kept unchanged.
     */
    private Exception exceptionForCrashlytics(String exceptionMessage, StackTraceElement[] traceElements, String callingMethod) {
        Exception exception = new Exception(exceptionMessage);
        int i = 0;
        for (StackTraceElement e : traceElements) {
            if (e.getClassName().contains(this.getClass().getName())) {
                StackTraceElement newTraceElement = new StackTraceElement(e.getClassName(),
                        callingMethod, e.getFileName(), e.getLineNumber());
                traceElements[i] = newTraceElement;
                break;
            }
            i++;
        }
        // Using the captured thread trace makes the report point at the callback site instead of
        // at this helper.
        exception.setStackTrace(traceElements);
        return exception;
    }

    /**
     * Reads the body line by line and rejoins the lines with the platform separator, so a
     * separator is appended after the last line as well; an IOException leaves the result null,
     * which callers forward as is.
     */
    private String getResponseBody(Response response) {
        TypedInput body = response.getBody();
        // Read it to a string
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        String line;
        String result = null;
        try {
            reader = new BufferedReader(new InputStreamReader(body.in()));
            String newLine = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append(newLine);
            }
            result = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Apply a promo code to the customer
     */
    public void applyPromoCode(String promoCode) {
        if (promoCode != null) {
            RestClient.getApiService().applyPromoCode(promoCode,
                    new Callback<StandardResponse>() {
                        @Override
                        public void success(StandardResponse promoCodeResponse, Response response) {
                            // Any status other than 200 on the success path becomes an error event
                            // carrying the HTTP status and reason.
                            if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                                EventBus.getInstance().post(new ApplyPromoCodeEvent(getResponseBody(response)));
                            } else if (response != null) {
                                showError(response.getStatus(), response.getReason());
                            } else {
                                showUnexpectedError();
                            }
                            // Logged on every success callback, since a 200 reply may still carry
                            // an API status from the reported list.
                            logNonFatalExceptionOnError(response,
                                    promoCodeResponse,
                                    Thread.currentThread().getStackTrace(),
                                    // Calling method:
                                    "applyPromoCode.success");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Without an HTTP response, as on network errors, the user sees the
                            // generic message with code -1; with one, the event carries the HTTP
                            // status and the error message.
                            Log.e("DataManager", "Body: " + error.getBody());
                            if (error.getResponse() != null) {
                                showError(error.getResponse().getStatus(), error.getMessage());
                            } else {
                                showUnexpectedError();
                            }
                            logNonFatalExceptionOnError(error.getResponse(),
                                    null,
                                    Thread.currentThread().getStackTrace(),
                                    // Calling method:
                                    "applyPromoCode.failure");
                        }
                    });
        } else {
            showError(-1, "No promo code to apply");
        }
    }

    /**
     * Get charging records for the customer
     *
     * @param authToken
     */
    public void getChargingDataRecords(String authToken) {
        RestClient.getApiService().getChargingDataRecords(authToken,
                new Callback<ChargingDataRecordResponse>() {
                    @Override
                    public void success(ChargingDataRecordResponse cdrResponse, Response response) {
                        if (response.getStatus() == HttpURLConnection.HTTP_OK && cdrResponse != null) {

                            // A reply without a data block is turned into an empty record list, so
                            // subscribers get a list together with the raw body.
                            if (cdrResponse.getData() != null) {
                                List<ChargingDataRecord> chargingDataRecords = cdrResponse.getData().getChargingDataRecords();
                                EventBus.getInstance().post(
                                        new ChargingDataRecordsEvent(chargingDataRecords, getResponseBody(response)));
                            } else {
                                EventBus.getInstance().post(
                                        new ChargingDataRecordsEvent(new ArrayList<ChargingDataRecord>(), getResponseBody(response)));
                            }
                        } else {
                            showError(response.getStatus(), response.getReason());
                        }
                        logNonFatalExceptionOnError(response,
                                cdrResponse,
                                Thread.currentThread().getStackTrace(),
                                // Calling method:
                                "getChargingDataRecords.success");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure without a response has no HTTP status to inspect, so a
                        // synthetic API response with code 300 is built; 300 is in the reported
                        // list, so the network failure still reaches crash reporting.
                        StandardResponse standardResponse = null;
                        if (error.getResponse() != null) {
                            showError(error.getResponse().getStatus(), error.getMessage());
                        } else {
                            showUnexpectedError();
                            standardResponse = new StandardResponse();
                            standardResponse.setStatusCode(300);
                            standardResponse.setResultMessage("Backend Response is NULL");
                        }
                        logNonFatalExceptionOnError(error.getResponse(),
                                standardResponse,
                                Thread.currentThread().getStackTrace(),
                                // Calling method:
                                "getChargingDataRecords.failure");
                    }
                });
    }

    /**
     * Get static point of interest objects from Local-db
     */
    public void getPointsOfInterest(final Context context, final PoiRequest poiRequest) {
        if (poiRequest != null) {
            Observable.fromCallable(new Callable<List<DataMarker>>() {
                @Override
                public List<DataMarker> call() throws Exception {
                    ChargeNowDataSource source = ChargeNowDataSource.getInstance(context);
                    // getFilterOptions is read on the IO thread at query time, so whatever options
                    // are set when the query runs are applied.
                    return source.getPoiIds(poiRequest, getFilterOptions());
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<DataMarker>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "Error while fetching POIs from DB: " + e.getMessage());
                        }

                        @Override
                        public void onNext(List<DataMarker> stationIds) {
                            EventBus.getInstance().post(new StaticStationsEvent(stationIds));
                        }
                    });
        } else {
            showError(-1, "No point of interest request object attached");
        }
    }

    /**
     * Looks up the station by id, then scans every cached station's aggregated id list for it. A
     * hit is returned, marked as cached, only while fresh; for example with a 60000 ms lifetime an
     * entry stamped 30 s ago is returned and one stamped 90 s ago gives null. Expired entries stay
     * in the map until replaced.
     */
    public ChargingStation verifyStationInCache(String stationId) {
        ChargingStation stationTmp = mChargingStationCache.get(stationId);
        if (stationTmp == null) {
            for (ChargingStation cacheStation : mChargingStationCache.values()) {
                List<String> aggregatedIds = cacheStation.getAggregatedPoiIds();
                if (aggregatedIds != null) {
                    if (aggregatedIds.contains(stationId)) {
                        stationTmp = cacheStation;
                        break;
                    }
                }
            }
        }
        if ((stationTmp != null) &&
                (System.currentTimeMillis() - stationTmp.getLastRequest()) < DataLayerConstants.CACHE_MILLISECONDS_DURATION) {
            stationTmp.setCache(true);
        } else {
            stationTmp = null;
        }
        return stationTmp;
    }

    /**
     * Empties the cache but leaves the in-flight id set alone, so replies to outstanding requests
     * will still refill it.
     */
    public void clearCache() {
        mChargingStationCache.clear();
    }

    /**
     * The returned observable is the plain HEAD request; the download and install chain below runs
     * on its own subscription, and its outcome reaches callers only as DBInstallationEvent and
     * ContentUpdatedEvent.
     */
    public Observable<Response> getRemoteLastModifiedDate(final Context context, final SharedPreferences contentPrefs) {

        Observable<Response> headObservable = DBClient.getApiService().getHeadRemoteDBFile(NetworkUtils.getDBName());

        headObservable
                .subscribeOn(Schedulers.io())
                .onErrorReturn(new Func1<Throwable, Response>() {
                    @Override
                    public Response call(Throwable throwable) {
                        Log.e(TAG, "Error getting Head Request");
                        return null;
                    }
                })
                .flatMap(new Func1<Response, Observable<?>>() {
                    @Override
                    public Observable<Response> call(Response headResponse) {
                        if (headResponse != null) {
                            // A missing header leaves this empty string, which is not null, so
                            // with no stored date a download is still requested.
                            String lastModifiedDate = "";
                            List<Header> headers = headResponse.getHeaders();
                            for (Header header : headers) {
                                if ((header.getName()).equals("Last-Modified")) {
                                    lastModifiedDate = header.getValue();
                                    break;
                                }
                            }
                            String lastModifiedDateInPreferences = contentPrefs.getString("LastDateDB", null);
                            // A stored empty string is treated like a missing date, which forces a
                            // download.
                            if ("".equals(lastModifiedDateInPreferences)) {
                                lastModifiedDateInPreferences = null;
                            }
                            boolean result = verifyChangesInDate(lastModifiedDate, lastModifiedDateInPreferences);
                            if (result) {
                                return DBClient.getApiService().getRemoteDBFile(NetworkUtils.getDBName());
                            }
                        }
                        // With no change detected, or no HEAD reply, the HEAD response or null is
                        // passed on; it carries no body content, so the next step takes the
                        // packaged database path.
                        return Observable.just(headResponse);
                    }
                })
                .subscribeOn(Schedulers.io())
                .onErrorReturn(new Func1<Throwable, Response>() {
                    @Override
                    public Response call(Throwable throwable) {
                        Log.e(TAG, "Error getting the binary file");
                        saveLastUpdateDateInPreferences(contentPrefs, null);
                        return null;
                    }
                })
                .flatMap(new Func1<Object, Observable<?>>() {
                    @Override
                    public Observable<?> call(Object binaryResponse) {
                        // Single-element array so Observable.from emits exactly one UpdateType
                        // downstream.
                        UpdateType[] result = new UpdateType[1];
                        Response response = (Response) binaryResponse;
                        // Only a response with body content is installed; a null, empty or HEAD
                        // response goes to copyDBFromAssetsIfNecessary.
                        if (response != null && response.getBody() != null && response.getBody().length() > 0) {
                            String lastModifiedDate = "";
                            List<Header> headers = response.getHeaders();
                            for (Header header : headers) {
                                if ((header.getName()).equals("Last-Modified")) {
                                    lastModifiedDate = header.getValue();
                                    break;
                                }
                            }
                            InputStream inputStream;
                            try {
                                inputStream = response.getBody().in();

                                boolean databaseCreated = ChargeNowDataSource.getInstance(context).createDatabase(inputStream);
                                if (databaseCreated) {
                                    result[0] = UpdateType.UPDATED_CREATED;
                                    // The date saved is the download's own Last-Modified value, so
                                    // the next comparison is against what was actually installed;
                                    // it is saved only after createDatabase reports success.
                                    saveLastUpdateDateInPreferences(contentPrefs, lastModifiedDate);
                                    return Observable.from(result);
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "Error creating the Database from the response");
                            }
                        }
                        // Reached when there was nothing to install, when createDatabase returned
                        // false or when reading the body threw an IOException.
                        result[0] = copyDBFromAssetsIfNecessary(context);
                        return Observable.from(result);
                    }
                })
                .onErrorReturn(new Func1<Throwable, Object>() {
                    @Override
                    public Object call(Throwable throwable) {
                        Log.e(TAG, "Error processing the Database creation");
                        return copyDBFromAssetsIfNecessary(context);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error catching from Home Activity: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        UpdateType result = (UpdateType) o;
                        // ERROR posts a failed installation event; every other UpdateType posts a
                        // successful installation followed by a content-updated event.
                        switch (result) {
                            case ERROR:
                                EventBus.getInstance().post(new DBInstallationEvent(false));
                                break;
                            default:
                                EventBus.getInstance().post(new DBInstallationEvent(true));
                                EventBus.getInstance().post(new ContentUpdatedEvent());
                        }
                    }
                });
        return headObservable;
    }

    /**
     * Asks the data source to install the packaged database when it decides to, mapping its
     * boolean result to UPDATED_CREATED or ERROR. Under MockClient's test mode it first writes a
     * fixed date into a preferences file named "LastDateDB".
     */
    private UpdateType copyDBFromAssetsIfNecessary(Context context) {

        if (MockClient.isRunningTest()) {
            SharedPreferences mContentPrefs = context.getSharedPreferences("LastDateDB", Context.MODE_PRIVATE);
            saveLastUpdateDateInPreferences(mContentPrefs, "Sat, 01 Jan 2000 00:00:00 GMT");
        }
        boolean valid = ChargeNowDataSource.getInstance(context).createDatabaseFromAssetsIfNecessary(context);
        return valid ? UpdateType.UPDATED_CREATED : UpdateType.ERROR;
    }


    /**
     * Returns true when a download is needed: false when both dates are null, true when only the
     * stored one is missing, and when both are present true if they differ by at least one whole
     * minute in either direction. A date that fails to parse yields false, so the local database
     * is kept.
     */
    private boolean verifyChangesInDate(String lastModifiedDate, String lastModifiedDateInPreferences) {
        boolean dateDifference = false;
        Log.d(TAG, "LastModifiedDate is " + lastModifiedDate);

        if ((lastModifiedDate == null) && (lastModifiedDateInPreferences == null)) {
            return false;
        }

        // No date in preferences: fetch the db from the server
        if (lastModifiedDateInPreferences == null) {
            Log.d(TAG, "*** lastModifiedDateInPreferences is null -> loading fetching DB from server ***");
            return true;
        }

        // The else branch is reached only when the stored date exists and the server sent none.
        if ((lastModifiedDateInPreferences != null) && (lastModifiedDate != null)) {
            try {
                Log.d(TAG, "I got from preferences: " + lastModifiedDateInPreferences);
                // Locale.US is fixed so the English day and month names of the header parse on
                // devices with any locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy H:m:s Z", Locale.US);
                Date dateRemoteLastUpdate = dateFormat.parse(lastModifiedDate);
                Date dateLocalLastUpdate = dateFormat.parse(lastModifiedDateInPreferences);
                long diff = dateLocalLastUpdate.getTime() - dateRemoteLastUpdate.getTime();
                // Integer division truncates before the absolute value is taken: a 59 s gap gives
                // 59000 / 60000 = 0 and no update, while 61 s gives 1 and a replacement.
                long diffMinutes = Math.abs(diff / (60 * 1000));
                Log.d(TAG, "Time Difference in minutes is: " + diffMinutes);
                // Update if the dates differ by at least one minute
                if (diffMinutes > 0) {
                    Log.d(TAG, "Time difference is greater than 0. Replacing DB...");
                    dateDifference = true;
                } else {
                    Log.d(TAG, "Time difference = 0: no update needed");
                }
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing Date: " + e.getMessage());
            }
        } else {
            // No new date from server: keep the local db
            dateDifference = false;
            Log.d("DataManager", "No lastModifiedDate from server -> continue using local db");
        }
        return dateDifference;
    }

    /**
     * apply() writes asynchronously; passing null removes the key in SharedPreferences, which
     * later reads treat as "no date stored".
     */
    private void saveLastUpdateDateInPreferences(SharedPreferences mPrefs, String lastUpdatedDate) {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("LastDateDB", lastUpdatedDate);
        prefsEditor.apply();
    }

    /**
     * Get ChargingStation objects from Server-DB
     */
    public synchronized void getStationsByChunks(final List<String> masterId,
                                                 final List<String> aggregatedIds, boolean isLogged) {

        List<String> chunkIds = new ArrayList<>(masterId);
        chunkIds.addAll(aggregatedIds);
        // Skipping in-flight ids keeps overlapping calls, such as repeated map moves, from
        // requesting the same station twice.
        chunkIds.removeAll(mStationIdRequest);

        if (!chunkIds.isEmpty()) {
            Iterator<String> iter = chunkIds.iterator();
            while (iter.hasNext()) {
                ChargingStation st = verifyStationInCache(iter.next());
                if (st != null) {
                    iter.remove();
                }
            }
            // Ids are marked in flight before any request is sent, so a reply can never find its
            // ids missing from the set.
            synchronized (mCacheLock) {
                mStationIdRequest.addAll(chunkIds);
            }
            int maxSize = chunkIds.size();
            int maxChunkSize = DataLayerConstants.MAX_DYNAMIC_POI;
            for (int i = 0; i < maxSize; i = i + maxChunkSize) {
                // subList returns views of chunkIds; that list is local and not changed after this
                // point, so the views stay valid inside the asynchronous callbacks.
                final List<String> chunkStationIds = chunkIds.subList(i, Math.min(maxSize, i + maxChunkSize));
                // Only the first element of masterId is used as the master id, so a non-empty
                // reply needs a non-empty masterId.
                final ResponseNotification onResponse = new ResponseNotification() {
                    @Override
                    public void onResponseObtained(List<ChargingStation> chargingStations) {
                        synchronized (mCacheLock) {
                            mStationIdRequest.removeAll(chunkStationIds);
                            if (!chargingStations.isEmpty()) {
                                // The first station returned becomes the master. Its entry under
                                // its own id is removed, it is renamed to the master id and its
                                // connector totals are recomputed. Later stations in the same
                                // response, and in later chunks, are merged into it; an expired
                                // entry is replaced, not merged into.
                                ChargingStation masterStation = verifyStationInCache(masterId.get(0));
                                for (ChargingStation station : chargingStations) {
                                    if (masterStation != null) {
                                        masterStation.mergeChargingStation(station);
                                    } else {
                                        masterStation = station;
                                        mChargingStationCache.remove(masterStation.getId());
                                        masterStation.setId(masterId.get(0));
                                        masterStation.setAvailableConnectors(masterStation.computeOverAllAvailable());
                                        masterStation.setTotalConnectors(masterStation.computeOverAllTotalConnectors());
                                    }
                                    // Every iteration re-stores the master under the master id,
                                    // refreshing its timestamp and aggregated id list.
                                    masterStation.setAggregatedPoiIds(aggregatedIds);
                                    updateCache(masterStation);
                                }
                            } else {
                                // An empty reply reports all of the call's ids, not only this
                                // chunk's, as having no response.
                                List<String> emptyStations = new ArrayList<>(masterId);
                                emptyStations.addAll(aggregatedIds);
                                EventBus.getInstance().post(new ChargingStationNoResponseEvent(emptyStations));
                            }
                            // The set is shared by every outstanding call, so completion is posted
                            // only when no chunk from any call is still pending.
                            if (mStationIdRequest.size() == 0) {
                                EventBus.getInstance().post(new ChargingStationsCompletedEvent());
                            }
                        }
                    }
                };
                getChargingStations(masterId, aggregatedIds, chunkStationIds, isLogged, onResponse);
            }
        }
    }

    /**
     * Get ChargingStation objects from Server-DB
     */
    private synchronized void getChargingStations(final List<String> masterId, final List<String> aggregatedIds,
                                                  final List<String> poiIds, boolean isLogged, final ResponseNotification onResponse) {
        String language = Locale.getDefault().toString();
        Callback<ChargingStationsResponse> callback = new Callback<ChargingStationsResponse>() {
            @Override
            public void success(ChargingStationsResponse chargingStationsResponse, Response response) {
                Log.d("DataManager", "Response Code: " + response.getStatus());
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    // API status 521 inside an HTTP 200 reply is reported to subscribers as a
                    // ChargingStationsFailedEvent together with the master and aggregated ids.
                    if (chargingStationsResponse.getStatusCode() == 521) {
                        // Released like a failed call, so the retry after the token refresh is sent.
                        onResponse.onResponseObtained(new ArrayList<ChargingStation>());
                        ChargingStationsFailedEvent chargingStationsFailedEvent = new ChargingStationsFailedEvent(521);
                        chargingStationsFailedEvent.setMasterId(masterId);
                        chargingStationsFailedEvent.setAggregatedId(aggregatedIds);
                        EventBus.getInstance().post(chargingStationsFailedEvent);
                    } else {
                        if (chargingStationsResponse.getData() == null ||
                                chargingStationsResponse.getData().getChargingStations() == null) {
                            Log.e("DataManager", "getChargingStations() returned 0 charging stations");
                            onResponse.onResponseObtained(new ArrayList<ChargingStation>()); // return empty list, avoid null
                        } else {
                            onResponse.onResponseObtained(chargingStationsResponse.getData().getChargingStations());
                        }
                    }
                } else {
                    // A non-200 reply still releases the chunk with an empty list before the error
                    // event, so the in-flight set can drain.
                    onResponse.onResponseObtained(new ArrayList<ChargingStation>());
                    showError(response.getStatus(), response.getReason());
                }
                logNonFatalExceptionOnError(response,
                        chargingStationsResponse,
                        Thread.currentThread().getStackTrace(),
                        // Calling method:
                        "getChargingStations.success");
            }

            @Override
            public void failure(RetrofitError error) {
                // Called first on every failure so the chunk's ids leave the in-flight set
                // whatever the error.
                onResponse.onResponseObtained(new ArrayList<ChargingStation>()); // return empty list, avoid null
                if (error.getResponse() != null) {
                    switch (error.getResponse().getStatus()) {
                        // HTTP 401 is mapped to the same 521 failed event as the API status, so
                        // subscribers handle both alike.
                        case HttpURLConnection.HTTP_UNAUTHORIZED: //err 401
                            ChargingStationsFailedEvent chargingStationsFailedEvent = new ChargingStationsFailedEvent(521);
                            chargingStationsFailedEvent.setMasterId(masterId);
                            chargingStationsFailedEvent.setAggregatedId(aggregatedIds);
                            EventBus.getInstance().post(chargingStationsFailedEvent);
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR: //err 500
                            showError(-1, error.getMessage());
                            break;
                        default:
                            // Other statuses post two error events: one with the real HTTP status
                            // and reason, and one with -1 and a fixed message.
                            EventBus.getInstance().post(new GetErrorEvent(error.getResponse().getStatus(),
                                    error.getResponse().getReason()));
                            showError(-1, "-1Service Unavailable");
                    }
                }
                logNonFatalExceptionOnError(error.getResponse(),
                        null,
                        Thread.currentThread().getStackTrace(),
                        // Calling method:
                        "getChargingStations.failure");
            }
        };
        // The ids are sent as a single comma-separated string, such as "a,b,c".
        String ids = StringUtils.join(poiIds, ',');
        Optional<Token> token;
        try {
            token = Optional.ofNullable(tokenManager.getToken());
            // The token is attached only when the caller says the user is logged in and the token
            // manager holds a token; otherwise the request is sent without one.
            if (isLogged && token.isPresent()) {
                // Request the dynamic info with the token
                RestClient.getApiServiceWithConverter().getDynamicPois(
                        token.get().getAccessToken(), ids, language, callback);
            } else {
                RestClient.getApiServiceWithConverter().getDynamicPois(ids, language, callback);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "getChargingStations() failed, thread conflict inside DataVault");
            RestClient.getApiServiceWithConverter().getDynamicPois(ids, language, callback);
        }
    }

    /**
     * Stamps the current time before storing, so an entry's lifetime counts from its last store;
     * put replaces any earlier entry with the same id.
     */
    private void updateCache(ChargingStation chargingStation) {
        synchronized (mCacheLock) {
            chargingStation.setLastRequest(System.currentTimeMillis());
            mChargingStationCache.put(chargingStation.getId(), chargingStation);
        }
    }

    /**
     * Calls the Google Directions service. An "OK" status with both polyline and duration posts a
     * DirectionsEvent; OK with either missing posts an error; any other status posts a
     * DirectionsEvent with null route data so subscribers still see the status.
     */
    public void getDirections(DirectionsRequest directionsRequest) {
        RestClient.getGoogleDirectionsApiService().getRoute(
                directionsRequest.getOrigin(),
                directionsRequest.getDestination(),
                directionsRequest.getKey(),
                directionsRequest.getLanguage(),
                new Callback<DirectionsResponse>() {
                    @Override
                    public void success(DirectionsResponse directionsResponse, Response response) {
                        Log.d("DataManager", "Response Code: " + response.getStatus());
                        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                            String status = directionsResponse.getStatus();
                            if (status.equalsIgnoreCase("OK")) {
                                String encodedPolyline = directionsResponse.getEncodedPolyline();
                                String duration = directionsResponse.getDuration();
                                if (encodedPolyline != null && duration != null) {
                                    EventBus.getInstance().post(
                                            new DirectionsEvent(status, encodedPolyline, duration));
                                } else {
                                    Log.e("DataManager", "getDirections() failed because encodedPolyline or duration is null");
                                    showError(-1, "getDirections() failed because " +
                                            "encodedPolyline or duration is null ");
                                }
                            } else {
                                EventBus.getInstance().post(new DirectionsEvent(status, null, null));
                            }
                        } else {
                            if (response != null) {
                                showError(response.getStatus(), response.getReason());
                            } else {
                                showUnexpectedError();
                            }
                        }
                    }
                    // A failed call posts no event, so subscribers waiting for a route get
                    // nothing.
                    @Override
                    public void failure(RetrofitError error) {
                        // Failures are ignored
                    }
                });
    }

    /**
     * Login to customer's account and send login event to the eventbus
     */
    public void login(final String username, final String password, final String loginUrl,
                      final Activity current) {
        String grantType = "RESOURCE_OWNER_PASSWORD_CREDENTIALS";
        if (username != null && password != null) {
            LoginClient.getApiService().login(username, password, grantType,
                    new Callback<LoginResponse>() {
                        @Override
                        public void success(LoginResponse loginResponse, Response response) {
                            String authToken = loginResponse.getAccessToken();
                            String tokenType = loginResponse.getTokenType();
                            long expiresIn = loginResponse.getExpiresIn();
                            String refreshToken = loginResponse.getRefreshToken();
                            if (authToken != null && !authToken.isEmpty()) {
                                tokenManager.saveToken(authToken,
                                        refreshToken,
                                        expiresIn,
                                        tokenType,
                                        loginUrl);
                                setUpRefreshTokenInformation(password, expiresIn);
                                Token token = tokenManager.getToken();
                                EventBus.getInstance().post(new LoginEvent(token.getAccessToken(),
                                        token.getType(), token.getExpiration(), token.getRefreshToken()));
                            } else {
                                // Without an access token the API status decides the event: any
                                // status yields a LoginErrorEvent, with remaining attempts added
                                // for code 501; a reply without one yields a generic error with
                                // the HTTP status.
                                if (loginResponse.getStatus() != null) {
                                    LoginErrorEvent errorEvent = new LoginErrorEvent(
                                            loginResponse.getStatus().getStatusCode(),
                                            loginResponse.getStatus().getResultMessage());
                                    if (loginResponse.getStatus().getStatusCode() == 501) {
                                        errorEvent.setRemainingLoginAttempts(loginResponse.getLoginAttempts());
                                    }
                                    EventBus.getInstance().post(errorEvent);
                                } else {
                                    EventBus.getInstance().post(new GetErrorEvent(
                                            response.getStatus(), "FAILURE"));
                                }
                            }
                            logNonFatalExceptionOnError(response, loginResponse.getStatus(),
                                    Thread.currentThread().getStackTrace(),
                                    // Calling method:
                                    "login.success");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failure without a response is posted with status 0, since there is
                            // no HTTP code to report.
                            EventBus.getInstance().post(new GetErrorEvent(
                                    error.getResponse() != null ? error.getResponse().getStatus() : 0, error.getMessage()));
                            logNonFatalExceptionOnError(error.getResponse(),
                                    null,
                                    Thread.currentThread().getStackTrace(),
                                    // Calling method:
                                    "login.failure");
                        }
                    });
        }
    }

    /**
     * Setting up information to refresh the oAuth2 token
     *
     * @param rawPassword the raw password to use to get the oAuth2 token
     */
    public void setUpRefreshTokenInformation(String rawPassword, long expiresInSeconds) {
        String url = NetworkUtils.getCurrentUrl() + "/v1/loginEVCO";
        TokenData tokenData = new TokenData(
                url, url, "YOUR_CLIENT_KEY", rawPassword, expiresInSeconds);
        HashMap<String, String> headerParameters = new HashMap<>();
        headerParameters.put("ClientKey", "YOUR_CLIENT_KEY");
        tokenData.setHttpHeaders(headerParameters);
        HashMap<String, String> formParameters = new HashMap<>();
        formParameters.put("grant_type", "REFRESH_TOKEN");
        tokenData.setFormParameters(formParameters);
        tokenData.setOauthEndpoint("/");
        tokenManager.setTokenData(tokenData);
    }

    /**
     * Returns true when no token remains afterwards, which also holds when there was none to
     * clear.
     */
    public boolean clearToken() {
        Optional<Token> token = Optional.ofNullable(tokenManager.getToken());
        if (token.isPresent()) {
            tokenManager.clearTokens();
        }
        token = Optional.ofNullable(tokenManager.getToken());
        return !token.isPresent();
    }

    /**
     * Needs an EVSE id and a stored token; with no token a RedirectLoginEvent tagged with the
     * pending start operation is posted instead of a request. A StartChargingEvent is posted on
     * every success callback, with a null session id when the reply has no data block, and carries
     * the API status code for subscribers to check.
     */
    public void startCharging(final String evseId) {
        if (evseId != null) {
            final Optional<Token> token = Optional.ofNullable(tokenManager.getToken());
            if (token.isPresent()) {
                RestClient.getApiService().startCharging(token.get().getAccessToken(),
                        evseId, new Callback<ChargingResponse>() {
                            @Override
                            public void success(ChargingResponse chargingResponse, Response response) {
                                ChargingResponse.Data responseData = chargingResponse.getData();
                                if (responseData != null) {
                                    Log.d("Retrofit", "ChargingResponse Data received correctly");
                                    mSessionId = responseData.getSessionId();
                                    // The session id is persisted so stopCharging can find it
                                    // after the process restarts.
                                    mSharedPreferences.edit().putString(SESSION_ID, mSessionId).apply();
                                    Log.d("Retrofit", "mSessionId = " + mSessionId);
                                } else {
                                    Log.d("Retrofit", "ERROR: ChargingResponse Data is null");
                                    mSessionId = null;
                                }
                                ChargingSession chargingSession = new ChargingSession();
                                chargingSession.setEvseId(evseId);
                                chargingSession.setSessionId(mSessionId);
                                chargingSession.setStatusCode(chargingResponse.getStatusCode());
                                EventBus.getInstance().post(new StartChargingEvent(chargingSession));
                                logNonFatalExceptionOnError(response,
                                        chargingResponse,
                                        Thread.currentThread().getStackTrace(),
                                        // Calling method:
                                        "startCharging.success");
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if (error.getResponse() != null) {
                                    showError(error.getResponse().getStatus(),
                                            error.getResponse().getReason());
                                } else {
                                    showUnexpectedError();
                                }
                                logNonFatalExceptionOnError(error.getResponse(),
                                        null,
                                        Thread.currentThread().getStackTrace(),
                                        // Calling method:
                                        "startCharging.failure");
                            }
                        });
            } else {
                EventBus.getInstance().post(new RedirectLoginEvent("pending_op_start_charging"));
            }
        } else {
            showError(-1, "No evseid for this charging station");
        }
    }

    /**
     * Reads the session id from preferences, not from the field, so a session started in an
     * earlier run can be stopped; without an EVSE id or a stored session an error event names both
     * values.
     */
    public void stopCharging(String evseId) {
        mSessionId = mSharedPreferences.getString(SESSION_ID, null);
        if (evseId != null && mSessionId != null) {
            final Optional<Token> optToken = Optional.ofNullable(tokenManager.getToken());
            if (optToken.isPresent()) {
                RestClient.getApiService().stopCharging(optToken.get().getAccessToken(),
                        evseId, mSessionId, new Callback<ChargingResponse>() {
                            @Override
                            public void success(ChargingResponse standardResponse, Response response) {
                                int statusCode = standardResponse.getStatusCode();
                                // The stored session id is removed on every success callback,
                                // whatever the API status, before the status is checked.
                                mSharedPreferences.edit().putString(SESSION_ID, null).apply();
                                // The API status code, not the HTTP status, is compared with 200
                                // to decide whether the stop succeeded.
                                if (statusCode == HttpURLConnection.HTTP_OK) {
                                    EventBus.getInstance().post(new StopChargingEvent());
                                } else {
                                    if (response != null) {
                                        showError(response.getStatus(), response.getReason());
                                    } else {
                                        showUnexpectedError();
                                    }
                                }
                                logNonFatalExceptionOnError(response,
                                        standardResponse,
                                        Thread.currentThread().getStackTrace(),
                                        // Calling method:
                                        "stopCharging.success");
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if (error.getResponse() != null) {
                                    showError(error.getResponse().getStatus(), error.getMessage());
                                } else {
                                    showUnexpectedError();
                                }
                                logNonFatalExceptionOnError(error.getResponse(),
                                        null,
                                        Thread.currentThread().getStackTrace(),
                                        // Calling method:
                                        "stopCharging.failure");
                            }
                        });
            } else {
                EventBus.getInstance().post(new RedirectLoginEvent("pending_op_stop_charging"));
            }
        } else {
            showError(-1, "Can't stop charging for this EVSEID: " + evseId
                    + " and this mSessionId: " + mSessionId);
        }
    }

    /**
     * Common error path: logs the code and posts a GetErrorEvent that the UI layer reacts to.
     */
    private void showError(int errorCode, String message) {
        Log.e(TAG, "Show Error call with status code: " + errorCode);
        GetErrorEvent errorEvent = new GetErrorEvent(errorCode, message);
        EventBus.getInstance().post(errorEvent);
    }

    /**
     * Used when no HTTP response exists to take a status from, so the code is -1 with a fixed
     * message.
     */
    private void showUnexpectedError() {
        EventBus.getInstance().post(new GetErrorEvent(
                -1, "An unexpected error occurred in the server. Try again later"));
    }

    /**
     * Lazily creates default options, so callers and the database query never receive null; after
     * setFilterOptions(null) the next call creates a fresh default.
     */
    public PoiFilterOptions getFilterOptions() {
        if (mFilterOptions == null) {
            mFilterOptions = new PoiFilterOptions();
        }
        return mFilterOptions;
    }

    public void setFilterOptions(PoiFilterOptions poiFilterOptions) {
        this.mFilterOptions = poiFilterOptions;
    }

    /**
     * Returns a new empty list when nothing is set, without storing it, so adding to that list has
     * no effect on later calls.
     */
    public List<ChargingStation> getChargingStationsTmp() {
        return mChargingstationsTmp != null ?
                mChargingstationsTmp : new ArrayList<ChargingStation>();
    }

    public void setChargingStationsTmp(List<ChargingStation> tmpPoi) {
        this.mChargingstationsTmp = tmpPoi;
    }

    public boolean isAlreadyRedirectedToLogin() {
        return mAlreadyRedirectedToLogin;
    }

    public void setAlreadyRedirectedToLogin(boolean alreadyRedirectedToLogin) {
        this.mAlreadyRedirectedToLogin = alreadyRedirectedToLogin;
    }

    /**
     * Delegates the check to the data source obtained for the given context.
     */
    public boolean validateDatabase(Context context) {
        return ChargeNowDataSource.getInstance(context).validateDatabase();
    }
}
