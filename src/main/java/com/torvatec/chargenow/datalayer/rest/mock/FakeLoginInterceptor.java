/*
 * Answers login requests locally as an OkHttp interceptor, without calling chain.proceed, so no
 * request reaches the network. It reads the form body, tests the second parameter for "1111", and
 * returns a token, a wrong-password or a blocked JSON response. The remaining-attempts counter is
 * static, so it is shared by every instance and persists across requests.
 */
package com.torvatec.chargenow.datalayer.rest.mock;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;

class FakeLoginInterceptor implements Interceptor {
    private static final String LOGIN = "{\"access_token\":\"ACCESS_TOKEN_PLACEHOLDER\",\"token_type\":\"Bearer\",\"expires_in\":1482505803900,\"refresh_token\":\"REFRESH_TOKEN_PLACEHOLDER\"}";
    private static final String LOGIN_BLOCKED = "{\"status\":{\"status_code\":\"524\",\"result_message\":\"Account has been clocked\"}}";
    private static final String LOGIN_WRONG_PASSWORD = "{\"status\":{\"status_code\":\"501\",\"result_message\":\"Credentials are invalid.\"},\"remaining_login_attempts\":";
    private static final int SUCCESS_CODE = 200;
    /**
     * Decremented on each wrong password and reset to 3 only after a blocked response; a correct
     * password leaves it unchanged.
     */
    private static int remaining_attempts = 3;

    @Override
    public Response intercept(Chain chain) throws IOException {
        String returnedString = LOGIN;
        int code = SUCCESS_CODE;

        String requestBody = bodyToString(chain.request().body());
        // The form body's second parameter carries the password
        String password = requestBody.split("&")[1];

        Response.Builder builder = new Response.Builder();
        // Starting from 3, wrong passwords report 3, 2, then 1 remaining attempts. The fourth
        // request is blocked whatever the password, and the counter goes back to 3.
        if (remaining_attempts == 0) {
            returnedString = LOGIN_BLOCKED;
            remaining_attempts = 3;
        } else {
            // This is a substring test on the raw parameter text, so any value containing "1111"
            // passes.
            if (!password.contains("1111")) {
                returnedString = LOGIN_WRONG_PASSWORD + remaining_attempts + "}";
                remaining_attempts--;
            }
        }
        // The HTTP code is always 200, even for errors; failures show only in the JSON body, which
        // is also used as the status message.
        builder.code(code)
                .message(returnedString)
                .request(chain.request())
                .protocol(Protocol.HTTP_1_0)
                .body(ResponseBody.create(MediaType.parse("application/json"), returnedString.getBytes()))
                .addHeader("content-type", "application/json");
        return builder.build();
    }

    /**
     * Returns "" when there is no body or writing it fails, instead of throwing.
     */
    private static String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            if (request != null)
                request.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "";
        }
    }
}
