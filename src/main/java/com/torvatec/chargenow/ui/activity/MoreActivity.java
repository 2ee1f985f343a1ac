/*
 * Shows a screen of account, help and legal entries, and switches its account rows between a
 * linked-contract state and an unlinked state. setupLinkContractLayout reads the login state and
 * calls either setupViewLogged or setupNotLoggedView; both rebind the same login and
 * charging-history views with different labels, click handlers and visibility. It runs from
 * onCreate, on every onResume, after a successful login result and after unlinking. FAQ and legal
 * entries open a document URL built from the locale and account type; the imprint opens as plain
 * text. On back, the activity returns RESULT_OK with a map-refresh flag, and permission results
 * for calling the hotline are forwarded to PermissionValidator.
 */
package com.torvatec.chargenow.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.ui.custom.MoreSectionOption;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.chargenow.validators.PermissionValidator;

public class MoreActivity extends AppCompatActivity {

    /**
     * Holds the login state seen at the last setupLinkContractLayout call and is returned as
     * REFRESH_MAP on back. It is true whenever the user is logged in, not only right after a fresh
     * login.
     */
    private boolean mShouldRefreshMarkerAfterLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The slide-in animation here pairs with the reverse slide applied in onBackPressed.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
        setContentView(R.layout.activity_more);
        getWindow().setBackgroundDrawable(null);
        setClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds on every resume so the rows match any login or logout done in another screen. On
        // first start this runs a second time after the call made from setClickListeners.
        setupLinkContractLayout();
    }

    /**
     * Passes the text itself as an extra, unlike the web entries, which pass a URL.
     */
    private void startTextViewActivity(String showText, String title) {

        Intent intent = new Intent(this, TextViewActivity.class);
        intent.putExtra(TextViewActivity.TEXT, showText);
        intent.putExtra(Constants.TITLE, title);
        intent.putExtra(Constants.SHOW_LEFT_ARROW, true);

        startActivity(intent);
    }


    @Override
    public void onBackPressed() {

        // The result must be set before super.onBackPressed finishes the activity. The flag is
        // added to the launching intent, which is then handed back as the result data.
        setResult(Activity.RESULT_OK, getIntent().putExtra(Constants.REFRESH_MAP, mShouldRefreshMarkerAfterLogin));
        super.onBackPressed();
        // The exit animation is overridden after finishing so it replaces the default close
        // transition.
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
    }

    private void setClickListeners() {

        final ImageView close = (ImageView) findViewById(R.id.close_button);
        // Routing the close button through onBackPressed makes it return the same result and
        // animation as the system back key.
        close.setOnClickListener((View v) -> onBackPressed());

        setupLinkContractLayout();

        MoreSectionOption faq = (MoreSectionOption) findViewById(R.id.faq);
        // The view id doubles as the document selector that getPDFUrlByLocale switches on.
        faq.setOnClickListener((View v) -> startWebViewActivity(R.id.faq, ChargeNowApp.getResourceString(R.string.nav_item_faq)));

        LinearLayout customerHotline = (LinearLayout) findViewById(R.id.customer_hotline_button);
        customerHotline.setOnClickListener((View v) -> {
            // If a call permission is requested here, the answer arrives in
            // onRequestPermissionsResult under CALL_PERMISSION.
            PermissionValidator.createHotLineDialog(MoreActivity.this);
        });

        MoreSectionOption termsAndConditions = (MoreSectionOption) findViewById(R.id.terms_and_conditions);
        termsAndConditions.setOnClickListener((View v) -> startWebViewActivity(R.id.terms_and_conditions, ChargeNowApp.getResourceString(R.string.nav_item_terms_and_conditions)));

        MoreSectionOption pricing = (MoreSectionOption) findViewById(R.id.pricing_information);
        pricing.setOnClickListener((View v) -> startWebViewActivity(R.id.pricing_information, ChargeNowApp.getResourceString(R.string.nav_item_pricing)));

        MoreSectionOption privacy = (MoreSectionOption) findViewById(R.id.privacy_info);
        privacy.setOnClickListener((View v) -> startWebViewActivity(R.id.privacy_info, ChargeNowApp.getResourceString(R.string.nav_item_privacy_information)));

        MoreSectionOption imprint = (MoreSectionOption) findViewById(R.id.imprint_button);
        // The imprint text and the market are read at click time, so a market change after setup
        // is reflected.
        imprint.setOnClickListener((View v) -> startTextViewActivity(ChargeNowApp.getChargingAccountManager().currentMarket().currentMarketImprint(ChargeNowApp.getContext()),
                ChargeNowApp.getResourceString(R.string.nav_item_imprint)));
    }

    private void setupViewLogged() {

        hideLoggedInItems(false);
        MoreSectionOption login = (MoreSectionOption) findViewById(R.id.login_register_button);
        MoreSectionOption chargingHistory = (MoreSectionOption) findViewById(R.id.charging_history_button);
        Button unLinkContract = (Button) findViewById(R.id.unlink_contract_button);
        String evcoId = ChargeNowApp.getChargingAccountManager().getEvcoId();
        TextView label = (TextView) login.findViewById(R.id.label);
        // While linked, the login row shows the account's evcoId instead of an action label.
        label.setText(evcoId);
        
        TextView textViewHotlineNumber = (TextView) findViewById(R.id.customer_hotline_number);
        textViewHotlineNumber.setText(ChargeNowApp.getChargingAccountManager().currentMarketCustomerHotlineDisplayValue(ChargeNowApp.getContext()));

        // The empty handler replaces the LoginActivity launcher that setupNotLoggedView may have
        // set on this same view, so tapping the row does nothing while linked.
        login.setOnClickListener((View v) -> {

        });
        unLinkContract.setVisibility(View.VISIBLE);

        // Charging history
        TextView chargingHistoryLabel = (TextView) chargingHistory.findViewById(R.id.label);
        // This view is shared: it is charging history while linked and Register while unlinked, so
        // the label and handler must be set in both setups.
        chargingHistoryLabel.setText(ChargeNowApp.getResourceString(R.string.charging_history));
        chargingHistory.setOnClickListener((View v) -> {
            Intent intent = new Intent(MoreActivity.this, ChargingDataRecordsActivity.class);
            intent.putExtra(Constants.TITLE, ChargeNowApp.getResourceString(R.string.charging_history));
            startActivity(intent);
        });
        // The left icon is shown only in this state and is hidden again in setupNotLoggedView.
        chargingHistory.findViewById(R.id.left_icon).setVisibility(View.VISIBLE);

        unLinkContract.setOnClickListener((View v) -> {
            displayUnlinkDialog();
        });
    }

    private void displayUnlinkDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.dialog_unlink_title)
                .positiveText(R.string.unlink_contract)
                .negativeText(R.string.dialog_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
                        // Logging out and then rebinding switches the rows and the refresh flag to
                        // the unlinked state without leaving the screen.
                        ChargeNowApp.getChargingAccountManager().logOut(ChargeNowApp.getContext());
                        setupLinkContractLayout();
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void setupNotLoggedView() {

        // Hiding the sections happens first; the charging-history view is left visible because it
        // now serves as the Register entry.
        hideLoggedInItems(true);
        MoreSectionOption login = (MoreSectionOption) findViewById(R.id.login_register_button);
        MoreSectionOption chargingHistory = (MoreSectionOption) findViewById(R.id.charging_history_button);
        Button unLinkContract = (Button) findViewById(R.id.unlink_contract_button);
        TextView label = (TextView) login.findViewById(R.id.label);
        label.setText(ChargeNowApp.getResourceString(R.string.dialog_link_contract));

        TextView textViewHotlineNumber = (TextView) findViewById(R.id.customer_hotline_number);
        textViewHotlineNumber.setText(ChargeNowApp.getChargingAccountManager().currentMarketCustomerHotlineDisplayValue(ChargeNowApp.getContext()));

        login.setOnClickListener((View v) -> {
            Intent intent = new Intent(MoreActivity.this, LoginActivity.class);
            intent.putExtra(Constants.TITLE, ChargeNowApp.getResourceString(R.string.dialog_link_contract));
            // The result comes back in onActivityResult, which rebinds only for RESULT_OK with
            // LOGIN_REQUEST.
            startActivityForResult(intent, Constants.LOGIN_REQUEST);
        });

        // Register
        TextView chargingHistoryLabel = (TextView) chargingHistory.findViewById(R.id.label);
        chargingHistoryLabel.setText(ChargeNowApp.getResourceString(R.string.dialog_register));
        chargingHistory.setOnClickListener((View v) -> {

            Intent intent = new Intent(ChargeNowApp.getContext(), WebViewActivity.class);
            // The registration URL comes from the account manager rather than from
            // getPDFUrlByLocale, and AVOID_APPEND_DOCS_URL is set alongside it.
            intent.putExtra(Constants.URL, ChargeNowApp.getChargingAccountManager().getRegistrationURL(ChargeNowApp.getContext()));
            intent.putExtra(Constants.AVOID_APPEND_DOCS_URL, true);
            intent.putExtra(Constants.TITLE, ChargeNowApp.getResourceString(R.string.dialog_register));
            intent.putExtra(Constants.SHOW_LEFT_ARROW, true);

            startActivity(intent);
        });
        chargingHistory.findViewById(R.id.left_icon).setVisibility(View.INVISIBLE);

        // The two calls leave the button GONE, so it takes no space in the unlinked layout.
        findViewById(R.id.unlink_contract_button).setVisibility(View.INVISIBLE);
        unLinkContract.setVisibility(View.GONE);
    }

    /**
     * true hides the support section and the other section (the charging history entry stays, as
     * the Register entry); false shows all three.
     */
    private void hideLoggedInItems(boolean hide) {
        if (hide) {
            findViewById(R.id.support_section).setVisibility(View.GONE);
            findViewById(R.id.other_section).setVisibility(View.GONE);
        } else {
            findViewById(R.id.support_section).setVisibility(View.VISIBLE);
            findViewById(R.id.other_section).setVisibility(View.VISIBLE);
            // Only this branch restores the charging-history view; the hide branch never changes
            // it.
            findViewById(R.id.charging_history_button).setVisibility(View.VISIBLE);
        }
    }


    private void setupLinkContractLayout() {

        if (ChargeNowApp.getChargingAccountManager().isUserLoggedIn()) {
            setupViewLogged();
            mShouldRefreshMarkerAfterLogin = true;
            // While logged in, the data manager cache is cleared on every rebind, which includes
            // every resume.
            ChargeNowApp.getDataManager().clearCache();
        } else {
            setupNotLoggedView();
            mShouldRefreshMarkerAfterLogin = false;
        }
    }

    public void startWebViewActivity(int option, String title) {

        String url = getPDFUrlByLocale(option);

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(Constants.URL, url);
        intent.putExtra(Constants.TITLE, title);
        intent.putExtra(Constants.SHOW_LEFT_ARROW, true);

        // FLAG_ACTIVITY_NEW_TASK is added here but not to the other intents this screen starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The URL is built as plain concatenation of base site string, account locale, account-type
     * segment and document file name, for example B + L + T + F, with no separators added. An id
     * that matches no case returns only the prefix B + L + T.
     */
    private String getPDFUrlByLocale(int id) {

        String locale = ChargeNowApp.getChargingAccountManager().getAccountLocale();

        StringBuilder url = new StringBuilder(ChargeNowApp.getResourceString(R.string.charge_now_website));
        url.append(locale);
        url.append(ChargeNowApp.getChargingAccountManager().accountTypeURIString());

        switch (id) {

            case R.id.faq: {

                url.append(ChargeNowApp.getResourceString(R.string.faq_pdf));
                break;
            }

            case R.id.terms_and_conditions: {

                url.append(ChargeNowApp.getResourceString(R.string.tc_pdf));
                break;
            }

            case R.id.pricing_information: {

                url.append(ChargeNowApp.getResourceString(R.string.pricelist_pdf));
                break;
            }

            case R.id.privacy_info: {
                url.append(ChargeNowApp.getResourceString(R.string.privacy_pdf));
                break;
            }
        }

        return url.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A non-OK result leaves the layout as is here; the next onResume still rebinds from the
        // current login state.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                switch (requestCode) {
                    case Constants.LOGIN_REQUEST:
                        setupLinkContractLayout();
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission counts as granted only if there is at least one result and the first one is
        // granted; an empty array, as for a cancelled request, counts as denied.
        boolean allowed = (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
        switch (requestCode) {
            case PermissionValidator.CALL_PERMISSION:
                PermissionValidator.onCallRequestPermissionResult(allowed, MoreActivity.this);
                break;
            default:
                // Any request code other than CALL_PERMISSION is logged and otherwise ignored.
                Log.e("HomeActivity", "Permission not recognized");
                break;
        }
    }
}
