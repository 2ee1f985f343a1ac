package com.torvatec.chargenow.datalayer.utils;

import android.content.res.Resources;
import android.util.Log;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;

/**
 * The addresses of the backend services, from the app's settings (res/values/settings.xml).
 */
public final class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getName();

    private static String sCurrentUrl;

    private NetworkUtils() {
    }

    /**
     * The backend of the environment set by setCurrentUrl, else of the first environment.
     */
    public static synchronized String getCurrentUrl() {
        if (sCurrentUrl == null) {
            sCurrentUrl = getResources().getStringArray(R.array.settings_environment_urls)[0];
        }
        return sCurrentUrl;
    }

    /**
     * Selects the backend of the given application's environment. An unknown id changes nothing.
     */
    public static synchronized void setCurrentUrl(String applicationId) {
        String[] applicationIds = getResources().getStringArray(R.array.settings_environment_app_ids);
        String[] urls = getResources().getStringArray(R.array.settings_environment_urls);
        for (int i = 0; i < applicationIds.length; i++) {
            if (applicationIds[i].equals(applicationId)) {
                sCurrentUrl = urls[i];
                return;
            }
        }
        Log.e(TAG, "No environment for application id " + applicationId);
    }

    public static String getDBUrl() {
        return getResources().getString(R.string.settings_db_url);
    }

    public static String getDBName() {
        return getResources().getString(R.string.settings_db_name);
    }

    public static String getDirectionsUrl() {
        return getResources().getString(R.string.settings_directions_url);
    }

    /**
     * Null when the setting is empty.
     */
    public static String getHockeyAppId() {
        String appId = getResources().getString(R.string.settings_hockey_app_id);
        return appId.isEmpty() ? null : appId;
    }

    private static Resources getResources() {
        return ChargeNowApp.getContext().getResources();
    }
}
