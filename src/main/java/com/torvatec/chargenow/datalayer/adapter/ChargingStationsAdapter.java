/*
 * Parses each element of data.pois with a plain Gson into a ChargingStation, then either attaches
 * it to an already kept station for the same place or keeps it as a new one. Next it derives
 * per-plug-type counts for every kept station. Those counts are built in the adapter's own base
 * fields, which act as scratch state also reached by PoiConnectorType's add, addAvailability and
 * count through the adapter passed as this; they are reset for each station and then stored on it.
 * Merging must finish before counting, since counting walks each kept station's attached entries.
 */
package com.torvatec.chargenow.datalayer.adapter;

import com.torvatec.chargenow.datalayer.rest.enums.PoiAvailability;
import com.torvatec.chargenow.datalayer.rest.enums.PoiConnectorType;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.Data;
import com.torvatec.chargenow.datalayer.rest.model.poi.Connector;
import com.torvatec.chargenow.datalayer.rest.response.ChargingStationsResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Deserializes the POI list, merging stations with the same name, city and street into one
 * aggregated station, and calculates the connector availability of each station.
 */
public class ChargingStationsAdapter implements JsonDeserializer<ChargingStationsResponse> {

    /**
     * Kept stations in order of first appearance; a later POI for the same place is attached to
     * the entry here instead of being appended, and this list becomes the response data.
     */
    private List<ChargingStation> mChargingStationList = new ArrayList<>();

    /**
     * Provider whose entries are counted from each connector's own available and total values; the
     * match ignores case, and the plugs of every other provider are estimated from the entry total
     * and its availability code.
     */
    private static final String LADENETZ = "Ladenetz";

    /**
     * These getters return the current tally objects themselves, so a caller that changes one
     * changes the counts a station holds.
     */
    public ConnectorCount getBaseHouseholdCount() {
        return baseHouseholdCount;
    }

    public ConnectorCount getBaseType1Count() {
        return baseType1Count;
    }

    public ConnectorCount getBaseType2Count() {
        return baseType2Count;
    }

    public ConnectorCount getBaseType3Count() {
        return baseType3Count;
    }

    public ConnectorCount getBaseCHAdeMOCount() {
        return baseCHAdeMOCount;
    }

    public ConnectorCount getBaseComboType1Count() {
        return baseComboType1Count;
    }

    public ConnectorCount getBaseComboType2Count() {
        return baseComboType2Count;
    }

    /**
     * Fast charge is the sum of the Typ1, Typ2 and Typ3 tallies, built as a new object on each
     * call, e.g. Typ1 1/2 and Typ2 0/3 give available 1 and total 5.
     */
    private ConnectorCount getBaseFastChargeCount() {
        final int available = baseType1Count.available + baseType2Count.available + baseType3Count.available;
        final int total = baseType1Count.total + baseType2Count.total + baseType3Count.total;
        return new ConnectorCount(available, total);
    }

    private ConnectorCount getBaseDCCount() {
        return baseDCCount;
    }

    public ConnectorCount getBaseACCount() {
        return baseACCount;
    }

    /**
     * Scratch tallies for the station being processed, null until the counting pass runs. Each
     * station gets fresh zero objects at the start of its turn, so objects already stored on an
     * earlier station are not changed by later stations.
     */
    private ConnectorCount baseType1Count;
    private ConnectorCount baseType2Count;
    private ConnectorCount baseType3Count;
    private ConnectorCount baseCHAdeMOCount;
    private ConnectorCount baseComboType1Count;
    private ConnectorCount baseComboType2Count;
    private ConnectorCount baseDCCount;
    private ConnectorCount baseACCount;
    private ConnectorCount baseHouseholdCount;

    /**
     * Returns a response with neither status nor data when the JSON is not an object. A
     * status_code of 521 sets only that code, though the counting pass still runs and data is
     * still set. Otherwise a missing data object throws NullPointerException, and a missing pois
     * array adds nothing.
     */
    @Override
    public ChargingStationsResponse deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {

        // Each POI is mapped field by field with a fresh plain Gson rather than through the given
        // context.
        final Gson gson = new Gson();

        final ChargingStationsResponse chargingStationsResponse = new ChargingStationsResponse();

        if (json.isJsonObject()) {

            final JsonObject response = json.getAsJsonObject();

            // 521 is the only status code checked; any other code, or no code at all, goes on to
            // parse the body.
            if (response != null && response.get("status_code") != null && response.get("status_code").getAsInt() == 521) {
                chargingStationsResponse.setStatusCode(521);
            } else {

                if (response != null) {
                    final JsonObject data = response.getAsJsonObject("data");
                    final JsonArray jsonArray = data.getAsJsonArray("pois");

                    if (jsonArray != null) {
                        for (final JsonElement jsonElement : jsonArray) {

                            final JsonObject jsonObject = jsonElement.getAsJsonObject();
                            final ChargingStation chargingStation = gson.fromJson(jsonObject, ChargingStation.class);

                            // The check merges as a side effect: when a kept station matches, it
                            // absorbs the new station, which is then not appended.
                            if (!isAggregatedStation(chargingStation)) {
                                mChargingStationList.add(chargingStation);
                            }
                        }
                    }
                }
            }

            // Runs for every kept station on each call, after all POIs of this response have been
            // merged.
            calculateConnectorsAvailability();

            chargingStationsResponse.setData(generateDataObject());
        }

        return chargingStationsResponse;
    }

    /**
     * The count is the list size as a string, e.g. 12 stations give "12"; the same list object is
     * passed to setChargingStations.
     */
    private Data generateDataObject() {

        final Data data = new Data();
        data.setChargingStations(mChargingStationList);
        data.setCount(Integer.toString(mChargingStationList.size()));

        return data;
    }

    /**
     * Walks the kept stations in order and hands newStation to the first one at the same place,
     * then returns true; false means nothing matched and the caller appends it.
     */
    private boolean isAggregatedStation(final ChargingStation newStation) {

        for (final ChargingStation station : mChargingStationList) {
            if (isAggregatedStation(station, newStation)) {
                station.aggregateStation(newStation);
                return true;
            }
        }

        return false;
    }

    /**
     * Exact, case-sensitive comparison of name, city and street; a null field on the kept station
     * throws NullPointerException, while a null on newStation just fails the match.
     */
    private boolean isAggregatedStation(final ChargingStation chargingStation, final ChargingStation newStation) {
        return (chargingStation.getName().equals(newStation.getName()) &&
                chargingStation.getCity().equals(newStation.getCity()) &&
                chargingStation.getStreet().equals(newStation.getStreet()));
    }

    /**
     * For each kept station, resets the tallies and then walks its attached entries. For each
     * entry it tracks the lowest positive availability code, adds plug totals per type and for AC
     * and DC, estimates free plugs from the availability code, and sets the RFID and QR code
     * flags. The tallies are then stored on the station.
     */
    private void calculateConnectorsAvailability() {

        for (final ChargingStation chargingStation : mChargingStationList) {

            baseHouseholdCount = new ConnectorCount(0, 0);
            baseType1Count = new ConnectorCount(0, 0);
            baseType2Count = new ConnectorCount(0, 0);
            baseType3Count = new ConnectorCount(0, 0);
            baseCHAdeMOCount = new ConnectorCount(0, 0);
            baseComboType1Count = new ConnectorCount(0, 0);
            baseComboType2Count = new ConnectorCount(0, 0);
            baseACCount = new ConnectorCount(0, 0);
            baseDCCount = new ConnectorCount(0, 0);

            chargingStation.aggregateStation(chargingStation);

            int poiAvailabilityValue;
            // -1 means no positive code has been seen yet; e.g. entry codes 3, 0 and 2 leave 2,
            // and if no entry has a positive code, -1 is what reaches PoiAvailability.getEnum at
            // the end.
            int minimumAvailability = -1;

            for (final ChargingStation aggregatedStation : chargingStation.getAggregatedStations()) {

                poiAvailabilityValue = aggregatedStation.getAvailability();

                if (poiAvailabilityValue > 0) {
                    if (minimumAvailability == -1) {
                        //If it's the first assign it to minimumAvailability
                        minimumAvailability = poiAvailabilityValue;
                    }

                    //Compares the current poi's aggregated partial availability with minimumAvailability, if it's lower keeps is as the current minimum one.
                    minimumAvailability = Math.min(poiAvailabilityValue, minimumAvailability);
                }

                // Other providers give one plug total and one availability code per entry, so
                // per-type plug counts are spread from that total over the connector entries
                // below.
                if (!aggregatedStation.getProvider().equalsIgnoreCase(LADENETZ)) {

                    final int poiTotalCount = aggregatedStation.getTotalConnectors();

                    if (poiTotalCount == 0) {
                        // Goes on with the next aggregated entry; this entry's authentication
                        // check is skipped.
                        continue;
                    }

                    final List<Connector> connectorList = aggregatedStation.getConnectors();

                    boolean isThereHousehold = false;
                    boolean isThereFastcharge = false;
                    boolean isThereDC = false;

                    for (Connector connector : connectorList) {
                        // The household check compares with == against what allHouseholdTypes
                        // returns, whereas the fast-charge and DC checks test membership with
                        // contains.
                        if (PoiConnectorType.getEnum(connector.getType()) == PoiConnectorType.allHouseholdTypes()) {
                            isThereHousehold = true;
                            break;
                        }
                    }

                    for (Connector connector : connectorList) {
                        if (PoiConnectorType.allFastchargeTypes().contains(PoiConnectorType.getEnum(connector.getType()))) {
                            isThereFastcharge = true;
                            break;
                        }
                    }

                    for (Connector connector : connectorList) {
                        if (PoiConnectorType.allDCTypes().contains(PoiConnectorType.getEnum(connector.getType()))) {
                            isThereDC = true;
                            break;
                        }
                    }

                    // These flags choose the branch that adds totals, with AC and DC together or
                    // not, and later the branch that adds availability, where household with fast
                    // charge is checked first.
                    boolean isThereAC = (isThereHousehold || isThereFastcharge);
                    boolean isThereACandDC = (isThereDC && isThereAC);
                    boolean isThereHouseholdAndFastcharge = (isThereHousehold && isThereFastcharge);
                    boolean isThereMoreThanOneType = (connectorList.size() > 1);
                    // Snapshot of the DC total before this entry, so the all-available case can
                    // credit exactly the DC plugs this entry adds.
                    final int dcTotalBefore = baseDCCount.total;

                    if (isThereACandDC) {

                        // Number of connector entries whose type is in allACTypes; the AC plugs
                        // left after the one DC plug are divided by it.
                        int acEntryCount = 0;
                        for (final Connector connector : connectorList) {
                            if (PoiConnectorType.allACTypes().contains(PoiConnectorType.getEnum(connector.getType()))) {
                                acEntryCount++;
                            }
                        }

                        for (final Connector connector : aggregatedStation.getConnectors()) {

                            int totalPlugCount = 0;

                            switch (PoiConnectorType.getEnum(connector.getType())) {
                                case HOUSEHOLD:
                                case TYP1:
                                case TYP2:
                                case TYP3:
                                    // With AC and DC together, one plug is assumed to be DC and
                                    // the AC entries share the rest, which the AC total counts
                                    // once. For example, 4 plugs with Typ2 and CHAdeMO give a Typ2
                                    // total of 3 and a DC total of 1; with Typ1, Typ2 and CHAdeMO
                                    // each AC type gets 1, as integer division drops the remainder,
                                    // while the AC total is 3.
                                    totalPlugCount = (poiTotalCount - 1) / acEntryCount;
                                    break;
                                case CHADEMO:
                                case COMBOTYP1:
                                case COMBOTYP2:
                                    // Each DC entry counts as one plug, both for its own type and
                                    // in the DC total, whatever the entry total.
                                    totalPlugCount = 1;
                                    baseDCCount.total += totalPlugCount;
                                    break;

                                default:
                                    break;
                            }

                            // Every entry adds a count with zero available to its own type; a type
                            // outside the cases above adds a total of 0.
                            PoiConnectorType.getEnum(connector.getType()).add(new ConnectorCount(0, totalPlugCount), this);
                        }
                        baseACCount.total += poiTotalCount - 1;

                    } else {

                        // Without AC and DC together, several connector entries share the plugs
                        // evenly by integer division, e.g. 5 plugs over 2 entries give 2 each,
                        // while a single entry takes them all.
                        int averagePlugCount;

                        // With no connector entries, no tally changes below, since the loop is
                        // empty and no AC or DC flag is set.
                        if (connectorList.size() > 0) {
                            averagePlugCount = poiTotalCount / connectorList.size();
                        } else {
                            averagePlugCount = 0;
                        }

                        final int normalPlugCount = isThereMoreThanOneType ? averagePlugCount : poiTotalCount;

                        for (final Connector connector : aggregatedStation.getConnectors()) {

                            ConnectorCount newCount = new ConnectorCount(0, normalPlugCount);
                            PoiConnectorType.getEnum(connector.getType()).add(newCount, this);

                        }

                        // With household and fast charge together, the AC total gains one entry's
                        // share, e.g. 4 plugs over 2 entries add 2; any other AC mix adds the
                        // whole entry total.
                        if (isThereFastcharge && isThereHousehold) {
                            baseACCount.total += averagePlugCount;
                        } else if (isThereAC) {
                            baseACCount.total += poiTotalCount;
                        }

                        // Here DC means a DC-only entry, which adds its per-entry share or, with
                        // one connector entry, all of its plugs.
                        if (isThereDC) {
                            baseDCCount.total += normalPlugCount;
                        }
                    }

                    // Only ALL_AVAILABLE maps to every plug being free; SOME_AVAILABLE is counted
                    // as exactly one free plug, and the remaining states as none.
                    final PoiAvailability availability = PoiAvailability.getEnum(aggregatedStation.getAvailability());

                    int availableConnectors = 0;

                    switch (availability) {
                        case ALL_AVAILABLE:
                            availableConnectors = poiTotalCount;
                            break;
                        case SOME_AVAILABLE:
                            availableConnectors = 1;
                            break;
                        case NO_DATA:
                        case NONE_AVAILABLE:
                        case UNKNOWN:
                            availableConnectors = 0;
                            break;
                    }

                    // Household with fast charge splits the free plugs in half by integer
                    // division, e.g. 5 free plugs give 2 each to household, AC and the fast-charge
                    // type; SOME_AVAILABLE gives 1 to each instead of the 0 that 1/2 would yield.
                    if (isThereHouseholdAndFastcharge) {

                        int countToApply = availableConnectors / 2;

                        if (availability == PoiAvailability.SOME_AVAILABLE) {
                            countToApply = 1;
                        }


                        baseHouseholdCount.available += countToApply;
                        baseACCount.available += countToApply;

                        if (aggregatedStation.getFastChargePlugType() != null) {
                            switch (aggregatedStation.getFastChargePlugType()) {
                                case TYP1:
                                    baseType1Count.available += countToApply;
                                    break;
                                case TYP2:
                                    baseType2Count.available += countToApply;
                                    break;
                                case TYP3:
                                    baseType3Count.available += countToApply;
                                    break;
                                default:
                                    break;
                            }
                        }

                    } else if (isThereACandDC) {

                        // Holds when the mapped count equals the entry total, as with
                        // ALL_AVAILABLE, or with SOME_AVAILABLE on a one-plug entry.
                        final boolean allAreAvailable = (poiTotalCount == availableConnectors);
                        final boolean moreThanOneAvailable = (availableConnectors > 1);

                        if (allAreAvailable) {

                            // This entry's plugs are added to what earlier entries left: its AC
                            // plugs (household or fast charge, never both here) and its DC plugs.
                            if (isThereHousehold) {
                                baseHouseholdCount.available += poiTotalCount - 1;
                                baseACCount.available += poiTotalCount - 1;
                            }

                            if (aggregatedStation.getFastChargePlugType() != null) {
                                // The fast-charge type's available count gains the total that
                                // count reports for that type, and AC gains this entry's plugs
                                // less the one DC plug.
                                aggregatedStation.getFastChargePlugType().addAvailability((aggregatedStation.getFastChargePlugType().count(this).total), this);
                                baseACCount.available += poiTotalCount - 1;
                            }

                            if (aggregatedStation.getDCPlugType() != null) {
                                aggregatedStation.getDCPlugType().addAvailability((aggregatedStation.getDCPlugType().count(this).total), this);
                                // The DC total minus the snapshot is this entry's DC plug count,
                                // e.g. a CHAdeMO entry and a Combo Typ2 entry add 2.
                                baseDCCount.available += baseDCCount.total - dcTotalBefore;
                            }

                        } else if (moreThanOneAvailable) {

                            for (final Connector connector : aggregatedStation.getConnectors()) {
                                switch (PoiConnectorType.getEnum(connector.getType())) {
                                    case HOUSEHOLD:
                                        baseHouseholdCount.available += 1;
                                        baseACCount.available += 1;
                                        break;
                                    case TYP1:
                                    case TYP2:
                                    case TYP3:
                                        if (aggregatedStation.getFastChargePlugType() != null) {
                                            aggregatedStation.getFastChargePlugType().addAvailability(1, this);
                                            baseACCount.available += 1;
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        // For AC-only or DC-only stations each connector entry gets the full
                        // available count, e.g. ALL_AVAILABLE with 3 plugs and one Typ2 entry adds
                        // 3. Of several AC plug types only the fast-charge plug type's entry adds it.
                        for (final Connector connector : aggregatedStation.getConnectors()) {

                            switch (PoiConnectorType.getEnum(connector.getType())) {
                                case HOUSEHOLD:
                                    baseHouseholdCount.available += availableConnectors;
                                    baseACCount.available += availableConnectors;
                                    break;
                                case TYP1:
                                case TYP2:
                                case TYP3:
                                    if (aggregatedStation.getFastChargePlugType() == PoiConnectorType.getEnum(connector.getType())) {
                                        aggregatedStation.getFastChargePlugType().addAvailability(availableConnectors, this);
                                        baseACCount.available += availableConnectors;
                                    }
                                    break;

                                case CHADEMO:
                                case COMBOTYP1:
                                case COMBOTYP2:
                                    // Each DC entry adds the free count to the station's DC plug
                                    // type rather than to its own, and to the DC tally, so two DC
                                    // entries add it twice.
                                    if (aggregatedStation.getDCPlugType() != null) {
                                        aggregatedStation.getDCPlugType().addAvailability(availableConnectors, this);
                                        baseDCCount.available += availableConnectors;
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    }

                } else { // LADENETZ

                    // Provider-reported available and total counts go to each connector's type as
                    // they stand; this branch does not itself change the AC or DC tallies.
                    for (final Connector connector : aggregatedStation.getConnectors()) {
                        ConnectorCount newCount = new ConnectorCount(connector.getAvailableCount(), connector.getTotalCount());
                        PoiConnectorType.getEnum(connector.getType()).add(newCount, this);
                    }

                }

                //Check if the ChargingStation supports RFID or QR code authentication
                if (aggregatedStation.getAuthenticationMethods() != null) {
                    // Flags are set on the kept station, so one attached entry supporting RFID or
                    // QR code marks the whole group, and nothing here sets them back to false.
                    for (final ChargingStation.AuthenticationMethod authenticationMethod : aggregatedStation.getAuthenticationMethods()) {
                        if (authenticationMethod.getId().equalsIgnoreCase("RFID")) {
                            chargingStation.setRfid(true);
                        }

                        if (authenticationMethod.getId().equalsIgnoreCase("QRCODE")) {
                            chargingStation.setQrCode(true);
                        }
                    }
                }

            }

            // Fast charge is stored as a newly built Typ1+Typ2+Typ3 sum, while the other counts
            // are stored as the tally objects themselves.
            chargingStation.setBaseACCount(getBaseACCount());
            chargingStation.setBaseHouseholdCount(getBaseHouseholdCount());
            chargingStation.setBaseFastChargeCount(getBaseFastChargeCount());
            chargingStation.setBaseDCCount(getBaseDCCount());
            chargingStation.setBaseCHAdeMOCount(getBaseCHAdeMOCount());
            chargingStation.setBaseComboType1Count(getBaseComboType1Count());
            chargingStation.setBaseComboType2Count(getBaseComboType2Count());

            chargingStation.setBaseType1Count(getBaseType1Count());
            chargingStation.setBaseType2Count(getBaseType2Count());
            chargingStation.setBaseType3Count(getBaseType3Count());

            chargingStation.setBaseAvailabilityValue(PoiAvailability.getEnum(minimumAvailability));

        }
    }

}
