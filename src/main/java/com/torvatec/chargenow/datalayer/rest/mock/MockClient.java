/*
 * Static helpers for UI testing: one builds a ChargeNowApiService through Retrofit whose OkHttp
 * client passes every call through FakeLoginInterceptor, one checks once whether a UI test class
 * is on the classpath and caches the answer, and two return fixed backend and database names. No
 * instance is needed; the only shared state is the lazily set isRunningTest flag.
 */
package com.torvatec.chargenow.datalayer.rest.mock;

import com.torvatec.chargenow.datalayer.rest.service.ChargeNowApiService;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class MockClient {
    private static final String URL_BACKEND_UITEST = "http://10.182.125.125:8090";
    private static final String DB_NAME_UITEST = "seed-unit-test-android";

    public static final String TAG = MockClient.class.getName();
    /**
     * Stays null until the first isRunningTest call fills it; later calls only read it.
     */
    private static AtomicBoolean isRunningTest;

    /**
     * @return A ChargeNowApiService whose requests are answered by FakeLoginInterceptor
     */
    public static ChargeNowApiService getLoginClient() {
        Gson gson = new GsonBuilder().create();

        OkHttpClient httpClient = new OkHttpClient();
        // Application interceptors run before any network work, so every request from this client
        // goes through FakeLoginInterceptor first.
        httpClient.interceptors().add(new FakeLoginInterceptor());

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(NetworkUtils.getCurrentUrl())
                .setClient(new OkClient(httpClient))
                .setConverter(new GsonConverter(gson))
                .build();
        return restAdapter.create(ChargeNowApiService.class);
    }

    /**
     * @return Whether the app is running a UI test
     */
    public static synchronized boolean isRunningTest() {
        // The synchronized method together with this null check makes the class lookup run once;
        // two threads can't both create the flag.
        if (isRunningTest == null) {
            boolean istest = true;
            try {
                // Loading the class by name only proves it is present; if it is found, the flag
                // stays true.
                Class.forName("com.torvatec.chargenow.UITest");
            } catch (ClassNotFoundException e) {
                // A missing class is the normal non-test case, so it is logged at INFO and not
                // rethrown.
                istest = false;
                Logger.getAnonymousLogger().log(Level.INFO, "Not running UI tests", e);
            }
            isRunningTest = new AtomicBoolean(istest);
        }
        return isRunningTest.get();
    }

    /**
     * @return the url where the mock server will be running
     */
    public static String getMockUrl() {
        return URL_BACKEND_UITEST;
    }

    public static String getMockDBName() {
        return DB_NAME_UITEST;
    }
}
