/*
 * Plain constants with no values or methods, told apart only by name and ordinal.
 */
package com.torvatec.chargenow.datalayer.rest.enums;

public enum RestType {
    CHARGING_STATIONS,
    CDRS,
    LOGIN,
    POIS,
    PROMO_CODE,
    START_CHARGING,
    STOP_CHARGING,
}
