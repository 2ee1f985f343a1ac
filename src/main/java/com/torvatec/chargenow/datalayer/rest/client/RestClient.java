package com.torvatec.chargenow.datalayer.rest.client;

import android.util.Log;

import com.torvatec.chargenow.datalayer.adapter.ChargingStationsAdapter;
import com.torvatec.chargenow.datalayer.rest.header.SessionRequestInterceptor;
import com.torvatec.chargenow.datalayer.rest.response.ChargingStationsResponse;
import com.torvatec.chargenow.datalayer.rest.service.ChargeNowApiService;
import com.torvatec.chargenow.datalayer.rest.service.GoogleDirectionsApiService;
import com.torvatec.chargenow.datalayer.rest.service.MigrationStatusService;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * Client used to communicate with the service by using different interceptors, loggers and various configuration.
 *
 */
public class RestClient {

    private static ChargeNowApiService mApiService;

    private static GoogleDirectionsApiService mGoogleDirectionsApiService;

    private static MigrationStatusService mMigrationStatusService;

    static {
        // The three services are built once at class load, in this order. Each reads its endpoint
        // from NetworkUtils at that moment, so a later endpoint change is not picked up by these
        // cached services.
        setupRestClient();
        setupDirectionsApiService();
        setupMigrationService();
    }

    private RestClient() {
        // empty constructor
    }

    /**
     * Method used for setting up the rest client.
     */
    private static void setupRestClient() {

        Gson gson = new GsonBuilder().create();

        // Logged at error level, with the endpoint resolved again here rather than reused from the
        // builder below.
        Log.e("RestClient", "EndPoint set: " + NetworkUtils.getCurrentUrl());
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(NetworkUtils.getCurrentUrl())
                .setClient(new OkClient(new OkHttpClient()))
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(new SessionRequestInterceptor())
                .build();
        mApiService = restAdapter.create(ChargeNowApiService.class);
    }

    /**
     * Method that returns the configured service.
     *
     * @return configured service
     */
    public static ChargeNowApiService getApiService() {
        return mApiService;
    }

    /**
     * Method that returns a service configured with the charging stations converter.
     *
     * @return configured service
     */
    public static ChargeNowApiService getApiServiceWithConverter() {

        // A new adapter and service are built on every call rather than cached. The current URL is
        // read each time, so this follows endpoint changes that getApiService does not. Callers
        // that need charging stations responses parsed by the custom adapter must use this method.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(NetworkUtils.getCurrentUrl())
                .setClient(new OkClient(new OkHttpClient()))
                .setConverter(getChargingStationsConverter())
                .setRequestInterceptor(new SessionRequestInterceptor())
                .build();

        return restAdapter.create(ChargeNowApiService.class);
    }

    /**
     * Method which define a converter for the chargingStations service
     *
     * @return Gson converter using the charging stations adapter
     */
    private static Converter getChargingStationsConverter() {
        // Only ChargingStationsResponse goes through ChargingStationsAdapter. All other types use
        // default Gson mapping.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(ChargingStationsResponse.class, new ChargingStationsAdapter())
                .create();
        return new GsonConverter(gson);
    }

    /**
     * Method used for setting up Google Directions API service.
     */
    private static void setupDirectionsApiService() {
        Gson gson = new GsonBuilder().create();

        Log.e("", "EndPoint set: " + NetworkUtils.getDirectionsUrl());
        // The session interceptor also runs on directions requests, so the same headers are sent
        // to the directions endpoint.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(NetworkUtils.getDirectionsUrl())
                .setClient(new OkClient(new OkHttpClient()))
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(new SessionRequestInterceptor())
                .build();
        mGoogleDirectionsApiService = restAdapter.create(GoogleDirectionsApiService.class);
    }

    /**
     * Method that returns Google Directions API service.
     *
     * @return configured Google Directions API
     */
    public static GoogleDirectionsApiService getGoogleDirectionsApiService() {
        return mGoogleDirectionsApiService;
    }

    /**
     * Method used for setting up Migration Status service.
     */
    private static void setupMigrationService() {
        Gson gson = new GsonBuilder().create();
        // No log level or interceptor is set. Migration requests use Retrofit's default of no
        // logging and carry no session headers. They share the DB endpoint with DBClient.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(NetworkUtils.getDBUrl())
                .setClient(new OkClient(new OkHttpClient()))
                .setConverter(new GsonConverter(gson))
                .build();
        mMigrationStatusService = restAdapter.create(MigrationStatusService.class);
    }

    /**
     * Method that retuns Migration Status service.
     *
     * @return configured Migration Status service
     */
    public static MigrationStatusService getMigrationService(){
        return mMigrationStatusService;
    }

}
