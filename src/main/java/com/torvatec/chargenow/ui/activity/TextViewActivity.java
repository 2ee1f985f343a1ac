/*
 * Shows one block of text passed in the intent under a toolbar titled from the intent, and saves
 * that text in the instance state so recreation shows the same text.
 */
package com.torvatec.chargenow.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torvatec.chargenow.R;
import com.torvatec.chargenow.ui.custom.ToolbarView;
import com.torvatec.chargenow.util.Constants;

public class TextViewActivity extends NoLeftMenuActivity {

    /**
     * Serves as both the intent extra key and the saved-state key.
     */
    public static final String TEXT = "com.torvatec.chargenow.ui.activity.textDisplay";
    private String currentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_view);
        initializeViews(savedInstanceState);
    }

    private void initializeViews(Bundle savedInstanceState){


        // Saved state wins, so after recreation the saved text is shown instead of the intent
        // value.
        if(savedInstanceState != null){

            currentText = savedInstanceState.getString(TextViewActivity.TEXT);
        } else {

            currentText = getIntent().getStringExtra(TextViewActivity.TEXT);
        }

        TextView txtView = (TextView) findViewById(R.id.txtView);
        txtView.setText(currentText);

        ToolbarView toolbarView = (ToolbarView)findViewById(R.id.text_view_toolbar);
        toolbarView.setUpToolbar( getIntent().getExtras().getString(Constants.TITLE), this, getIntent().getExtras().getBoolean(Constants.SHOW_LEFT_ARROW));
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putString(TEXT, currentText);
        super.onSaveInstanceState(savedInstanceState);
    }


}
