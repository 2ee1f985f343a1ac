/*
 * Shows a migration notice selected by the MIGRATION_STATUS intent extra, where 1 means in
 * progress and 2 means complete. Only the complete state shows a button, and that button opens the
 * app's store listing. Any other status, including a missing extra, closes the screen at once.
 * Pressing back sends the whole task to the background instead of leaving the notice.
 */
package com.torvatec.chargenow.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvatec.chargenow.R;
import com.torvatec.chargenow.util.Constants;

public class MigrationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);

        final Button updateButton = (Button) findViewById(R.id.store_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openStoreListing();
            }
        });

        final TextView titleView = (TextView) findViewById(R.id.migration_title);
        final TextView subtitleView = (TextView) findViewById(R.id.migration_subtitle);

        // A missing extra reads as -1 and falls into the default branch.
        switch (getIntent().getIntExtra(Constants.MIGRATION_STATUS, -1)) {
            case 1: // migration in progress
                titleView.setText(R.string.migration_in_progress_title);
                subtitleView.setText(R.string.migration_in_progress_subtitle);
                // While migration is in progress, the store button is hidden, so the user cannot
                // open the store from this state.
                updateButton.setVisibility(View.GONE);
                break;

            case 2: // migration complete
                titleView.setText(R.string.migration_complete_title);
                subtitleView.setText(R.string.migration_complete_subtitle);
                updateButton.setVisibility(View.VISIBLE);
                break;

            default:
                // An unknown status finishes the activity right after onCreate, so it never stays
                // on screen.
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Moving the task to the back, instead of calling super, keeps this screen from being
        // popped and revealing whatever lies beneath it.
        moveTaskToBack(true);
    }

    private void openStoreListing() {
        try {
            // The first attempt uses the market scheme, which only resolves when a store app can
            // handle it.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.digitalchargingsolutions.chargenow.bmw")));
        } catch (final ActivityNotFoundException e) {
            // If Google Play is not installed open in a web browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=com.digitalchargingsolutions.chargenow.bmw")));
        }
    }
}
