/*
 * Names the connector kinds, groups them into DC, AC and fast-charge lists, and routes
 * per-connector counts into the matching counter of a ChargingStationsAdapter. add and count
 * choose the same adapter getter for each constant, so counts added through add are what count
 * later returns. addAvailability is a shortcut that builds a ConnectorCount and goes through add.
 */
package com.torvatec.chargenow.datalayer.rest.enums;

import com.torvatec.chargenow.datalayer.adapter.ChargingStationsAdapter;
import com.torvatec.chargenow.datalayer.adapter.ConnectorCount;

import java.util.ArrayList;

public enum PoiConnectorType {
    HOUSEHOLD("HOUSEHOLD"),
    TYP1("TYP1"),
    TYP2("TYP2"),
    TYP3("TYP3"),
    CHADEMO("CHADEMO"),
    COMBOTYP1("COMBOTYP1"),
    COMBOTYP2("COMBOTYP2");


    private final String mConnectorType;

    PoiConnectorType(String connectorType) {
        mConnectorType = connectorType;
    }

    @Override
    public String toString() {
        return mConnectorType;
    }

    /**
     * Matching is case-insensitive, and any unmatched text falls back to COMBOTYP2 instead of
     * null, so callers never get null here. A null argument throws NullPointerException.
     */
    public static PoiConnectorType getEnum(String connectorType) {
        for (PoiConnectorType value : PoiConnectorType.values()) {
            if (connectorType.equalsIgnoreCase(value.toString())) {
                return value;
            }
        }
        return COMBOTYP2;
    }

    /**
     * Each call builds a new list as an anonymous ArrayList subclass filled by an instance
     * initializer, so callers may modify the result without affecting later calls.
     */
    public static ArrayList<PoiConnectorType> allDCTypes() {
        return new ArrayList<PoiConnectorType>() {{
            add(CHADEMO);
            add(COMBOTYP1);
            add(COMBOTYP2);
        }};
    }

    public static ArrayList<PoiConnectorType> allACTypes() {
        return new ArrayList<PoiConnectorType>() {{
            add(TYP1);
            add(TYP2);
            add(TYP3);
            add(HOUSEHOLD);
        }};
    }

    /**
     * Holds TYP1, TYP2 and TYP3 only; HOUSEHOLD and the DC types are not included.
     */
    public static ArrayList<PoiConnectorType> allFastchargeTypes() {
        return new ArrayList<PoiConnectorType>() {{
            add(TYP1);
            add(TYP2);
            add(TYP3);
        }};
    }

    /**
     * Returns the single HOUSEHOLD constant, not a list like the other grouping methods.
     */
    public static PoiConnectorType allHouseholdTypes() {
        return HOUSEHOLD;
    }

    /**
     * Looks up this type's counter on the adapter and calls its add with connectorCount, so the
     * adapter's stored counter is changed in place.
     */
    public void add(ConnectorCount connectorCount, ChargingStationsAdapter chargingStationsAdapter) {
        switch (this) {
            case HOUSEHOLD:
                chargingStationsAdapter.getBaseHouseholdCount().add(connectorCount);
                break;
            case TYP1:
                chargingStationsAdapter.getBaseType1Count().add(connectorCount);
                break;
            case TYP2:
                chargingStationsAdapter.getBaseType2Count().add(connectorCount);
                break;
            case TYP3:
                chargingStationsAdapter.getBaseType3Count().add(connectorCount);
                break;
            case CHADEMO:
                chargingStationsAdapter.getBaseCHAdeMOCount().add(connectorCount);
                break;
            case COMBOTYP1:
                chargingStationsAdapter.getBaseComboType1Count().add(connectorCount);
                break;
            case COMBOTYP2:
                chargingStationsAdapter.getBaseComboType2Count().add(connectorCount);
                break;
        }
    }

    /**
     * Hands back whatever the adapter's getter returns for this type, which is the same counter
     * that add writes to.
     */
    public ConnectorCount count(ChargingStationsAdapter chargingStationsAdapter) {
        switch (this) {
            case HOUSEHOLD:
                return chargingStationsAdapter.getBaseHouseholdCount();
            case TYP1:
                return chargingStationsAdapter.getBaseType1Count();
            case TYP2:
                return chargingStationsAdapter.getBaseType2Count();
            case TYP3:
                return chargingStationsAdapter.getBaseType3Count();
            case CHADEMO:
                return chargingStationsAdapter.getBaseCHAdeMOCount();
            case COMBOTYP1:
                return chargingStationsAdapter.getBaseComboType1Count();
            case COMBOTYP2:
                return chargingStationsAdapter.getBaseComboType2Count();
        }
        // Reached by none of the current constants; Java needs it because the switch has no
        // default.
        return new ConnectorCount(0, 0);
    }

    /**
     * Wraps availability as the first ConnectorCount argument with 0 as the second, then
     * accumulates it through add.
     */
    public void addAvailability(int availability, ChargingStationsAdapter chargingStationsAdapter) {
        ConnectorCount connectorCount = new ConnectorCount(availability, 0);
        this.add(connectorCount, chargingStationsAdapter);
    }


}
