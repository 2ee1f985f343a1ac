/*
 * Holds the four values that GoogleDirectionsApiService.getRoute takes, and they are fixed once
 * built. Note that getRoute takes the key before the language, while this constructor takes the
 * language first.
 */
package com.torvatec.chargenow.datalayer.rest.model.request;

/**
 * Origin and destination are "latitude,longitude".
 */
public class DirectionsRequest {

    private final String origin;
    private final String destination;
    private final String language;
    private final String key;

    public DirectionsRequest(String origin, String destination, String language, String key) {
        this.origin = origin;
        this.destination = destination;
        this.language = language;
        this.key = key;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDestination() {
        return destination;
    }

    public String getLanguage() {
        return language;
    }

    public String getKey() {
        return key;
    }
}
