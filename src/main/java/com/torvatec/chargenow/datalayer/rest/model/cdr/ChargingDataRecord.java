/*
 * Charging record that Gson fills from JSON and that Android can pass between components as a
 * Parcelable. The type field marks a row as header or data; it is not written by the JSON mapping
 * shown, so it keeps its TYPE_DATA default unless set. writeToParcel and the Parcel constructor
 * must read and write fields in the same order, and CREATOR rebuilds records from a Parcel.
 */
package com.torvatec.chargenow.datalayer.rest.model.cdr;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChargingDataRecord implements Parcelable {
    /**
     * Row kinds for type; a record set to TYPE_HEADER carries no charging data of its own.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_DATA = 1;

    /**
     * Defaults to TYPE_DATA so records built from JSON or with new count as data rows. This
     * initializer only runs when a constructor runs.
     */
    private int type = TYPE_DATA;

    @SerializedName("cdr_id")
    private String id;
    @SerializedName("identification")
    private String identification;
    @SerializedName("session_start")
    private String sessionStart;
    /**
     * Numeric fields missing from the JSON stay 0.0, because primitives cannot be null.
     */
    @SerializedName("consumed_energy")
    private double consumedEnergy;
    @SerializedName("price")
    private double price;
    @SerializedName("vat")
    private double vat;
    @SerializedName("vat_amount")
    private double vatAmount;
    @SerializedName("partner_product_id")
    private String partnerProductId;
    @SerializedName("evse_id")
    private String evseId;
    @SerializedName("session_end")
    private String sessionEnd;
    @SerializedName("station_place")
    private StationPlace stationPlace;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("invoice_id")
    private String invoiceId;

    /**
     * Gson calls this no-argument constructor when it deserializes. Without it, Gson can create
     * the object without running field initializers, so type would be 0, which is TYPE_HEADER.
     */
    public ChargingDataRecord() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getSessionStart() {
        return sessionStart;
    }

    public void setSessionStart(String sessionStart) {
        this.sessionStart = sessionStart;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getVat() {
        return vat;
    }

    public void setVat(double vat) {
        this.vat = vat;
    }

    public double getVatAmount() {
        return vatAmount;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

    public double getConsumedEnergy() {
        return consumedEnergy;
    }

    public void setConsumedEnergy(double consumedEnergy) {
        this.consumedEnergy = consumedEnergy;
    }

    public String getPartnerProductId() {
        return partnerProductId;
    }

    public void setPartnerProductId(String partnerProductId) {
        this.partnerProductId = partnerProductId;
    }

    public String getEvseId() {
        return evseId;
    }

    public void setEvseId(String evseId) {
        this.evseId = evseId;
    }

    public String getSessionEnd() {
        return sessionEnd;
    }

    public void setSessionEnd(String sessionEnd) {
        this.sessionEnd = sessionEnd;
    }

    public StationPlace getStationPlace() {
        return stationPlace;
    }

    public void setStationPlace(StationPlace stationPlace) {
        this.stationPlace = stationPlace;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    @Override
    public int describeContents() {
        // 0 tells Android the Parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here must match the order of reads in the Parcel constructor
        // exactly. Strings may be null, and readString gives null back.
        dest.writeString(this.id);
        dest.writeString(this.identification);
        dest.writeString(this.sessionStart);
        dest.writeDouble(this.consumedEnergy);
        dest.writeDouble(this.price);
        dest.writeDouble(this.vat);
        dest.writeDouble(this.vatAmount);
        dest.writeString(this.partnerProductId);
        dest.writeString(this.evseId);
        dest.writeString(this.sessionEnd);
        // writeValue stores a type tag together with the object and also handles null, so
        // readValue below can rebuild it.
        dest.writeValue(this.stationPlace);
        dest.writeString(this.sessionId);
        dest.writeString(this.invoiceId);
        // type is written last, so the constructor must also read it last. If the order differed,
        // every value after the mismatch would be read into the wrong field.
        dest.writeInt(this.type);
    }

    protected ChargingDataRecord(Parcel in) {
        this.id = in.readString();
        this.identification = in.readString();
        this.sessionStart = in.readString();
        this.consumedEnergy = in.readDouble();
        this.price = in.readDouble();
        this.vat = in.readDouble();
        this.vatAmount = in.readDouble();
        this.partnerProductId = in.readString();
        this.evseId = in.readString();
        this.sessionEnd = in.readString();
        // The StationPlace class loader is passed so that readValue can find the class when it
        // rebuilds the object.
        this.stationPlace = (StationPlace) in.readValue(StationPlace.class.getClassLoader());
        this.sessionId = in.readString();
        this.invoiceId = in.readString();
        this.type = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel records. newArray supplies
     * typed arrays for lists that are parcelled as a whole.
     */
    public static final Creator<ChargingDataRecord> CREATOR = new Creator<ChargingDataRecord>() {
        @Override
        public ChargingDataRecord createFromParcel(Parcel source) {
            return new ChargingDataRecord(source);
        }

        @Override
        public ChargingDataRecord[] newArray(int size) {
            return new ChargingDataRecord[size];
        }
    };
}
