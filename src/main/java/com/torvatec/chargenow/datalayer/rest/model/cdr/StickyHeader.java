/*
 * Parcelable pair of a month string and an int position, passed between Android components.
 * writeToParcel writes month first and position second, and the Parcel constructor reads them back
 * in that same order, which the two must keep.
 */
package com.torvatec.chargenow.datalayer.rest.model.cdr;

import android.os.Parcel;
import android.os.Parcelable;

public class StickyHeader implements Parcelable {
    private String month;
    private int position;

    public StickyHeader(String month, int position) {
        this.month = month;
        this.position = position;
    }

    public String getMonth() {
        return month;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The empty constructor leaves month null and position 0.
     */
    public StickyHeader() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.month);
        dest.writeInt(this.position);
    }

    /**
     * Reads must follow the writes: month first, then position.
     */
    protected StickyHeader(Parcel in) {
        this.month = in.readString();
        this.position = in.readInt();
    }

    /**
     * Android finds this static CREATOR by name when it rebuilds headers from a Parcel.
     */
    public static final Creator<StickyHeader> CREATOR = new Creator<StickyHeader>() {
        @Override
        public StickyHeader createFromParcel(Parcel source) {
            return new StickyHeader(source);
        }

        @Override
        public StickyHeader[] newArray(int size) {
            return new StickyHeader[size];
        }
    };
}
