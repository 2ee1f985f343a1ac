/*
 * Enum of screen tags, each holding a class name or a plain name, which toString returns.
 */
package com.torvatec.chargenow.data.enums;

public enum FragmentTag {

    MAP("com.torvatec.chargenow.ui.fragment.ChargeNowMapFragment"),
    DEVELOPER_DASHBOARD("com.torvatec.chargenow.ui.fragment.DeveloperDashboardFragment"),
    QR_READER("QrReaderActivity");

    private final String tag;

    FragmentTag(String tag) {
        this.tag = tag;
    }

    public String toString() {
        return tag;
    }

    /**
     * Finds the constant whose tag equals value ignoring case, and returns null when none matches.
     */
    public static FragmentTag getEnum(String value) {
        for (FragmentTag fragmentTag : FragmentTag.values()) {
            if (value.equalsIgnoreCase(fragmentTag.toString())) {
                return fragmentTag;
            }
        }
        return null;
    }

}
