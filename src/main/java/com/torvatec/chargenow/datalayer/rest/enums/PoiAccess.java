/*
 * Maps the access values "PUBLIC" and "RESTRICTED" to constants, and looks them up
 * case-insensitively from text, returning null when nothing matches.
 */
package com.torvatec.chargenow.datalayer.rest.enums;

public enum PoiAccess {
    PUBLIC("PUBLIC"),
    RESTRICTED("RESTRICTED");

    private final String mAccessType;

    PoiAccess(String accessType) {
        mAccessType = accessType;
    }

    @Override
    public String toString() {
        return mAccessType;
    }

    /**
     * A null accessType throws NullPointerException, because equalsIgnoreCase is called on the
     * argument.
     */
    public static PoiAccess getEnum(String accessType) {
        for (PoiAccess value : PoiAccess.values()) {
            if (accessType.equalsIgnoreCase(value.toString())) {
                return value;
            }
        }
        return null;
    }
}
