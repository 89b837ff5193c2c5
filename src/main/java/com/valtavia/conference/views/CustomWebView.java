/*
 * Shows a single web page, given to the constructor, in a tab of TwitterActivity, with a progress
 * bar that follows the loading. The constructor inflates the layout and attaches a chrome client
 * that feeds progress into the bar. It also attaches a web view client that hides the bar on a
 * load error, then enables JavaScript and starts the first load. The back key and the home menu
 * item both call parent.exit(), and the reload item runs loadUrl again. Most of the other tab
 * callbacks are empty.
 */
package com.valtavia.conference.views;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.TwitterActivity;
import com.valtavia.conference.interfaces.TabView;

/**
 * Custom View with a WebView.
 */
public class CustomWebView extends RelativeLayout implements TabView {
	private static final int tabIconResource = R.drawable.twitter_tab;
	private static final int bigIconResource = R.drawable.tweet_icon_big;
	private static final int titleResource = R.string.twitter_title;
	private static final int tinyIconResource = R.drawable.twitter_icon_tiny;

	/**
	 * Address loaded in the constructor and again on every reload; it is assigned only in the
	 * constructor.
	 */
	private String mUrl;

	private final TwitterActivity parent;
	private WebView wView;
	private ProgressBar pBar;

	/**
	 * Creates the view and WebView, sets WebChromeClient to redirect the
	 * progress status to the progress bar and sets WebViewClient to catch
	 * loading errors.
	 * 
	 * @param activity
	 *            <code>TwitterActivity</code>
	 */
	public CustomWebView(final TwitterActivity activity, String url) {
		super(activity);

		this.parent = activity;

		this.mUrl = url;

		setBackgroundResource(R.drawable.app_background);

		LayoutInflater inflater = (LayoutInflater) parent
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_web_view, this, true);

		wView = (WebView) findViewById(R.id.webView);
		pBar = (ProgressBar) findViewById(R.id.progressBar);

		wView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view,
					final int newProgress) {
				pBar.setProgress(newProgress);

				// Progress runs up to 100; at that point the bar is hidden, and loadUrl makes it
				// visible again for the next load.
				if (newProgress >= 100) {
					pBar.setVisibility(View.GONE);
				}
			}
		});

		wView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(final WebView view,
					final int errorCode, final String description,
					final String failingUrl) {
				// A failed load also hides the bar, so hiding it does not depend on progress
				// reaching 100.
				pBar.setVisibility(View.GONE);
			}
		});

		wView.getSettings().setJavaScriptEnabled(true);

		loadUrl();
	}

	private void loadUrl() {
		pBar.setVisibility(View.VISIBLE);
		wView.loadUrl(mUrl);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only the back key is consumed; any other key returns false so it can be handled
		// elsewhere.
		boolean consumed = false;
		// special handling for the hardware back key
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			parent.exit();
			consumed = true;
		}
		return consumed;
	}

	@Override
	public boolean onPrepareMenu(final Menu menu) {
		// Clearing first keeps repeated prepares from adding the webview_menu items again on top
		// of the existing ones.
		menu.clear();

		return onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = parent.getSupportMenuInflater();
		inflater.inflate(R.menu.webview_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Starts as true and is set to false only for items other than home and reload.
		boolean consumed = true;
		if (item.getItemId() == R.id.menu_home) {
			parent.exit();
		} else if (item.getItemId() == R.id.reload_page) {
			loadUrl();
		} else {
			consumed = false;
		}
		return consumed;
	}

	@Override
	public int getBigIconResource() {
		return bigIconResource;
	}

	@Override
	public int getTabIconResource() {
		return tabIconResource;
	}

	@Override
	public int getTinyIconResource() {
		return tinyIconResource;
	}

	@Override
	public int getTitleResource() {
		return titleResource;
	}

	@Override
	public void keypadSwitchedOff(final int viewHeight) {
		// intentionally left blank
	}

	@Override
	public void keypadSwitchedOn(final int viewHeight) {
		// intentionally left blank
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		return false;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		// intentionally left blank
	}

	@Override
	public void onSwitch(final boolean showing) {
		// intentionally left blank
	}

	@Override
	public void onStart() {
		// intentionally left blank
	}

	@Override
	public void onStop() {
		// intentionally left blank
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// intentionally left blank
	}

	@Override
	public void onSearchBoxClosed() {
		// intentionally left blank
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		// intentionally left blank
	}

	@Override
	public void onResume() {
		// intentionally left blank
	}

	@Override
	public void onPause() {
		// intentionally left blank
	}

	@Override
	public void onDestroy() {
		// intentionally left blank
	}
}
