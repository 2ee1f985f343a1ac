/*
 * Immutable holder of four token-response values: access token, token type, expiry and refresh
 * token. Each is stored once in the constructor and returned unchanged by its getter.
 */
package com.torvatec.chargenow.datalayer.events;

/**
 * Event that is fired each time when login was done successfully and provides authorization token.
 *
 */
public class LoginEvent {

    private final String mAccessToken;

    private final String mTokenType;

    /**
     * Kept as the raw long received. Nothing here converts it to an absolute time, so its unit and
     * reference point come from whoever builds the event.
     */
    private final long mExpiresIn;

    private final String mRefreshToken;

    public LoginEvent(String accessToken, String tokenType, long expiresIn, String refreshToken) {
        mAccessToken = accessToken;
        mTokenType = tokenType;
        mExpiresIn = expiresIn;
        mRefreshToken = refreshToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
