/*
 * Holds the settings for one token server: the auth and revoke URLs, the client id and secret, an
 * optional VIN and endpoint path, and optional header and form maps. Every constructor ends up in
 * the five-argument VIN constructor, which sets the URLs and client values. Each wider constructor
 * then adds its own extras. Any field the chosen constructor does not set stays null, or 0 for
 * expiration, until a setter fills it. Brand and network context can only be set through setters.
 */
package com.torvatec.sma.token.objects;

import java.util.HashMap;
import java.util.Map;

public class TokenData {

    private String authUrl;
    private String revokeUrl;
    private String clientId;
    private String clientSecret;
    private long expiration;
    private String vin;
    private String oauthEndpoint;
    private String brand;
    private String networkContext;
    /**
     * Used as the VIN by the constructors that take none. It is static but not final.
     */
    private static String NO_VIN = "";

    private Map<String, String> httpHeaders;
    private Map<String, String> formParameters;

    /**
     * This is the only constructor that sets expiration; the others leave it at 0, and no setter
     * exists for it.
     */
    public TokenData(String authUrl, String revokeUrl, String clientId, String clientSecret, long expiration){
        this(authUrl, revokeUrl, clientId, clientSecret, NO_VIN);
        this.expiration = expiration;
    }

    public TokenData(String authUrl, String revokeUrl, String clientId, String clientSecret, String vin){
        this.authUrl = authUrl;
        this.revokeUrl = revokeUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.vin = vin;
    }

    /**
     * Keeps the given maps themselves rather than copies, so later changes by the caller show
     * through the getters. Passing either map on to the revoke task empties it.
     */
    public TokenData(String authUrl, String revokeUrl, String clientId, String clientSecret, HashMap<String, String> httpHeaders, HashMap<String, String> formParameters){
        this(authUrl, revokeUrl, clientId, clientSecret, NO_VIN);

        this.httpHeaders = httpHeaders;
        this.formParameters = formParameters;
    }

    public TokenData(String authUrl, String revokeUrl, String clientId, String clientSecret, String vin, String oauthEndpoint){
        this(authUrl, revokeUrl, clientId, clientSecret, vin);

        this.oauthEndpoint = oauthEndpoint;
    }

    /**
     * Matches the six-argument endpoint constructor and also stores the header and form maps.
     */
    public TokenData(String authUrl, String revokeUrl, String clientId, String clientSecret, String vin, String oauthEndpoint, HashMap<String, String> httpHeaders, HashMap<String, String> formParameters){
        this(authUrl, revokeUrl, clientId, clientSecret, vin);

        this.httpHeaders = httpHeaders;
        this.formParameters = formParameters;
        this.oauthEndpoint = oauthEndpoint;
    }

    public String getOauthEndpoint() {
        return oauthEndpoint;
    }

    public void setOauthEndpoint(String oauthEndpoint) {
        this.oauthEndpoint = oauthEndpoint;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getRevokeUrl() {
        return revokeUrl;
    }

    public void setRevokeUrl(String revokeUrl) {
        this.revokeUrl = revokeUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public Map<String, String> getFormParameters() {
        return formParameters;
    }

    public void setFormParameters(Map<String, String> formParameters) {
        this.formParameters = formParameters;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBrand() {
        return brand;
    }

    public void setNetworkContext(String networkContext) {
        this.networkContext = networkContext;
    }

    public String getNetworkContext() {
        return networkContext;
    }
}
