package com.torvatec.chargenow.validators;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;

public class InternetValidator {

    /**
     * The network settings come back to the activity under this code, which PrincipalActivity
     * answers with onInternetConnectionEnable.
     */
    private static final int REQUEST_CODE_SETTING_INTERNET_SETTINGS = 1;

    /**
     * Returns false when no Wi-Fi or mobile network is active and, as a side effect, shows a dialog that leads
     * to the network settings, so callers need not show their own.
     */
    public boolean isOnline(final Context context) {
        // The same rule as the rest of the app: an active Wi-Fi or mobile network.
        boolean isOnline = ChargeNowApp.getNetworkStatus();

        if (!isOnline) {
            showInternetAlert(context);
        }
        return isOnline;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onInternetConnectionEnable() {

    }

    private void showInternetAlert(final Context context) {
        final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        final Resources resources = context.getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
        alert.setTitle(resources.getString(R.string.internet_disable_title));
        alert.setMessage(resources.getString(R.string.internet_disable_message));
        alert.setPositiveButton(resources.getString(R.string.dialog_settings),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // An activity gets the result, so the check runs again on return.
                        if (context instanceof Activity) {
                            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_SETTING_INTERNET_SETTINGS);
                        } else {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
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
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.charge_now_blue));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.charge_now_blue));
    }
}
