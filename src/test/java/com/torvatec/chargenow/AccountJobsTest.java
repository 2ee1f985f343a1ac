/*
 * Robolectric tests of the account flows reached from the More screen and the map card: linking a
 * contract with its PIN, wrong and blocked PINs, unlinking, a refused token refresh, registering
 * and opening the documents. Each test begins logged out with no stored contract id. Every screen
 * goes through start, which records its controller in the shared opened list so @After can pause
 * and stop it. Flows are driven by clicks and typed text, asynchronous outcomes are awaited with
 * AppHost.runUntil on a condition and a timeout, and login results reach More only through
 * returnTo.
 */
package com.torvatec.chargenow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.CircularProgressButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.torvatec.chargenow.ui.activity.LoginActivity;
import com.torvatec.chargenow.ui.activity.LoginDisclosureActivity;
import com.torvatec.chargenow.ui.activity.MoreActivity;
import com.torvatec.chargenow.ui.activity.TextViewActivity;
import com.torvatec.chargenow.ui.activity.WebViewActivity;
import com.torvatec.chargenow.ui.custom.ContractEditTextView;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.chargenow.validators.TokenValidator;
import com.torvatec.sma.manager.token.TokenManager;
import com.torvatec.sma.token.tasks.OAuthHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Link contract, register, unlink contract and the documents, run from the More screen against the
 * backend stand-in, starting logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** The screens a test opened; stopped after it, so that none stays on the app's event bus. */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /**
     * The Robolectric application, used for strings and to build intents.
     */
    private Context context;

    /**
     * Runs before each test, so no test depends on a login or contract id left by another.
     */
    @Before
    public void loggedOut() throws Exception {
        AppHost.startBackend();
        AppHost.setDeviceLocation(AppHost.LATITUDE, AppHost.LONGITUDE);
        context = RuntimeEnvironment.getApplication();
        ChargeNowApp.getChargingAccountManager().logOut(context);
        // Needed as well as logOut: unlinking keeps the contract id, and the login screen starts
        // from a kept one, as unlinkContractInMore shows.
        ChargeNowApp.getChargingAccountManager().clearEvcoId();
    }

    @After
    public void stopScreens() {
        for (ActivityController<? extends Activity> controller : opened) {
            // Screens closed by returnTo are already destroyed and removed from the list, so none
            // is stopped twice.
            controller.pause().stop();
        }
        opened.clear();
    }

    @Test
    public void linkContractFromMore() throws Exception {
        MoreActivity more = start(new Intent(context, MoreActivity.class));
        LoginActivity login = openLogin(more);

        ShadowView.clickOn(login.findViewById(R.id.detail_disclosure_button));
        // The disclosure button starts LoginDisclosureActivity, taken from the login screen's next
        // started intent.
        LoginDisclosureActivity disclosure = start(shadowOf(login).getNextStartedActivity());
        assertEquals(context.getString(R.string.no_account), text(disclosure, R.id.no_account_text));

        // Go waits for the terms; an empty contract id is refused on the screen, nothing is sent.
        CircularProgressButton go = login.findViewById(R.id.go_button);
        // Go stays disabled until the terms radio is clicked.
        assertFalse(go.isEnabled());
        ShadowView.clickOn(login.findViewById(R.id.terms_and_conditions_radio));
        // With a PIN but empty contract boxes the screen shows the empty-input error, and progress
        // 0 shows the button never entered its loading state.
        tapGo(login, "1234");
        assertEquals(context.getString(R.string.login_input_empty), text(login, R.id.error));
        assertEquals(0, go.getProgress());

        // The boxes are typed in lower case, yet the stored id checked below is upper case and
        // joined with '*': de, tvc, abc123, 4 becomes DE*TVC*ABC123*4.
        typeContract(login, "de", "tvc", "abc123", "4");
        tapGo(login, "9999");
        // The wrong PIN 9999 adds a second line to the error; the wait's result is unchecked
        // because the next assertion checks the whole text, which keeps the empty-input message as
        // its first line.
        AppHost.runUntil(() -> text(login, R.id.error).contains("\n"), 20000);
        assertEquals(context.getString(R.string.login_input_empty) + "\n2 login attempts left.", text(login, R.id.error));

        tapGo(login, "1234");
        // Success finishes the login screen with RESULT_OK and stores a token and the contract id.
        assertTrue(AppHost.runUntil(login::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(ChargeNowApp.getChargingAccountManager().isUserLoggedIn());
        assertEquals("DE*TVC*ABC123*4", ChargeNowApp.getChargingAccountManager().getEvcoId());
        assertTrue(ChargeNowApp.getDataManager().getTokenManager().getToken() != null);
        // The PIN that signed in is kept out of the device log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log message is the assertion text, so a failure shows the matching log line.
            assertFalse(item.msg, item.msg.contains("password="));
        }

        // Only after the result is replayed into More does its row show the contract id and the
        // unlink button appear.
        returnTo(more, login);
        assertEquals("DE*TVC*ABC123*4", text(more.findViewById(R.id.login_register_button), R.id.label));
        assertEquals(View.VISIBLE, more.findViewById(R.id.unlink_contract_button).getVisibility());
    }

    @Test
    public void wrongPinWarnsBeforeTheLastAttempt() throws Exception {
        MoreActivity more = start(new Intent(context, MoreActivity.class));
        LoginActivity login = openLogin(more);
        ShadowView.clickOn(login.findViewById(R.id.terms_and_conditions_radio));

        // The last attempt but one: a warning dialog; the right PIN still links and restores them.
        typeContract(login, "FR", "DCS", "000AB1", "X");
        // Counts the expected attempts down: the first wrong PIN must show "2 login attempt",
        // which matches "2 login attempts left.", the second "1 login attempt", which matches
        // singular or plural.
        for (int left = 2; left >= 1; left--) {
            tapGo(login, "1111");
            final String expected = left + " login attempt";
            assertTrue(AppHost.runUntil(() -> text(login, R.id.error).contains(expected), 20000));
        }
        // The latest alert is the warning shown with the attempt that leaves one.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(context.getString(R.string.login_account_will_be_disabled_title), shadowOf(warning).getTitle());
        assertEquals("After 1 more wrong PIN your account will be blocked.", shadowOf(warning).getMessage());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 2468 is the PIN that links this contract, here and in documentsFromMore.
        tapGo(login, "2468");
        assertTrue(AppHost.runUntil(login::isFinishing, 20000));
    }

    @Test
    public void blockedAccountIsRefused() throws Exception {
        // Its message, the blocked dialog, and the screen ready for another try.
        LoginActivity login = openLogin(start(new Intent(context, MoreActivity.class)));
        ShadowView.clickOn(login.findViewById(R.id.terms_and_conditions_radio));
        // A contract the backend answers as blocked.
        typeContract(login, "DE", "TVC", "LCK000", "1");
        tapGo(login, "0000");
        final String blocked = context.getString(R.string.login_account_has_been_disabled_label);
        assertTrue(AppHost.runUntil(() -> text(login, R.id.error).equals(blocked), 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.login_account_has_been_disabled_title), shadowOf(dialog).getTitle());
        // After the refusal the button's progress is back to 0 and the terms radio enabled again,
        // so the user can retry without reopening the screen.
        assertEquals(0, ((CircularProgressButton) login.findViewById(R.id.go_button)).getProgress());
        assertTrue(login.findViewById(R.id.terms_and_conditions_radio).isEnabled());
        assertFalse(ChargeNowApp.getChargingAccountManager().isUserLoggedIn());
    }

    @Test
    public void unlinkContractInMore() throws Exception {
        MoreActivity more = start(new Intent(context, MoreActivity.class));
        linkContract(more, "1234", "DE", "TVC", "ABC123", "4");

        ShadowView.clickOn(more.findViewById(R.id.unlink_contract_button));
        // The unlink row asks for confirmation in a MaterialDialog; its positive action does the
        // unlinking.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(ChargeNowApp.getChargingAccountManager().isUserLoggedIn());
        assertNull(ChargeNowApp.getDataManager().getTokenManager().getToken());
        assertEquals(context.getString(R.string.dialog_link_contract), text(more.findViewById(R.id.login_register_button), R.id.label));
        assertEquals(View.GONE, more.findViewById(R.id.unlink_contract_button).getVisibility());

        // Linking again starts from the contract id kept on the device.
        LoginActivity login = openLogin(more);
        // The box shows the contract id kept after unlinking, and focus goes straight to the PIN
        // field.
        assertEquals("DE*TVC*ABC123*4", ((ContractEditTextView) login.findViewById(R.id.contract_text)).getText());
        assertTrue(login.findViewById(R.id.interchange_pin_edit_text).hasFocus());
    }

    @Test
    public void refusedTokenRefreshSendsToLoginOnce() throws Exception {
        MoreActivity more = start(new Intent(context, MoreActivity.class));
        linkContract(more, "1234", "DE", "TVC", "ABC123", "4");
        final TokenManager tokens = ChargeNowApp.getDataManager().getTokenManager();
        // Arrays so the anonymous classes can change values held by effectively final locals.
        final int[] refreshed = {0};
        TokenValidator validator = new TokenValidator() {
            @Override
            public void onTokenRefreshed() {
                refreshed[0]++;
            }
        };
        String first = tokens.getToken().getAccessToken();
        // A first refresh with a valid grant succeeds once and replaces the access token.
        validator.refreshToken(more);
        assertTrue(AppHost.runUntil(() -> refreshed[0] == 1, 20000));
        assertNotEquals(first, tokens.getToken().getAccessToken());

        // The grant is revoked elsewhere; two screens refresh at once: logged out, one login screen.
        final boolean[] answered = {false};
        // Either answer from the server ends the wait; onNoConnection leaves answered false, so
        // the wait would run out.
        tokens.revokeToken(new OAuthHandler() {
            public void onSuccess(String response) {
                answered[0] = true;
            }

            public void onFailed(String error) {
                answered[0] = true;
            }

            public void onNoConnection() {
            }
        });
        assertTrue(AppHost.runUntil(() -> answered[0], 20000));
        validator.refreshToken(more);
        validator.refreshToken(more);
        // A refused refresh clears the stored token.
        assertTrue(AppHost.runUntil(() -> tokens.getToken() == null, 20000));
        // The result is ignored; the call only gives the second refusal its full time to start a
        // second login screen if it were going to.
        AppHost.runUntil(() -> false, 2000);
        assertFalse(ChargeNowApp.getChargingAccountManager().isUserLoggedIn());
        // Refused refreshes never call onTokenRefreshed, so the count stays at the one success.
        assertEquals(1, refreshed[0]);
        ShadowActivity.IntentForResult login = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(Constants.LOGIN_REQUEST, login.requestCode);
        // Null means only one login was started for result despite two refusals.
        assertNull(shadowOf(more).getNextStartedActivityForResult());
        // Leaving that login screen lets the next refused refresh send the user there again.
        LoginActivity screen = start(login.intent);
        assertEquals(context.getString(R.string.dialog_link_contract), text(screen, R.id.txtTitle));
        screen.onBackPressed();
        assertFalse(ChargeNowApp.getDataManager().isAlreadyRedirectedToLogin());
    }

    @Test
    public void registerFromMore() throws Exception {
        MoreActivity more = start(new Intent(context, MoreActivity.class));
        // While logged out, the row with this id is labelled with the register text.
        View register = more.findViewById(R.id.charging_history_button);
        assertEquals(context.getString(R.string.dialog_register), text(register, R.id.label));
        assertTrue(ShadowView.clickOn(register));
        // Opening it starts a web view on the register page.
        assertEquals("https://www.example.com/de_DE/register?country=de", loadedUrl(shadowOf(more).getNextStartedActivity()));
    }

    @Test
    public void registerFromTheCardOfALoggedOutUser() throws Exception {
        // Launches the app's start screen; added to opened so @After stops it like the others.
        ActivityController<? extends Activity> controller = AppHost.launch();
        opened.add(controller);
        final Activity home = controller.get();
        AppHost.runUntil(() -> StartApp.markers(home) != null && !StartApp.markers(home).isEmpty(), 30000);
        GoogleMap map = StartApp.map(home);
        // Zooms to 17 around the current centre; the fixed wait after it lets the map settle
        // before a marker is tapped.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(map.getCameraPosition().target).zoom(17).build()));
        AppHost.runUntil(() -> false, 3000);
        AppHost.tapMarker(home, (Marker) StartApp.markers(home).get(0));
        assertTrue(AppHost.runUntil(() -> home.findViewById(R.id.charge_button) != null
                && home.findViewById(R.id.charge_button).isShown(), 10000));
        // A logged-out user tapping charge gets a dialog whose negative action leads to
        // registration.
        assertTrue(ShadowView.clickOn(home.findViewById(R.id.charge_button)));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("https://www.example.com/de_DE/register?country=de", loadedUrl(shadowOf(home).getNextStartedActivity()));
    }

    @Test
    public void documentsFromMore() throws Exception {
        MoreActivity more = start(new Intent(context, MoreActivity.class));
        String viewer = "https://docs.google.com/viewer?embedded=true&url=https://www.example.com/de_DE";
        // Rows and file names are paired by index, e.g. index 0 clicks the faq row and expects the
        // viewer address ending in /faq.pdf.
        int[] rows = {R.id.faq, R.id.terms_and_conditions, R.id.pricing_information, R.id.privacy_info};
        String[] files = {"/faq.pdf", "/terms.pdf", "/pricelist.pdf", "/privacy.pdf"};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(ShadowView.clickOn(more.findViewById(rows[i])));
            assertEquals(viewer + files[i], loadedUrl(shadowOf(more).getNextStartedActivity()));
        }
        assertTrue(ShadowView.clickOn(more.findViewById(R.id.imprint_button)));
        // The imprint is shown as text in TextViewActivity, not in the web view.
        TextViewActivity imprint = start(shadowOf(more).getNextStartedActivity());
        assertEquals(context.getString(R.string.imprint_de), text(imprint, R.id.txtView));
        assertEquals(context.getString(R.string.nav_item_imprint), text(imprint, R.id.txtTitle));

        // A PSA contract reads its market's documents from the PSA folder.
        linkContract(more, "2468", "FR", "DCS", "000AB1", "X");
        assertTrue(ShadowView.clickOn(more.findViewById(R.id.faq)));
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https://www.example.com/fr_FR/PSA/faq.pdf",
                loadedUrl(shadowOf(more).getNextStartedActivity()));
    }

    @Test
    public void termsFromTheLoginScreen() throws Exception {
        LoginActivity login = openLogin(start(new Intent(context, MoreActivity.class)));
        TextView link = login.findViewById(R.id.terms_conditions_text_link);
        Spanned text = (Spanned) link.getText();
        // Calls the link's first clickable span directly, as a tap on that text would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        // Waited for, because the screen may be started after the click returns.
        assertTrue(AppHost.runUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 5000));
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https://www.example.com/terms.pdf",
                loadedUrl(shadowOf(login).getNextStartedActivity()));
    }

    // ------------------------------------------------------------------ helpers

    private static <T extends Activity> T start(Intent intent) throws Exception {
        // The screen class comes from the intent's component, and the caller's T must match it or
        // assigning the result fails with ClassCastException.
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, so its views are ready for
        // clicks.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Text of a TextView in a screen; the overload below searches inside a row view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the Link contract row of More and starts the screen that it asks for. */
    private static LoginActivity openLogin(MoreActivity more) throws Exception {
        ShadowView.clickOn(more.findViewById(R.id.login_register_button));
        // The row must ask for a result with LOGIN_REQUEST; the started intent is then started as
        // a real screen.
        assertEquals(Constants.LOGIN_REQUEST, shadowOf(more).getNextStartedActivityForResult().requestCode);
        return start(shadowOf(more).getNextStartedActivity());
    }

    /** Links the contract from More's Link contract row, as the user types it, and hands the result back. */
    private static void linkContract(MoreActivity more, String pin, String... boxes) throws Exception {
        LoginActivity login = openLogin(more);
        ShadowView.clickOn(login.findViewById(R.id.terms_and_conditions_radio));
        typeContract(login, boxes);
        tapGo(login, pin);
        assertTrue(AppHost.runUntil(login::isFinishing, 20000));
        returnTo(more, login);
    }

    /** Closes the finished login screen and hands its result back to More, as the system does. */
    private static void returnTo(MoreActivity more, LoginActivity login) {
        // Looks up the login screen's controller; destroying it is what the system does to a
        // finished screen.
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == login) {
                controller.pause().stop().destroy();
                opened.remove(controller);
                // Stopping at once after the removal keeps the for-each loop from throwing
                // ConcurrentModificationException.
                break;
            }
        }
        // The login screen's own intent identifies which request the result answers; no result
        // data is sent.
        shadowOf(more).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        // Runs the main looper's pending work, so More has updated its rows before the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the web view that the intent asks for and returns the address it loads. */
    private static String loadedUrl(Intent intent) throws Exception {
        WebViewActivity web = start(intent);
        // The shadow WebView records the last address given to loadUrl.
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static void typeContract(LoginActivity login, String... boxes) {
        // The four boxes are filled in this order, so boxes needs at least four values, e.g. "DE",
        // "TVC", "ABC123", "4".
        int[] ids = {R.id.contract_locale, R.id.contract_bmw, R.id.contract_main, R.id.contract_last_letter};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) login.findViewById(ids[i])).setText(boxes[i]);
        }
    }

    private static void tapGo(LoginActivity login, String pin) {
        ((EditText) login.findViewById(R.id.interchange_pin_edit_text)).setText(pin);
        // clickOn reports whether a click listener ran.
        assertTrue(ShadowView.clickOn(login.findViewById(R.id.go_button)));
    }
}
