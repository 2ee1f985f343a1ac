/*
 * Reports whether device location services are switched on. On KitKat and later it reads the
 * secure location-mode setting; on older releases it reads the allowed-providers string. Whenever
 * the answer is off, it also opens PermissionValidator's GPS settings alert, so callers get both a
 * boolean and a dialog.
 */
package com.torvatec.chargenow.validators;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class LocationServiceValidator {

    public static final int REQUEST_CODE_SETTING_LOCATION_SETTINGS = 3;
    private static final String TAG = "LocationValidator";

    public boolean isLocationOn(final Context context) {
        boolean isLocationOn = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The default 0 equals LOCATION_MODE_OFF, so a missing setting leads to the same false
            // result as location being off.
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, "Location Service is disabled:  " + e);
            }

            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                isLocationOn = false;
            }

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty provider list means no location provider is enabled.
            if (TextUtils.isEmpty(locationProviders)) {
                isLocationOn = false;
            }

        }
        // The dialog is a side effect of every false result, so calling this method repeatedly can
        // stack alerts.
        if (!isLocationOn) {
            PermissionValidator.showGPSAlert(context);
        }

        return isLocationOn;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onLocationServiceEnable() {

    }

}
