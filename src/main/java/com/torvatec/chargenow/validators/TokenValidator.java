/*
 * Refreshes the OAuth token held by the app's token manager. A response with status 200 is saved
 * along with the login URL, and the onTokenRefreshed hook is fired. A bad status, a failure or no
 * connection logs the user out and opens the login screen once. A guard flag in the data manager
 * ensures this. Subclasses override onTokenRefreshed to retry work that waited on the refresh.
 */
package com.torvatec.chargenow.validators;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.rest.model.token.RefreshTokenData;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.sma.data.objects.Token;
import com.torvatec.sma.token.tasks.OAuthHandler;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

public class TokenValidator {

    private ProgressDialog mProgressDialog;

    public void refreshToken(final Activity activity) {
        Token token = ChargeNowApp.getDataManager().getTokenManager().getToken();
        // With no stored token nothing happens: no refresh, no redirect, no callback.
        if (token != null) {
            ChargeNowApp.getDataManager().getTokenManager().refreshToken(new OAuthHandler() {
                @Override
                public void onSuccess(final String refreshTokenResult) {
                    // The hook fires only when the parsed response carried status 200 and the
                    // token was saved.
                    if (processRefreshTokenResponse(activity, refreshTokenResult)) {
                        onTokenRefreshed();
                    }
                }

                @Override
                public void onFailed(final String error) {
                    // Failures are reported to Crashlytics before the redirect; a lost connection
                    // only redirects.
                    Crashlytics.getInstance().core.logException(new Exception("Refresh Token Failed"));
                    redirectLoginActivity(activity);
                }

                @Override
                public void onNoConnection() {
                    redirectLoginActivity(activity);
                }
            });
        }
    }

    /**
     * Called on successful refresh token. Clients app should perform the functionality like they were blocked
     * on refresh token.
     */
    public void onTokenRefreshed() {

    }

    private boolean processRefreshTokenResponse(final Activity activity, final String refreshTokenResult) {
        boolean result = false;
        Gson gson = new Gson();
        RefreshTokenData newTokenData = gson.fromJson(refreshTokenResult, RefreshTokenData.class);
        releaseDialog();
        // Success is judged by the status code inside the JSON body, not by the transport result;
        // a missing status counts as failure.
        if (newTokenData.getStatus() != null && newTokenData.getStatus().getStatusCode() == 200) {
            // The login URL is built from the current base URL and stored together with the new
            // token values.
            String loginUrl = NetworkUtils.getCurrentUrl() + "/v1/loginEVCO";
            ChargeNowApp.getDataManager().getTokenManager().saveToken(newTokenData.getAccessToken(), newTokenData.getRefreshToken(), newTokenData.getExpiresIn(), newTokenData.getTokenType(), loginUrl);
            result = true;
        } else {
            // Sets result code -522 with a home-screen intent on the calling activity before
            // redirecting, for whatever activity started it for a result.
            activity.setResult(-522, new Intent(activity, Constants.HOME_ACTIVITY));
            redirectLoginActivity(activity);
        }
        return result;
    }

    public void redirectLoginActivity(final Activity activity) {
        // The flag is set before logging out, so concurrent or repeated failures redirect only
        // once. Nothing in this class clears it again.
        if (!ChargeNowApp.getDataManager().isAlreadyRedirectedToLogin()) {
            ChargeNowApp.getDataManager().setAlreadyRedirectedToLogin(true);
            ChargeNowApp.getChargingAccountManager().logOut(activity);
            Intent intent = new Intent(activity, Constants.LOGIN_ACTIVITY);
            intent.putExtra(Constants.TITLE, ChargeNowApp.getResourceString(R.string.dialog_link_contract));
            intent.putExtra(Constants.SHOW_LEFT_ARROW, true);
            // Started for a result with LOGIN_REQUEST, so the calling activity gets the login
            // outcome back; the extras set the screen title and show a back arrow.
            activity.startActivityForResult(intent, Constants.LOGIN_REQUEST);
        }
    }

    /**
     * Dismisses and drops any progress dialog; with none set it does nothing.
     */
    private void releaseDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

}
