/*
 * Builds a single Retrofit service when the class loads, configured with the database URL from
 * NetworkUtils, an OkHttp client, basic logging and the session interceptor. Every caller of
 * getApiService gets that same instance.
 */
package com.torvatec.chargenow.datalayer.rest.client;

import com.torvatec.chargenow.datalayer.rest.header.SessionRequestInterceptor;
import com.torvatec.chargenow.datalayer.rest.service.ChargeNowApiService;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class DBClient {

    private static ChargeNowApiService mApiService;

    static {
        // Because this runs once at class initialization, the endpoint is read only once. Later
        // changes to the URL NetworkUtils returns never reach this service.
        setupDBClient();
    }

    private DBClient() {}

    private static void setupDBClient() {

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setEndpoint(NetworkUtils.getDBUrl())
                .setClient(new OkClient(new OkHttpClient()))
                .setRequestInterceptor(new SessionRequestInterceptor())
                .build();
        mApiService = restAdapter.create(ChargeNowApiService.class);
    }

    public static ChargeNowApiService getApiService() {
        return mApiService;
    }
}
