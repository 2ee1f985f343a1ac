/*
 * Holds one plug type of a station with its total and available counts, read by Gson from "type",
 * "total_count" and "available_count". It can also travel in an Android parcel as one string and
 * two ints, which the Parcel constructor reads back in the order writeToParcel writes them.
 */
package com.torvatec.chargenow.datalayer.rest.model.poi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One plug type of a station (a PoiConnectorType name such as "TYP2"), with the plug counts some
 * providers report.
 */
public class Connector implements Parcelable {

    public static final Parcelable.Creator<Connector> CREATOR = new Parcelable.Creator<Connector>() {
        @Override
        public Connector createFromParcel(Parcel source) {
            return new Connector(source);
        }

        @Override
        public Connector[] newArray(int size) {
            return new Connector[size];
        }
    };

    @SerializedName("type")
    private String type;
    @SerializedName("total_count")
    private int totalCount;
    @SerializedName("available_count")
    private int availableCount;

    /**
     * Both counts start at 0 here. Only the total can be changed later, through setTotalCount.
     */
    public Connector(String type) {
        this.type = type;
    }

    /**
     * Reads type, total count and then available count, which is the same order writeToParcel
     * uses.
     */
    protected Connector(Parcel in) {
        this.type = in.readString();
        this.totalCount = in.readInt();
        this.availableCount = in.readInt();
    }

    public String getType() {
        return type;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getAvailableCount() {
        return availableCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must also be read at the same place in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeInt(this.totalCount);
        dest.writeInt(this.availableCount);
    }
}
