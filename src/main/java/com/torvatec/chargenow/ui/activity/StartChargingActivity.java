/*
 * Guides the user through starting a charging session: instruction texts, images and visible steps
 * are chosen from the authentication method passed in the intent, and in QR mode the user scans or
 * types an EVSE id and starts or stops charging through the data manager. Replies arrive later as
 * event bus events for start, stop, error and login redirect; each closes the progress dialog and
 * sets the two buttons. The field pendingForStartOrStop carries the operation in flight across a
 * token refresh or a login round trip, so the same request can be sent again afterwards. On setup
 * and on each non-empty edit, start is enabled only when the id field has text and no "SESSION_ID"
 * is stored, and stop only when one is. Bus registration in onCreate is paired with unregistration
 * in onDestroy.
 */
package com.torvatec.chargenow.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.GetErrorEvent;
import com.torvatec.chargenow.datalayer.events.RedirectLoginEvent;
import com.torvatec.chargenow.datalayer.events.StartChargingEvent;
import com.torvatec.chargenow.datalayer.events.StopChargingEvent;
import com.torvatec.chargenow.ui.custom.PoiDetailView;
import com.torvatec.chargenow.ui.custom.ToolbarView;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.chargenow.validators.PermissionValidator;
import com.torvatec.chargenow.validators.TokenValidator;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;

public class StartChargingActivity extends NoLeftMenuActivity {

    private static final String TAG = "StartChargingActivity";
    private ProgressDialog mProgressDialog;
    private EditText qrCodeText;
    private Button startChargingButton;
    private Button stopChargingButton;
    private SharedPreferences preferences;
    /**
     * Extra key read from the scanner's result intent in onActivityResult.
     */
    private static final String QR_CODE_SCANNED = "text";
    private static final String CAMERA_ACCESS = Manifest.permission.CAMERA;
    /**
     * Holds "pending_op_start_charging", "pending_op_stop_charging", "pending_op_none", or
     * whatever source a RedirectLoginEvent reports; null until a button is tapped.
     */
    private String pendingForStartOrStop;
    private Toast mToast;
    /**
     * True when start was the last button tapped, false after stop; configureStartStopButtons uses
     * it to restore the buttons when login is cancelled.
     */
    private boolean wasStartChargingActive;
    /**
     * Authentication method values compared against the intent extra in initializeViews and the
     * image and text helpers.
     */
    private static final String QR_CODE = "QRCODE";
    private static final String RFID = "RFID";
    private static final String NONE = "NONE";

    /**
     * Request code that routes the scanner's reply back to onActivityResult.
     */
    private static final int QR_CODE_REQUEST = 1;
    /**
     * Once a token refresh completes, the pending start or stop request is sent again with
     * whatever the QR field holds at that moment.
     */
    private final TokenValidator tokenValidator = new TokenValidator() {
        @Override
        public void onTokenRefreshed() {
            Log.d(TAG, "onTokenRefreshed");
            // Any value other than the stop marker, including null and "pending_op_none", sends a
            // start request.
            if ("pending_op_stop_charging".equals(pendingForStartOrStop)) {
                ChargeNowApp.getDataManager().stopCharging(getEvseId());
            } else {
                ChargeNowApp.getDataManager().startCharging(getEvseId());
            }
        }
    };


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_charging);
        // Must come before any request is sent so the reply events reach the @Subscribe methods
        // below.
        EventBus.getInstance().register(this);
        getWindow().setBackgroundDrawable(null);
        ((ToolbarView) findViewById(R.id.start_charge_toolbar)).setUpToolbar(getIntent().getExtras().getString(Constants.TITLE), this, getIntent().getExtras().getBoolean(Constants.SHOW_LEFT_ARROW));
        // Only the presence of "SESSION_ID" in this file is read here.
        preferences = getSharedPreferences("CHARGING_SESSION", MODE_PRIVATE);
        initializeViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        // Closes a dialog still open when the screen goes away, for example if a reply never
        // arrived.
        releaseDialog();
    }

    /**
     * Create/Init GUI elements
     */
    private void initializeViews() {
        // Order matters: the field and both buttons must exist before checkSessionIdInPreferences
        // reads and changes them.
        setupQrCodeTextView();
        setupScanButton();
        setupStartStopChargingButtons();
        checkSessionIdInPreferences();


        TextView firstInstruction = (TextView) findViewById(R.id.text_first_instruction);
        TextView secondInstruction = (TextView) findViewById(R.id.text_second_instruction);
        TextView thirdInstruction = (TextView) findViewById(R.id.text_third_instruction);
        TextView thirdStepLabel = (TextView) findViewById(R.id.third_step_label);

        ImageView firstImage = (ImageView) findViewById(R.id.image_first_instruction);
        ImageView secondImage = (ImageView) findViewById(R.id.image_second_instruction);
        ImageView thirdImage = (ImageView) findViewById(R.id.image_third_instruction);

        View thirdDividerImage = findViewById(R.id.third_step_separator);
        LinearLayout layoutThirdInstruction = (LinearLayout) findViewById(R.id.layout_third_instruction);
        LinearLayout noChargeHeader = (LinearLayout) findViewById(R.id.no_charge_header_layout);

        findViewById(R.id.customer_hotline_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PermissionValidator.createHotLineDialog(StartChargingActivity.this);
            }
        });

        String authenticationMethod = getIntent().getStringExtra(PoiDetailView.AUTHENTICATION);

        // With no method extra, none of the layout changes or instruction texts below are applied
        // and the layout keeps its own defaults.
        if (authenticationMethod != null) {

            // QR shows every step plus the scan and start/stop controls; RFID hides only the
            // header; NONE hides the third step; any other value hides the header, fourth step,
            // scanning and start/stop controls. RFID and NONE leave the scan and start/stop
            // layouts as the layout file sets them.
            switch (authenticationMethod) {
                case QR_CODE:
                    setUpQRCodeScreen();
                    break;
                case RFID:
                    noChargeHeader.setVisibility(View.GONE);
                    break;
                case NONE:
                    layoutThirdInstruction.setVisibility(View.GONE);
                    thirdStepLabel.setVisibility(View.GONE);
                    thirdDividerImage.setVisibility(View.GONE);
                    break;
                default:
                    setUpDefaultScreen();
                    break;
            }

            // Each helper switches on the same method; for NONE the first slot gets the
            // charging_second text and the second slot charging_third, since the third step is
            // hidden.
            firstInstruction.setText(getFirstInstruction(authenticationMethod));
            firstImage.setImageDrawable(getFirstImage(authenticationMethod));
            secondInstruction.setText(getSecondInstruction(authenticationMethod));
            secondImage.setImageDrawable(getSecondImage(authenticationMethod));
            thirdInstruction.setText(getThirdInstruction(authenticationMethod));
            thirdImage.setImageDrawable(getThirdImage(authenticationMethod));
        }
    }

    private void setUpDefaultScreen() {
        findViewById(R.id.no_charge_header_layout).setVisibility(View.GONE);
        findViewById(R.id.fourth_step_label).setVisibility(View.GONE);
        // INVISIBLE rather than GONE, so the separator still takes up its space.
        findViewById(R.id.fourth_step_separator).setVisibility(View.INVISIBLE);
        findViewById(R.id.layout_scan_button).setVisibility(View.GONE);
        findViewById(R.id.layout_qrcode).setVisibility(View.GONE);
        findViewById(R.id.start_stop_charging_layout).setVisibility(View.GONE);
    }

    private void setUpQRCodeScreen() {

        findViewById(R.id.layout_third_instruction).setVisibility(View.VISIBLE);
        findViewById(R.id.third_step_label).setVisibility(View.VISIBLE);
        findViewById(R.id.third_step_separator).setVisibility(View.VISIBLE);
        findViewById(R.id.fourth_step_label).setVisibility(View.VISIBLE);
        findViewById(R.id.fourth_step_separator).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_scan_button).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_qrcode).setVisibility(View.VISIBLE);
        findViewById(R.id.start_stop_charging_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.no_charge_header_layout).setVisibility(View.GONE);
    }

    /**
     * Set text view for qrcode
     */
    private void setupQrCodeTextView() {
        qrCodeText = (EditText) findViewById(R.id.qrcode_text);
        qrCodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {
                // not used
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {

                // A non-empty field re-applies the stored-session rule; clearing it disables only
                // start and leaves stop as it was.
                if (charSequence.length() > 0) {
                    checkSessionIdInPreferences();
                } else {
                    disableButton(startChargingButton);
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // not used
            }
        });
    }

    /**
     * Set scan button for qrcode
     */
    private void setupScanButton() {
        Button scanButton = (Button) findViewById(R.id.scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                //check if permission to take photos is granted
                if ((!PermissionValidator.isBeforeMarshmallow())
                        && !PermissionValidator.isPermissionGranted(ChargeNowApp.getContext(), CAMERA_ACCESS)) {

                    ActivityCompat.requestPermissions(StartChargingActivity.this,
                            new String[]{CAMERA_ACCESS},
                            PermissionValidator.CAMERA_PERMISSION);

                } else {

                    Intent intent = new Intent(StartChargingActivity.this, QrReaderActivity.class);
                    // The scanned text comes back in onActivityResult under QR_CODE_REQUEST.
                    startActivityForResult(intent, QR_CODE_REQUEST);
                }
            }
        });
    }

    /**
     * Set start and stop charging buttons
     */
    private void setupStartStopChargingButtons() {

        startChargingButton = (Button) findViewById(R.id.start_charging_button);
        startChargingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View pView) {
                // The pending marker is set before the request so a token refresh or login
                // redirect can repeat the same operation.
                wasStartChargingActive = true;
                pendingForStartOrStop = "pending_op_start_charging";
                triggerStartChargingOperation();

            }
        });


        stopChargingButton = (Button) findViewById(R.id.stop_charging_button);
        stopChargingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View pView) {
                wasStartChargingActive = false;

                pendingForStartOrStop = "pending_op_stop_charging";
                triggerStopChargingOperation();
            }
        });
    }

    /**
     * Starts charging operation
     */
    private void triggerStartChargingOperation() {
        // Buttons are flipped before the reply arrives; the event handlers set the final state.
        displayProgressDialog(StartChargingActivity.this, getString(R.string.starting_charging_process));
        disableButton(startChargingButton);
        enableButton(stopChargingButton);

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Short 30 ms vibration as feedback for the start tap.
        vibrator.vibrate(30L);

        // Sends the field text as typed, with no trimming or format check.
        ChargeNowApp.getDataManager().startCharging(getEvseId());
    }

    /**
     * Stops charging operation
     */
    private void triggerStopChargingOperation() {
        displayProgressDialog(StartChargingActivity.this, getString(R.string.stopping_charging_process));
        // Goes through enableStartCharging so start stays off when the id field is empty.
        enableStartCharging();
        disableButton(stopChargingButton);
        ChargeNowApp.getDataManager().stopCharging(getEvseId());
    }


    /**
     * @return provided evse id
     */
    private String getEvseId() {

        // Returns the field text as is, which can be an empty string.
        return qrCodeText.getText() != null ? qrCodeText.getText().toString() : null;
    }

    /**
     * Checks if there is a session id stored in the preferences.
     * If no session id was found then start charging button is enabled otherwise we enable stop charging button
     */
    private void checkSessionIdInPreferences() {

        // Only presence is tested: any stored value, even an empty string, counts as an active
        // session and enables stop.
        final String sessionId = preferences.getString("SESSION_ID", null);

        if (sessionId == null) {
            enableStartCharging();
            disableButton(stopChargingButton);
        } else {

            disableButton(startChargingButton);
            enableButton(stopChargingButton);
        }
    }

    /**
     * Enable start charging If field is not empty else disable start charging
     */
    private void enableStartCharging() {
        // qrCodeText is null only before setupQrCodeTextView has run.
        if ((qrCodeText == null) || "".equals(qrCodeText.getText().toString())) {
            disableButton(startChargingButton);
        } else {
            enableButton(startChargingButton);
        }
    }

    /**
     * Colour, clickability and enabled state are always changed together so a button's look
     * matches what it does.
     */
    private void disableButton(Button button) {
        button.setTextColor(ContextCompat.getColor(this, R.color.charge_now_light_gray));
        button.setClickable(false);
        button.setEnabled(false);
    }

    private void enableButton(Button button) {
        button.setTextColor(ContextCompat.getColor(this, R.color.charge_now_plain_white));
        button.setClickable(true);
        button.setEnabled(true);
    }

    /**
     * Each of the six text and image helpers needs a non-null method, since switching on a null
     * String throws NullPointerException; initializeViews checks for null first.
     */
    private String getFirstInstruction(String authenticationMethod) {
        String text;
        switch (authenticationMethod) {
            case QR_CODE:
                text = getString(R.string.qr_charging_first);
                break;
            case RFID:
                text = getString(R.string.rfid_charging_first);
                break;
            case NONE:
                text = getString(R.string.charging_second);
                break;
            default:
                text = getString(R.string.qr_charging_first);
                break;
        }
        return text;
    }

    /**
     * Unknown methods get charging_second here, while getFirstInstruction gives them the QR text.
     */
    private String getSecondInstruction(String authenticationMethod) {
        String text;
        switch (authenticationMethod) {
            case QR_CODE:
                text = getString(R.string.qr_charging_second);
                break;
            case RFID:
                text = getString(R.string.rfid_charging_second);
                break;
            case NONE:
                text = getString(R.string.charging_third);
                break;
            default:
                text = getString(R.string.charging_second);
                break;
        }
        return text;

    }

    private String getThirdInstruction(String authenticationMethod) {
        String text;
        switch (authenticationMethod) {
            case QR_CODE:
                text = getString(R.string.qr_charging_third);
                break;
            case RFID:
                text = getString(R.string.rfid_charging_third);
                break;
            case NONE:
            default:
                text = getString(R.string.charging_third);
                break;
        }
        return text;
    }

    private Drawable getFirstImage(String authenticationMethod) {
        Drawable drawable;
        switch (authenticationMethod) {
            case QR_CODE:
                drawable = ContextCompat.getDrawable(this, R.drawable.charging_connect_cable);
                break;
            case RFID:
                drawable = ContextCompat.getDrawable(this, R.drawable.rfid_charging_1);
                break;
            case NONE:
                drawable = ContextCompat.getDrawable(this, R.drawable.no_auth_charging_2);
                break;
            default:
                drawable = ContextCompat.getDrawable(this, R.drawable.charging_connect_cable);
                break;
        }
        return drawable;
    }

    /**
     * Unknown methods get the no-auth image here but the cable image in the first slot.
     */
    private Drawable getSecondImage(String authenticationMethod) {
        Drawable drawable;
        switch (authenticationMethod) {
            case QR_CODE:
                drawable = ContextCompat.getDrawable(this, R.drawable.qr_charging_2);
                break;
            case RFID:
                drawable = ContextCompat.getDrawable(this, R.drawable.rfid_charging_2);
                break;
            case NONE:
                drawable = ContextCompat.getDrawable(this, R.drawable.charging_connect_cable);
                break;
            default:
                drawable = ContextCompat.getDrawable(this, R.drawable.no_auth_charging_2);
                break;
        }
        return drawable;
    }

    /**
     * Only QR code has its own third image; all other methods show the cable image.
     */
    private Drawable getThirdImage(String authenticationMethod) {
        Drawable drawable;
        switch (authenticationMethod) {
            case QR_CODE:
                drawable = ContextCompat.getDrawable(this, R.drawable.qr_charging_3);
                break;
            case RFID:
            case NONE:
            default:
                drawable = ContextCompat.getDrawable(this, R.drawable.charging_connect_cable);
                break;
        }
        return drawable;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: any non-null reply carrying the text extra fills the
        // field, and a null reply is ignored.
        if ((requestCode == QR_CODE_REQUEST) && (data != null)) {

            final String qrCodeScanned = data.getStringExtra(QR_CODE_SCANNED);
            if (qrCodeScanned != null) {
                // setText fires the TextWatcher, which applies the stored-session rule.
                qrCodeText.setText(qrCodeScanned);
                ((ScrollView) findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_DOWN);
            }

        } else if (requestCode == Constants.LOGIN_REQUEST) {

            // A login result of any code is handled, including a cancelled login.
            verifyActionAfterLogin(resultCode);
        }

    }

    /**
     * Handles the result of the login screen. If the login succeeded, the start or stop charging
     * operation that was pending before the login redirection is performed again; otherwise the
     * pending operation is dropped and the buttons are restored.
     *
     * @param resultCode result code of the login screen
     */
    private void verifyActionAfterLogin(final int resultCode) {
        if (resultCode == RESULT_OK) {
            // The old dialog is closed first because the trigger opens a new one and overwrites
            // mProgressDialog, which would leave the old one on screen.
            releaseDialog();
            if ("pending_op_start_charging".equals(pendingForStartOrStop)) {
                triggerStartChargingOperation();
            } else if ("pending_op_stop_charging".equals(pendingForStartOrStop)) {
                triggerStopChargingOperation();
            }
        } else {
            // On a failed or cancelled login the operation is dropped and the buttons go back to
            // their state before the tap.
            pendingForStartOrStop = "pending_op_none";
            releaseDialog();
            configureStartStopButtons();
        }
    }

    @Subscribe
    public void startedCharging(final StartChargingEvent pEvent) {

        if (pEvent != null) {
            releaseDialog();
            String sessionId;

            // A missing session id is logged as "null" and then handled like a failed start: start
            // re-enabled, stop disabled and a toast shown.
            if (pEvent.getChargingSession().getSessionId() != null) {
                sessionId = pEvent.getChargingSession().getSessionId();
            } else {
                sessionId = "null";
            }
            Log.d(TAG, "Retrofit -> EvseId = " + pEvent.getChargingSession().getEvseId());
            Log.d(TAG, "Retrofit -> SessionId = " + sessionId);

            if ((sessionId != null) && (!"null".equals(sessionId))) {
                disableButton(startChargingButton);
                enableButton(stopChargingButton);

            } else {
                disableButton(stopChargingButton);
                enableButton(startChargingButton);
                showToast(getString(R.string.no_charging_station_found));
            }

            // Clears the marker so a later token refresh resends nothing tied to this request.
            pendingForStartOrStop = "pending_op_none";

        }
    }

    @Subscribe
    public void stoppedCharging(final StopChargingEvent pEvent) {

        if (pEvent != null) {
            releaseDialog();
            // Start is re-enabled even when the id field is empty, unlike the enableStartCharging
            // path.
            enableButton(startChargingButton);
            disableButton(stopChargingButton);
            pendingForStartOrStop = "pending_op_none";
        }
    }

    @Subscribe
    public void retrofitFailed(final GetErrorEvent pEvent) {

        // A 401 starts a token refresh and leaves the dialog and marker in place;
        // tokenValidator.onTokenRefreshed then resends the request. Any other code ends the
        // operation, shows an error toast and sets the buttons from the stored-session rule.
        switch (pEvent.getErrorCode()) {

            case HttpURLConnection.HTTP_UNAUTHORIZED:

                Log.e(TAG, "Retrofit -> UNAUTHORIZED_CODE:" + pEvent.getErrorMessage());

                tokenValidator.refreshToken(StartChargingActivity.this);


                break;
            default:
                Log.e(TAG, "Retrofit -> GetErrorEvent: " + pEvent.getErrorMessage());

                showToast(getResources().getString(R.string.charging_session_error));
                pendingForStartOrStop = "pending_op_none";
                releaseDialog();
                checkSessionIdInPreferences();
                break;
        }
    }

    /**
     * Show toast
     *
     * @param messageText Message to be displayed
     */
    private void showToast(final String messageText) {

        // One Toast instance is reused. While it is on screen, further messages are dropped rather
        // than queued; a text toast without a view (newer Android) cannot tell, so it is shown.
        if (mToast == null) {
            mToast = Toast.makeText(this, messageText, Toast.LENGTH_SHORT);
        }

        if (mToast.getView() == null || !mToast.getView().isShown()) {
            mToast.setText(messageText);
            mToast.show();
        }

    }

    private void displayProgressDialog(final Context context, final CharSequence message) {
        // Indeterminate dialog with an empty title; the field keeps only the latest dialog, which
        // releaseDialog closes.
        mProgressDialog = ProgressDialog.show(context, "", message, true);
    }

    private void releaseDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Nulling makes a second release, for example an event then onDestroy, do nothing.
            mProgressDialog = null;
        }
    }

    @Subscribe
    public void redirectToLogin(final RedirectLoginEvent pRedirectLoginEvent) {
        // The event's source becomes the pending marker; verifyActionAfterLogin compares it with
        // the start and stop strings after login.
        pendingForStartOrStop = pRedirectLoginEvent.getSource();
        final Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(Constants.TITLE, ChargeNowApp.getResourceString(R.string.dialog_link_contract));
        startActivityForResult(intent, Constants.LOGIN_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The hotline dialog asks for the call permission; its answer goes back to
        // PermissionValidator so it can carry on or drop the call.
        if (requestCode == PermissionValidator.CALL_PERMISSION) {
            PermissionValidator.onCallRequestPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, this);
        }
    }

    /**
     * Restores the state before the last tap: after a start tap, start is enabled and stop
     * disabled; after a stop tap, the reverse.
     */
    private void configureStartStopButtons() {
        if (wasStartChargingActive) {
            enableButton(startChargingButton);
            disableButton(stopChargingButton);
        } else {
            enableButton(stopChargingButton);
            disableButton(startChargingButton);
        }
    }
}
