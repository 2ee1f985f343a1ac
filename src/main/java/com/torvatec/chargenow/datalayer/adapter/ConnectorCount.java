/*
 * Holds an available and total pair of connector counts; the adapter in this package keeps one per
 * plug category and stores them on stations. The add overloads grow this object in place from
 * another count, a station or a connector, while sum leaves both operands unchanged and returns a
 * new pair. It is Parcelable, written and read as two ints.
 */
package com.torvatec.chargenow.datalayer.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.rest.model.poi.Connector;

public class ConnectorCount implements Parcelable {

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Package-private so the adapter can update them directly, e.g. baseDCCount.total += 1.
     */
    int available;
    int total;

    public ConnectorCount(final int available, final int total) {
        this.available = available;
        this.total = total;
    }

    public void add(final ConnectorCount tuple) {
        this.available += tuple.available;
        this.total += tuple.total;
    }

    /**
     * Takes both numbers from the station's available and total connector counts.
     */
    public void add(final ChargingStation chargingStation) {
        this.available += chargingStation.getAvailableConnectors();
        this.total += chargingStation.getTotalConnectors();
    }


    public ConnectorCount sum(final ConnectorCount connectorCount) {
        return new ConnectorCount(available + connectorCount.available, total + connectorCount.total);
    }

    public void add(final Connector connector) {
        this.available += connector.getAvailableCount();
        this.total += connector.getTotalCount();
    }

    /**
     * Must read in writeToParcel's order, available before total, or the two values swap.
     */
    protected ConnectorCount(Parcel in) {
        available = in.readInt();
        total = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(available);
        dest.writeInt(total);
    }

    public static final Creator<ConnectorCount> CREATOR = new Creator<ConnectorCount>() {
        @Override
        public ConnectorCount createFromParcel(Parcel in) {
            return new ConnectorCount(in);
        }

        @Override
        public ConnectorCount[] newArray(int size) {
            return new ConnectorCount[size];
        }
    };
}
