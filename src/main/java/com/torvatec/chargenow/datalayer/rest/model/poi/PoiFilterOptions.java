/*
 * Holds a boolean array of POI filter switches, indexed by PoiFilterType ordinals, and tests
 * charging stations against them. isFiltered reports whether any switch is on. hasFeaturesEnable
 * decides whether one ChargingStation passes the active switches. toString prints each switch next
 * to its PoiFilterType. getPoiRequest builds a preferred-partner request and does not read the
 * switches.
 */
package com.torvatec.chargenow.datalayer.rest.model.poi;

import com.torvatec.chargenow.datalayer.rest.enums.PoiConnectorType;
import com.torvatec.chargenow.datalayer.rest.enums.PoiFilterType;
import com.torvatec.chargenow.datalayer.rest.enums.PoiLocation;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;

import java.util.HashMap;

public class PoiFilterOptions {

    /**
     * Eleven entries whose order must match the PoiFilterType ordinals, because every lookup here
     * indexes by ordinal. The no-arg constructor stores this same static array, so writing into
     * the array returned by getActiveFilterSwitches on a default instance changes the default for
     * all such instances.
     */
    public final static boolean[] DEFAULT_ACTIVE_FILTER_OPTIONS =
            new boolean[]{
                false, //CCS
                false, //CHADEMO
                false, //HOUSEHOLD
                false, //TYPE1
                false, //TYPE2
                false, //TYPE3
                false, //RFID
                false, //QR
                false, //FREE OF CHARGE
                false, //INDOOR
                false  //OPEN24HOURS
            };

    /**
     * These connector names become the keys of the plug criteria map in hasFeaturesEnable.
     */
    public static final String CRITERIA_KEY_CCS_PLUG = PoiConnectorType.COMBOTYP2.toString();
    public static final String CRITERIA_KEY_CHADEMO_PLUG = PoiConnectorType.CHADEMO.toString();
    public static final String CRITERIA_KEY_HOUSEHOLD_PLUG = PoiConnectorType.HOUSEHOLD.toString();
    public static final String CRITERIA_KEY_TYPE_1_PLUG = PoiConnectorType.TYP1.toString();
    public static final String CRITERIA_KEY_TYPE_2_PLUG = PoiConnectorType.TYP2.toString();
    public static final String CRITERIA_KEY_TYPE_3_PLUG = PoiConnectorType.TYP3.toString();

    private boolean[] activeFilterSwitches;

    /**
     * The caller's array is stored as is, not copied. It must be long enough for every ordinal
     * that isFiltered reads, or that method throws ArrayIndexOutOfBoundsException.
     */
    public PoiFilterOptions(boolean[] activeFilterSwitches) {
        this.activeFilterSwitches = activeFilterSwitches;
    }

    public PoiFilterOptions() {
        this.activeFilterSwitches = DEFAULT_ACTIVE_FILTER_OPTIONS;
    }

    public boolean[] getActiveFilterSwitches() {
        return activeFilterSwitches;
    }

    @Override
    public String toString() {
        // Starts with a newline and adds one "type = value" line per switch, pairing index i with
        // PoiFilterType.values()[i]. A null array yields just "\n". An array longer than the enum
        // throws.
        String filter = "\n";
        if (activeFilterSwitches != null) {

            for (int i = 0; i < activeFilterSwitches.length; i++) {
                filter = filter + PoiFilterType.values()[i].toString() + " = " + activeFilterSwitches[i] + "\n";
            }
        }
        
        return filter;
    }

    /**
     * Creates a POI request restricted to preferred partners
     * @return PoiRequest
     */
    public PoiRequest getPoiRequest() {
        // Besides the preferred-partner flag, the request carries only the default radius and
        // result count set by the PoiRequest no-arg constructor.
        PoiRequest poiRequest = new PoiRequest();
        poiRequest.setPreferredPartner(true);
        return poiRequest;
    }

    /**
     * True as soon as any of the eleven switches is set. A null array throws.
     */
    public boolean isFiltered() {
        return activeFilterSwitches[PoiFilterType.CCS.ordinal()] ||
                activeFilterSwitches[PoiFilterType.CHADEMO.ordinal()] ||
                activeFilterSwitches[PoiFilterType.HOUSEHOLD.ordinal()] ||
                activeFilterSwitches[PoiFilterType.TYPE_1.ordinal()] ||
                activeFilterSwitches[PoiFilterType.TYPE_2.ordinal()] ||
                activeFilterSwitches[PoiFilterType.TYPE_3.ordinal()] ||
                activeFilterSwitches[PoiFilterType.RFID.ordinal()] ||
                activeFilterSwitches[PoiFilterType.QR.ordinal()] ||
                activeFilterSwitches[PoiFilterType.FREE_OF_CHARGE.ordinal()] ||
                activeFilterSwitches[PoiFilterType.INDOOR.ordinal()] ||
                activeFilterSwitches[PoiFilterType.OPEN_24_HOURS.ordinal()];
    }

    /**
     * Works in two phases. First, every active switch puts false under its key. Then each feature
     * the station actually has overwrites that key with true. Plug switches combine with OR: the
     * station passes if no plug switch is on or if any active plug matched. All other switches
     * combine with AND. Example: CCS, TYPE_2 and INDOOR are on, and the station has only a Type 2
     * connector and an outdoor location. Plugs become {CCS=false, TYP2=true}, so the plug test
     * passes. Indoor stays false, so the result is false.
     */
    public boolean hasFeaturesEnable(ChargingStation chargingStation) {
        boolean[] switchSelected = this.getActiveFilterSwitches();
        boolean freeChargeFiltered = switchSelected[PoiFilterType.FREE_OF_CHARGE.ordinal()];
        boolean open24HoursFiltered = switchSelected[PoiFilterType.OPEN_24_HOURS.ordinal()];
        boolean RFIDFiltered = switchSelected[PoiFilterType.RFID.ordinal()];
        boolean QRFiltered = switchSelected[PoiFilterType.QR.ordinal()];
        boolean CCSFiltered = switchSelected[PoiFilterType.CCS.ordinal()];
        boolean chademoFiltered = switchSelected[PoiFilterType.CHADEMO.ordinal()];
        boolean indoorFiltered = switchSelected[PoiFilterType.INDOOR.ordinal()];
        boolean householdFiltered = switchSelected[PoiFilterType.HOUSEHOLD.ordinal()];
        boolean type1Filtered = switchSelected[PoiFilterType.TYPE_1.ordinal()];
        boolean type2Filtered = switchSelected[PoiFilterType.TYPE_2.ordinal()];
        boolean type3Filtered = switchSelected[PoiFilterType.TYPE_3.ordinal()];

        // filterCriteria is keyed by literal strings. plugCriteria is keyed by the connector
        // constants above.
        HashMap<String, Boolean> filterCriteria = new HashMap<>();
        HashMap<String, Boolean> plugCriteria = new HashMap<>();

        // Phase one: each active switch starts as unmet.
        if (freeChargeFiltered) {
            filterCriteria.put("freeCharge", false);
        }

        if (indoorFiltered) {
            filterCriteria.put("indoor", false);
        }

        if (open24HoursFiltered) {
            filterCriteria.put("open24Hours", false);
        }

        if (RFIDFiltered) {
            filterCriteria.put("RFID", false);
        }

        if (QRFiltered) {
            filterCriteria.put("QR", false);
        }

        if (CCSFiltered) {
            plugCriteria.put(CRITERIA_KEY_CCS_PLUG, false);
        }

        if (chademoFiltered) {
            plugCriteria.put(CRITERIA_KEY_CHADEMO_PLUG, false);
        }

        if (householdFiltered) {
            plugCriteria.put(CRITERIA_KEY_HOUSEHOLD_PLUG, false);
        }

        if (type1Filtered) {
            plugCriteria.put(CRITERIA_KEY_TYPE_1_PLUG, false);
        }

        if (type2Filtered) {
            plugCriteria.put(CRITERIA_KEY_TYPE_2_PLUG, false);
        }

        if (type3Filtered) {
            plugCriteria.put(CRITERIA_KEY_TYPE_3_PLUG, false);
        }

        // fill with the active filters
        if (freeChargeFiltered && chargingStation.isFreeCharge()) {
            filterCriteria.put("freeCharge", true);
        }

        if (open24HoursFiltered && chargingStation.isOpenAllDay()) {
            filterCriteria.put("open24Hours", true);
        }

        // A case-sensitive substring test on the authentication method text, so any method string
        // containing "RFID" counts. A null method text throws.
        if (RFIDFiltered && (switchSelected[PoiFilterType.RFID.ordinal()]) && chargingStation.getAuthenticationMethod().contains("RFID")) {
            filterCriteria.put("RFID", true);
        }

        if (QRFiltered && (switchSelected[PoiFilterType.QR.ordinal()]) && chargingStation.getAuthenticationMethod().contains("QRCODE")) {
            filterCriteria.put("QR", true);
        }

        if (CCSFiltered && (switchSelected[PoiFilterType.CCS.ordinal()])) {

            // Any connector whose type equals the enum text, ignoring case, marks the plug as
            // present; later matches only write true again. A null connector list throws.
            for (Connector connector: chargingStation.getConnectors()) {
                if (connector.getType().equalsIgnoreCase(PoiConnectorType.COMBOTYP2.toString())) {
                    plugCriteria.put(CRITERIA_KEY_CCS_PLUG, true);
                }
            }
        }

        if (chademoFiltered && (switchSelected[PoiFilterType.CHADEMO.ordinal()])) {

            for (Connector connector: chargingStation.getConnectors()) {
                if (connector.getType().equalsIgnoreCase(PoiConnectorType.CHADEMO.toString())) {
                    plugCriteria.put(CRITERIA_KEY_CHADEMO_PLUG, true);
                }
            }
        }


        if (householdFiltered && (switchSelected[PoiFilterType.HOUSEHOLD.ordinal()])) {

            for (Connector connector: chargingStation.getConnectors()) {
                if (connector.getType().equalsIgnoreCase(PoiConnectorType.HOUSEHOLD.toString())) {
                    plugCriteria.put(CRITERIA_KEY_HOUSEHOLD_PLUG, true);
                }
            }
        }

        if (type1Filtered && (switchSelected[PoiFilterType.TYPE_1.ordinal()])) {
            for (Connector connector: chargingStation.getConnectors()) {
                if (connector.getType().equalsIgnoreCase(PoiConnectorType.TYP1.toString())) {
                    plugCriteria.put(CRITERIA_KEY_TYPE_1_PLUG, true);
                }
            }
        }

        if (type2Filtered && (switchSelected[PoiFilterType.TYPE_2.ordinal()])) {
            for (Connector connector : chargingStation.getConnectors()) {
                if (connector.getType().equalsIgnoreCase(PoiConnectorType.TYP2.toString())) {
                    plugCriteria.put(CRITERIA_KEY_TYPE_2_PLUG, true);
                }
            }
        }

        if (type3Filtered && (switchSelected[PoiFilterType.TYPE_3.ordinal()])) {
            for (Connector connector: chargingStation.getConnectors()) {
                if (connector.getType().equalsIgnoreCase(PoiConnectorType.TYP3.toString())) {
                    plugCriteria.put(CRITERIA_KEY_TYPE_3_PLUG, true);
                }
            }
        }
        // When the location type is null or empty, the indoor entry stays false, so such a station
        // fails whenever the indoor switch is on.
        if (indoorFiltered && (switchSelected[PoiFilterType.INDOOR.ordinal()]) && chargingStation.getLocationType() != null && !chargingStation.getLocationType().isEmpty()) {

            // The location type is lowercased with the default locale and then searched for
            // PoiLocation.INDOOR's text, so a match is possible only when that text has no
            // uppercase letters.
            if (chargingStation.getLocationType().toLowerCase().contains(PoiLocation.INDOOR.toString())) {
                filterCriteria.put("indoor", true);
            }
        }


        // Starts true so that an empty filterCriteria map, with no non-plug switch on, passes.
        boolean criteriaMet = true;
        boolean plugCriteriaMet = false;

        // All six keys are absent only when no plug switch is on; in that case plugs do not
        // restrict the result.
        if (plugCriteria.get(CRITERIA_KEY_CCS_PLUG) == null &&
                plugCriteria.get(CRITERIA_KEY_CHADEMO_PLUG) == null &&
                plugCriteria.get(CRITERIA_KEY_HOUSEHOLD_PLUG) == null &&
                plugCriteria.get(CRITERIA_KEY_TYPE_1_PLUG) == null &&
                plugCriteria.get(CRITERIA_KEY_TYPE_2_PLUG) == null &&
                plugCriteria.get(CRITERIA_KEY_TYPE_3_PLUG) == null) {
            plugCriteriaMet = true;
        } else if ((plugCriteria.get(CRITERIA_KEY_CCS_PLUG) != null && plugCriteria.get(CRITERIA_KEY_CCS_PLUG)) ||
                (plugCriteria.get(CRITERIA_KEY_CHADEMO_PLUG) != null && plugCriteria.get(CRITERIA_KEY_CHADEMO_PLUG)) ||
                (plugCriteria.get(CRITERIA_KEY_HOUSEHOLD_PLUG) != null && plugCriteria.get(CRITERIA_KEY_HOUSEHOLD_PLUG)) ||
                (plugCriteria.get(CRITERIA_KEY_TYPE_1_PLUG) != null && plugCriteria.get(CRITERIA_KEY_TYPE_1_PLUG)) ||
                (plugCriteria.get(CRITERIA_KEY_TYPE_2_PLUG) != null && plugCriteria.get(CRITERIA_KEY_TYPE_2_PLUG)) ||
                (plugCriteria.get(CRITERIA_KEY_TYPE_3_PLUG) != null && plugCriteria.get(CRITERIA_KEY_TYPE_3_PLUG))) {
            // At least one active plug switch was matched by a connector.
            plugCriteriaMet = true;
        }

        // A single unmet active non-plug switch is enough to reject the station.
        for (Boolean value : filterCriteria.values()) {

            if (!value) {
                criteriaMet = false;
                break;
            }
        }

        return plugCriteriaMet && criteriaMet;
    }
}
