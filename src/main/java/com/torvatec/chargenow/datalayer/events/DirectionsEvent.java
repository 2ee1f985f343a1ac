/*
 * Immutable triple of strings: response status, encoded polyline and duration, each kept exactly
 * as passed in. The class does no parsing, so decoding the polyline or interpreting the duration
 * is left to the consumer.
 */
package com.torvatec.chargenow.datalayer.events;

/**
 * Event that wraps the encoded polyline sent from Google Directions Service.
 *
 */
public class DirectionsEvent {

    private final String responseStatus;

    private final String encodedPolyline;

    private final String duration;

    public DirectionsEvent(String responseStatus, String encodedPolyline, String duration) {
        super();
        this.responseStatus = responseStatus;
        this.encodedPolyline = encodedPolyline;
        this.duration = duration;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public String getEncodedPolyline() {
        return encodedPolyline;
    }

    public String getDuration() {
        return duration;
    }
}
