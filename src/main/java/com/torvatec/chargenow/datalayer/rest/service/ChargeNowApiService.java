package com.torvatec.chargenow.datalayer.rest.service;

import com.torvatec.chargenow.datalayer.rest.response.CAFChartResponse;
import com.torvatec.chargenow.datalayer.rest.response.ChargingDataRecordResponse;
import com.torvatec.chargenow.datalayer.rest.response.ChargingResponse;
import com.torvatec.chargenow.datalayer.rest.response.ChargingStationsResponse;
import com.torvatec.chargenow.datalayer.rest.response.LoginResponse;
import com.torvatec.chargenow.datalayer.rest.response.StandardResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.HEAD;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import rx.Observable;

/**
 * The app's backend API. The access token goes in the Authorization header as it is stored, without
 * a "Bearer " prefix.
 */
public interface ChargeNowApiService {

    /**
     * The field order matters: FakeLoginInterceptor reads the password as the second field.
     */
    @FormUrlEncoded
    @POST("/v1/loginEVCO")
    void login(@Field("username") String username,
               @Field("password") String password,
               @Field("grant_type") String grantType,
               Callback<LoginResponse> callback);

    @FormUrlEncoded
    @POST("/v1/charging/start")
    void startCharging(@Header("Authorization") String authToken,
                       @Field("evse_id") String evseId,
                       Callback<ChargingResponse> callback);

    @FormUrlEncoded
    @POST("/v1/charging/stop")
    void stopCharging(@Header("Authorization") String authToken,
                      @Field("evse_id") String evseId,
                      @Field("session_id") String sessionId,
                      Callback<ChargingResponse> callback);

    @GET("/v1/chargingDataRecords")
    void getChargingDataRecords(@Header("Authorization") String authToken,
                                Callback<ChargingDataRecordResponse> callback);

    @FormUrlEncoded
    @POST("/v1/promoCode")
    void applyPromoCode(@Field("promo_code") String promoCode,
                        Callback<StandardResponse> callback);

    /**
     * Live data of the stations whose ids are given comma-separated, for a logged-in user.
     */
    @GET("/v1/pois")
    void getDynamicPois(@Header("Authorization") String authToken,
                        @Query("poi_ids") String poiIds,
                        @Query("language") String language,
                        Callback<ChargingStationsResponse> callback);

    @GET("/v1/pois")
    void getDynamicPois(@Query("poi_ids") String poiIds,
                        @Query("language") String language,
                        Callback<ChargingStationsResponse> callback);

    @HEAD("/db/{db_name}")
    Observable<Response> getHeadRemoteDBFile(@Path("db_name") String dbName);

    @GET("/db/{db_name}")
    Observable<Response> getRemoteDBFile(@Path("db_name") String dbName);

    /**
     * The chart of one weekday (0 is Sunday) for the given stations, as an image of the given
     * size in pixels.
     */
    @GET("/v1/cafChart")
    Observable<CAFChartResponse> getCAFChart(@Query("poi_id") List<Integer> poiIds,
                                             @Query("day_of_week") int dayOfWeek,
                                             @Query("width") int width,
                                             @Query("height") int height);
}
