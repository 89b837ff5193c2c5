/*
 * Drives the Twitter screen under Robolectric (sign-in, the timeline, hashtag tabs, sending and
 * account reset) against a local TwitterServer that each test starts afresh. The JVM reaches that
 * server through proxy system properties and a replaced default TLS socket factory. signIn walks
 * the OAuth flow: the Home button, the authorize dialog, the browser intent, then the authorize
 * page's redirect, which is delivered back as a new intent. firstRow, openTab and openNewTab poll
 * with waitUntil because lists and tabs fill asynchronously. The controller field lets teardown
 * exit whichever activity a test built before the server stops.
 */
package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.TwitterActivity;
import com.valtavia.conference.views.HashTweetView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.twitter.TwitterServer;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.TwitterFactory;

/**
 * The Twitter screen against the Twitter stand-in, which the app reaches as its HTTP and HTTPS proxy.
 */
public class TwitterTest extends AppTestCase {

	/**
	 * Replaced in the middle of aReturningUserIsNotAskedButARefusedTokenAsksAgain, so teardown
	 * stops whichever server is current.
	 */
	private TwitterServer server;
	/**
	 * Stays null in tests that build no TwitterActivity; teardown exits the activity only when it
	 * is set.
	 */
	private ActivityController<TwitterActivity> controller;
	/**
	 * The JVM-wide default factory, kept so that teardown can put it back for later tests.
	 */
	private SSLSocketFactory systemTls;

	@Before
	public void startTwitter() throws Exception {
		server = new TwitterServer(TwitterServer.DEFAULT_PORT);
		server.start();
		// Plain HTTP and HTTPS both go through localhost, but HTTPS uses the separate port that
		// getHttpsProxyPort reports.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.getPort());
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", "" + server.getHttpsProxyPort());
		// Must be read before the next line overwrites it, or the restore in teardown would
		// reinstall the test factory.
		systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();
		// HttpsURLConnection instances that use the default factory now connect with
		// TwitterServer's SSL context.
		HttpsURLConnection.setDefaultSSLSocketFactory(TwitterServer.sslContext().getSocketFactory());
	}

	@After
	public void stopTwitter() {
		// The activity is exited first, while the proxies and the server are still in place.
		if (controller != null)
			controller.get().exit();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
		server.stop();
	}

	@Test
	public void firstVisitSignsInAndStoresTheTokens() throws Exception {
		// Seeded before sign-in, so the user's timeline holds exactly this one tweet and firstRow
		// can wait for a count of 1.
		server.addStatus(TwitterServer.USER, "An earlier tweet");
		TwitterActivity twitter = signIn();
		SharedPreferences prefs = twitter.getSharedPreferences("MainPrefs", Context.MODE_PRIVATE);
		// The token stored in the preferences must resolve back to USER on the server.
		assertEquals(TwitterServer.USER, server.userOf(prefs.getString("oAuthToken", null)));
		assertNotNull(prefs.getString("oAuthSecret", null));
		// The visible tab loads without a Refresh.
		assertEquals("An earlier tweet", text(firstRow(twitter, R.id.tweetViewList, 1)));
	}

	@Test
	public void hashTagTabListsTheConferenceTweets() throws Exception {
		// Only alice's status carries #mum2013, so the hashtag tab is expected to show one row,
		// not two.
		server.addStatus("alice", "Keynote at nine #mum2013 #keynote");
		server.addStatus("bob", "Lunch is served");
		TwitterActivity twitter = signIn();
		openTab(twitter, 1);
		assertEquals("Keynote at nine #mum2013 #keynote", text(firstRow(twitter, R.id.hashTweetViewList, 1)));
	}

	@Test
	public void searchResultsFromTwittersThreadReachTheListOnlyOnTheMainThread() throws Exception {
		server.addStatus("alice", "Keynote at nine #mum2013 #keynote");
		TwitterActivity twitter = signIn();
		openTab(twitter, 1);
		// Waits for the one-row state, so that the later populateList call visibly changes the
		// list from 1 row to 2.
		firstRow(twitter, R.id.hashTweetViewList, 1);
		server.addStatus("bob", "Slides are up #mum2013");
		// The search runs on the test thread through twitter4j and the proxy, and returns both
		// conference statuses.
		final QueryResult result = new TwitterFactory().getInstance().search(new Query(twitter.getString(R.string.tweet_hash_tag)));
		// populateList is called from a thread other than the main thread, as a twitter4j callback
		// would be.
		Thread twitter4j = new Thread(new Runnable() {
			@Override
			public void run() {
				((HashTweetView) twitter.getView(1)).populateList(result);
			}
		});
		twitter4j.start();
		twitter4j.join();
		// The keypad shrinks the list before the main thread has taken the result.
		ListView list = (ListView) twitter.findViewById(R.id.hashTweetViewList);
		// Shrinks the list by 100 pixels before the main looper runs. The list must still reach 2
		// adapter items and 2 child rows.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 100);
		// The newer status comes first, so the first row shows bob's tweet.
		assertEquals("Slides are up #mum2013", text(firstRow(twitter, R.id.hashTweetViewList, 2)));
	}

	@Test
	public void theSignInQuestionIsAskedAgainAfterARotation() throws Exception {
		HomeActivity home = launch();
		home.findViewById(R.id.twitterBtn).performClick();
		// Builds the Twitter screen from the intent that the Home button started.
		controller = Robolectric.buildActivity(TwitterActivity.class, nextStarted()).setup();
		// A rotation: the dialog found next must be the one shown after recreation.
		controller.recreate();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.twitter_authorize_dialog_msg), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the positive button posted, so that the browser intent exists before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nextStarted().getDataString().startsWith("https://twitter.com/oauth/authorize?oauth_token="));
	}

	@Test
	public void aTweetsTagOpensATabOfItsOwnAndSoDoesATagThere() throws Exception {
		server.addStatus("alice", "Keynote at nine #mum2013 #keynote");
		server.addStatus("bob", "Slides are up #keynote #slides");
		TwitterActivity twitter = signIn();
		openTab(twitter, 1);
		// The tag comes from the long-press menu of alice's tweet in the first hashtag tab.
		chooseTag(firstRow(twitter, R.id.hashTweetViewList, 1), "#keynote");
		// The chosen tag opens as tab 2, with the tag as its header.
		assertEquals("#keynote", openNewTab(twitter, 2));
		// Both statuses carry #keynote, so this tab waits for 2 rows, and bob's newer tweet comes
		// first.
		View slides = firstRow(twitter, R.id.hashTweetViewList, 2);
		assertEquals("Slides are up #keynote #slides", text(slides));

		chooseTag(slides, "#slides");
		assertEquals("#slides", openNewTab(twitter, 3));
		// Only bob's status carries #slides, so the third tab shows that one row.
		assertEquals("Slides are up #keynote #slides", text(firstRow(twitter, R.id.hashTweetViewList, 1)));
	}

	@Test
	public void aSentTweetIsStoredAndListed() throws Exception {
		TwitterActivity twitter = signIn();
		((TextView) twitter.findViewById(R.id.tweetViewText)).setText("Hello from the Aula #mum2013");
		// Checks three outcomes of one send: the row in the list, the toast, and the server's copy
		// of the timeline.
		twitter.findViewById(R.id.tweetViewSend).performClick();
		assertEquals("Hello from the Aula #mum2013", text(firstRow(twitter, R.id.tweetViewList, 1)));
		assertEquals(twitter.getString(R.string.status_updated), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Hello from the Aula #mum2013"), server.timeline(TwitterServer.USER));
	}

	@Test
	public void resetAccountForgetsTheTokensAndAsksToSignInAgain() throws Exception {
		TwitterActivity twitter = signIn();
		shadowOf(twitter).clickMenuItem(R.id.twitterResetAccount);
		SharedPreferences prefs = twitter.getSharedPreferences("MainPrefs", Context.MODE_PRIVATE);
		assertNull(prefs.getString("oAuthToken", null));
		assertNull(prefs.getString("oAuthSecret", null));
		// After the reset the app starts the browser on the authorize page again.
		assertTrue(nextStarted().getDataString().startsWith("https://twitter.com/oauth/authorize?oauth_token="));
	}

	@Test
	public void aReturningUserIsNotAskedButARefusedTokenAsksAgain() throws Exception {
		server.addStatus(TwitterServer.USER, "An earlier tweet");
		// Exiting sends the app back to Home, as the next line checks.
		signIn().exit();
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Remembered so the next line can prove that a new Twitter screen raises no new dialog
		// when tokens are already stored.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		controller = Robolectric.buildActivity(TwitterActivity.class).setup();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		// The stored tokens are used directly: the timeline loads without asking again.
		assertEquals("An earlier tweet", text(firstRow(controller.get(), R.id.tweetViewList, 1)));

		// Twitter no longer accepts the stored token (the stand-in restarted and forgot it).
		server.stop();
		// The new server on the same port knows none of the tokens stored by the app.
		server = new TwitterServer(TwitterServer.DEFAULT_PORT);
		server.start();
		// The refresh is refused. The app answers by starting a new authorization, which waitUntil
		// polls for.
		shadowOf(controller.get()).clickMenuItem(R.id.tweetViewRefresh);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent browser = nextStarted();
				return browser != null && browser.getDataString().startsWith("https://twitter.com/oauth/authorize?");
			}
		});
	}

	/** Long-presses a tweet and chooses one of the #tags that its menu offers. */
	private static void chooseTag(View tweet, String tag) {
		// performLongClick returns true only when the tweet handled the long press.
		assertTrue(tweet.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Compares each menu entry's toString with the tag and clicks the first match.
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (tag.equals(menu.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// Fails the test when no entry matches the tag.
		throw new AssertionError(tag + " not offered");
	}

	/** Waits for the tab that a chosen tag adds, opens it and returns its header. */
	private static String openNewTab(final TwitterActivity twitter, final int index) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getView(index) stays null until the chosen tag's tab has been added.
				return twitter.getView(index) != null;
			}
		});
		openTab(twitter, index);
		// Read from the tab now shown, which openTab has just brought up.
		return ((TextView) twitter.findViewById(R.id.hashTweetViewHeader)).getText().toString();
	}

	/** Taps the tab's icon on the slider until the tab shows. */
	private static void openTab(final TwitterActivity twitter, final int index) throws Exception {
		final View slider = twitter.findViewById(R.id.tabSlider);
		// Each tab icon is width pixels wide. For example, a width of 80 and an index of 2 give a
		// tap at x = 2*80 + 40 = 200, the middle of the third icon.
		final int width = twitter.getResources().getDimensionPixelSize(R.dimen.tab_slider_width);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The tab counts as shown once its view is attached to the window; otherwise the
				// tap is sent again on the next poll.
				if (((View) twitter.getView(index)).isAttachedToWindow())
					return true;
				for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
					slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, index * width + width / 2, 1, 0));
				return false;
			}
		});
	}

	/**
	 * Signs in through the whole OAuth flow, starting from Home, and returns the resumed Twitter
	 * screen.
	 */
	private TwitterActivity signIn() throws Exception {
		HomeActivity home = launch();
		home.findViewById(R.id.twitterBtn).performClick();
		controller = Robolectric.buildActivity(TwitterActivity.class, nextStarted()).setup();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.twitter_authorize_dialog_msg), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The browser shows the authorize page, which sends it on to the app's callback.
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Paused and stopped as the browser takes the foreground.
		controller.pause().stop();
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Without following the redirect, the Location header holds the app's callback URI.
		// Reading the header sends the request.
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		// The callback arrives as a new intent to the same activity, which then resumes, as it
		// would on returning from the browser.
		controller.restart().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).resume();
		return controller.get();
	}

	/** The first row of a tweet list, once the list shows count tweets. */
	private static View firstRow(TwitterActivity twitter, int id, final int count) throws Exception {
		final ListView list = (ListView) twitter.findViewById(id);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Requiring both counts waits until the rows are laid out as child views, not
				// merely held by the adapter.
				return list.getCount() == count && list.getChildCount() == count;
			}
		});
		return list.getChildAt(0);
	}

	private static String text(View row) {
		// Reads the tweet text from a row's tweetText view.
		return ((TextView) row.findViewById(R.id.tweetText)).getText().toString();
	}
}
