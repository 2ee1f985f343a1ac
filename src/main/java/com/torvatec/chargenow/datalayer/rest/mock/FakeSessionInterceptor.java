/*
 * Answers every OkHttp request itself with a fixed JSON body, so Retrofit calls made through a
 * client carrying this interceptor get point-of-interest data without reaching a server. intercept
 * never calls chain.proceed; it reads the request URL, picks one of the payload strings held in
 * fields by searching that URL for a poi_id, and wraps the chosen string in a 200 response. Each
 * payload has the same shape: a status object with status_code and result_message, and a data
 * object with count and a pois array.
 */
package com.torvatec.chargenow.datalayer.rest.mock;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public class FakeSessionInterceptor implements Interceptor {

    /**
     * Single-entry payload (count 1) for poi_id 33657527, the id tested first in intercept; it is
     * also the fallback for any URL that matches neither id. Unlike the second payload it carries
     * a tariffs array with per-minute prices for the AC, AC3 and DC charging methods.
     */
    private final String POI_response1 = "{\"status\":{\"status_code\":\"200\",\"result_message\":\"OK\"},\"data\":{\"count\":1,\"pois\":[{\"name\":\"ParkOne - Parkhaus 2\",\"city\":\"München\",\"country\":\"DE\",\"street\":\"Leopoldstraße 184\",\"postal_code\":\"80804\",\"access\":\"PUBLIC\",\"phone\":\"+4989125016160\",\"preferred_partner\":true,\"operator\":\"BMW Group\",\"open24h\":true,\"authentication_methods\":[{\"id\":\"RFID\",\"label\":\"RFID card\"},{\"id\":\"QRCODE\",\"label\":\"QR code\"}],\"connectors\":[{\"type\":\"COMBOTYP2\"}],\"provider\":\"Hubject\",\"lat\":48.173715,\"lon\":11.586076,\"notes\":\"ChargeNow: simple charging, cash-free payments. Details can be found online: ChargeNow.com\",\"poi_id\":\"33657527\",\"total_connectors\":1,\"available_connectors\":0,\"website\":\"http://www.chargenow.com/cnde/pcr/?lang=de_en\",\"availability\":0,\"tariffs\":[{\"unit_for_charging\":\"min\",\"total_charging_price\":0.0,\"tariff_details\":[{\"charging_method\":\"AC\",\"cn_fee\":0.0,\"price\":0.04},{\"charging_method\":\"AC3\",\"cn_fee\":0.0,\"price\":0.04},{\"charging_method\":\"DC\",\"cn_fee\":0.0,\"price\":0.28}],\"total_cn_fee\":0.0,\"currency\":\"EUR\"}]}]}}";

    /**
     * Single-entry payload for poi_id 33300140, returned only when the URL contains that id and
     * not 33657527; it has free_charge, state, location_type and opening_hours set and no tariffs
     * array.
     */
    private final String POI_response2 = "{\"status\":{\"status_code\":\"200\",\"result_message\":\"OK\"},\"data\":{\"count\":1,\"pois\":[{\"name\":\"Landratsamt München\",\"city\":\"München\",\"country\":\"DE\",\"street\":\"Mariahilfplatz 17a\",\"postal_code\":\"81541\",\"state\":\"Bayern\",\"access\":\"PUBLIC\",\"preferred_partner\":true,\"operator\":\"Landratsamt München\",\"free_charge\":true,\"open24h\":true,\"authentication_methods\":[{\"id\":\"RFID\",\"label\":\"RFID card\"}],\"connectors\":[{\"type\":\"HOUSEHOLD\"},{\"type\":\"TYP2\"}],\"location_type\":\"OUTDOOR\",\"provider\":\"ChargeNow Partner\",\"lat\":48.124367,\"lon\":11.5828,\"notes\":\"ChargeNow: simple charging, cash-free payments. Details can be found online: ChargeNow.com\",\"opening_hours\":\"Mon-Sun 00:00-24:00, Holidays 00:00-24:00\",\"poi_id\":\"33300140\",\"total_connectors\":4,\"available_connectors\":0,\"website\":\"http://www.chargenow.com/cnde/pcr/?lang=de_en\",\"availability\":0}]}}";

    /**
     * Pretty-printed payload with count 2 whose two entries differ only in lon (11.572535 versus
     * 11.57266935), poi_id (32849358 versus 32849357) and availability (1 versus 0); the newlines
     * and indentation inside the string don't change how a JSON parser reads it.
     */
    private final String POI_response_3 = "{\n" +
            "    \"status\": {\n" +
            "        \"status_code\": \"200\",\n" +
            "        \"result_message\": \"OK\"\n" +
            "    },\n" +
            "    \"data\": {\n" +
            "        \"count\": 2,\n" +
            "        \"pois\": [\n" +
            "            {\n" +
            "                \"name\": \"Blumenstraße1\",\n" +
            "                \"city\": \"München\",\n" +
            "                \"country\": \"DE\",\n" +
            "                \"street\": \"Blumenstraße 19\",\n" +
            "                \"postal_code\": \"80287\",\n" +
            "                \"phone\": \"08923618080\",\n" +
            "                \"preferred_partner\": true,\n" +
            "                \"operator\": \"Stadtwerke München GmbH\",\n" +
            "                \"open24h\": true,\n" +
            "                \"authentication_methods\": [\n" +
            "                    {\n" +
            "                        \"id\": \"RFID\",\n" +
            "                        \"label\": \"RFID Karte\"\n" +
            "                    }\n" +
            "                ],\n" +
            "                \"connectors\": [\n" +
            "                    {\n" +
            "                        \"type\": \"HOUSEHOLD\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"type\": \"TYP2\"\n" +
            "                    }\n" +
            "                ],\n" +
            "                \"provider\": \"eclearing\",\n" +
            "                \"lat\": 48.132607,\n" +
            "                \"lon\": 11.572535,\n" +
            "                \"notes\": \"ChargeNow: bequem aufladen, bargeldlos zahlen. Alle Details im Internet: ChargeNow.com\",\n" +
            "                \"opening_hours\": \"Mo-So 00:00-24:00\",\n" +
            "                \"poi_id\": \"32849358\",\n" +
            "                \"total_connectors\": 2,\n" +
            "                \"available_connectors\": 0,\n" +
            "                \"website\": \"http://www.chargenow.com/cnde/pcr/?lang=de_de\",\n" +
            "                \"availability\": 1\n" +
            "            },\n" +
            "            {\n" +
            "                \"name\": \"Blumenstraße1\",\n" +
            "                \"city\": \"München\",\n" +
            "                \"country\": \"DE\",\n" +
            "                \"street\": \"Blumenstraße 19\",\n" +
            "                \"postal_code\": \"80287\",\n" +
            "                \"phone\": \"08923618080\",\n" +
            "                \"preferred_partner\": true,\n" +
            "                \"operator\": \"Stadtwerke München GmbH\",\n" +
            "                \"open24h\": true,\n" +
            "                \"authentication_methods\": [\n" +
            "                    {\n" +
            "                        \"id\": \"RFID\",\n" +
            "                        \"label\": \"RFID Karte\"\n" +
            "                    }\n" +
            "                ],\n" +
            "                \"connectors\": [\n" +
            "                    {\n" +
            "                        \"type\": \"HOUSEHOLD\"\n" +
            "                    },\n" +
            "                    {\n" +
            "                        \"type\": \"TYP2\"\n" +
            "                    }\n" +
            "                ],\n" +
            "                \"provider\": \"eclearing\",\n" +
            "                \"lat\": 48.132607,\n" +
            "                \"lon\": 11.57266935,\n" +
            "                \"notes\": \"ChargeNow: bequem aufladen, bargeldlos zahlen. Alle Details im Internet: ChargeNow.com\",\n" +
            "                \"opening_hours\": \"Mo-So 00:00-24:00\",\n" +
            "                \"poi_id\": \"32849357\",\n" +
            "                \"total_connectors\": 2,\n" +
            "                \"available_connectors\": 0,\n" +
            "                \"website\": \"http://www.chargenow.com/cnde/pcr/?lang=de_de\",\n" +
            "                \"availability\": 0\n" +
            "            }\n" +
            "        ]\n" +
            "    }\n" +
            "}";



    /**
     * Builds the response without calling chain.proceed, so the request is never passed on; the
     * original request is still attached to the response so callers can see which request was
     * answered.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {

        // Fallback for URLs that contain neither id, e.g. a request for poi_id 32849358 gets the
        // first payload.
        String responseString = POI_response1;
        // urlString() gives the whole URL including path and query string, so the id is found
        // wherever it appears in it.
        String url = chain.request().urlString();

        // Plain substring test: 33657527 anywhere in the URL, even inside a longer number, selects
        // the first payload, and because this check runs first it wins when both ids appear.
        if(url.contains("33657527")) {
            responseString = POI_response1;

        }else if(url.contains("33300140")){
            responseString = POI_response2;
        }

        // Status 200 makes Retrofit treat the call as successful and hand the body to its
        // converter; the message is set to the same JSON text as the body. getBytes() encodes the
        // text, including its non-ASCII city and street names, with the platform default charset.
        return new Response.Builder()
                .code(200)
                .message(responseString)
                .request(chain.request())
                .protocol(Protocol.HTTP_1_0)
                .body(ResponseBody.create(MediaType.parse("application/json"), responseString.getBytes()))
                .addHeader("content-type", "application/json")
                .build();
    }
}
