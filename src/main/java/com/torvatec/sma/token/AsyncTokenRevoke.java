/*
 * Sends a token revocation to a server as a form-encoded HTTP POST on a background thread, then
 * reports the result to an OAuthHandler. The constructors chain, and each adds optional parts:
 * custom headers and extra form fields, then an endpoint path that replaces the default one.
 * doInBackground builds and runs the request, and it stores any IOException in a field instead of
 * returning it. onPostExecute reads that field to choose between the handler's failure callback
 * and its success callback. Like any AsyncTask, an instance can be executed only once.
 */
package com.torvatec.sma.token;

import android.os.AsyncTask;

import com.torvatec.sma.token.tasks.OAuthHandler;
import com.torvatec.sma.utils.SMALogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AsyncTokenRevoke extends AsyncTask<Void, Void, String> {

    private static final String TAG = "AsyncTokenRevoke";

    private String mToken;

    private String mUrl;

    private String mAuthorization;

    private OAuthHandler mHandler;

    private Map<String, String> httpHeaders;

    private Map<String, String> formParameters;

    private String oauthEndpoint;

    /**
     * Set only by doInBackground when building or sending the request throws an IOException, and
     * left null otherwise.
     */
    private IOException mFailure;
    /**
     * Default token revoke Constructor
     * @param url
     * @param token
     * @param authorization
     */
    public AsyncTokenRevoke(String url, String token, String authorization, final OAuthHandler handler) {

        // The base constructor stores the handler unchecked, and onPostExecute calls it without a
        // null check, so a handler must always be given.
        this.mUrl = url;
        this.mAuthorization = authorization;
        this.mToken = token;
        this.mHandler = handler;
    }

    /**
     * Constructor with support for form and header parameters
     * @param url
     * @param token
     * @param authorization
     * @param handler
     * @param httpHeaders
     * @param body
     */
    public AsyncTokenRevoke(String url, String token, String authorization, Map<String, String> httpHeaders, Map<String, String> body, final OAuthHandler handler) {
        this(url, token, authorization, handler);

        this.httpHeaders= httpHeaders;
        this.formParameters = body;
    }

    /**
     * Constructor with support for oauth endpoint
     * @param url
     * @param token
     * @param authorization
     * @param oauthEndpoint
     * @param httpHeaders
     * @param body
     * @param handler
     */
    public AsyncTokenRevoke(String url, String token, String authorization, String oauthEndpoint, Map<String, String> httpHeaders, Map<String, String> body, final OAuthHandler handler) {
        this(url, token, authorization, httpHeaders, body, handler);

        this.oauthEndpoint = oauthEndpoint;
    }

    @Override
    protected String doInBackground(Void... params) {
        String responseCode = "";
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost;

            // The path is appended to mUrl by plain concatenation, so mUrl must end with its own
            // separator. For example, a base ending in host/ with no endpoint becomes
            // host/webapi/oauth/revoke.
            if (oauthEndpoint != null) {
                httppost = new HttpPost(mUrl + oauthEndpoint);
            }
            else {
                httppost = new HttpPost(mUrl + "webapi/oauth/revoke");
            }

            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The token field always goes first. Extra form parameters follow in the map's
            // iteration order, so a map key named token is sent as a second field rather than
            // replacing this one.
            nameValuePairs.add(new BasicNameValuePair("token", mToken));

            if (formParameters != null) {

                Iterator<Map.Entry<String, String>> it = formParameters.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    nameValuePairs.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue()));
                    // entries are consumed from the map
                    it.remove();
                }
            }

            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
            // This is set before the custom headers. A custom header named Authorization therefore
            // replaces this one, because setHeader overwrites an existing header with the same
            // name.
            httppost.setHeader("Authorization", "Basic " + mAuthorization);

            if (httpHeaders != null) {

                Iterator<Map.Entry<String, String>> it = httpHeaders.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    httppost.setHeader(pairs.getKey(), pairs.getValue());

                    // entries are consumed from the map
                    it.remove();
                }
            }

            httppost.setEntity(ent);

            HttpResponse response = httpclient.execute(httppost);

            // When an IOException is caught, this line is skipped and the method returns the empty
            // string set at the start.
            responseCode = String.valueOf(response.getStatusLine().getStatusCode());
        } catch (IOException e) {

            SMALogger.verbose(TAG, e.getMessage());
            // Reported once, on the UI thread, by onPostExecute.
            mFailure = e;
        }
        // Runs after a successful request and after a caught IOException alike, so the client's
        // connections are released once per task.
        httpclient.getConnectionManager().shutdown();

        return responseCode;
    }

    @Override
    protected void onPostExecute(final String responseCode) {

        // This runs on the UI thread. Every status, including 4xx and 5xx, is reported here.
        if (mFailure != null) {
            mHandler.onFailed(mFailure.getMessage());
        } else {
            mHandler.onSuccess(responseCode);
        }
    }

}
