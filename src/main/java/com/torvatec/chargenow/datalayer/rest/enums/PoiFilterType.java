/*
 * Lists the filter options, each with display text returned by toString.
 */
package com.torvatec.chargenow.datalayer.rest.enums;

public enum PoiFilterType {
    CCS("CCS"),
    CHADEMO("CHADEMO"),
    HOUSEHOLD("Household"),
    TYPE_1("TYPE_1"),
    TYPE_2("TYPE_2"),
    TYPE_3("TYPE_3"),
    RFID("RFID Card"),
    QR("QR Code"),
    FREE_OF_CHARGE("Free of Charge"),
    INDOOR("Indoor"),
    OPEN_24_HOURS("Open 24 hours"),
    RESERVABLE("Reservable");

    /**
     * ALL is a plain string constant rather than an enum value, so it never appears in values().
     */
    public static final String ALL = "All";

    private final String mFilterType;

    PoiFilterType(String filterType) {
        mFilterType = filterType;
    }

    @Override
    public String toString() {
        return mFilterType;
    }
}
