/*
 * Lists navigation destinations, such as the hotline, FAQ, map, list, search and pricing views.
 */
package com.torvatec.chargenow.data.enums;

public enum NavigationType {
    CUSTOMER_HOTLINE,
    FAQ,
    FILTER_OPTIONS,
    IMPRINT,
    LIST_VIEW,
    MAP_VIEW,
    PRIVACY_INFORMATION,
    SATELLITE_VIEW,
    TERMS_AND_CONDITIONS,
    SEARCH,
    PRICING,
}
