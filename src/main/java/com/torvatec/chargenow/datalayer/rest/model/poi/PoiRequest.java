/*
 * Gson-serialized parameters for a POI search: coordinates, radius, result count, four boolean
 * flags, and location, access and locale strings. The no-arg constructor sets the radius to RADIUS
 * and the result count to 50, leaving the coordinates and strings null and the flags false. The
 * full constructor copies every argument as given and applies no defaults. Setters let callers
 * fill in fields after either constructor.
 */
package com.torvatec.chargenow.datalayer.rest.model.poi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PoiRequest implements Serializable {
    /**
     * A fixed id keeps Java serialization compatible as long as the class shape stays the same.
     */
    private static final long serialVersionUID = 3450273405920544476L;
    private static final int NUMBER_OF_RESULTS = 50;

    /**
     * Boxed Double lets unset coordinates stay null, and Gson leaves null fields out of its output
     * by default.
     */
    @SerializedName("dlat")
    private Double latitude;
    @SerializedName("dlon")
    private Double longitude;
    @SerializedName("radius")
    private Double radius;
    /**
     * A primitive int, so this field is always written to the JSON, even when it is 0.
     */
    @SerializedName("number_of_results")
    private int numOfResults;
    @SerializedName("free_charge")
    private boolean freeCharge;
    @SerializedName("open24h")
    private boolean openAllDay;
    @SerializedName("preferred_partner")
    private boolean preferredPartner;
    @SerializedName("ac_only")
    private boolean acOnly;
    @SerializedName("location")
    private String location;
    @SerializedName("access")
    private String access;
    @SerializedName("locale")
    private String locale;

    /**
     * Public default radius, read by the no-arg constructor.
     */
    public final static Double RADIUS = 64000.0;

    public PoiRequest() {
        this.radius = RADIUS;
        this.numOfResults = NUMBER_OF_RESULTS;
    }

    /**
     * The radius and result count are taken only from the arguments, so a null radius stays null
     * here instead of falling back to RADIUS.
     */
    public PoiRequest(Double latitude, Double longitude, Double radius, int numOfResults, boolean freeCharge, boolean openAllDay, boolean preferredPartner, boolean acOnly, String location, String access, String locale) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.freeCharge = freeCharge;
        this.openAllDay = openAllDay;
        this.preferredPartner = preferredPartner;
        this.acOnly = acOnly;
        this.location = location;
        this.access = access;
        this.locale = locale;
        this.radius = radius;
        this.numOfResults = numOfResults;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public int getNumOfResults() {
        return numOfResults;
    }

    public void setNumOfResults(int numOfResults) {
        this.numOfResults = numOfResults;
    }

    public boolean isFreeCharge() {
        return freeCharge;
    }

    public void setFreeCharge(boolean freeCharge) {
        this.freeCharge = freeCharge;
    }

    public boolean isOpenAllDay() {
        return openAllDay;
    }

    public void setOpenAllDay(boolean openAllDay) {
        this.openAllDay = openAllDay;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public boolean isPreferredPartner() {
        return preferredPartner;
    }

    public void setPreferredPartner(boolean preferredPartner) {
        this.preferredPartner = preferredPartner;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isAcOnly() {
        return acOnly;
    }

    public void setAcOnly(boolean acOnly) {
        this.acOnly = acOnly;
    }
}
