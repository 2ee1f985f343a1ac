/*
 * Collects a contract id and a PIN, starts a login through the data manager, and reacts to result
 * events posted on the event bus. The terms switch gates the go button. While a request runs, the
 * switch is disabled, and that also blocks the terms link and the disclosure button. onValidation
 * starts a request, and loggedInSuccessfully, connectionFailure or loginFailed end it by setting
 * the button's progress and re-enabling the switch. mRemainingLoginAttempts carries a failure
 * outcome from loginFailed to onLoadingIndicatorDismiss, which picks a warning dialog and then
 * resets the field to -1.
 */
package com.torvatec.chargenow.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.GetErrorEvent;
import com.torvatec.chargenow.datalayer.events.LoginErrorEvent;
import com.torvatec.chargenow.datalayer.events.LoginEvent;
import com.torvatec.chargenow.datalayer.utils.NetworkUtils;
import com.torvatec.chargenow.ui.custom.ContractEditTextView;
import com.torvatec.chargenow.ui.custom.ToolbarView;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.chargenow.util.StringUtils;
import com.dd.CircularProgressButton;
import com.squareup.otto.Subscribe;

import java.util.Locale;

public class LoginActivity extends PrincipalActivity {

    private CircularProgressButton mGoButton;
    private ContractEditTextView mContractEditText;
    private TextView mErrorView;
    private SwitchCompat mRadioBtnTerms;
    private EditText mInterchangePinEditText;

    /**
     * Outcome read by onLoadingIndicatorDismiss: 0 shows the account-disabled dialog, 1 shows the
     * will-be-disabled dialog, and -1 or any other value shows none; it goes back to -1 after
     * every read.
     */
    private int mRemainingLoginAttempts;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Clears the window background, so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);

        // Starts at -1 so that no warning dialog can appear before a login has failed.
        mRemainingLoginAttempts = -1;

        mGoButton = (CircularProgressButton) findViewById(R.id.go_button);
        mContractEditText = (ContractEditTextView) findViewById(R.id.contract_text);
        mInterchangePinEditText = (EditText) findViewById(R.id.interchange_pin_edit_text);
        // Tints the PIN field's background light blue while it has focus and dark gray otherwise,
        // keeping the existing drawable and only changing its color filter.
        mInterchangePinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                final Drawable drawable = view.getBackground();
                if (hasFocus) {
                    drawable.setColorFilter(ContextCompat.getColor(ChargeNowApp.getContext(),
                            R.color.charge_now_light_blue), PorterDuff.Mode.SRC_ATOP);
                } else {
                    drawable.setColorFilter(ContextCompat.getColor(ChargeNowApp.getContext(),
                            R.color.charge_now_dark_gray), PorterDuff.Mode.SRC_ATOP);
                    // Losing focus on the PIN field also hides the soft keyboard.
                    hideKeyboard();
                }
                view.setBackground(drawable);
            }
        });
        mErrorView = (TextView) findViewById(R.id.error);
        setRadioButtonTerms();
        setTermsAndConditionsLink();
        setGoButton();
        setContractPin();
        setDisclosureButton();
        final ToolbarView toolbarView = (ToolbarView) findViewById(R.id.login_view_toolbar);
        toolbarView.setUpToolbar(getIntent().getStringExtra(Constants.TITLE), this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration lasts only from onResume to onPause, so events posted while the activity is
        // paused never reach the subscribed handlers below.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this);
    }

    private void setGoButton() {
        // In indeterminate mode, the progress values set elsewhere act as states: 50 while a
        // request runs, 100 on success, and 0 back to idle.
        mGoButton.setIndeterminateProgressMode(true);
        mGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideKeyboard();
                onValidation();
            }
        });
    }

    private void setTermsAndConditionsLink() {
        final TextView termsConditionsTxtLink = (TextView) findViewById(R.id.terms_conditions_text_link);
        final String agreeTermsAndConditions = getResources().getString(R.string.login_terms_conditions);
        final String termsAndConditions = getString(R.string.terms_conditions_text);
        // The switch's enabled state doubles as a not-busy flag; onValidation disables it during a
        // request, so tapping the link then does nothing.
        Runnable onClick = new Runnable() {
            @Override
            public void run() {
                if (mRadioBtnTerms.isEnabled()) {
                    displayWebView();
                }
            }
        };
        termsConditionsTxtLink.setText(StringUtils.addClickSpan(this,
                agreeTermsAndConditions, termsAndConditions, onClick));
        termsConditionsTxtLink.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void displayWebView() {
        final Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
        intent.putExtra(Constants.URL,
                getString(R.string.login_data_privacy_url_string));
        intent.putExtra(Constants.TITLE,
                ChargeNowApp.getResourceString(R.string.terms_conditions_text));
        startActivity(intent);
    }

    private void setRadioButtonTerms() {
        mRadioBtnTerms = (SwitchCompat) findViewById(R.id.terms_and_conditions_radio);
        mRadioBtnTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Unchecking grays out and disables the go button; checking restores the blue
                // stroke and background, re-enables it, hides the keyboard and moves focus onto
                // the button.
                if (!isChecked) {
                    mGoButton.setBackgroundColor(ContextCompat.getColor(LoginActivity.this, R.color.charge_now_light_gray));
                    mGoButton.setEnabled(false);
                } else {
                    mGoButton.setStrokeColor(ContextCompat.getColor(LoginActivity.this, R.color.charge_now_light_blue));
                    mGoButton.setBackgroundColor(ContextCompat.getColor(LoginActivity.this, R.color.charge_now_light_blue));
                    mGoButton.setEnabled(true);
                    hideKeyboard();
                    mGoButton.requestFocus();
                }
            }

        });
    }

    private void setContractPin() {
        // A stored id, when not empty, must split into at least four '*'-separated pieces, or
        // indexing contractPieces below throws.
        final String evcoId = ChargeNowApp.getChargingAccountManager().getEvcoId();
        final EditText localeEditText = (EditText) mContractEditText.findViewById(R.id.contract_locale);
        final EditText lastLetterText = (EditText) mContractEditText.findViewById(R.id.contract_last_letter);
        if (!"".equals(evcoId)) {
            // The '*' is escaped because split takes a regular expression; for example
            // "AA*BB*CCC*D" yields the four pieces "AA", "BB", "CCC" and "D".
            final String[] contractPieces = evcoId.split("\\*");
            localeEditText.setText(contractPieces[0]);
            ((EditText) mContractEditText.findViewById(R.id.contract_bmw)).setText(contractPieces[1]);
            ((EditText) mContractEditText.findViewById(R.id.contract_main)).setText(contractPieces[2]);
            lastLetterText.setText(contractPieces[3]);
            // With the contract prefilled, focus goes straight to the PIN; otherwise the user
            // starts typing in the first contract field.
            mInterchangePinEditText.requestFocus();
        } else {
            localeEditText.requestFocus();
        }
        lastLetterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
                // Once the last contract field holds exactly one character, focus jumps to the PIN
                // field.
                if (charSequence.length() == 1) {
                    mInterchangePinEditText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {

            }
        });
    }

    private void setDisclosureButton() {
        findViewById(R.id.detail_disclosure_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Uses the same not-busy guard as the terms link, so the disclosure screen cannot
                // open during a request; its slide-in animation pairs with the slide-out in
                // LoginDisclosureActivity.
                if (mRadioBtnTerms.isEnabled()) {
                    final Intent intent = new Intent(LoginActivity.this, LoginDisclosureActivity.class);
                    intent.putExtra(Constants.TITLE, "");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
                }
            }
        });
    }

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any view's window token identifies this activity's window; the PIN field is used here.
        imm.hideSoftInputFromWindow(mInterchangePinEditText.getWindowToken(), 0);
    }

    @Subscribe
    public void loggedInSuccessfully(final LoginEvent loginEvent) {
        if (loginEvent != null) {
            // On success, marks the user logged in, hides any earlier error and stores the
            // contract id, upper-cased with the default locale just as onValidation sent it.
            ChargeNowApp.getChargingAccountManager().setUserLoggedIn(true);
            mErrorView.setVisibility(View.INVISIBLE);
            ChargeNowApp.getChargingAccountManager()
                    .processAndStoreChargingAccountData(mContractEditText.getText().toUpperCase(Locale.getDefault()));
            // Both exits from this screen, success here and back in onBackPressed, clear the
            // redirected-to-login flag.
            ChargeNowApp.getDataManager().setAlreadyRedirectedToLogin(false);
            setResult(Activity.RESULT_OK);
            mGoButton.setProgress(100);
            // The button shows its completed state for 400 ms, and only then does the activity
            // finish with RESULT_OK.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 400);
        }
    }

    @Subscribe
    public void connectionFailure(final GetErrorEvent failureEvent) {
        // The bus also hands a LoginErrorEvent to loginFailed, so it is left to that handler. Any
        // other error is shown as a network error.
        if (failureEvent != null && !failureEvent.getClass().equals(LoginErrorEvent.class)) {
            // Ends the request: the button returns to idle and the switch is enabled again, which
            // also re-enables the link and the disclosure button.
            mGoButton.setProgress(0);
            mRadioBtnTerms.setEnabled(true);
            String errorText = getResources().getString(R.string.places_network_connection_error,
                    failureEvent.getErrorMessage());

            if (failureEvent.getErrorMessage() != null) {
                // The end offset excludes the message from the emphasized part, assuming the
                // message sits at the end of the formatted text; for example, a 22-character text
                // ending in "timeout" (7 characters) gives an offset of 15.
                setErrorText(errorText, errorText.length() - failureEvent.getErrorMessage().length());
            } else {
                // With no message, the whole formatted text is passed as the header.
                setErrorText(errorText, errorText.length());
            }

            mErrorView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void loginFailed(final LoginErrorEvent loginErrorEvent) {
        mGoButton.setProgress(0);
        mRadioBtnTerms.setEnabled(true);
        // Only 501 and 524 get special handling; every other code is shown as "code: message" and
        // triggers no dialog.
        switch (loginErrorEvent.getErrorCode()) {
            case 501:
                // Handled by processLoginFailure
                processLoginFailure(loginErrorEvent);
                break;
            case 524:
                final String errorText = getResources().getString(R.string.login_account_has_been_disabled_label);
                setErrorText(errorText, errorText.length());
                // Setting 0 makes the onLoadingIndicatorDismiss call below show the
                // account-disabled dialog.
                mRemainingLoginAttempts = 0;
                break;
            default:
                // Setting -1 suppresses any dialog that an earlier failure might have left
                // pending.
                mRemainingLoginAttempts = -1;
                final String error = loginErrorEvent.getErrorCode() + ": " + loginErrorEvent.getErrorMessage();
                setErrorText(error, error.length());
                break;
        }
        mErrorView.setVisibility(View.VISIBLE);

        // Handle alert dialogs if applicable
        onLoadingIndicatorDismiss();
    }

    @Override
    protected void onValidation() {
        final String uName = mContractEditText.getText();
        final String pWord = mInterchangePinEditText.getText().toString();
        // Under UI tests, the online and location checks are skipped, so the request always goes
        // out when both fields are filled.
        final boolean uiTest = ChargeNowApp.isRunningTest();
        final String loginUrl = NetworkUtils.getCurrentUrl() + "/v1/loginEVCO";

        // Both fields must be non-empty (the contract id always holds its '*' separators),
        // otherwise only the empty-input error is shown.
        if (!uName.replace("*", "").isEmpty() && !pWord.isEmpty()) {
            // If the device is offline or location is off, no request is sent and this method sets
            // no error text.
            if (uiTest
                    || (internetValidator.isOnline(this)
                    && locationServiceValidator.isLocationOn(this))) {

                // Marks the request as running; only the subscribed handlers undo this by setting
                // the progress again and re-enabling the switch.
                mGoButton.setProgress(50);
                mRadioBtnTerms.setEnabled(false);

                ChargeNowApp.getDataManager().login(
                        uName.toUpperCase(Locale.getDefault()), pWord, loginUrl, this);
            }
        } else {
            String errorText = getResources().getString(R.string.login_input_empty);
            setErrorText(errorText, errorText.length());
            mErrorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onLoadingIndicatorDismiss() {
        Resources resources = getResources();
        // Only the values 0 and 1 produce a dialog, and the field is reset to -1 afterwards, so
        // each failure can show a dialog at most once.
        switch (mRemainingLoginAttempts) {
            case 0:
                displayAlertDialog(
                        resources.getString(R.string.login_account_has_been_disabled_title),
                        resources.getString(R.string.login_account_has_been_disabled_label)
                );
                break;
            case 1:
                displayAlertDialog(
                        resources.getString(R.string.login_account_will_be_disabled_title),
                        resources.getQuantityString(R.plurals.login_account_will_be_disabled_label,
                                mRemainingLoginAttempts, mRemainingLoginAttempts)
                );
                break;
            default:
                break;
        }
        mRemainingLoginAttempts = -1;
    }

    private void processLoginFailure(final LoginErrorEvent errorEvent) {
        // The server-supplied count also decides the dialog later shown by
        // onLoadingIndicatorDismiss, for example 1 gives the will-be-disabled warning.
        mRemainingLoginAttempts = errorEvent.getRemainingLoginAttempts();

        final String errorHeader = getResources().getString(R.string.login_input_empty);
        // Builds the header, then a newline, then the plural line; for example, a count of 2
        // selects the plural form for 2 and formats 2 into it.
        final String fullError = errorHeader + "\n" +
                getResources()
                        .getQuantityString(R.plurals.login_remaining_login_attempts_label,
                                mRemainingLoginAttempts, mRemainingLoginAttempts);

        // The header length is used as the end offset, so only the first line is passed as the
        // emphasized part.
        setErrorText(fullError, errorHeader.length());
    }

    private void setErrorText(String errorText, int endHeader) {
        mErrorView.setText(StringUtils.addBoldSpan(errorText, endHeader));
    }

    @Override
    public void onBackPressed() {
        // Going back reports RESULT_CANCELED to the caller and clears the same redirect flag that
        // a successful login clears.
        setResult(Activity.RESULT_CANCELED);
        ChargeNowApp.getDataManager().setAlreadyRedirectedToLogin(false);
        super.onBackPressed();
    }
}
