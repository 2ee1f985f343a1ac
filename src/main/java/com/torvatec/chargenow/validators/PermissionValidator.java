/*
 * Handles runtime permissions for phone calls and fine location. It also shows the dialogs that
 * send the user to system settings. Small "asked before" and "never ask" flags are kept in the
 * calling activity's private preferences. The hotline path runs createHotLineDialog, then
 * dialCustomerHotlineNumber. That either calls at once, shows the settings alert, or requests
 * CALL_PHONE. onCallRequestPermissionResult then either calls or records the never flag. Location
 * flags work the same way: setLocationPermissionNever also marks the permission as requested,
 * which makes isFirstLaunch false.
 */
package com.torvatec.chargenow.validators;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.torvatec.chargenow.R;
import com.torvatec.chargenow.data.ChargingAccountManager;

public final class PermissionValidator {

    /**
     * Request codes passed to ActivityCompat.requestPermissions; the activity receives them back
     * in its permission-result callback.
     */
    public static final int CALL_PERMISSION = 12;
    public static final int LOCATION_PERMISSION = 23;
    public static final int CAMERA_PERMISSION = 34;
    public static final int LOCATION_PERMISSION_AUTOCOMPLETE = 45;
    /**
     * Preference keys; the values live in per-activity preferences (see getSharedPreferences).
     */
    private static final String CALL_PERMISSION_NEVER = "CALL_PERMISSION_NEVER";
    private static final String LOCATION_PERMISSION_REQUESTED = "LOCATION_PERMISSION_REQUESTED";
    private static final String LOCATION_PERMISSION_NEVER = "LOCATION_PERMISSION_NEVER";
    private static final String TAG = "PermissionValidator";
    private static final String LOCATION_ACCESS = Manifest.permission.ACCESS_FINE_LOCATION;

    private PermissionValidator() {
    }

    /**
     * Below Android M, permissions are granted at install time, so every runtime check
     * short-circuits to "granted".
     */
    public static boolean isBeforeMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }


    public static boolean isPermissionGranted(final Context context, final String permissionType) {
        if (ActivityCompat.checkSelfPermission(context, permissionType) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * shouldShowRequestPermissionRationale exists only from API 23 on; the isBeforeMarshmallow
     * guard keeps older devices from reaching it, hence the lint suppression.
     */
    @SuppressLint("NewApi")
    public static void onCallRequestPermissionResult(final boolean permissionGranted, final AppCompatActivity activity) {
        if (permissionGranted) {
            tryCallingHotline(activity);
        } else {
            // After a denial, a false rationale flag means the user chose not to be asked again.
            // Recording that makes later attempts open the settings alert instead of a request
            // that would fail silently.
            final boolean shouldShowAlert = isBeforeMarshmallow() ? true : activity.shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE);
            if (!shouldShowAlert) {
                setCallPermissionNever(activity);
            }
        }
    }


    /**
     * Order matters: granted calls straight away; else the stored never flag shows the settings
     * alert; else the system prompt is raised with CALL_PERMISSION, and its result is meant to go
     * to onCallRequestPermissionResult.
     */
    public static void dialCustomerHotlineNumber(final AppCompatActivity context) {
        if (isBeforeMarshmallow() || isPermissionGranted(context, Manifest.permission.CALL_PHONE)) {
            tryCallingHotline(context);
        } else if (getCallPermissionNever(context)) {
            showCallPermissionAlert(context);
        } else {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, PermissionValidator.CALL_PERMISSION);
        }
    }

    /**
     * show call permission alert
     */
    public static void showCallPermissionAlert(final Context context) {
        // Opens this app's details page in system settings, where the user can grant the
        // permission by hand. NEW_TASK allows starting it from a non-activity context.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showPermissionAlert(context.getString(R.string.call_permission_title), context.getString(R.string.call_permission_message), intent, context);
    }

    private static void showPermissionAlert(final String title, final String message, final Intent intent, final Context context) {

        // Wrapping with AppTheme styles the dialog regardless of the caller's theme.
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
        final Resources resources = context.getResources();

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(resources.getString(R.string.dialog_settings),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        context.startActivity(intent);
                    }
                });
        alert.setNegativeButton(resources.getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = alert.create();
        // getButton returns buttons only after show() has built the dialog, so the colours must be
        // set after this line.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.charge_now_blue));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.charge_now_blue));
    }

    public static void showGPSAlert(final Context context) {
        // The GPS alert leads to the system location-source settings rather than the app details
        // page.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        showPermissionAlert(context.getString(R.string.gps_disable_title), context.getString(R.string.gps_disable_message), intent, context);
    }

    public static void showLocationPermissionAlert(final Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showPermissionAlert(context.getString(R.string.location_service_title), context.getString(R.string.location_service_message), intent, context);
    }

    /**
     * Activity.getPreferences keys its file by activity class. Flags written from one activity are
     * therefore invisible to another.
     */
    private static SharedPreferences getSharedPreferences(final Activity context) {
        return context.getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * Save state for location permission is already asked or not.
     *
     * @param context Context
     */
    public static void setLocationAlreadyRequested(final Activity context) {
        // The key itself is stored as the marker value that isLocationAlreadyRequested compares
        // against.
        getSharedPreferences(context).edit().putString(LOCATION_PERMISSION_REQUESTED, LOCATION_PERMISSION_REQUESTED).apply();
    }

    /**
     * Save state for location permission is already asked or not.
     *
     * @param context Context
     */
    public static void resetLocationAlreadyRequested(final Activity context) {
        // Writing an empty string instead of removing the key still makes
        // isLocationAlreadyRequested return false.
        getSharedPreferences(context).edit().putString(LOCATION_PERMISSION_REQUESTED, "").apply();
    }

    /**
     * Fetch state for location permission is already asked or not.
     *
     * @param context Context
     */
    public static boolean isLocationAlreadyRequested(final Activity context) {
        String requestedMarker = getSharedPreferences(context).getString(LOCATION_PERMISSION_REQUESTED, null);
        // equalsIgnoreCase(null) is false, so an absent key counts as not requested.
        return LOCATION_PERMISSION_REQUESTED.equalsIgnoreCase(requestedMarker);

    }

    public static boolean isLocationPermissionGranted(final Context context) {
        return isBeforeMarshmallow() || isPermissionGranted(context, LOCATION_ACCESS);
    }

    public static void requestLocationPermission(final Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{LOCATION_ACCESS}, LOCATION_PERMISSION);
    }

    /**
     * True only if the permission is missing and no request marker exists. Example: before M the
     * permission counts as granted, so this is always false.
     */
    public static boolean isFirstLaunch(final Activity activity) {
        return !(isLocationPermissionGranted(activity) || isLocationAlreadyRequested(activity));
    }

    private static void setCallPermissionNever(final Activity context) {
        getSharedPreferences(context).edit().putBoolean(CALL_PERMISSION_NEVER, true).apply();
    }

    private static boolean getCallPermissionNever(final Activity context) {
        return getSharedPreferences(context).getBoolean(CALL_PERMISSION_NEVER, false);
    }

    /**
     * Also sets the requested marker, so isFirstLaunch turns false once the user refuses for good.
     */
    public static void setLocationPermissionNever(final Activity context) {
        getSharedPreferences(context).edit().putBoolean(LOCATION_PERMISSION_NEVER, true).apply();
        setLocationAlreadyRequested(context);
    }

    public static boolean getLocationPermissionNever(final Activity context) {
        return getSharedPreferences(context).getBoolean(LOCATION_PERMISSION_NEVER, false);
    }

    /**
     * Call customer hotline
     */
    private static void tryCallingHotline(final AppCompatActivity activity) {
        // The hotline number comes from the account manager for the current market and is dialled
        // directly.
        final String number = ChargingAccountManager.getInstance(activity).currentMarketCustomerHotline(activity);
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + number));
        try {
            activity.startActivity(callIntent);
        } catch (SecurityException e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    public static void createHotLineDialog(final AppCompatActivity activity) {
        Resources resources = activity.getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
        // The builder's setters return the same builder, so alertBuilder and alert are one object;
        // both names configure the same dialog.
        final AlertDialog.Builder alertBuilder = alert.setTitle(resources.getString(R.string.dialog_customer_hotline))
                .setMessage(ChargingAccountManager.getInstance(activity).currentMarketCustomerHotlineDisplayValue(activity));
        // Not cancelable: the user must press yes or no to close the dialog.
        alert.setCancelable(false);
        alertBuilder.setPositiveButton(resources.getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // "Yes" goes through the full permission decision rather than calling
                        // directly.
                        PermissionValidator.dialCustomerHotlineNumber(activity);
                    }

                });
        alertBuilder.setNegativeButton(resources.getString(R.string.dialog_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = alert.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.charge_now_blue));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.charge_now_blue));
    }
}
