/*
 * Maps "AC" and "DC" to constants; lookup ignores case, returns null when nothing matches, and
 * throws on null input.
 */
package com.torvatec.chargenow.datalayer.rest.enums;

public enum PoiType {
    AC("AC"),
    DC("DC");

    private final String mType;

    PoiType(String type) {
        mType = type;
    }

    @Override
    public String toString() {
        return mType;
    }

    public static PoiType getEnum(String type) {
        for (PoiType value : PoiType.values()) {
            if (type.equalsIgnoreCase(value.toString())) {
                return value;
            }
        }
        return null;
    }
}
