/*
 * Drives the charging screen, the partner screen, the QR reader and the hotline through real
 * activities under Robolectric, simulating the user with clicks, typed text and results handed
 * back between screens. setUp restarts the backend and the app singletons through AppHost, gives
 * the device a location and logs out, so each test begins with no linked contract. Work that goes
 * over the network is awaited with AppHost.runUntil, which runs the main looper until a condition
 * holds. A start or stop counts as finished when the session id in the CHARGING_SESSION
 * preferences is set or cleared. Every activity opened here is recorded in controllers so that
 * tearDown can close it.
 */
package com.torvatec.chargenow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.torvatec.chargenow.ui.activity.FastNedActivity;
import com.torvatec.chargenow.ui.activity.LoginActivity;
import com.torvatec.chargenow.ui.activity.MoreActivity;
import com.torvatec.chargenow.ui.activity.QrReaderActivity;
import com.torvatec.chargenow.ui.activity.StartChargingActivity;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.chargenow.validators.PermissionValidator;
import com.torvatec.sma.data.objects.Token;
import com.torvatec.sma.manager.data.DataVaultManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start and stop charging, the partner-operator screen and the customer hotline, run through the
 * app's own screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargingJobsTest {

    /**
     * Filled by open() and by the partner test's own build; tearDown walks it so no activity from
     * one test is still running in the next.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Must run first: it resets the app singletons, so the managers fetched on the lines below
        // are built for this test's context.
        AppHost.startBackend();
        // Both the GPS and network providers get a fix at the fixed coordinates before any screen
        // is created.
        AppHost.setDeviceLocation(AppHost.LATITUDE, AppHost.LONGITUDE);
        // Logging out and clearing the contract id here means the first action that needs a login
        // must open LoginActivity, which several tests wait for.
        ChargeNowApp.getChargingAccountManager().logOut(ChargeNowApp.getContext());
        ChargeNowApp.getChargingAccountManager().clearEvcoId();
        // Reset together with the logout so every test starts from the same login state, whatever
        // an earlier test left behind.
        ChargeNowApp.getDataManager().setAlreadyRedirectedToLogin(false);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // The calls follow the activity lifecycle order: pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Walks the whole QR path: a logged-out start forces a login, an unknown id ends in a toast, a
     * scanned code fills the field, and start and stop then swap the buttons and set and clear the
     * stored session.
     */
    @Test
    public void startAfterLoginThenScanStartAndStop() throws Exception {
        StartChargingActivity screen = startChargingScreen("QRCODE");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_scan_button).getVisibility());
        EditText field = (EditText) screen.findViewById(R.id.qrcode_text);
        final View start = screen.findViewById(R.id.start_charging_button);
        final View stop = screen.findViewById(R.id.stop_charging_button);
        // With the id field still empty, start is disabled.
        assertFalse(start.isEnabled());

        // Logged out, a typed id that no charge point has: start sends the user to log in first.
        field.setText("DE*CPG*E9999*1");
        start.performClick();
        // Reading the started-for-result intent removes it from the shadow's queue, so the later
        // scan click is the next one found.
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Passing the screen as caller hands the login result back to it, which lets the start it
        // held back go ahead.
        logIn(screen, login, "DE", "TVC", "ABC123", "4", "1234");
        assertTrue(AppHost.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(screen.getString(R.string.no_charging_station_found), ShadowToast.getTextOfLatestToast());
        // After the failed start the typed id is still in the field, so start is enabled again.
        assertTrue(start.isEnabled());

        // The camera permission is granted first because the test expects the scan click to start
        // the reader itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        screen.findViewById(R.id.scan_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        QrReaderActivity reader = open(QrReaderActivity.class, scan.intent);
        // The code is a URL whose evseid query parameter holds the id; the assertion below shows
        // that only that parameter reaches the field.
        scanned(reader, "https://example.invalid/charge?evseid=DE*CPG*E1002*1");
        assertTrue(reader.isFinishing());
        // Robolectric does not pass an activity's result to its caller on its own, so the reader's
        // result code and intent are handed over here.
        shadowOf(screen).receiveResult(scan.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        assertEquals("DE*CPG*E1002*1", field.getText().toString());

        start.performClick();
        // Both conditions are needed: the buttons swap on the screen, and the session id is
        // written only once the start has come back.
        assertTrue(AppHost.runUntil(() -> stop.isEnabled() && !start.isEnabled() && sessionId() != null, 10000));
        stop.performClick();
        assertTrue(AppHost.runUntil(() -> start.isEnabled() && !stop.isEnabled() && sessionId() == null, 10000));
    }

    /**
     * The access token is spoiled while a session runs; the stop must still go through, and the
     * stored token must change afterwards.
     */
    @Test
    public void stopWithAnExpiredTokenRefreshesAndStops() throws Exception {
        StartChargingActivity screen = startChargingScreen("RFID");
        ((EditText) screen.findViewById(R.id.qrcode_text)).setText("DE*SWM*E1010*1");
        final View start = screen.findViewById(R.id.start_charging_button);
        final View stop = screen.findViewById(R.id.stop_charging_button);
        start.performClick();
        // The login request is taken straight from the queue, because a logged-out start always
        // asks for a login first.
        logIn(screen, shadowOf(screen).getNextStartedActivityForResult(), "DE", "TVC", "XYZ789", "2", "5678");
        assertTrue(AppHost.runUntil(() -> stop.isEnabled() && sessionId() != null, 10000));

        // The access token runs out while charging: the stop gets a 401, the token is refreshed
        // and the stop (not a new start) is sent again.
        Token token = ChargeNowApp.getDataManager().getTokenManager().getToken();
        // The token is altered and then stored again through DataVaultManager, so the next request
        // is sent with the bad access token.
        token.setAccessToken("expired");
        DataVaultManager.getInstance(ChargeNowApp.getContext()).storeToken(token);
        stop.performClick();
        assertTrue(AppHost.runUntil(() -> sessionId() == null, 10000));
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());
        // A changed access token shows that a refresh took place, not just a retry with the old
        // value.
        assertFalse("expired".equals(ChargeNowApp.getDataManager().getTokenManager().getToken().getAccessToken()));
    }

    /**
     * A session id that is stored but unknown to the server: the screen offers only stop,
     * cancelling the login keeps it that way, and a real stop ends in an error toast and clears
     * the id.
     */
    @Test
    public void aStoredSessionOffersOnlyStopAndAStaleOneEndsInAnError() throws Exception {
        // A session id left from an earlier start that the server no longer knows.
        RuntimeEnvironment.getApplication().getSharedPreferences("CHARGING_SESSION", Context.MODE_PRIVATE).edit().putString("SESSION_ID", "S-0999").commit();
        // The session id is written before the screen opens, so the screen finds it when it is
        // created.
        StartChargingActivity screen = startChargingScreen("QRCODE");
        ((EditText) screen.findViewById(R.id.qrcode_text)).setText("DE*OLY*E1007*1");
        final View start = screen.findViewById(R.id.start_charging_button);
        final View stop = screen.findViewById(R.id.stop_charging_button);
        assertFalse(start.isEnabled());
        // With a stored session the screen enables stop and keeps start disabled, even though an
        // id has been typed.
        assertTrue(stop.isEnabled());

        // Logged out: stop asks for a login; leaving the login screen keeps stop offered.
        stop.performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The login screen is opened for real so that the back press produces its own result code,
        // which is handed back below.
        LoginActivity login = open(LoginActivity.class, request.intent);
        login.onBackPressed();
        // A null result intent matches a screen left with back, which sets no data.
        shadowOf(screen).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        assertTrue(stop.isEnabled());
        assertFalse(start.isEnabled());

        stop.performClick();
        logIn(screen, shadowOf(screen).getNextStartedActivityForResult(), "DE", "TVC", "ABC123", "4", "1234");
        assertTrue(AppHost.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        // The failed stop shows the session error toast and clears the stored id, so the screen
        // falls back to start.
        assertEquals(screen.getString(R.string.charging_session_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, sessionId());
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());
    }

    /**
     * Each AUTH value shows a different set of step layouts; the resource entry name in a failure
     * message tells which view was wrong.
     */
    @Test
    public void eachAuthenticationMethodShowsItsSteps() {
        StartChargingActivity qr = startChargingScreen("QRCODE");
        assertShown(qr, R.id.layout_scan_button, R.id.start_stop_charging_layout, R.id.layout_third_instruction);
        assertHidden(qr, R.id.no_charge_header_layout);
        // For QR codes the first instruction is the QR text; for RFID, the third step below gets
        // its RFID text.
        assertEquals(qr.getString(R.string.qr_charging_first), text(qr, R.id.text_first_instruction));

        StartChargingActivity rfid = startChargingScreen("RFID");
        assertShown(rfid, R.id.start_stop_charging_layout, R.id.layout_third_instruction);
        assertHidden(rfid, R.id.no_charge_header_layout);
        assertEquals(rfid.getString(R.string.rfid_charging_third), text(rfid, R.id.text_third_instruction));

        // No authorisation: the third step is dropped and its texts move up.
        StartChargingActivity none = startChargingScreen("NONE");
        // NONE shows the no-charge header and hides the third step, so the two texts below appear
        // one step earlier.
        assertShown(none, R.id.no_charge_header_layout, R.id.start_stop_charging_layout);
        assertHidden(none, R.id.layout_third_instruction, R.id.third_step_label);
        assertEquals(none.getString(R.string.charging_second), text(none, R.id.text_first_instruction));
        assertEquals(none.getString(R.string.charging_third), text(none, R.id.text_second_instruction));

        // Any other method value hides the header, the scan and code areas and the start/stop
        // layout.
        StartChargingActivity other = startChargingScreen("PLUG_AND_CHARGE");
        assertHidden(other, R.id.no_charge_header_layout, R.id.layout_scan_button, R.id.layout_qrcode, R.id.start_stop_charging_layout);
    }

    @Test
    public void aScannedCodeWithoutTheEvseIdParameterIsTakenWhole() throws Exception {
        // The reader is opened alone with a plain intent; its result is read straight from its
        // shadow.
        QrReaderActivity reader = open(QrReaderActivity.class, new Intent(RuntimeEnvironment.getApplication(), QrReaderActivity.class));
        scanned(reader, "DE*OLY*E1005*1");
        // Text with no evseid parameter is returned whole under the text extra.
        assertEquals("DE*OLY*E1005*1", shadowOf(reader).getResultIntent().getStringExtra("text"));
    }

    /** Native graphics: the tooltip's text is measured and wrapped as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void partnerScreenCopiesTheContractOpensOrInstallsTheAppAndExplainsInvoices() throws Exception {
        // logIn with a null caller only links the contract, so the partner screen below finds one;
        // no screen waits for that result.
        Intent linkContract = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        linkContract.putExtra("com.torvatec.chargenow.ui.activity.webTitle-key", "Link contract");
        logIn(null, new ShadowActivity.IntentForResult(linkContract, Constants.LOGIN_REQUEST, null), "DE", "TVC", "ABC123", "4", "1234");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastNedActivity.class);
        intent.putExtra("com.torvatec.chargenow.ui.activity.webTitle-key", "Partner");
        intent.putExtra("com.torvatec.ui.activity.show-left-arrow-key", true);
        ActivityController<FastNedActivity> controller = Robolectric.buildActivity(FastNedActivity.class, intent).setup();
        controllers.add(controller);
        FastNedActivity screen = controller.get();

        screen.findViewById(R.id.copy_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the four contract parts from the login, DE, TVC, ABC123 and 4, joined
        // with stars and led by a space: " DE*TVC*ABC123*4".
        assertEquals(" DE*TVC*ABC123*4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Not installed: the button leads to the store page.
        Button app = (Button) screen.findViewById(R.id.fastned_app_button);
        assertEquals(screen.getString(R.string.fastned_information_text_2_download), app.getText().toString());
        app.performClick();
        // When the partner package is not installed, the button opens its store page through a
        // market URI.
        assertEquals("market://details?id=nl.fastned.my", shadowOf(screen).getNextStartedActivity().getDataString());

        // Installed while the screen was in the background: the button opens the app.
        installPartnerApp();
        // The install is only seen after pause and resume, so the screen checks the package again
        // when it comes back.
        controller.pause().resume();
        assertEquals(screen.getString(R.string.fastned_information_text_2_open), app.getText().toString());
        app.performClick();
        assertEquals("nl.fastned.my", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());

        // The invoice tooltip: back closes it first, then the screen.
        screen.findViewById(R.id.disclosure_button).performClick();
        // The tooltip is taken from the application shadow, since the screen keeps no reference
        // that the test can reach.
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        // Its text is laid out readably (a few lines, wider than the arrow above it), on screen.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup box = (ViewGroup) tooltip.getContentView();
        // In the tooltip box, child 0 is the arrow and child 1 is the text.
        TextView text = (TextView) box.getChildAt(1);
        // The line count is the assertion message, so a failure shows how many lines there were.
        assertTrue(text.getLineCount() + " lines", text.getLineCount() > 0 && text.getLineCount() <= 4);
        assertTrue(text.getWidth() > box.getChildAt(0).getWidth());
        int[] onScreen = new int[2];
        box.getLocationOnScreen(onScreen);
        // The box's left edge and right edge must both lie within the display width.
        assertTrue(onScreen[0] >= 0 && onScreen[0] + box.getWidth() <= screen.getResources().getDisplayMetrics().widthPixels);
        screen.onBackPressed();
        // The first back press closes the tooltip and leaves the screen open; only the second one
        // finishes it.
        assertFalse(tooltip.isShowing());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /**
     * The first hotline call asks for CALL_PHONE and dials once it is granted; later calls from
     * another screen dial at once.
     */
    @Test
    public void hotlineAsksForTheCallPermissionOnceThenDials() throws Exception {
        StartChargingActivity screen = startChargingScreen("QRCODE");
        screen.findViewById(R.id.customer_hotline_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the number with spaces; the dialled URI below has them removed.
        assertEquals("+49 30 000000001", shadowOf(dialog).getMessage().toString());
        yes(dialog);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
        answerCallPermission(screen, true);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4930000000001", call.getDataString());

        // Allowed once, a call from the More screen goes straight out.
        MoreActivity more = open(MoreActivity.class, new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
        // The permission was granted in the application shadow above, so the More screen dials
        // without asking.
        more.findViewById(R.id.customer_hotline_button).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("tel:+4930000000001", shadowOf(more).getNextStartedActivity().getDataString());
    }

    /**
     * While the system would still show a rationale, a refusal leads to another request; once it
     * would not, the app offers its settings page instead.
     */
    @Test
    public void hotlineRefusedForGoodOffersTheAppSettings() throws Exception {
        FastNedActivity screen = open(FastNedActivity.class, new Intent(RuntimeEnvironment.getApplication(), FastNedActivity.class));
        // Refused once (the system would still ask again): the next call asks again.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE, true);
        // callHotline clicks the button and confirms the dialog, which here leads to a permission
        // request.
        callHotline(screen);
        ShadowActivity.PermissionsRequest first = shadowOf(screen).getLastRequestedPermission();
        answerCallPermission(screen, false);
        callHotline(screen);
        ShadowActivity.PermissionsRequest second = shadowOf(screen).getLastRequestedPermission();
        // A new request object shows that the second call asked again instead of reusing the first
        // request.
        assertNotSame(first, second);

        // Refused for good: the next call offers the app's settings instead of asking.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE, false);
        // This answers the second request; with no rationale left, the refusal counts as final.
        answerCallPermission(screen, false);
        callHotline(screen);
        // The last request is unchanged, so the third call did not ask for the permission again.
        assertSame(second, shadowOf(screen).getLastRequestedPermission());
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // The earlier permission requests are still queued as started activities; clearing them
        // makes the next one found the settings intent.
        shadowOf(screen).clearNextStartedActivities();
        assertEquals(screen.getString(R.string.call_permission_title), shadowOf(settings).getTitle().toString());
        yes(settings);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    /**
     * Clicking the hotline button opens a confirmation dialog; the call or permission request only
     * follows its positive button.
     */
    private static void callHotline(Activity screen) {
        screen.findViewById(R.id.customer_hotline_button).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posts to the main looper, so the started activity or
        // dialog is there right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's answer to the permission request the screen made. */
    private static void answerCallPermission(Activity screen, boolean granted) {
        // The screen's last recorded request is answered; the assertion checks that it was for
        // CALL_PHONE.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        if (granted) {
            // The grant goes into the application shadow before the callback, so a permission
            // check made inside it already sees the grant.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        }
        // Robolectric does not deliver permission results, so the screen's callback is called with
        // the request's own code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * Registers the package and a launcher activity for it, so both a package lookup and a
     * launcher-intent query can find the partner app.
     */
    private static void installPartnerApp() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "nl.fastned.my";
        shadowOf(packageManager).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("nl.fastned.my");
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = "nl.fastned.my";
        resolve.activityInfo.name = "nl.fastned.my.MainActivity";
        shadowOf(packageManager).addResolveInfoForIntent(launcher, resolve);
    }

    /**
     * The resource entry name is the failure message, so a failing id is named in the test output.
     */
    private static void assertShown(Activity screen, int... ids) {
        for (int id : ids) {
            assertEquals(screen.getResources().getResourceEntryName(id), View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }

    private static void assertHidden(Activity screen, int... ids) {
        for (int id : ids) {
            assertEquals(screen.getResources().getResourceEntryName(id), View.GONE, screen.findViewById(id).getVisibility());
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Links the contract in the login screen the charging screen opened, and hands its result back. */
    private void logIn(Activity caller, ShadowActivity.IntentForResult request, String... contractAndPin) throws Exception {
        // contractAndPin follows the order of boxes: country, two contract parts, last letter,
        // then the PIN, so at least five values are needed.
        final LoginActivity login = open(LoginActivity.class, request.intent);
        int[] boxes = {R.id.contract_locale, R.id.contract_bmw, R.id.contract_main, R.id.contract_last_letter, R.id.interchange_pin_edit_text};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) login.findViewById(boxes[i])).setText(contractAndPin[i]);
        }
        ((android.widget.CompoundButton) login.findViewById(R.id.terms_and_conditions_radio)).setChecked(true);
        // The terms box is checked just before this, because the go button is pressed with every
        // field filled.
        login.findViewById(R.id.go_button).performClick();
        // Login finishes only after its backend call returns, so the looper is run until then; the
        // result must be RESULT_OK.
        assertTrue(AppHost.runUntil(login::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // With a null caller the login only links the contract; no screen is waiting for its
        // result.
        if (caller != null) {
            shadowOf(caller).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        }
    }

    /** A code read by the reader view reaches the listener the screen set on it. */
    private static void scanned(QrReaderActivity reader, String text) throws Exception {
        // No camera frames are decoded here, so the listener the reader set on its view is read
        // through reflection and called with the text directly.
        QRCodeReaderView view = (QRCodeReaderView) reader.findViewById(R.id.qrdecoderview);
        java.lang.reflect.Field listener = QRCodeReaderView.class.getDeclaredField("mOnQRCodeReadListener");
        listener.setAccessible(true);
        ((QRCodeReaderView.OnQRCodeReadListener) listener.get(view)).onQRCodeRead(text, new android.graphics.PointF[0]);
    }

    /**
     * Returns null when no session is stored, which is how the tests tell a stop from a running
     * session.
     */
    private static String sessionId() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CHARGING_SESSION", Context.MODE_PRIVATE).getString("SESSION_ID", null);
    }

    /**
     * The AUTH extra picks the authentication method the screen shows; the other extras match what
     * the screen is given elsewhere in these tests.
     */
    private StartChargingActivity startChargingScreen(String auth) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartChargingActivity.class);
        intent.putExtra("com.torvatec.ui.activity.show-left-arrow-key", true);
        intent.putExtra("AUTH", auth);
        intent.putExtra("com.torvatec.chargenow.ui.activity.webTitle-key", "QR code");
        return open(StartChargingActivity.class, intent);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // The reader view needs a back camera on the device, so one is registered before the
        // reader is built.
        if (type == QrReaderActivity.class) {
            // The reader view needs a back camera on the device.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
        }
        // setup() runs the activity through create, start, resume and becoming visible, so the
        // returned activity is ready for clicks.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }
}
