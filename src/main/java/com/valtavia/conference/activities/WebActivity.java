/*
 * Loads the site address from the string resource config_website_url into a WebView with
 * JavaScript enabled, and shows a progress bar while the page loads. The action bar menu can close
 * the screen or load the same address again.
 */
package com.valtavia.conference.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.R;
import com.valtavia.conference.util.Util;

public class WebActivity extends SherlockFragmentActivity {

	private WebView wView;
	private ProgressBar pBar;
	private String mUrl;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setActionBarTitle(this, getSupportActionBar(), R.string.dashboard_title);
		setContentView(R.layout.custom_web_view);

		mUrl = getResources().getString(R.string.config_website_url);

		wView = (WebView) this.findViewById(R.id.webView);
		pBar = (ProgressBar) this.findViewById(R.id.progressBar);

		// Progress is reported from 0 to 100. The bar is hidden once a load reaches 100.
		wView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view, final int progress) {
				pBar.setProgress(progress);
				if (progress >= 100) {
					pBar.setVisibility(View.GONE);
				}
			}
		});

		// Hides the bar when a load fails, because in that case progress may never reach 100.
		wView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String description,
					final String failingUrl) {
				pBar.setVisibility(View.GONE);
			}
		});

		wView.getSettings().setJavaScriptEnabled(true);

		this.loadUrl();
	}

	/**
	 * Makes the bar visible again before each load, so a reload from the menu shows progress again
	 * after an earlier load hid it.
	 */
	private void loadUrl() {
		pBar.setVisibility(View.VISIBLE);
		wView.loadUrl(mUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.webview_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == R.id.menu_home) {
			this.finish();
		} else if (item.getItemId() == R.id.reload_page) {
			this.loadUrl();
		} else {
			// Returning false lets the framework handle any other menu item.
			handled = false;
		}
		return handled;
	}

}
