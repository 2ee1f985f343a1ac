/*
 * Shows a web page in a WebView under a toolbar whose title and back-arrow flag come from intent
 * extras. The address is restored from saved state when present; otherwise it is the intent URL,
 * used as is or appended to the google_docs_url string resource. Loading runs through onValidation
 * and starts only when the connectivity check passes, and a progress overlay is hidden once a page
 * finishes. The address is written back in onSaveInstanceState so a recreated activity reloads it.
 */
package com.torvatec.chargenow.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.torvatec.chargenow.R;
import com.torvatec.chargenow.ui.custom.ToolbarView;
import com.torvatec.chargenow.util.Constants;

public class WebViewActivity extends PrincipalActivity {

	private WebView webView;
	/**
	 * Built anew on each create and read both when loading and when saving state.
	 */
	private StringBuilder currentUrl;
	private RelativeLayout progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		initializeViews(savedInstanceState);
	}

	private void initializeViews(Bundle savedInstanceState) {
		ToolbarView toolbar = ((ToolbarView) findViewById(R.id.web_view_toolbar));
		toolbar.setUpToolbar(getIntent().getStringExtra(Constants.TITLE), this, getIntent().getBooleanExtra(Constants.SHOW_LEFT_ARROW, true));
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		currentUrl = null;
		if (savedInstanceState != null) {
			// Saved state takes priority over intent extras, so a recreated activity reloads the
			// same address.
			currentUrl = new StringBuilder(savedInstanceState.getString(Constants.URL));
		} else {
			// True means the URL extra is a complete address; false, the default, prefixes it with
			// the resource string.
			boolean hasDocURL = getIntent().getBooleanExtra(Constants.AVOID_APPEND_DOCS_URL, false);
			if (hasDocURL) {
				currentUrl = new StringBuilder(getIntent().getStringExtra(Constants.URL));
			} else {
				currentUrl = new StringBuilder(getResources().getString(R.string.google_docs_url));
				currentUrl.append(getIntent().getStringExtra(Constants.URL));
			}
		}
		progressView = (RelativeLayout) findViewById(R.id.progress_view);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Returning false keeps link navigation inside this WebView.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The overlay is only hidden here, so later page loads do not show it again.
				progressView.setVisibility(View.GONE);
			}
		});
		onValidation();
	}

	@Override
	protected void onValidation() {
		// Nothing is loaded while offline.
		if (internetValidator.isOnline(this)) {
			proceedLoadingUrl();
		}
	}

	private void proceedLoadingUrl() {
		webView.loadUrl(currentUrl.toString());
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stored before calling super so the restore branch in initializeViews finds it.
		savedInstanceState.putString(Constants.URL, currentUrl.toString());
		super.onSaveInstanceState(savedInstanceState);
	}
}
