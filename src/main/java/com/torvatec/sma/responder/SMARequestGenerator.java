package com.torvatec.sma.responder;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.torvatec.sma.data.objects.Credential;
import com.torvatec.sma.listener.SMAListener;
import com.torvatec.sma.manager.data.DataVaultManager;
import com.torvatec.sma.utils.SMALogger;
import com.sysalio.datavault.EncryptionFailedException;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * This class generates Http Get and Post Requests for the SMA module.
 */
public class SMARequestGenerator {

    /**
     * Tag
     */
    private static final String TAG = "SMARequestGenerator";
    /**** Instance of this Request Generator********/
    private static SMARequestGenerator instance;
    /**
     * The Credential Object
     */
    private Credential credential;
    /**
     * the Instance of the Current Application Context
     */
    private final Context context;
    /**** Indicates the valid URL********/
    private boolean validUrl = false;

    /**
     * Indicates whether to save the Login Credentials or not
     */
    private boolean saveLoginCredentials = false;
    /**
     * Stores brand for transport via interface
     */
    private String brand = null;
    /**
     * Stores the request URL
     */
    private String url = null;
    /**
     * The DataVault Manager
     */
    private final DataVaultManager dataVaultManager;
    /**
     * Stores user defined color
     */
    private int customColor = 0;
    /**
     * Stores user defined custom image
     */
    private Bitmap customImage;
    /**
     * For passing HTTP response status (e.g. 200, 401)
     */
    private int responseStatus;
    /**
     * Interface instance
     */
    private SMAListener smaListener;

    /**
     * This is to Implement the Singleton Pattern
     * Initialize the Member Variables
     */
    private SMARequestGenerator(Context context) {

        this.context = context;

        credential = new Credential();

        dataVaultManager = DataVaultManager.getInstance(context);
    }

    /* Gives a Instance to the SMA Request Generator*/
    public static SMARequestGenerator getInstance(Context context) {
        // Only the first call creates the instance. The context passed to later calls is ignored,
        // so the instance keeps the context it was built with.
        if (instance == null) {
            instance = new SMARequestGenerator(context);
        }
        return instance;
    }

    /**
     * Listener callback to generate network request
     */
    public void generateRequest(String url, String brand, int responseStatus) {

        // validUrl is computed before processRequest reads it. A null url throws
        // NullPointerException here, before any field is changed.
        this.validUrl = validateUrl(url);

        this.brand = brand;

        this.url = url;
        this.responseStatus = responseStatus;

        // processRequest reads validUrl, url and responseStatus, so all three must be assigned
        // first.
        processRequest();
    }

    /**
     * Repeat of above, with old String based method; always uses status 401
     */
    public void generateRequest(String url, String brand, String networkContext) {

        // The fixed status 401 sends an HTTPS url down the attempt path in getNextActivity and
        // never to storeCredentials.
        generateRequest(url, brand, HttpStatus.SC_UNAUTHORIZED);
    }

    /**
     * Repeat of above, but pass in an entire credential object
     */
    public void generateRequest(String url, Credential user) {

        // Unlike the other overloads, this leaves validUrl and responseStatus unchanged and builds
        // both requests straight from the given credential, for an HTTPS url only.
        if (!validateUrl(url)) {
            SMALogger.verbose("URL Exception", "Non HTTPS URLs are rejected.");
            return;
        }
        this.url = url;
        credential = user;

        buildHttpGet(user, url);
        buildHttpPost(user, url);
    }

    /**
     * Validate if URL is HTTPS compliant or not
     */
    private boolean validateUrl(String url) {
        return url.startsWith("https");
    }

    /**
     * Checks if the Response status is HTTP_OK
     */
    private void processRequest() {

        if (validUrl) {

            // Any status other than 200, not only 401, goes to the attempt path.
            if (this.responseStatus != HttpStatus.SC_OK) {

                getNextActivity();
            } else {
                storeCredentials();
            }

        } else {
            // Non HTTPS URLs are only logged and otherwise ignored
            SMALogger.verbose("URL Exception", "Non HTTPS URLs are rejected.");
        }
    }

    /**
     * if responseStatus == HttpStatus.SC_OK, then store the Login Credentials
     */
    private void storeCredentials() {
        //Resetting the Attempt Count

        dataVaultManager.setNumOfAttempts(0);

        // The attempt count is reset on every 200, but credentials are persisted only when
        // saveLoginCredentials is true.
        if (saveLoginCredentials) {

            dataVaultManager.storeLoginCredentials(credential);
        }
    }

    /**
     * Decides the next step based on the number of attempts:
     * 0 : Generate new requests with the stored credentials.
     * 1 : Wipe the Data Vault and show the Authentication Activity.
     * 2 : Show the Password Reset Activity.
     * Otherwise : Show the Authentication Activity.
     */

    private void getNextActivity() {

        int numberOfAttempts = dataVaultManager.getNumOfAttempts();

        // The count is stored in the data vault, so it carries across calls. A first failure at 0
        // retries and raises it to 1, the next failure at 1 wipes the vault, and a failure at 2
        // asks for a reset.
        switch (numberOfAttempts) {

            case 0:

                //Generate Http Requests with the stored credentials

                generateHttpRequests();

                break;
            case 1:

                //Wipe out the Credentials from the datavault and
                //Show the Authentication Activity

                dataVaultManager.clearDataVault();

                showAuthenticationActivity();

                break;
            case 2:

                //Both the Attempts have Failed. Have to Reset it now.

                showPasswordResetActivity();

                break;
            default:
                showAuthenticationActivity();
                break;

        }
    }

    /**
     * Generate new Http Get and Post Requests
     */
    private void generateHttpRequests() {

        // The count is raised before the credentials are read, so it advances even when none are
        // stored or decryption fails.
        Credential user = null;

        //Increase the Attempt count
        dataVaultManager.setNumOfAttempts(dataVaultManager.getNumOfAttempts() + 1);


        //Now, Get the stored User Credentials
        try {
            user = dataVaultManager.getCredentialsIfStored();
        } catch (EncryptionFailedException e) {
            // A decryption failure is only logged; user stays null and the vault is wiped below.
            SMALogger.verbose("Encryption Error", e.getMessage());
        }

        //Only reuse stored credentials that belong to the requested URL
        if (user != null && url.equals(user.getUrl())) {

            buildHttpGet(user, url);
            buildHttpPost(user, url);
        } else {

            // Credentials that are missing or stored for a different URL are discarded rather than
            // sent.
            dataVaultManager.clearDataVault();
            showAuthenticationActivity();
        }
    }


    /**
     * Builds an HttpGet Object
     */
    private void buildHttpGet(Credential user, String url) {

        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Accept", "application/xml");
        httpGet.addHeader("Authorization", "Basic " + getParamString(user));

        // Without a listener the request is built and dropped.
        if (smaListener != null) {
            smaListener.requestHttpGetResponder(httpGet);
        }
    }

    /**
     * Append the UserName and the Password
     * and Encode the string in Base64 Format
     *
     * @param user - The user object
     * @return String - The Base64 encoded String
     */
    public String getParamString(Credential user) {

        // A null username or password becomes the text "null". For example, "user" and "pw" give
        // "user:pw", which encodes to "dXNlcjpwdw==".
        String paramString = user.getUsername() + ":" + user.getPassword();
        String encodedString = null;

        try {

            // NO_WRAP keeps the result on one line with no trailing newline, as a header value
            // needs.
            encodedString = Base64.encodeToString(paramString.getBytes("UTF-8"), Base64.NO_WRAP);

        } catch (UnsupportedEncodingException ex) {

            SMALogger.verbose("SMARequestGenerator", ex.getMessage());
        }

        // This is null only if UTF-8 were unsupported, which Java requires every platform to
        // support.
        return encodedString;
    }

    /**
     * Builds an HttpPost Object
     */
    private void buildHttpPost(Credential user, String url) {

        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Accept", "application/xml");
        httpPost.addHeader("Authorization", "Basic " + getParamString(user));

        if (smaListener != null) {
            smaListener.requestHttpPostResponder(httpPost);
        }
    }

    /**
     * Shows the Password Reset Activity
     */
    private void showPasswordResetActivity() {
        Log.e("PassReset", "Reset Password should be shown I guess");
    }

    /**
     * Shows the Authentication Activity
     */
    private void showAuthenticationActivity() {
        Log.e("AuthActivity", "Authentication Activity should be shown???");
    }


    /**
     * This replaces the credential that storeCredentials persists after a 200.
     */
    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    public void setSMAListener(SMAListener smaListener) {
        this.smaListener = smaListener;
    }

    /*****
     * Set custom color to colorize the activity.
     * @param color
     */
    public void setCustomColor(int color) {
        customColor = color;
    }

    public void setCustomImage(Bitmap image) {
        customImage = image;
    }

    /**
     * Reflects only the last generateRequest(url, brand, status) call.
     */
    public boolean getValidUrl() {
        return validUrl;
    }

}
