/*
 * Pairs each availability state with an integer code, and looks a state up from its code.
 */
package com.torvatec.chargenow.datalayer.rest.enums;

public enum PoiAvailability {
    UNKNOWN(-1),
    NO_DATA(0),
    ALL_AVAILABLE(1),
    SOME_AVAILABLE(2),
    NONE_AVAILABLE(3),
    DB_UNKNOWN(4);

    private final int mAvailability;

    PoiAvailability(int availability) {
        mAvailability = availability;
    }

    /**
     * Scans all constants for an exact code match; an unknown code such as 7 returns null rather
     * than UNKNOWN.
     */
    public static PoiAvailability getEnum(int availabilityInt) {
        for (PoiAvailability value : PoiAvailability.values()) {
            if (availabilityInt == value.mAvailability) {
                return value;
            }
        }
        return null;
    }

    public int getValue() {
        return mAvailability;
    }

}
