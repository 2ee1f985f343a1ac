/*
 * Holds the street, city and country code that Gson reads from a charging record, and lets Android
 * parcels carry them. writeToParcel writes the three strings and the Parcel constructor reads them
 * back, and both must use the same order.
 */
package com.torvatec.chargenow.datalayer.rest.model.cdr;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Where a charge took place.
 */
public class StationPlace implements Parcelable {

    /**
     * Android calls this creator to rebuild a StationPlace from a parcel, using the protected
     * Parcel constructor.
     */
    public static final Creator<StationPlace> CREATOR = new Creator<StationPlace>() {
        @Override
        public StationPlace createFromParcel(Parcel source) {
            return new StationPlace(source);
        }

        @Override
        public StationPlace[] newArray(int size) {
            return new StationPlace[size];
        }
    };

    @SerializedName("street")
    private String street;
    @SerializedName("city")
    private String city;
    @SerializedName("country_code")
    private String countryCode;

    public StationPlace() {
    }

    /**
     * The reads must follow writeToParcel's order (street, city, country code), because parcels
     * store values by position and not by name.
     */
    protected StationPlace(Parcel in) {
        this.street = in.readString();
        this.city = in.readString();
        this.countryCode = in.readString();
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must be read at the same place in the Parcel constructor, or every
     * value after it shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.street);
        dest.writeString(this.city);
        dest.writeString(this.countryCode);
    }
}
