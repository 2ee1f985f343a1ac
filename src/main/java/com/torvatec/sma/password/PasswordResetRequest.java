/*
 * Sends a password reset request by posting a form-encoded body with the mail context and the
 * user's email to a brand-specific URL taken from SMAUtils. resetPassword builds the post, runs it
 * on a fresh client that is shut down afterwards, and turns the outcome into one of two status
 * codes. The parameter list is an instance field reused across calls, so building a request first
 * empties it.
 */
package com.torvatec.sma.password;

import android.content.Context;

import com.torvatec.sma.utils.SMALogger;
import com.torvatec.sma.utils.SMAUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;

public class PasswordResetRequest {

    private static final String TAG = "PasswordResetRequest";

    private static final String PARAMETER_MAIL_CONTEXT = "mailcontext";

    private static final String PARAMETER_MAIL = "mail";

    /**
     * Reused for every request; buildRequest clears it before adding, so each post carries exactly
     * the two pairs.
     */
    private final List<NameValuePair> listValuePairs = new ArrayList<NameValuePair>();

    private final String brand;

    private final String networkContext;

    private final SMAUtils smaUtils;

    /**
     * Returned by resetPassword; callers only ever receive this or STATUS_SUCCESS.
     */
    private static final int STATUS_ERROR = -8;

    private static final int STATUS_SUCCESS = 42;

    public PasswordResetRequest(final Context context, final String brand, final String networkContext) {
        this.brand = brand;
        this.networkContext = networkContext;
        this.smaUtils = new SMAUtils(context);
    }

    private HttpPost buildRequest(final String userEmail) {
        final String url = smaUtils.getPasswordResetUrl(brand);

        final HttpPost httpPostObject = new HttpPost(url);

        // Without clearing, a second call on the same instance would also send the previous call's
        // pairs.
        listValuePairs.clear();
        listValuePairs.add(new BasicNameValuePair(PARAMETER_MAIL_CONTEXT, networkContext));
        listValuePairs.add(new BasicNameValuePair(PARAMETER_MAIL, userEmail));

        try {
            final HttpEntity entity = new UrlEncodedFormEntity(listValuePairs);
            httpPostObject.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            SMALogger.verbose(TAG, "UnsupportedEncodingException: " + e.toString());
        }
        return httpPostObject;
    }

    private HttpResponse makeRequest(HttpPost httpPostObject) {

        final HttpClient httpClient = new DefaultHttpClient();

        // Stays null when execute throws, which resetPassword reports as an error.
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpPostObject, new BasicHttpContext());
        } catch (ClientProtocolException e) {
            SMALogger.verbose(TAG, "ClientProtocolException: " + e.toString());
        } catch (IOException e) {
            SMALogger.verbose(TAG, "IOException: " + e.toString());
        }
        // Runs after both success and a caught exception, releasing the client's connections
        // before the response is returned.
        httpClient.getConnectionManager().shutdown();
        return httpResponse;
    }

    /**
     * Send a password reset request to the server.
     *
     * @param userEmail The user's email address.
     * @return Status code of the password reset.
     */
    public int resetPassword(final String userEmail) {
        final HttpPost httpPostObject = buildRequest(userEmail);
        final HttpResponse httpResponse = makeRequest(httpPostObject);

        // A missing response or any status outside 2xx, such as 401, 404 or 500, counts as an error.
        if (httpResponse == null || httpResponse.getStatusLine().getStatusCode() / 100 != 2) {
            // Integer division keeps the hundreds digit: 302 gives 3 and lands here, while 204
            // gives 2 and falls through to success.
            return STATUS_ERROR;
        }
        return STATUS_SUCCESS;
    }
}
