/*
 * Models a charging station that Gson fills from JSON and that Android passes between components
 * as a Parcelable, on top of PoiDetails. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and a flag byte comes before each nullable list. Connector numbers
 * are kept as ConnectorCount pairs of available and total for each category. The display methods
 * combine them into AC, DC and overall counts, and the availability methods hide the available
 * part when the enum availability is UNKNOWN or NO_DATA. mergeChargingStation adds another
 * station's counts into this one and then derives the overall totals, and resetConnectors zeroes
 * every count to give the merge its starting values.
 */
package com.torvatec.chargenow.datalayer.rest.model.chargingstation;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvatec.chargenow.datalayer.adapter.ConnectorCount;
import com.torvatec.chargenow.datalayer.rest.enums.PoiAvailability;
import com.torvatec.chargenow.datalayer.rest.enums.PoiConnectorType;
import com.torvatec.chargenow.datalayer.rest.model.poi.Connector;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiDetails;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Identity, and the first part of the parcel layout, come from PoiDetails; equals below compares
 * only its id.
 */
public class ChargingStation extends PoiDetails {

    /**
     * Android calls this to rebuild stations from a parcel, and createFromParcel hands straight to
     * the protected Parcel constructor.
     */
    public static final Parcelable.Creator<ChargingStation> CREATOR = new Parcelable.Creator<ChargingStation>() {
        @Override
        public ChargingStation createFromParcel(Parcel source) {
            return new ChargingStation(source);
        }

        @Override
        public ChargingStation[] newArray(int size) {
            return new ChargingStation[size];
        }
    };

    @SerializedName("access")
    private String access;
    @SerializedName("phone")
    private String phoneNumber;
    @SerializedName("preferred_partner")
    private boolean preferredPartner;
    @SerializedName("operator")
    private String operator;
    @SerializedName("connectors")
    private List<Connector> connectors;
    @SerializedName("free_charge")
    private boolean freeCharge;
    @SerializedName("open24h")
    private boolean isOpenAllDay;
    @SerializedName("payment_methods")
    private List<PaymentMethod> paymentMethods;
    @SerializedName("authentication_methods")
    private List<AuthenticationMethod> authenticationMethods;
    @SerializedName("location_type")
    private String locationType;
    @SerializedName("provider")
    private String provider;
    @SerializedName("notes")
    private String notes;
    @SerializedName("opening_hours")
    private String openingHours;
    /**
     * Both values arrive from JSON, but mergeChargingStation overwrites them with totals derived
     * from the merged AC and DC counts.
     */
    @SerializedName("total_connectors")
    private int totalConnectors;
    @SerializedName("available_connectors")
    private int availableConnectors;
    @SerializedName("website")
    private String websiteUrl;
    @SerializedName("greenE")
    private boolean greenEnergy;

    /**
     * The plain int from JSON is only stored and parcelled here; every availability decision in
     * this class switches on baseAvailabilityValue instead.
     */
    @SerializedName("availability")
    private int availability;

    @SerializedName("tariffs")
    private ArrayList<Tariff> tariffList;

    /**
     * Starts at (0, 0) and is never parcelled. computeACTotal, computeACAvailable and the overall
     * totals read it directly, so it must stay non-null.
     */
    private ConnectorCount baseACCount = new ConnectorCount(0, 0);
    /**
     * Replaced from the parcel by readValue, so it can become null after a round trip if null was
     * written; the display methods guard against that.
     */
    private ConnectorCount baseDCCount = new ConnectorCount(0, 0);

    private ConnectorCount baseHouseholdCount = new ConnectorCount(0, 0);
    private ConnectorCount baseFastChargeCount = new ConnectorCount(0, 0);

    /**
     * The availability methods read this enum. It is parcelled through writeValue, so a null value
     * also survives a round trip.
     */
    private PoiAvailability baseAvailabilityValue;

    private String authenticationMethod;

    /**
     * These per-type counts start null and are not parcelled, so a rebuilt station has them null
     * until resetConnectors or a setter fills them.
     */
    private ConnectorCount baseType1Count;
    private ConnectorCount baseType2Count;
    private ConnectorCount baseType3Count;
    private ConnectorCount baseCHAdeMOCount;
    private ConnectorCount baseComboType1Count;
    private ConnectorCount baseComboType2Count;
    private String paymentMethod;

    /**
     * lastRequest, isCache, hasDBTotalConnectors and noResponseData are not written to the parcel,
     * so they fall back to their defaults after unparcelling.
     */
    private long lastRequest;

    private boolean isCache;

    private boolean isFiltered;
    private boolean hasDBTotalConnectors;
    private boolean qrCode;
    private boolean rfid;

    private boolean noResponseData;

    /**
     * Starts as an empty list, but the parcel constructor can set it to null when the flag byte is
     * 0.
     */
    private List<ChargingStation> aggregatedStations = new ArrayList<>();
    private List<String> aggregatedPoiIds;

    /**
     * Leaves baseAvailabilityValue null, so it must be set before getACAvailability,
     * getDCAvailability or getPoiAvailability is called.
     */
    public ChargingStation() {}

    /**
     * Each read must match writeToParcel in position and type; moving or dropping one shifts every
     * later field. super(in) runs first because super.writeToParcel writes first.
     */
    protected ChargingStation(Parcel in) {
        super(in);
        this.access = in.readString();
        this.phoneNumber = in.readString();
        this.preferredPartner = in.readByte() != 0;
        this.operator = in.readString();
        // A 0x01 flag means a list follows, and 0x00 means the list was null and nothing else was
        // written for it.
        if (in.readByte() == 0x01) {
            connectors = new ArrayList<>();
            in.readList(connectors, Connector.class.getClassLoader());
        } else {
            connectors = null;
        }
        this.freeCharge = in.readByte() != 0;
        this.isOpenAllDay = in.readByte() != 0;
        if (in.readByte() == 0x01) {
            paymentMethods = new ArrayList<>();
            in.readList(paymentMethods, PaymentMethod.class.getClassLoader());
        } else {
            paymentMethods = null;
        }
        if (in.readByte() == 0x01) {
            authenticationMethods = new ArrayList<>();
            in.readList(authenticationMethods, AuthenticationMethod.class.getClassLoader());
        } else {
            authenticationMethods = null;
        }
        this.locationType = in.readString();
        this.provider = in.readString();
        this.notes = in.readString();
        this.openingHours = in.readString();
        this.totalConnectors = in.readInt();
        this.availableConnectors = in.readInt();
        this.websiteUrl = in.readString();
        this.greenEnergy = in.readByte() != 0;
        this.availability = in.readInt();

        // tariffList has no presence flag, so it is always rebuilt as a new list object, never
        // left null.
        tariffList = new ArrayList<>();
        in.readList(tariffList, Tariff.class.getClassLoader());

        // baseACCount is not read here, so it keeps its field initializer of (0, 0).
        this.baseDCCount = (ConnectorCount) in.readValue(ConnectorCount.class.getClassLoader());
        this.baseHouseholdCount = (ConnectorCount) in.readValue(ConnectorCount.class.getClassLoader());

        this.baseFastChargeCount = (ConnectorCount) in.readValue(ConnectorCount.class.getClassLoader());

        this.baseAvailabilityValue = (PoiAvailability)  in.readValue(PoiAvailability.class.getClassLoader());
        this.isFiltered = in.readByte() != 0;
        this.qrCode = in.readByte() != 0;
        this.rfid = in.readByte() != 0;

        if (in.readByte() == 0x01) {
            aggregatedStations = new ArrayList<>();
            in.readList(aggregatedStations, ChargingStation.class.getClassLoader());
        } else {
            aggregatedStations = null;
        }

        if (in.readByte() == 0x01) {
            aggregatedPoiIds = new ArrayList<>();
            in.readList(aggregatedPoiIds, ChargingStation.class.getClassLoader());
        } else {
            aggregatedPoiIds = null;
        }
    }

    public ArrayList<Tariff> getTariffList() {
        return tariffList;
    }

    public void setTariffList(ArrayList<Tariff> tariffList) {
        this.tariffList = tariffList;
    }

    public boolean isQrCode() {
        return qrCode;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    public boolean isRfid() {
        return rfid;
    }

    public void setRfid(boolean rfid) {
        this.rfid = rfid;
    }

    /**
     * The list is created lazily because unparcelling can leave it null. Nothing stops duplicates
     * or this station itself from being added; writeToParcel leaves out the self entry.
     */
    public void aggregateStation(ChargingStation chargingStation) {
        if (aggregatedStations == null) {
            aggregatedStations = new ArrayList<>();
        }
        aggregatedStations.add(chargingStation);
    }

    public List<ChargingStation> getAggregatedStations() {
        return aggregatedStations;
    }

    public void setBaseAvailabilityValue(PoiAvailability baseAvailabilityValue) {
        this.baseAvailabilityValue = baseAvailabilityValue;
    }

    public PoiAvailability getBaseAvailabilityValue() {
        return baseAvailabilityValue;
    }

    public void setTotalConnectors(int totalConnectors) {
        this.totalConnectors = totalConnectors;
    }

    public int getTotalConnectors() {
        return totalConnectors;
    }

    public List<AuthenticationMethod> getAuthenticationMethods() {
        return authenticationMethods;
    }

    public void setAuthenticationMethods(List<AuthenticationMethod> authenticationMethods) {
        this.authenticationMethods = authenticationMethods;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isPreferredPartner() {
        return preferredPartner;
    }

    public void setPreferredPartner(boolean preferredPartner) {
        this.preferredPartner = preferredPartner;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public List<Connector> getConnectors() {
        return connectors;
    }

    public void setConnectors(List<Connector> connectors) {
        this.connectors = connectors;
    }

    public boolean isFreeCharge() {
        return freeCharge;
    }

    public void setFreeCharge(boolean freeCharge) {
        this.freeCharge = freeCharge;
    }

    public boolean isOpenAllDay() {
        return isOpenAllDay;
    }

    public void setOpenAllDay(boolean openAllDay) {
        isOpenAllDay = openAllDay;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours;
    }

    public int getAvailableConnectors() {
        return availableConnectors;
    }

    public void setAvailableConnectors(int availableConnectors) {
        this.availableConnectors = availableConnectors;
    }

    /**
     * Adds one with no upper bound, so the result can exceed totalConnectors.
     */
    public void incAvailableConnectors() {
        this.availableConnectors++;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public boolean isGreenEnergy() {
        return greenEnergy;
    }

    public void setGreenEnergy(boolean greenEnergy) {
        this.greenEnergy = greenEnergy;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.access);
        dest.writeString(this.phoneNumber);
        // Booleans are written as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte((byte) (this.preferredPartner ? 0x01 : 0x00));
        dest.writeString(this.operator);
        if (connectors == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(connectors);
        }
        dest.writeByte((byte) (this.freeCharge ? 0x01 : 0x00));
        dest.writeByte((byte) (this.isOpenAllDay ? 0x01 : 0x00));
        if (paymentMethods == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(paymentMethods);
        }
        if (authenticationMethods == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(authenticationMethods);
        }
        dest.writeString(this.locationType);
        dest.writeString(this.provider);
        dest.writeString(this.notes);
        dest.writeString(this.openingHours);
        dest.writeInt(this.totalConnectors);
        dest.writeInt(this.availableConnectors);
        dest.writeString(this.websiteUrl);
        dest.writeByte((byte) (this.greenEnergy ? 0x01 : 0x00));
        dest.writeInt(this.availability);

        // Written without a flag byte, which is why the constructor reads it unconditionally.
        dest.writeList(tariffList);

        dest.writeValue(baseDCCount);
        dest.writeValue(baseHouseholdCount);
        dest.writeValue(baseFastChargeCount);
        dest.writeValue(baseAvailabilityValue);
        // Plain 1 and 0 here are the same byte values as 0x01 and 0x00 above.
        dest.writeByte((byte) (isFiltered ? 1 : 0));
        dest.writeByte((byte) (qrCode ? 1 : 0));
        dest.writeByte((byte) (rfid ? 1 : 0));

        if (aggregatedStations == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // A station lists itself among its entries once its counts are calculated; writing
            // that entry would write this station again without end, so it is left out.
            List<ChargingStation> entries = new ArrayList<>();
            for (ChargingStation entry : aggregatedStations) {
                // The filter uses reference identity, not equals, so a different object with the
                // same id is still written. Each written entry then writes its own aggregated
                // lists in turn.
                if (entry != this) {
                    entries.add(entry);
                }
            }
            dest.writeList(entries);
        }

        if (aggregatedPoiIds == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(aggregatedPoiIds);
        }
    }

    /**
     * A null count, possible after unparcelling, reads as a fresh (0, 0), so callers of the
     * display methods never see null.
     */
    public ConnectorCount displayDCPlugCount() {
        return baseDCCount != null ? baseDCCount : new ConnectorCount(0, 0);
    }

    /**
     * True only when the total is above zero; a station with DC counts (0, 0) reports no DC plugs.
     */
    public boolean hasDCPlugs() {
        return (displayDCPlugCount().getTotal() > 0);
    }

    public ConnectorCount displayHouseHoldPlugCount() {
        return baseHouseholdCount != null ? baseHouseholdCount : new ConnectorCount(0, 0);
    }

    public boolean hasHouseholdPlugs() {
        return (displayHouseHoldPlugCount().getTotal() > 0);
    }

    public ConnectorCount displayFastchargePlugCount() {
        return baseFastChargeCount != null ? baseFastChargeCount : new ConnectorCount(0, 0);
    }

    public boolean hasFastChargePlugs() {
        return (displayFastchargePlugCount().getTotal() > 0);
    }

    /**
     * AC presence is judged only from household and fast charge counts; baseACCount is not
     * consulted.
     */
    public boolean hasACPlugs() {
        return hasHouseholdPlugs() || hasFastChargePlugs();
    }

    /**
     * baseAvailabilityValue must be non-null here, since switching on a null enum throws
     * NullPointerException. It is null on a station built with the no-arg constructor until it is
     * set. UNKNOWN and NO_DATA turn the available part into -1 while the total is kept. The counts
     * used are displayACCount.
     */
    public ConnectorCount getACAvailability() {
        int available = displayACCount().getAvailable();
        switch (baseAvailabilityValue) {
            case UNKNOWN:
            case NO_DATA:
                available = -1;
                break;
            default:
                break;
        }
        return new ConnectorCount(available, displayACCount().getTotal());
    }

    /**
     * Same rule as the AC version. For example, DC counts (3, 5) under NO_DATA give (-1, 5), and
     * under any other non-null value give (3, 5).
     */
    public ConnectorCount getDCAvailability() {
        int available = displayDCPlugCount().getAvailable();
        switch (baseAvailabilityValue) {
            case UNKNOWN:
            case NO_DATA:
                available = -1;
                break;
            default:
                break;
        }
        return new ConnectorCount(available, displayDCPlugCount().getTotal());
    }

    /**
     * Works like the AC and DC versions but on the combined count from displayPoiCount, so the
     * enum must be non-null here too.
     */
    public ConnectorCount getPoiAvailability() {
        int available = displayPoiCount().getAvailable();
        switch (baseAvailabilityValue) {
            case UNKNOWN:
            case NO_DATA:
                available = -1;
                break;
            default:
                break;
        }
        return new ConnectorCount(available, displayPoiCount().getTotal());
    }

    /**
     * Example: household (1, 2), fast charge (2, 3) and DC (1, 1). Both AC kinds exist, so the AC
     * part is (2, 3), the household pair is dropped, and the result is the sum of (2, 3) and (1,
     * 1).
     */
    public ConnectorCount displayPoiCount() {
        return displayACCount().sum(displayDCPlugCount());
    }

    /***
     *  AC count for display: the fast charge count if both fast charge and household plugs exist,
     *  otherwise the sum of household and fast charge counts.
     * @return
     */
    public ConnectorCount displayACCount() {

        // Example: household (1, 2) and fast charge (0, 0). hasFastChargePlugs is false, so the
        // second branch sums (1, 2) with (0, 0).
        return hasFastChargePlugs() && hasHouseholdPlugs() ?
                displayFastchargePlugCount() : displayHouseHoldPlugCount().sum(displayFastchargePlugCount());

    }

    public void setBaseDCCount (ConnectorCount baseDCCount) {
        this.baseDCCount = baseDCCount;
    }

    public ConnectorCount getBaseDCCount() {
        return baseDCCount;
    }

    public ConnectorCount getBaseACCount() {
        return baseACCount;
    }

    public void setBaseACCount(ConnectorCount baseACCount) {
        this.baseACCount = baseACCount;
    }

    public ConnectorCount getBaseHouseholdCount() {
        return baseHouseholdCount;
    }

    public void setBaseHouseholdCount (ConnectorCount baseHouseholdCount) {
        this.baseHouseholdCount = baseHouseholdCount;
    }

    public ConnectorCount getBaseFastChargeCount() {
        return baseFastChargeCount;
    }

    public void setBaseFastChargeCount (ConnectorCount baseFastChargeCount) {
        this.baseFastChargeCount = baseFastChargeCount;
    }

    /**
     * Unlike getDCAvailability, this masks only UNKNOWN: under NO_DATA the raw available number is
     * still shown.
     */
    public String getDcAvailabilityString() {
        return getAvailabilityString(displayDCPlugCount().getAvailable());
    }

    public String getAcAvailabilityString() {
        return getAvailabilityString(displayACCount().getAvailable());
    }

    /**
     * Compares with ==, so a null baseAvailabilityValue just yields the number instead of
     * throwing. Example: 4 becomes "4", or "-" when the value is UNKNOWN.
     */
    private String getAvailabilityString(int stationCount) {
        String availableString = Integer.toString(stationCount);
        if(baseAvailabilityValue == PoiAvailability.UNKNOWN) {
            availableString = "-";
        }
        return availableString;
    }

    /**
     * Adds no station fields; the text comes entirely from PoiDetails.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    public boolean isFiltered() {
        return isFiltered;
    }

    public void setFiltered(boolean filtered) {
        isFiltered = filtered;
    }

    /**
     * Returns the type of the first connector, in list order, whose type maps to TYP1, TYP2 or
     * TYP3, or null if there is none. connectors must be non-null, since a for-each over null
     * throws NullPointerException.
     */
    public PoiConnectorType getFastChargePlugType() {
        for (Connector connector : connectors) {
            switch (PoiConnectorType.getEnum(connector.getType())) {
                case TYP1:
                case TYP2:
                case TYP3:
                    return PoiConnectorType.getEnum(connector.getType());
                case CHADEMO:
                case COMBOTYP1:
                case COMBOTYP2:
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Mirror of getFastChargePlugType for CHADEMO, COMBOTYP1 and COMBOTYP2, with the same non-null
     * requirement on connectors.
     */
    public PoiConnectorType getDCPlugType() {
        for (Connector connector : connectors) {
            switch (PoiConnectorType.getEnum(connector.getType())) {
                case CHADEMO:
                case COMBOTYP1:
                case COMBOTYP2:
                    return PoiConnectorType.getEnum(connector.getType());
                case TYP1:
                case TYP2:
                case TYP3:
                default:
                    break;
            }
        }
        return null;
    }

    public ConnectorCount getBaseType1Count() {
        return baseType1Count;
    }

    public void setBaseType1Count(ConnectorCount baseType1Count) {
        this.baseType1Count = baseType1Count;
    }

    public ConnectorCount getBaseType2Count() {
        return baseType2Count;
    }

    public ConnectorCount getBaseType3Count() {
        return baseType3Count;
    }

    public void setBaseType2Count(ConnectorCount baseType2Count) {
        this.baseType2Count = baseType2Count;
    }

    public void setBaseType3Count(ConnectorCount baseType3Count) {
        this.baseType3Count = baseType3Count;
    }

    public ConnectorCount getBaseCHAdeMOCount() {
        return baseCHAdeMOCount;
    }

    public void setBaseCHAdeMOCount(ConnectorCount baseCHAdeMOCount) {
        this.baseCHAdeMOCount = baseCHAdeMOCount;
    }

    public ConnectorCount getBaseComboType1Count() {
        return baseComboType1Count;
    }

    public void setBaseComboType1Count(ConnectorCount baseComboType1Count) {
        this.baseComboType1Count = baseComboType1Count;
    }

    public ConnectorCount getBaseComboType2Count() {
        return baseComboType2Count;
    }

    public void setBaseComboType2Count(ConnectorCount baseComboType2Count) {
        this.baseComboType2Count = baseComboType2Count;
    }

    public String getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public List<String> getAggregatedPoiIds() {
        return aggregatedPoiIds;
    }

    public void setAggregatedPoiIds(List<String> aggregatedPoiIds) {
        this.aggregatedPoiIds = aggregatedPoiIds;
    }

    /**
     * Folds another station into this one. Counts are added, while availability, connectors and
     * tariffs are replaced. Both stations need non-null household, fast charge, DC and per-type
     * counts, or computeNewCount throws.
     */
    public void mergeChargingStation (ChargingStation newStation) {
        // Replaced rather than combined, so after several merges the last merged station's value
        // wins.
        setBaseAvailabilityValue(newStation.getBaseAvailabilityValue());

        // Each pair is added part by part. Example: this station's household (1, 2) plus the new
        // station's (0, 3) gives (1, 5).
        setBaseHouseholdCount(computeNewCount(getBaseHouseholdCount(), newStation.getBaseHouseholdCount()));
        setBaseCHAdeMOCount(computeNewCount(getBaseCHAdeMOCount(), newStation.getBaseCHAdeMOCount()));
        setBaseComboType1Count(computeNewCount(getBaseComboType1Count(), newStation.getBaseComboType1Count()));
        setBaseComboType2Count(computeNewCount(getBaseComboType2Count(), newStation.getBaseComboType2Count()));
        setBaseType1Count(computeNewCount(getBaseType1Count(), newStation.getBaseType1Count()));
        setBaseType2Count(computeNewCount(getBaseType2Count(), newStation.getBaseType2Count()));
        setBaseType3Count(computeNewCount(getBaseType3Count(), newStation.getBaseType3Count()));
        setBaseFastChargeCount(computeNewCount(getBaseFastChargeCount(), newStation.getBaseFastChargeCount()));
        setBaseDCCount(computeNewCount(getBaseDCCount(), newStation.getBaseDCCount()));
        // A station that never had baseACCount set contributes its initial (0, 0) here.
        setBaseACCount(computeNewCount(getBaseACCount(), newStation.getBaseACCount()));

        // Stores the new station's list object itself, not a copy, so both stations then share one
        // connector list.
        setConnectors(newStation.getConnectors());
        // Must run after the count merges above, since it reads the merged AC and DC counts.
        setAvailableConnectors(computeOverAllAvailable());
        // Total is the merged AC total plus the merged DC total; household and fast charge counts
        // do not enter it directly.
        setTotalConnectors(computeOverAllTotalConnectors());
        setTariffList(newStation.getTariffList());

        // The id checks ignore case, and the flags are only ever turned on: a later merge without
        // RFID leaves rfid true, and resetConnectors does not clear them either.
        if (newStation.getAuthenticationMethods() != null) {
            for (AuthenticationMethod auth : newStation.getAuthenticationMethods()) {
                if (auth.getId().equalsIgnoreCase("RFID")) {
                    setRfid(true);
                }
                if (auth.getId().equalsIgnoreCase("QRCODE")) {
                    setQrCode(true);
                }
            }
        }
    }

    public int computeACTotal() {
        return getBaseACCount().getTotal();
    }

    public int computeDCTotal() {
        return getBaseDCCount().getTotal();
    }

    public int computeACAvailable() {
        return getBaseACCount().getAvailable();
    }

    public int computeDCAvailable() {
        return getBaseDCCount().getAvailable();
    }

    /**
     * Example: AC available 2 and DC 1 give 3. AC 0 and DC 0 give -1, and so does any sum when the
     * value is UNKNOWN. NO_DATA is not masked here.
     */
    public int computeOverAllAvailable() {
        int result = computeACAvailable() + computeDCAvailable();
        if (result < 1 || getBaseAvailabilityValue() == PoiAvailability.UNKNOWN) {
            result = -1;
        }
        return result;
    }

    /**
     * Not masked by availability. Example: AC (1, 4) and DC (0, 2) give 6.
     */
    public int computeOverAllTotalConnectors() {
        return getBaseACCount().getTotal() + getBaseDCCount().getTotal();
    }

    /**
     * Both arguments must be non-null. A new instance is always returned, so the shared zero
     * instance set by resetConnectors is never changed by a merge.
     */
    private ConnectorCount computeNewCount(ConnectorCount source, ConnectorCount newCount) {
        return new ConnectorCount(source.getAvailable() + newCount.getAvailable(), source.getTotal() + newCount.getTotal());
    }

    /**
     * Every count below receives the same (0, 0) instance. Afterwards, all counts used by
     * mergeChargingStation are non-null.
     */
    public void resetConnectors() {
        ConnectorCount defaultCount = new ConnectorCount(0,0);
        setBaseHouseholdCount(defaultCount);
        setBaseCHAdeMOCount(defaultCount);
        setBaseComboType1Count(defaultCount);
        setBaseComboType2Count(defaultCount);
        setBaseType1Count(defaultCount);
        setBaseType2Count(defaultCount);
        setBaseType3Count(defaultCount);
        setBaseFastChargeCount(defaultCount);
        setBaseDCCount(defaultCount);
        setBaseACCount(defaultCount);
        // Only counts and totals are reset; availability, connectors, tariffs and the rfid and
        // qrCode flags keep their values.
        setTotalConnectors(0);
        setAvailableConnectors(0);
    }

    public boolean isHasDBTotalConnectors() {
        return hasDBTotalConnectors;
    }

    public void setHasDBTotalConnectors(boolean hasDBTotalConnectors) {
        this.hasDBTotalConnectors = hasDBTotalConnectors;
    }

    /**
     * Two stations with the same id are equal whatever their counts, so List.contains and indexOf
     * match by id. getId() must be non-null on this station.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ChargingStation &&
                getId().equals(((ChargingStation) obj).getId());
    }

    public long getLastRequest() {
        return lastRequest;
    }

    public void setLastRequest(long lastRequest) {
        this.lastRequest = lastRequest;
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean cache) {
        isCache = cache;
    }

    public boolean isNoResponseData() {
        return noResponseData;
    }

    public void setNoResponseData(boolean noResponseData) {
        this.noResponseData = noResponseData;
    }

    /**
     * One payment_methods entry from JSON. It is Serializable so that writeList can store it
     * inside the parcel.
     */
    public class PaymentMethod implements Serializable {
        @SerializedName("payment_method")
        private String paymentMethod;

        public String getPaymentMethod() { return paymentMethod; }
        public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod;
        }
    }

    /**
     * One authentication_methods entry; mergeChargingStation compares its id, ignoring case, with
     * RFID and QRCODE to set the matching flags.
     */
    public class AuthenticationMethod implements Serializable {
        @SerializedName("id")
        private String id;
        @SerializedName("label")
        private String label;
        public String getId() { return id;
        }
        public void setId(String id) { this.id = id;
        }
        public String getLabel() { return label;
        }
        public void setLabel(String label) { this.label = label;
        }
    }
}
