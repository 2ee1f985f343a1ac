/*
 * Immutable event that carries a single response body string, fixed at construction and returned
 * unchanged.
 */
package com.torvatec.chargenow.datalayer.events;

public class ApplyPromoCodeEvent {

    private final String mResponseBody;

    public ApplyPromoCodeEvent(String responseBody) {
        this.mResponseBody = responseBody;
    }

    public String getResponseBody() {
        return mResponseBody;
    }
}
