/*
 * Shows a static disclosure screen with two texts and a toolbar whose title and back arrow come
 * from intent extras. The back arrow is shown unless SHOW_LEFT_ARROW is false, and leaving the
 * screen slides it out to the bottom.
 */
package com.torvatec.chargenow.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.torvatec.chargenow.R;
import com.torvatec.chargenow.ui.custom.ToolbarView;
import com.torvatec.chargenow.util.Constants;

public class LoginDisclosureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_disclosure);
        ((TextView) findViewById(R.id.no_account_text)).setText(getString(R.string.no_account));
        ((TextView) findViewById(R.id.all_info_text)).setText(getString(R.string.view_all_info));
        final ToolbarView toolbarView = (ToolbarView) findViewById(R.id.login_view_toolbar);
        // Without the SHOW_LEFT_ARROW extra, the default is true, so callers such as LoginActivity
        // that omit it get the arrow.
        toolbarView.setUpToolbar(getIntent().getStringExtra(Constants.TITLE), this,
                getIntent().getBooleanExtra(Constants.SHOW_LEFT_ARROW, true));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean action;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home arrow goes through onBackPressed, so it uses the same
                // slide-out animation as the back key.
                onBackPressed();
                action = true;
                break;
            default:
                action = super.onOptionsItemSelected(item);
                break;
        }
        return action;
    }
}
