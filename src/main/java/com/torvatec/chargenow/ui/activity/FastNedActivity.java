/*
 * Shows the user's EVCO ID with a copy button, a button that either launches the external app
 * named by FASTNED_PACKAGE_NAME or opens its store page, a customer hotline button, and an info
 * tooltip anchored to the toolbar disclosure icon. onCreate wires the views once. onResume
 * recomputes whether the app is installed, so the button's text and action follow any install made
 * while the screen was away. The field mInvoiceTooltip is shared by the back handler, the
 * disclosure click and the tooltip's dismiss listener, and while it is non-null no new tooltip is
 * built.
 */
package com.torvatec.chargenow.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.validators.PermissionValidator;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class FastNedActivity extends NoLeftMenuActivity {

    /**
     * Used both for the install check and in the store link, so the two always refer to the same
     * package.
     */
    private static final String FASTNED_PACKAGE_NAME = "nl.fastned.my";

    /**
     * Non-null while the tooltip is shown and for about 100 ms after it is dismissed; null means a
     * new tooltip may be created.
     */
    private SimpleTooltip mInvoiceTooltip;
    private Button fastNedAppButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fastned);
        // With the window background removed, the inflated layout has to paint the whole screen
        // itself.
        getWindow().setBackgroundDrawable(null);

        // Kept in a field because setOpenOrDownloadTexts rebinds this button on every resume.
        fastNedAppButton = (Button) findViewById(R.id.fastned_app_button);

        showEvcoId();
        setupCustomerHotlineButton();
        setUpToolbarButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOpenOrDownloadTexts();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open tooltip first; only a back press with no tooltip showing leaves the
        // screen.
        if (mInvoiceTooltip != null && mInvoiceTooltip.isShowing()) {
            mInvoiceTooltip.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    private void showEvcoId() {
        EditText evcoId = (EditText) findViewById(R.id.evcoid);
        // The ID is shown with a leading space, and the copy action reads the field's current
        // text, so the copied value includes that space and any edits the user typed.
        evcoId.setText(" " + ChargeNowApp.getChargingAccountManager().getEvcoId());

        findViewById(R.id.copy_text).setOnClickListener(v -> {
            copyToClipboard(evcoId.getText().toString());
            Snackbar.make(v, getString(R.string.evcoid_copied_alert), Snackbar.LENGTH_SHORT).show();
        });
    }

    private void setOpenOrDownloadTexts() {
        // The lambda below captures this snapshot of the install state; the listener is replaced
        // on each resume, so it stays in step with the text.
        boolean installed = appInstalledOrNot(FASTNED_PACKAGE_NAME);
        String buttonText = installed ? getString(R.string.fastned_information_text_2_open) : getString(R.string.fastned_information_text_2_download);
        fastNedAppButton.setText(buttonText);
        fastNedAppButton.setOnClickListener(v -> {
            if (installed) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(FASTNED_PACKAGE_NAME);
                startActivity(intent);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FASTNED_PACKAGE_NAME)));
            }
        });
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The first argument is only the clip's label; the ID itself is the text.
        ClipData clip = ClipData.newPlainText("ChargeNow EVCO ID", text);
        clipboard.setPrimaryClip(clip);
    }

    private boolean appInstalledOrNot(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed;
        try {
            // The result is ignored; only whether the lookup throws matters.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is reported through this exception, which is logged
            // and mapped to false.
            Log.e("FastNedActivity", "FastNedActivity: " + e);
            app_installed = false;
        }
        return app_installed;
    }

    private void setupCustomerHotlineButton() {
        findViewById(R.id.customer_hotline_button).setOnClickListener(v -> PermissionValidator.createHotLineDialog(FastNedActivity.this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The hotline dialog asks for the call permission; its answer goes back to
        // PermissionValidator so it can carry on or drop the call.
        if (requestCode == PermissionValidator.CALL_PERMISSION) {
            // An empty grantResults array, as when the request is interrupted, counts as denied.
            PermissionValidator.onCallRequestPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, this);
        }
    }

    private void setUpToolbarButtons() {
        findViewById(R.id.back_button).setOnClickListener(view -> onBackPressed());
        ImageView invoiceButton = (ImageView) findViewById(R.id.disclosure_button);
        invoiceButton.setOnClickListener(view -> {
            // Taps are ignored while a tooltip is referenced, and because the dismiss listener
            // clears the field only after 100 ms, a tap right after dismissal does not reopen it
            // at once.
            if (mInvoiceTooltip == null) {
                displayInvoiceTooltip(view);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard the EVCO ID field may have opened, so it does not sit over
                // the tooltip.
                imm.hideSoftInputFromWindow(findViewById(R.id.evcoid).getWindowToken(), 0);
            }
        });
    }

    private void displayInvoiceTooltip(View view) {
        mInvoiceTooltip = new SimpleTooltip.Builder(this)
                .anchorView(view)
                .text(R.string.fastned_invoice_text)
                .gravity(Gravity.BOTTOM)
                .animated(false)
                .transparentOverlay(false)
                .arrowColor(ContextCompat.getColor(this, R.color.charge_now_plain_white))
                .backgroundColor(ContextCompat.getColor(this, R.color.charge_now_plain_white))
                .padding(R.dimen.charging_margin_start_end)
                .onDismissListener(tooltip -> {
                    Handler handler = new Handler();
                    // Delays clearing the reference by 100 ms, which is the window in which the
                    // disclosure button stays inactive.
                    handler.postDelayed(() -> mInvoiceTooltip = null, 100);
                }).build();
        mInvoiceTooltip.show();
    }
}
