package com.torvatec.chargenow.datalayer.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * A granted login carries the tokens. A refused one carries only the status and, for a wrong PIN,
 * the remaining attempts.
 */
public class LoginResponse {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("expires_in")
    private long expiresIn;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("status")
    private StandardResponse status;

    @SerializedName("remaining_login_attempts")
    private int loginAttempts;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public StandardResponse getStatus() {
        return status;
    }

    public int getLoginAttempts() {
        return loginAttempts;
    }
}
