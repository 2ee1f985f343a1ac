/*
 * Gathers the data layer's shared constants: keys for values passed as extras, string markers for
 * a pending start or stop of charging, a key for the database date, and numeric limits for REST
 * calls and caching. Each field is a compile-time constant, so its value is inlined into any class
 * that reads it, and that class must be recompiled when the value changes.
 */
package com.torvatec.chargenow.datalayer.constants;

public final class DataLayerConstants { //NOSONAR

    // Rest API
    public static final String CLIENT_KEY = "CLIENT_KEY_PLACEHOLDER";

    public static final int MAX_DYNAMIC_POI = 100;

    /**
     * 2000 ms is two seconds.
     */
    public static final int CONNECTION_TIMEOUT = 2000; //in miliseconds.

    public static final String OAUTH_GRANT_TYPE = "RESOURCE_OWNER_PASSWORD_CREDENTIALS";

    //EXTRA's Constants
    public static final String EXTRA_PASSWORD = "Password";

    public static final String EXTRA_PROMO_CODE = "PromoCode";

    public static final String EXTRA_EVCOID = "EVCOID";

    public static final String EXTRA_EVSEID = "EVSEID";

    public static final String EXTRA_SESSION_ID = "SessionID";

    public static final String EXTRA_USERNAME = "Username";

    public static final String EXTRA_POI_REQUEST = "PoiRequest";

    //Pending Operations
    public static final String PENDING_OPERATION_NONE = "pending_op_none";

    public static final String PENDING_OPERATION_START_CHARGING = "pending_op_start_charging";

    public static final String PENDING_OPERATION_STOP_CHARGING = "pending_op_stop_charging";

    //DB CONSTANTS
    public static final String LAST_DB_DATE = "LastDateDB";

    /**
     * 300000 ms is 5 × 60 × 1000, that is five minutes.
     */
    public static final long CACHE_MILLISECONDS_DURATION = 300000; //5 minutes in miliseconds.

}
