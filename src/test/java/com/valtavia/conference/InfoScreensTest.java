/*
 * Checks the web screen's loaded URL and its progress bar, which the test drives by calling the
 * WebChromeClient and WebViewClient that the shadow recorded. It also checks that About shows the
 * version and opens its link as an ACTION_VIEW intent. Credits is expected to mail the developers
 * through a chooser that wraps an ACTION_SENDTO intent.
 */
package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.valtavia.conference.activities.AboutActivity;
import com.valtavia.conference.activities.CreditsActivity;
import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.WebActivity;

import org.junit.Test;

/** The website, About (version and link) and Credits (contact mail). */
public class InfoScreensTest extends AppTestCase {

	@Test
	public void webLoadsTheConferenceSiteAndShowsProgressUntilLoaded() throws Exception {
		HomeActivity home = launch();
		home.findViewById(R.id.webBtn).performClick();
		WebActivity web = openNext();
		WebView view = (WebView) web.findViewById(R.id.webView);
		View progress = web.findViewById(R.id.progressBar);
		// The screen loads the site as soon as it opens, and the progress bar shows while it
		// loads.
		assertEquals("http://localhost:8765/web/", shadowOf(view).getLastLoadedUrl());
		assertEquals(View.VISIBLE, progress.getVisibility());

		// Progress 100 means the load is done, which hides the bar.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.GONE, progress.getVisibility());
		// The reload item starts a new load and shows the bar again.
		web.onOptionsItemSelected(new ActionMenuItem(web, 0, R.id.reload_page, 0, 0, null));
		assertEquals(View.VISIBLE, progress.getVisibility());
		// An error (here code -2, a failed host lookup) also hides the bar, so it cannot stay
		// visible forever.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", "http://localhost:8765/web/");
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheLinkAndCreditsMailTheDevelopers() throws Exception {
		HomeActivity home = launch();
		home.findViewById(R.id.aboutBtn).performClick();
		AboutActivity about = openNext();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
		about.findViewById(R.id.aboutLink).performClick();
		Intent link = nextStarted();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://localhost:8765/web/", link.getDataString());

		// Credits is opened from the home options menu rather than a button.
		home.onOptionsItemSelected(new ActionMenuItem(home, 0, R.id.credits_item, 0, 0, null));
		CreditsActivity credits = openNext();
		credits.onOptionsItemSelected(new ActionMenuItem(credits, 0, R.id.contact, 0, 0, null));
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:developers@mail.example", mail.getDataString());
	}
}
