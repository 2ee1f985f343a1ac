/*
 * Fetches the migration status value through Retrofit, which hands it to the callback.
 */
package com.torvatec.chargenow.datalayer.rest.service;

import com.torvatec.chargenow.datalayer.rest.model.MigrationStatus;

import retrofit.Callback;
import retrofit.http.GET;

public interface MigrationStatusService {

    @GET("/v1/migrationStatus")
    void getMigrationStatus(Callback<MigrationStatus> callback);
}
