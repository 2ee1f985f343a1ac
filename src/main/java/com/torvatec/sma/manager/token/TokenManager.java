package com.torvatec.sma.manager.token;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.torvatec.sma.data.objects.Credential;
import com.torvatec.sma.data.objects.Token;
import com.torvatec.sma.manager.data.DataVaultManager;
import com.torvatec.sma.responder.SMARequestGenerator;
import com.torvatec.sma.token.AsyncTokenRevoke;
import com.torvatec.sma.token.objects.TokenData;
import com.torvatec.sma.token.tasks.AsyncTokenDownloader;
import com.torvatec.sma.token.tasks.AsyncTokenRefresh;
import com.torvatec.sma.token.tasks.OAuthHandler;
import com.torvatec.sma.utils.SMALogger;
import com.sysalio.datavault.EncryptionFailedException;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps the OAuth client settings (TokenData) in shared preferences and starts
 * token download, refresh and revoke as async tasks. The tokens themselves live in the data vault.
 */
public final class TokenManager {

    private Bitmap customImage;

    private int customColor;

    /**
     * Tag for logging.
     */
    private static final String TAG = "TokenManager";

    /**
     * String representation of "access_token".
     */
    private static final String ACCESS_TOKEN = "access_token";

    /**
     * String representation of "refresh_token".
     */
    private static final String REFRESH_TOKEN = "refresh_token";

    /**
     * String representation of "error".
     */
    private static final String ERROR = "error";

    /**
     * String representation of "error_description".
     */
    private static final String ERROR_DESCRIPTION = "error_description";

    private final Context context;

    private static TokenManager instance;

    private TokenManager(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept for the life of the process. Contexts passed on
     * later calls are ignored.
     */
    public static TokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new TokenManager(context);
        }
        return instance;
    }

    /**
     * Returns null when the vault throws EncryptionFailedException, and otherwise whatever the
     * vault returns. Callers see null in both cases and cannot tell them apart.
     */
    public Token getToken() {
        Token token = null;
        try {
            token = DataVaultManager.getInstance(context).getTokenIfStored();
        } catch (EncryptionFailedException e) {
            SMALogger.verbose(TAG, "No access token is currently stored");
            SMALogger.verbose(TAG, e.getMessage());
        }
        return token;
    }

    public void clearTokens() {
        DataVaultManager.getInstance(context).clearDataVault();
    }

    /**
     * Method to request a token. Returns the stored token if there is one, otherwise starts
     * user authentication depending on authType and returns null.
     * @param data token data to store
     * @param host activity used for basic authentication
     * @param credential Credential object
     * @param authType "basicAuth" or "oAuth"
     * @param userNamePasswordUrl url used to download an OAuth token
     * @param handler result handler
     */
    public Token requestToken(TokenData data, Activity host, Credential credential, String authType, String userNamePasswordUrl, OAuthHandler handler) {

        // Stored first because downloadToken reads TokenData back from preferences rather than
        // taking it as a parameter.
        setTokenData(data);

        Token tokenObj = getToken();

        if(tokenObj == null) {

            Log.e(TAG, "No stored Token, require user authentication");
            // authType is matched case-insensitively and must not be null. Any other value starts
            // no authentication, and null is still returned.
            if(authType.equalsIgnoreCase("basicAuth")) {
                SMARequestGenerator rg = SMARequestGenerator.getInstance(host);
                rg.generateRequest(data.getAuthUrl(), credential);
            }
            else if(authType.equalsIgnoreCase("oAuth")) {
                downloadToken(credential, userNamePasswordUrl ,handler);
            }

            // Null here means authentication was started, or nothing was done for an unknown type.
            // The result arrives through the request generator or the handler.
            return null;
        }
        else {
            Log.v(TAG, "Token has been successfully retrieved");
            return tokenObj;
        }
    }

    /**
     * Needs TokenData stored by setTokenData beforehand. With none stored, getTokenData returns
     * null and the getAuthUrl call throws.
     */
    public void downloadToken(Credential user, String url, OAuthHandler handler) {
        TokenData tokenData = getTokenData();

        Log.e("TokenData", "tokenData = " + tokenData.getAuthUrl());

        // An empty url is only logged and does not stop the request.
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "Please provide a valid url, current url is empty");
        }
        Log.e("url", "url = " + url);
        String base64 = getBase64Authorization(tokenData.getClientId(), tokenData.getClientSecret());


        /**
         * This class helps by parsing the JSON response to validate the request and accommodates the
         * handler passed in the function call so that logic can be executed by the developer, if desired.
         *
         */
        OAuthHandler resultHandler = new OAuthHandler() {
            @Override
            public void onSuccess(String result) {
                // No errors, parse the token
                if (!hasError(result)) {
                    Log.e("Result", "result received");
                    if (handler != null) {
                        handler.onSuccess(result);
                    }
                }
                // Unsuccessful Request.  Return the error via onFailed() of the developers OAuthHandler, if present
                else {
                    // This calls the wrapper's own onFailed, which forwards to the caller's
                    // handler if present.
                    onFailed(result);
                }
            }

            @Override
            public void onNoConnection() {
                if (handler != null) {
                    handler.onNoConnection();
                }
            }

            @Override
            public void onFailed(String result) {
                if (handler != null) {
                    handler.onFailed(result);
                }
            }
        };

        // HTTP Headers and parameters is optional, if one or both are assigned, must use different constructor with optional params.
        AsyncTokenDownloader tDownloader;
        // Headers or form parameters select the extended constructors. An oauthEndpoint is used
        // only when at least one of them is set; an endpoint alone is ignored.
        if(tokenData.getHttpHeaders() != null || tokenData.getFormParameters() != null) {
            Log.e("tDonloader", "tokenDownloader called?");
            if(tokenData.getOauthEndpoint() != null) {
                Log.e("yes", "oauthEndpoint");
                tDownloader = new AsyncTokenDownloader(url, user.getUsername(), user.getPassword(), base64, tokenData.getOauthEndpoint(),
                        tokenData.getHttpHeaders(), tokenData.getFormParameters(), resultHandler);
            }
            else {
                Log.e("yes", "middle part");
                tDownloader = new AsyncTokenDownloader(url, user.getUsername(), user.getPassword(), base64, tokenData.getHttpHeaders(),
                        tokenData.getFormParameters(), resultHandler);
            }
        }
        else {
            Log.e("nope", "something else");
            tDownloader = new AsyncTokenDownloader(url, user.getUsername(), user.getPassword(), base64, resultHandler);
        }
        // Returns at once; results come back through resultHandler.
        tDownloader.execute();
    }


    /**
     * Send a request to the server to revoke the stored tokens.
     *
     * @param handler Responds with success or failure.
     */
    public void revokeToken(final OAuthHandler handler) {
        TokenData tokenData = getTokenData();

        // With no TokenData, handler.onFailed is called without a null check, so handler must not
        // be null in that case.
        if (tokenData != null) {

            String url = tokenData.getRevokeUrl();
            if(TextUtils.isEmpty(url)) {
                SMALogger.verbose(TAG, "Invalid URL. Please provide a valid URL");
            }

            String base64 = TokenManager.getBase64Authorization(tokenData.getClientId(), tokenData.getClientSecret());

            // If the vault throws, this stays "" and the revoke is sent with an empty token.
            String access_token = "";
            try {
                DataVaultManager dataVaultManager = DataVaultManager.getInstance(getContext());

                Token token = dataVaultManager.getTokenIfStored();
                if (token == null) {
                    SMALogger.verbose(TAG, "No stored token");
                    // handler is dereferenced here before the null check below, so it must not be
                    // null when no token is stored.
                    handler.onFailed("No stored token");
                    return;
                }
                access_token = token.getAccessToken();
            } catch (EncryptionFailedException e) {
                SMALogger.verbose(TAG, e.getMessage());
            }

            // Without a handler, no revoke request is sent at all.
            if (handler != null) {
                OAuthHandler resultHandler = new OAuthHandler() {
                    @Override
                    public void onSuccess(final String result) {
                        // The revoke task reports the HTTP status code, not a JSON body.
                        if ("200".equals(result)) {
                            handler.onSuccess(result);
                        } else {
                            handler.onFailed(result);
                        }
                    }

                    @Override
                    public void onNoConnection() {
                        handler.onNoConnection();
                    }

                    @Override
                    public void onFailed(final String result) {
                        handler.onFailed(result);
                    }
                };

                // Null only when the stored token has no access token. Then nothing is sent and
                // the handler is never called.
                if (access_token != null) {

                    AsyncTokenRevoke tRevoke;
                    if (tokenData.getFormParameters() == null && tokenData.getHttpHeaders() == null) {
                        tRevoke = new AsyncTokenRevoke(url, access_token, base64, resultHandler);
                    } else {
                        if (tokenData.getOauthEndpoint() != null) {
                            tRevoke = new AsyncTokenRevoke(url, access_token, base64, tokenData.getOauthEndpoint(), tokenData.getHttpHeaders(), tokenData.getFormParameters(), resultHandler);
                        } else {
                            tRevoke = new AsyncTokenRevoke(url, access_token, base64, tokenData.getHttpHeaders(), tokenData.getFormParameters(), resultHandler);
                        }
                    }
                    tRevoke.execute();
                }
            } else {
                SMALogger.verbose(TAG, "Handler is null, can't catch results from network calls");
            }
        }
        else {
            handler.onFailed("No stored Token Data");
        }
    }

    /**
     * Uses the auth URL as the refresh endpoint and requires stored TokenData.
     */
    public void refreshToken(final OAuthHandler handler) {
        TokenData tokenData = getTokenData();

        String url = tokenData.getAuthUrl();
        if (TextUtils.isEmpty(url)) {
            SMALogger.verbose(TAG, "Invalid URL. Please provide a valid URL");
        }

        String base64 = TokenManager.getBase64Authorization(tokenData.getClientId(), tokenData.getClientSecret());

        // If the vault throws, this stays "" and the refresh is sent with an empty token.
        String refresh_token = "";
        try {
            DataVaultManager dataVaultManager = DataVaultManager.getInstance(getContext());

            Token token = dataVaultManager.getTokenIfStored();
            if (token == null) {
                SMALogger.verbose(TAG, "No stored token");
                // handler must not be null when no token is stored, because it is called before
                // any null check.
                handler.onFailed("No stored token");
                return;
            }
            refresh_token = token.getRefreshToken();

        } catch (EncryptionFailedException e) {
            SMALogger.verbose(TAG, e.getMessage());
        }

        // A stored token without a refresh token sends nothing and reports nothing.
        if (refresh_token != null) {
            OAuthHandler resultHandler = new OAuthHandler() {
                @Override
                public void onSuccess(final String result) {
                    if (!hasError(result)) {
                        if (handler != null) {
                            handler.onSuccess(result);
                        }
                    } else {
                        onFailed(result);
                    }
                }

                @Override
                public void onNoConnection() {
                    if (handler != null) {
                        handler.onNoConnection();
                    }
                }

                @Override
                public void onFailed(final String result) {
                    // Any failure, including an error body delivered through onSuccess, wipes the
                    // whole vault and drops the stored token. This happens only when a handler is
                    // present.
                    if (handler != null) {
                        DataVaultManager.getInstance(getContext()).clearDataVault();
                        handler.onFailed(result);
                    }
                }
            };
            AsyncTokenRefresh task;
            // HTTP Headers and parameters is optional, if one or both are assigned, must use different constructor with optional params.
            if (tokenData.getFormParameters() == null && tokenData.getHttpHeaders() == null) {
                task = new AsyncTokenRefresh(url, refresh_token, base64, resultHandler);
            } else {
                if (tokenData.getOauthEndpoint() != null) {
                    task = new AsyncTokenRefresh(url, refresh_token, base64, tokenData.getOauthEndpoint(), tokenData.getHttpHeaders(), tokenData.getFormParameters(), resultHandler);
                } else {
                    task = new AsyncTokenRefresh(url, refresh_token, base64, tokenData.getHttpHeaders(), tokenData.getFormParameters(), resultHandler);
                }
            }
            task.execute();
        }
    }


    /**
     * Parses a JSON error response and returns its error type.
     *
     * @param message JSON error response.
     * @return String representation of the error received from the server
     */
    public String getErrorType(final String message) {
        // Returns "" when the message is not JSON or has no "error" key.
        String errorTitle = "";
        try {
            JSONObject jobj = new JSONObject(message);
            errorTitle = jobj.getString(ERROR);

        } catch (NumberFormatException e) {
            SMALogger.verbose(TAG, e.getMessage());
        } catch (JSONException e) {
            SMALogger.verbose(TAG, e.getMessage());
        }
        return errorTitle;
    }


    /**
     * If a tokenData request or token refresh fails, this method can be invoked to parse the JSON response for error information.
     *
     * @param message JSON error response.
     * @return String representation of the error received from the server
     */
    public String getErrorDescription(final String message) {
        // Returns "" when the message is not JSON or has no "error_description".
        String errorMessage = "";
        try {
            JSONObject jobj = new JSONObject(message);
            errorMessage = jobj.getString(ERROR_DESCRIPTION);

        } catch (NumberFormatException e) {
            SMALogger.verbose(TAG, e.getMessage());
        } catch (JSONException e) {
            try {
                JSONObject jobj = new JSONObject(message);
                errorMessage = String.valueOf(jobj.getInt(ERROR_DESCRIPTION));
            } catch (JSONException e1) {
                SMALogger.verbose(TAG, e1.getMessage());
            }
            SMALogger.verbose(TAG, e.getMessage());
        }
        return errorMessage;
    }


    /**
     * Method to store an access token with expiration into the data vault.
     *
     * @param accessToken String representation of access token.
     * @param refreshToken String representation of refresh token.
     * @param expiration The expiration time of the access token.
     * @param tokenType String representation of the tokens type.
     * @param url String representation of the token's url.
     */
    public void saveToken(String accessToken, String refreshToken, long expiration, String tokenType, String url) {
        Token token = new Token();
        // The whole vault is cleared before storing, so only the new token remains.
        DataVaultManager.getInstance(getContext()).clearDataVault();
        token.setAccessToken(accessToken);
        token.setRefreshToken(refreshToken);
        token.setExpiration(expiration);
        token.setType(tokenType);
        token.setUrl(url);
        DataVaultManager.getInstance(getContext()).storeToken(token);
    }


    /**
     * Check the response received after a sent request for errors within the JSON response.
     * A response that is not valid JSON counts as an error.
     *
     * @param response String JSON response received from the server.
     * @return A Boolean representing if there is an error present in the response.
     */
    public boolean hasError(final String response) {
        // Starts as true so that an unparseable or empty response counts as an error. An "error"
        // key with any value, even null, also counts.
        boolean error = true;

        try {
            JSONObject object = new JSONObject(response);
            if (!object.has(ERROR)) {
                error = false;
            }

        } catch (JSONException e) {
            SMALogger.debug(e.toString(), e.getMessage());
        }
        return error;
    }

    public void setTokenData(TokenData tokenData) {
        // commit() writes before returning. A null tokenData is stored as the JSON text "null",
        // which reads back as null.
        SharedPreferences tokenPref = context.getSharedPreferences("TOKEN_MANAGER_PREFS", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String tokenDataJson = gson.toJson(tokenData);

        tokenPref.edit().putString("TOKEN_DATA", tokenDataJson).commit();
    }

    public TokenData getTokenData() {
        SharedPreferences tokenPref = context.getSharedPreferences("TOKEN_MANAGER_PREFS", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        // With nothing stored, the default "" makes Gson return null, so callers receive null
        // TokenData.
        String tokenDataJson = tokenPref.getString("TOKEN_DATA", "");

        return gson.fromJson(tokenDataJson, TokenData.class);
    }

    /**
     * Returns whatever context was passed to getInstance, which need not be an Activity.
     */
    private Context getContext() {
        return context;
    }

    /**
     * Encode the client ID + client secret into a Base64 String.
     * 
     * @param clientId Client ID.
     * @param clientSecret Client secret.
     * @return The Base64 String representing the encoded authorization.
     */
    public static String getBase64Authorization(final String clientId, final String clientSecret) {
        // A null clientId or clientSecret becomes the text "null". Example: "app" and "s3" give
        // "app:s3", which encodes to "YXBwOnMz".
        String signature = clientId + ":" + clientSecret;
        String base64 = null;
        try {
            // NO_WRAP keeps the result on one line with no trailing newline, so it can be used as
            // a header value.
            base64 = Base64.encodeToString(signature.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            base64 = null;
        }
        return base64;
    }

    public void setCustomColor(final int color) {
        this.customColor = color;
    }

    public void setCustomImage(Bitmap customImage) {
        this.customImage = customImage;
    }
}
