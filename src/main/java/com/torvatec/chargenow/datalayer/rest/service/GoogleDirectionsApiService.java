/*
 * Declares one asynchronous Retrofit call that fetches driving directions as JSON. Retrofit passes
 * the result to the callback as a DirectionsResponse, and the API key and language are sent as
 * query parameters.
 */
package com.torvatec.chargenow.datalayer.rest.service;

import com.torvatec.chargenow.datalayer.rest.response.DirectionsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Directions between two points, each given as "latitude,longitude".
 */
public interface GoogleDirectionsApiService {

    @GET("/maps/api/directions/json")
    void getRoute(@Query("origin") String origin,
                  @Query("destination") String destination,
                  @Query("key") String key,
                  @Query("language") String language,
                  Callback<DirectionsResponse> callback);
}
