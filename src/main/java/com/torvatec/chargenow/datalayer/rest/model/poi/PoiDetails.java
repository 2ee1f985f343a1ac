/*
 * Holds a place that Gson fills from "poi_id", the name, the address keys, "lat" and "lon", or
 * that callers build through the setters, for example from a bare position. getLocation and
 * getFormattedAddress build display and request strings from the stored fields. The object can
 * travel in an Android parcel as seven strings and then two doubles, and writeToParcel and the
 * Parcel constructor must keep that order in step. State and country travel in the parcel but are
 * not used by either string method.
 */
package com.torvatec.chargenow.datalayer.rest.model.poi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A place: a station's id, name and address, or just a position such as the user's location.
 */
public class PoiDetails implements Parcelable {

    /**
     * Android calls this creator to rebuild a PoiDetails from a parcel.
     */
    public static final Parcelable.Creator<PoiDetails> CREATOR = new Parcelable.Creator<PoiDetails>() {
        @Override
        public PoiDetails createFromParcel(Parcel source) {
            return new PoiDetails(source);
        }

        @Override
        public PoiDetails[] newArray(int size) {
            return new PoiDetails[size];
        }
    };

    @SerializedName("poi_id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("street")
    private String street;
    @SerializedName("postal_code")
    private String postalCode;
    @SerializedName("city")
    private String city;
    @SerializedName("state")
    private String state;
    @SerializedName("country")
    private String country;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    /**
     * Used by Gson and by callers that set only some fields, such as latitude and longitude for a
     * bare position.
     */
    public PoiDetails() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected PoiDetails(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.street = in.readString();
        this.postalCode = in.readString();
        this.city = in.readString();
        this.state = in.readString();
        this.country = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * "latitude,longitude", e.g. "48.1,11.5".
     */
    public String getLocation() {
        // The doubles are printed with Java's default number formatting and are not rounded, so
        // every stored digit appears. This is the same "latitude,longitude" form that
        // DirectionsRequest and getRoute take.
        return latitude + "," + longitude;
    }

    /**
     * Street, then postal code and city, e.g. "Leopoldstraße 184, 80804 München". Missing parts
     * are left out.
     */
    public String getFormattedAddress() {
        // Postal code and city are first joined with a space, and that group then follows the
        // street after a comma. For example, a null postal code, city "München" and an empty
        // street give cityParts ["München"] and parts ["München"], so the result is "München". If
        // all three are missing, the inner join is "", which addIfPresent drops, so the result is
        // "".
        List<String> cityParts = new ArrayList<>();
        addIfPresent(cityParts, postalCode);
        addIfPresent(cityParts, city);
        List<String> parts = new ArrayList<>();
        addIfPresent(parts, street);
        addIfPresent(parts, TextUtils.join(" ", cityParts));
        return TextUtils.join(", ", parts);
    }

    /**
     * TextUtils.isEmpty treats null and "" as missing, while a string of only spaces still counts
     * as present.
     */
    private static void addIfPresent(List<String> parts, String part) {
        if (!TextUtils.isEmpty(part)) {
            parts.add(part);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here (seven strings, then latitude and longitude) must match the Parcel
     * constructor exactly, because parcels store values by position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.street);
        dest.writeString(this.postalCode);
        dest.writeString(this.city);
        dest.writeString(this.state);
        dest.writeString(this.country);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }
}
