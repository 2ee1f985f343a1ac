/*
 * Holds a fixed-size raw list of five two-letter market country codes.
 */
package com.torvatec.chargenow.data;

import java.util.Arrays;
import java.util.List;

public final class Markets {
    public static final List COUNTRIES = Arrays.asList("DE", "AT", "BE", "NL", "JP");

}
