/*
 * Maps location text to constants, with case-insensitive lookup that returns null when nothing
 * matches.
 */
package com.torvatec.chargenow.datalayer.rest.enums;

public enum PoiLocation {
    INDOOR("indoor"),
    OUTDOOR("Outdoor"),
    UNKNOWN("Unknown");

    private final String mLocationType;

    PoiLocation(String locationType) {
        mLocationType = locationType;
    }

    @Override
    public String toString() {
        return mLocationType;
    }

    /**
     * Because the comparison ignores case, "INDOOR" and "outdoor" still match, though toString
     * returns the stored text unchanged. A null argument throws NullPointerException.
     */
    public static PoiLocation getEnum(String locationType) {
        for (PoiLocation value : PoiLocation.values()) {
            if (locationType.equalsIgnoreCase(value.toString())) {
                return value;
            }
        }
        return null;
    }
}
