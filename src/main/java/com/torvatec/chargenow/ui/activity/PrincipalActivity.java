/*
 * Base for activities that rerun a subclass check through onValidation whenever a prerequisite
 * becomes available. The location and internet validators call it once their service is enabled,
 * and onActivityResult routes returning settings and login screens to those validators or to the
 * login handler. Subclasses supply onValidation, and displayAlertDialog gives them a single,
 * non-cancelable notice with tinted buttons.
 */
package com.torvatec.chargenow.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;

import com.torvatec.chargenow.R;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.chargenow.validators.InternetValidator;
import com.torvatec.chargenow.validators.LocationServiceValidator;

public abstract class PrincipalActivity extends NoLeftMenuActivity {

    private AlertDialog mAlertDialog;

    protected LocationServiceValidator locationServiceValidator = new LocationServiceValidator() {

        @Override
        public void onLocationServiceEnable() {
            onValidation();
        }

    };


    protected InternetValidator internetValidator = new InternetValidator() {

        @Override
        public void onInternetConnectionEnable() {
            onValidation();
        }
    };

    protected abstract void onValidation();

    protected void onLoadingIndicatorDismiss() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void displayAlertDialog(String title, String message) {
        // Only one alert is kept at a time; while one is showing, a new call is dropped together
        // with its title and message.
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
            alert.setTitle(title);
            alert.setMessage(message);
            // Back and outside taps do nothing, so only the okay button closes the dialog.
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.dialog_okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mAlertDialog = alert.create();
            // Buttons are fetched only after show, since the dialog creates its button views then.
            mAlertDialog.show();
            mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.charge_now_blue));
            mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.charge_now_blue));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1: internet check, 2: login, 3: location check
        switch (requestCode) {
            case LocationServiceValidator.REQUEST_CODE_SETTING_LOCATION_SETTINGS:
                locationServiceValidator.onLocationServiceEnable();
                break;
            // Returning from the internet settings screen reruns the check through the internet
            // validator.
            case 1:
                internetValidator.onInternetConnectionEnable();
                break;
            case Constants.LOGIN_REQUEST:
                loginRequest(resultCode);
                break;
        }
    }

    private void loginRequest(int resultCode) {
        // A cancelled login leaves the screen, a successful one reruns the check, and any other
        // result code does nothing.
        if (resultCode == RESULT_CANCELED) {
            onBackPressed();
        } else if (resultCode == RESULT_OK) {
            onValidation();
        }
    }
}
