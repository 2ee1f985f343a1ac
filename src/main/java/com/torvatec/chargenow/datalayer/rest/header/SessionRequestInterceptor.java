package com.torvatec.chargenow.datalayer.rest.header;

import com.torvatec.chargenow.datalayer.constants.DataLayerConstants;

import retrofit.RequestInterceptor;

/**
 * Identifies the app to the backend on every API request and asks for JSON.
 */
public class SessionRequestInterceptor implements RequestInterceptor {

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("ClientKey", DataLayerConstants.CLIENT_KEY);
        request.addHeader("Accept", "application/json");
    }
}
