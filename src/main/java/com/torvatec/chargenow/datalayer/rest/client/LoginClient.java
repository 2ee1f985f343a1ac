package com.torvatec.chargenow.datalayer.rest.client;

import com.torvatec.chargenow.datalayer.rest.header.LoginRequestInterceptor;
import com.torvatec.chargenow.datalayer.rest.mock.MockClient;
import com.torvatec.chargenow.datalayer.rest.service.ChargeNowApiService;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Client that handles communication for authorizing the user.
 *
 */
public class LoginClient {

    private static ChargeNowApiService mApiService;

    static {
        setupLoginClient();
    }

    private LoginClient() {
        // empty constructor
    }

    /**
     * Method used for setting up the login client.
     */
    private static void setupLoginClient() {

        // The choice between mock and real service is made once at class load. A later change in
        // test state has no effect until the process restarts.
        if (MockClient.isRunningTest()) {
            mApiService = MockClient.getLoginClient();
        } else {

            Gson gson = new GsonBuilder().create();
            // Nothing is logged, as the bodies carry the PIN and the tokens. This client uses the
            // login interceptor, while the other clients use the session interceptor.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setEndpoint(NetworkUtils.getCurrentUrl())
                    .setClient(new OkClient(new OkHttpClient()))
                    .setConverter(new GsonConverter(gson))
                    .setRequestInterceptor(new LoginRequestInterceptor())
                    .build();
            mApiService = restAdapter.create(ChargeNowApiService.class);
        }
    }

    /**
     * Method that returns the configured service.
     *
     * @return configured service
     */
    public static ChargeNowApiService getApiService() {
        return mApiService;
    }
}
