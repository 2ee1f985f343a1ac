package com.torvatec.chargenow.ui.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that show no side menu, only their own toolbar with a back arrow.
 */
public class NoLeftMenuActivity extends AppCompatActivity {
}
