/*
 * Exercises the token manager under Robolectric against a local backend that setUp starts, along
 * with the basic-auth request builder, a second data vault and the password reset request.
 * Asynchronous calls report through an Outcome, whose await runs the AppHost loop until some
 * callback has arrived. Tokens are cleared before each test, so every test starts without a stored
 * token. The basic-auth test counts the requests handed to a listener instead of answers from a
 * server.
 */
package com.torvatec.sma;

import android.content.Context;
import android.util.Base64;

import com.sysalio.datavault.DataVault;
import com.sysalio.datavault.DatabaseHelper;
import com.torvatec.chargenow.AppHost;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.torvatec.sma.data.objects.Credential;
import com.torvatec.sma.data.objects.Token;
import com.torvatec.sma.listener.SMAListener;
import com.torvatec.sma.manager.data.DataVaultManager;
import com.torvatec.sma.manager.token.TokenManager;
import com.torvatec.sma.password.PasswordResetRequest;
import com.torvatec.sma.responder.SMARequestGenerator;
import com.torvatec.sma.token.objects.TokenData;
import com.torvatec.sma.token.tasks.OAuthHandler;
import com.torvatec.sma.utils.GeneralUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The token library against the backend stand-in, and its basic-auth and password reset requests,
 * which are built here but never sent anywhere.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenLibraryTest {

    /** What a token request reports. */
    static class Outcome implements OAuthHandler {
        /**
         * Each callback appends to one of these two lists, and the tests judge a call by their
         * sizes and contents.
         */
        final List<String> successes = new ArrayList<>();
        final List<String> failures = new ArrayList<>();

        @Override
        public void onSuccess(String result) {
            successes.add(result);
        }

        @Override
        public void onNoConnection() {
            // A missing connection counts as a failure like any other, so a call that fails in
            // either way adds exactly one entry here.
            failures.add("no connection");
        }

        @Override
        public void onFailed(String result) {
            // String.valueOf turns a null result into the text "null", so a failure is still
            // counted when the server body is missing.
            failures.add(String.valueOf(result));
        }

        void await() throws Exception {
            // Waits for the first callback of either kind, with 5000 as the bound passed to
            // runUntil; later callbacks are not waited for.
            AppHost.runUntil(() -> successes.size() + failures.size() > 0, 5000);
        }
    }

    private Context context;
    private TokenManager tokens;
    private String server;

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
        context = RuntimeEnvironment.getApplication();
        tokens = TokenManager.getInstance(context);
        // Without this, a token stored by an earlier test could be served at once and skip the
        // request being tested.
        tokens.clearTokens();
        // The trailing slash is part of the address used both for the token endpoints and as the
        // server saved with each token.
        server = NetworkUtils.getCurrentUrl() + "/";
    }

    /** An unknown user is refused; a contract gets a token, refreshes and revokes it. */
    @Test
    public void tokenIsRequestedRefreshedAndRevoked() throws Exception {
        TokenData data = new TokenData(server, server, "YOUR_CLIENT_KEY", "secret", 3600);
        Outcome refused = new Outcome();
        // With no token stored, requestToken returns null right away and delivers the outcome only
        // through the callback.
        assertNull(tokens.requestToken(data, null, new Credential("DE*TVC*NOBODY*0", "1"), GeneralUtils.OAUTH, server, refused));
        refused.await();
        assertEquals("invalid_grant", tokens.getErrorType(refused.failures.get(0)));
        assertNull(tokens.getToken());

        Outcome granted = new Outcome();
        tokens.requestToken(data, null, new Credential("FR*DCS*000AB1*X", "2468"), GeneralUtils.OAUTH, server, granted);
        granted.await();
        // The success body is parsed and stored through save, and the token is then read back from
        // the manager.
        Token first = save(granted.successes.get(0));
        // Stored: served again without a request, and only encrypted on disk.
        assertEquals(first.getAccessToken(), tokens.requestToken(data, null, null, GeneralUtils.OAUTH, server, null).getAccessToken());
        // ISO_8859_1 maps each byte of the database file to exactly one char, so contains can
        // search binary content without decoding errors.
        String vault = new String(Files.readAllBytes(Paths.get(
                DatabaseHelper.getInstance(context).getReadableDatabase().getPath())), StandardCharsets.ISO_8859_1);
        // The key name is readable in the file while the access token value is not.
        assertTrue(vault.contains("[access_token]") && !vault.contains(first.getAccessToken()));

        Outcome refreshed = new Outcome();
        tokens.refreshToken(refreshed);
        refreshed.await();
        Token second = save(refreshed.successes.get(0));
        // The backend issues a fresh random pair on every refresh and marks the old grant revoked.
        assertNotEquals(first.getAccessToken(), second.getAccessToken());

        Outcome revoked = new Outcome();
        tokens.revokeToken(revoked);
        revoked.await();
        // A successful revoke reports the HTTP status as its result text.
        assertEquals("200", revoked.successes.get(0));
        // The revoked pair no longer refreshes, and the failed refresh empties the vault.
        Outcome stale = new Outcome();
        // Revoking looks the token up as either an access or a refresh token, so the shared grant
        // is revoked and this refresh is refused.
        tokens.refreshToken(stale);
        stale.await();
        assertEquals(1, stale.failures.size());
        assertNull(tokens.getToken());
    }

    private Token save(String answer) throws Exception {
        JSONObject body = new JSONObject(answer);
        tokens.saveToken(body.getString("access_token"), body.getString("refresh_token"),
                body.getLong("expires_in"), body.getString("token_type"), server);
        return tokens.getToken();
    }

    /** A server that can't be reached is reported once per request, as a failure. */
    @Test
    public void unreachableServerFailsOnce() throws Exception {
        // Port 1 on localhost, where no server is expected, so each request fails to connect.
        String closed = "http://localhost:1/";
        Outcome download = new Outcome();
        tokens.requestToken(new TokenData(closed, closed, "YOUR_CLIENT_KEY", "secret", 3600), null,
                new Credential("FR*DCS*000AB1*X", "2468"), GeneralUtils.OAUTH, closed, download);
        // Stores a token so that revoke and refresh have something to send.
        tokens.saveToken("access", "refresh", 60, "Bearer", closed);
        Outcome revoke = new Outcome();
        tokens.revokeToken(revoke);
        Outcome refresh = new Outcome();
        tokens.refreshToken(refresh);
        // The condition is never true, so the loop always runs the full 2000, giving any duplicate
        // callback time to show up.
        AppHost.runUntil(() -> false, 2000);
        for (Outcome outcome : new Outcome[]{download, revoke, refresh}) {
            // Comparing the printed list shows any unexpected success text when the assertion
            // fails.
            assertEquals("[]", outcome.successes.toString());
            assertEquals(1, outcome.failures.size());
        }
        assertNull(tokens.getToken());
    }

    /**
     * Basic-auth requests carry the user's credentials; after a 401 they are built once more
     * from the stored credentials, a second 401 wipes those; a plain-http address is refused.
     */
    @Test
    public void basicAuthRequestsRetryOnceWithStoredCredentials() throws Exception {
        final List<HttpRequestBase> built = new ArrayList<>();
        SMARequestGenerator generator = SMARequestGenerator.getInstance(context);
        generator.setSMAListener(new SMAListener() {
            @Override
            public void requestHttpGetResponder(HttpGet request) {
                built.add(request);
            }

            @Override
            public void requestHttpPostResponder(HttpPost request) {
                built.add(request);
            }
        });
        String url = "https://localhost/login";
        tokens.requestToken(new TokenData(url, url, "id", "secret", 0), null, new Credential("driver", "pw"),
                GeneralUtils.BASIC_AUTH, null, null);
        // One basic-auth token request hands two requests to the listener; the second targets the
        // login address.
        assertEquals(2, built.size());
        assertEquals(url, built.get(1).getURI().toString());
        // NO_WRAP keeps the Base64 text free of a trailing line break, so the header matches
        // exactly.
        assertEquals("Basic " + Base64.encodeToString("driver:pw".getBytes("UTF-8"), Base64.NO_WRAP),
                built.get(1).getFirstHeader("Authorization").getValue());

        generator.generateRequest(url, GeneralUtils.SMA_BRAND_MINI, 200);
        Credential stored = new Credential("stored", "pin");
        stored.setUrl(url);
        DataVaultManager vault = DataVaultManager.getInstance(context);
        vault.storeLoginCredentials(stored);
        generator.generateRequest(url, GeneralUtils.SMA_BRAND_MINI, 401);
        // After the 200 and the first 401, the list holds four requests.
        assertEquals(4, built.size());
        // Only the ending is checked, so any scheme prefix before the encoded stored credentials
        // is accepted.
        assertTrue(built.get(3).getFirstHeader("Authorization").getValue().endsWith(
                Base64.encodeToString("stored:pin".getBytes("UTF-8"), Base64.NO_WRAP)));
        generator.generateRequest(url, GeneralUtils.SMA_BRAND_MINI, 401);
        assertNull(vault.getCredentialsIfStored());

        // A plain-http address marks the URL invalid and hands no request to the listener.
        generator.generateRequest("http://localhost/login", GeneralUtils.SMA_BRAND_MINI, 401);
        assertFalse(generator.getValidUrl());
        assertEquals(4, built.size());
        tokens.requestToken(new TokenData("http://localhost/login", url, "id", "secret", 0), null,
                new Credential("driver", "pw"), GeneralUtils.BASIC_AUTH, null, null);
        assertEquals(4, built.size());
    }

    /** A vault of other names keeps its own table, and the token vault still reads its own. */
    @Test
    public void vaultOfOtherNamesKeepsItsOwnTable() throws Exception {
        tokens.saveToken("access", "refresh", 60, "Bearer", server);
        // Different password and table names from the token vault.
        DataVault other = new DataVault(context, "other password".getBytes("UTF-8"), 1000,
                "Table_Store", "Other_Table");
        other.storeData(context, "note", "kept".getBytes("UTF-8"));
        assertEquals("kept", new String(other.retrieveData(context, "note"), "UTF-8"));
        // Writing to the other vault leaves the token saved at the start readable.
        assertEquals("access", tokens.getToken().getAccessToken());
    }

    /** The reset request reaches the set reset address; only a known mail is accepted. */
    @Test
    public void passwordResetSucceedsForAnAccountsMailOnly() {
        PasswordResetRequest reset = new PasswordResetRequest(context, GeneralUtils.SMA_BRAND_MINI, GeneralUtils.SMA_CONTEXT_HOME);
        // resetPassword's two statuses: 42 success, -8 error.
        assertEquals(42, reset.resetPassword("abc123@example.com"));
        assertEquals(-8, reset.resetPassword("nobody@example.com"));
    }
}
