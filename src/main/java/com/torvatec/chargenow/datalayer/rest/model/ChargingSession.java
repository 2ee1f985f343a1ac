/*
 * Keeps the evse id and session id of a started charge, the two values that
 * ChargeNowApiService.stopCharging takes, together with the status code set for that charge.
 */
package com.torvatec.chargenow.datalayer.rest.model;

/**
 * A started charge. Stored as JSON by ChargingAccountManager.
 */
public class ChargingSession {

    private String evseId;
    private String sessionId;
    private int statusCode;

    public String getEvseId() {
        return evseId;
    }

    public void setEvseId(String evseId) {
        this.evseId = evseId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
