/*
 * Shared request codes, intent-extra and preference key strings, and activity class references for
 * the app's screens. Callers can start a screen through these class constants without importing
 * the activity. TokenValidator, for example, uses LOGIN_ACTIVITY, LOGIN_REQUEST, TITLE and
 * SHOW_LEFT_ARROW to open the login screen for a result.
 */
package com.torvatec.chargenow.util;

import com.torvatec.chargenow.ui.activity.ChargingHistoryDetailActivity;
import com.torvatec.chargenow.ui.activity.FastNedActivity;
import com.torvatec.chargenow.ui.activity.HomeActivity;
import com.torvatec.chargenow.ui.activity.LoginActivity;
import com.torvatec.chargenow.ui.activity.MoreActivity;
import com.torvatec.chargenow.ui.activity.StartChargingActivity;
import com.torvatec.chargenow.ui.activity.WebViewActivity;

/**
 * This interface represents a collection of constants that are
 * used throughout the whole app.
 */
public interface Constants {

    int ACTIVITY_CHARGING_HISTORY_RECORDS_RESULT = 1;

    int LOGIN_REQUEST = 2;

    /**
     * Has the same value, 3, as LocationServiceValidator.REQUEST_CODE_SETTING_LOCATION_SETTINGS,
     * so a result handler cannot tell the two apart by code alone.
     */
    int LOCATION_REQUEST_CODE = 3;

    int MORE_ACTIVITY_REQUEST = 4;

    String SHOW_LEFT_ARROW = "com.torvatec.ui.activity.show-left-arrow-key";

    String REFRESH_MAP = "com.torvatec.ui.activity.refresh-map";

    String TITLE = "com.torvatec.chargenow.ui.activity.webTitle-key";

    String URL = "com.torvatec.chargenow.ui.activity.urlDisplay";

    String CHARGING_HISTORY_DETAIL = "com.torvatec.chargenow.ui.activity.charging.history.detail-key";

    String MIGRATION_STATUS = "MigrationStatus";

    String AVOID_APPEND_DOCS_URL = "com.torvatec.chargenow.ui.activity.appendDocsURL";

    /**
     * Class references let code build an Intent for a screen through this interface alone.
     */
    Class FASTNED_ACTIVITY = FastNedActivity.class;

    Class START_CHARGING_ACTIVITY = StartChargingActivity.class;

    Class LOGIN_ACTIVITY = LoginActivity.class;

    Class WEB_VIEW_ACTIVITY = WebViewActivity.class;

    Class HOME_ACTIVITY = HomeActivity.class;

    Class CHARGING_HISTORY_DETAIL_ACTIVITY = ChargingHistoryDetailActivity.class;

    Class MORE_ACTIVITY = MoreActivity.class;

    String USER_ACCOUNT_LOCALE_KEY = "userAccountLocale";

    String USER_LOCATION_KEY = "userLocation";

    String SEARCH_LAT_LNG_SELECTED = "search_lat_lng_selected";
}
