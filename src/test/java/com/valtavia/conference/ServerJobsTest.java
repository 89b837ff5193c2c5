/*
 * Drives the app's server jobs against a local ConferenceServer, started before each test with
 * tokens T1 and T2 and stopped after it. The jobs are token checks, votes, ratings, messages, push
 * registration, push notifications and programme updates. Each test acts through the real
 * activities, dialogs and started services, then checks three things: the toast that answers, the
 * app's database and preferences, and what the server recorded. The helpers below turn a user's
 * action into one call that waits for that toast and the database work behind it.
 */
package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.valtavia.conference.activities.ConferencePreferenceActivity;
import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.PaperDetailActivity;
import com.valtavia.conference.activities.PushMessageActivity;
import com.valtavia.conference.activities.SessionDetailActivity;
import com.valtavia.conference.activities.VotesActivity;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.util.Util;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.conference.ConferenceServer;

/**
 * The jobs that talk to the conference server (issue 7), with its stand-in running on localhost, then
 * the branches of the protocol that they rest on (status codes 0-3, HTTP errors).
 */
public class ServerJobsTest extends AppTestCase {

	/**
	 * Holds the votes, ratings, messages and registrations the app sends, and can be told to fail
	 * requests with an HTTP status through failWith; 0 makes it answer normally again.
	 */
	private ConferenceServer server;
	private Application app;
	/**
	 * Set only by settings(), so it is null in tests that open Home through launch() alone.
	 */
	private HomeActivity home;

	@Before
	public void startServer() throws Exception {
		// Only these two tokens are accepted; any other token is answered as invalid.
		server = new ConferenceServer().addTokens("T1", "T2").start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// --- the jobs ---

	@Test
	public void settingsTokenBringsItsVotesAndRatesAndAnUnknownOneIsRefused() throws Exception {
		server.addVote("T1", 1);
		server.addRating("T1", 8, 4);
		ConferencePreferenceActivity settings = settings();
		assertEquals(text(R.string.server_response_ok_success_check_token), enterToken(settings, "T1"));
		// A refused token does not replace the accepted one: both the app's current token and the
		// preference's text stay T1.
		assertEquals("Invalid token", enterToken(settings, "nope"));
		assertEquals("T1", ConferenceApp.getCurrentServerToken());
		assertEquals("T1", ((EditTextPreference) settings.findPreference("serverToken")).getText());
		// The token dialog closes even when the server refuses the token.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		home.findViewById(R.id.votesRatesBtn).performClick();
		VotesActivity votes = openNext();
		// The tabs fill their lists from the database after the activity starts, so the titles are
		// read only once that work is done.
		settle();
		// The second tab shows paper 1's title, the paper T1 voted for, so the first tab holds the
		// rating of paper 8.
		assertEquals(Arrays.asList("A bike-sharing companion app"), titles((ListView) ((View) votes.getView(0)).findViewById(R.id.list)));
		assertEquals(Arrays.asList("One-handed text entry on large phones"), titles((ListView) ((View) votes.getView(1)).findViewById(R.id.list)));
	}

	@Test
	public void paperWithoutTokenAsksForOneAndVotesOnTheNextPress() throws Exception {
		launch();
		PaperDetailActivity poster = paper("8");
		rate(poster, 3);
		// Rating without a token asks for one first, and the bar is set back to no stars because
		// nothing was sent.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(text(R.string.token_dialog_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(0f, ((RatingBar) poster.findViewById(R.id.detailRatingBar)).getRating(), 0f);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		PaperDetailActivity paper = paper("1");
		paper.findViewById(R.id.detailVoteBtn).performClick();
		// A refused token keeps the dialog open for another try, and an accepted one closes it.
		// Checking the token does not send the vote that opened the dialog, so the server holds no
		// vote until the next press.
		assertEquals("Invalid token", type("nope"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(text(R.string.server_response_ok_success_check_token), type("T1"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("T1", ConferenceApp.getCurrentServerToken());
		assertEquals(Collections.emptySet(), server.votes("T1"));

		assertEquals(text(R.string.server_response_ok_success_vote), press(paper));
		assertEquals(Collections.singleton(1), server.votes("T1"));
	}

	@Test
	public void votingAndUnvotingAgreeWithTheServerUpToTheLimitThatRatingsDoNotTake() throws Exception {
		launch();
		useToken("T1");
		// Posters are rated, not voted; full papers are voted, not rated.
		PaperDetailActivity poster = paperHeld("8", -1800000, 1800000);
		assertEquals(View.GONE, poster.findViewById(R.id.detailVoteBtn).getVisibility());
		rate(poster, 4);
		assertEquals(text(R.string.server_response_ok_success_rate), answer());
		PaperDetailActivity paper = paper("1");
		assertEquals(View.GONE, paper.findViewById(R.id.detailRatingBar).getVisibility());
		assertEquals(text(R.string.server_response_ok_success_vote), press(paper));
		assertEquals(Collections.singleton(1), server.votes("T1"));
		assertEquals(1, paperValue(1, "voted_for"));
		assertEquals(R.drawable.unvote_btn, voteButton(paper));
		// No vote dialog fragment is left behind once the vote has gone through.
		assertEquals(null, paper.getSupportFragmentManager().findFragmentByTag(PaperDetailActivity.DIALOG_VOTE_FOR_PAPER));

		assertEquals(text(R.string.server_response_ok_success_unvote), press(paper));
		assertEquals(Collections.emptySet(), server.votes("T1"));
		assertEquals(0, paperValue(1, "voted_for"));
		assertEquals(R.drawable.vote_btn, voteButton(paper));

		press(paper);
		press(paper("2"));
		press(paper("3"));
		// Papers 1, 2 and 3 take the three votes allowed; the fourth vote, for paper 5, is refused
		// with the limit in the message, and the server keeps the first three.
		assertEquals(app.getString(R.string.votes_too_many, 3), press(paper("5")));
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2, 3)), server.votes("T1"));
	}

	@Test
	public void ratingIsStoredInThePapersTimeWindowOnly() throws Exception {
		launch();
		useToken("T1");
		// The window runs from the session's start to an hour after its end: this one ended half an hour ago.
		PaperDetailActivity open = paperHeld("8", -2 * 3600000, -1800000);
		rate(open, 4);
		assertEquals(text(R.string.server_response_ok_success_rate), answer());
		assertEquals(Collections.singletonMap(8, 4), server.ratings("T1"));
		assertEquals(4, paperValue(8, "rated"));

		// Paper 9 keeps its times from the sample programme, which lie outside its window, so its
		// rating is refused locally. The bar goes back to no stars and the server still holds only
		// paper 8's rating.
		PaperDetailActivity closed = paper("9");
		rate(closed, 2);
		assertEquals(text(R.string.rates_invalid_time), answer());
		assertEquals(0f, ((RatingBar) closed.findViewById(R.id.detailRatingBar)).getRating(), 0f);
		assertEquals(Collections.singletonMap(8, 4), server.ratings("T1"));
	}

	@Test
	public void messagesFromPaperAndSessionReachTheServerWithTheirReference() throws Exception {
		launch();
		paper("1").findViewById(R.id.detailPostMsgBtn).performClick();
		// Non-ASCII text is sent to check that the message reaches the server unchanged.
		assertEquals(text(R.string.messaging_successful), type("Gr\u00fc\u00dfe aus G\u00f6teborg"));
		session("2").findViewById(R.id.detailPostMsgBtn).performClick();
		assertEquals(text(R.string.messaging_successful), type("Louder, please"));

		List<Map<String, String>> messages = server.messages();
		assertEquals(2, messages.size());
		assertEquals("Gr\u00fc\u00dfe aus G\u00f6teborg", messages.get(0).get("message"));
		// A message about a paper carries its session's reference followed by "|" and the paper
		// id; a message about the session carries the reference alone.
		assertEquals("#mum13s1|1", messages.get(0).get("reference"));
		assertEquals(Util.getUserID(app), messages.get(0).get("from"));
		assertEquals("#mum13s1", messages.get(1).get("reference"));
	}

	@Test
	public void homeStartRegistersTheDeviceForPushMessagesWithTheServer() throws Exception {
		launch();
		// Home's start leads to two started services in turn; each is run and must finish before
		// registration can be seen on the server.
		runStartedService();
		runStartedService();
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
		String regId = GCMRegistrar.getRegistrationId(app);
		assertFalse(regId.isEmpty());
		// The server maps the device's user id to the registration id, and it holds exactly one
		// entry.
		assertEquals(Collections.singletonMap(Util.getUserID(app), regId), server.registrations());
	}

	@Test
	public void bootRegistersTheDeviceForPushMessagesToo() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ServiceController<? extends Service> boot = runStartedService();
		runStartedService();
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(Collections.singletonMap(Util.getUserID(app), GCMRegistrar.getRegistrationId(app)), server.registrations());
		// The boot service is destroyed and its worker thread waited for, so no thread from this
		// test runs into the next one.
		destroyOnceStopped(boot, before);
	}

	@Test
	public void pushMessageShowsANotificationThatOpensIt() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		String pkg = app.getPackageName();
		// The intent is addressed to the app's package, with that package as its category, as a
		// push message arrives. The time extra is read by the message screen to show the date it
		// was created.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg).addCategory(pkg)
				.putExtra("msg", "Keynote moves to the Aula").putExtra("time", "1386000000"));
		destroyOnceStopped(runStartedService(), before);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Keynote moves to the Aula", shadowOf(notification).getContentText());

		PushMessageActivity message = open(shadowOf(notification.contentIntent).getSavedIntent());
		assertEquals("Keynote moves to the Aula", textOf(message, R.id.pushMsg));
		assertTrue(textOf(message, R.id.pushCreatedAt).startsWith("Mon, 02 Dec 2013"));
	}

	@Test
	public void settingsProgramUpdateReportsWhetherTheServerHasANewerVersion() throws Exception {
		server.setDbVersion(1);
		ConferencePreferenceActivity settings = settings();
		// Position 1 of the settings list is the programme update. When the server's version is no
		// newer, no download is made.
		assertEquals(text(R.string.db_update_unneeded), clickPreference(settings, 1));
		server.setDbVersion(2);
		assertEquals(text(R.string.db_update_successful), clickPreference(settings, 1));
		assertEquals(2, ConferenceApp.getCurrentDatabaseVersion());
		// The update is kept as a file named after the two versions it spans, in the app's
		// external storage path.
		assertTrue(new File(ConferenceApp.getExternalStoragePath(), "db_v1_v2.sql").isFile());
	}

	// --- the protocol's branches ---

	@Test
	public void tokenCheckFailingOnHttpPutsTheTokenBackAndTheNextChangeIsCheckedAgain() throws Exception {
		ConferencePreferenceActivity settings = settings();
		server.failWith(500);
		// On an HTTP error the token is not kept: the current token stays empty, so the same token
		// entered later is checked again rather than taken as unchanged.
		assertEquals(text(R.string.server_response_error), enterToken(settings, "T1"));
		assertEquals("", ConferenceApp.getCurrentServerToken());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		server.failWith(0);
		assertEquals(text(R.string.server_response_ok_success_check_token), enterToken(settings, "T1"));
		assertEquals("T1", ConferenceApp.getCurrentServerToken());
	}

	@Test
	public void anotherTokenReplacesTheVotesAndRatesOfTheFormerOne() throws Exception {
		server.addVote("T1", 1);
		server.addRating("T1", 8, 4);
		server.addVote("T2", 2);
		ConferencePreferenceActivity settings = settings();
		enterToken(settings, "T1");
		assertEquals(Arrays.asList(1, 4), Arrays.asList(paperValue(1, "voted_for"), paperValue(8, "rated")));
		enterToken(settings, "T2");
		// The new token's votes and ratings come from the server and replace the old ones
		// entirely: paper 1's vote and paper 8's rating are cleared, and paper 2's vote is set.
		assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(paperValue(1, "voted_for"), paperValue(8, "rated"), paperValue(2, "voted_for")));
	}

	@Test
	public void voteAndRatingTheServerRefusesChangeNothing() throws Exception {
		launch();
		useToken("T1");
		// The vote is added only on the server, so the app still shows paper 1 as not voted when
		// it presses.
		server.addVote("T1", 1);
		// status 2: the server holds the vote already
		PaperDetailActivity paper = paper("1");
		assertEquals("You have already voted for this paper", press(paper));
		assertEquals(R.drawable.vote_btn, voteButton(paper));
		assertEquals(0, paperValue(1, "voted_for"));
		// HTTP error on a vote
		server.failWith(503);
		assertEquals(text(R.string.server_response_error), press(paper("2")));
		assertEquals(0, paperValue(2, "voted_for"));
		server.failWith(0);
		// status 0: the bar dragged to no stars is no rating; the bar goes back to the accepted one
		PaperDetailActivity poster = paperHeld("8", -1800000, 1800000);
		rate(poster, 4);
		answer();
		rate(poster, 0);
		// The earlier rating of 4 stays both in the bar and on the server.
		assertEquals(text(R.string.server_response_error), answer());
		assertEquals(4f, ((RatingBar) poster.findViewById(R.id.detailRatingBar)).getRating(), 0f);
		assertEquals(Collections.singletonMap(8, 4), server.ratings("T1"));
	}

	@Test
	public void pushRegistrationRetriesAfterAServerError() throws Exception {
		server.failWith(500);
		launch();
		runStartedService();
		runStartedService();
		// The first attempt fails on the HTTP 500 and logs the failure; only then is the server
		// set to answer normally, so the retry is what succeeds.
		waitUntil(() -> ShadowLog.getLogsForTag("GCMServerUtil").stream().anyMatch(l -> l.msg.startsWith("Failed to register")));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		server.failWith(0);
		// the retry waits 2 to 3 seconds on the device's clock
		waitUntil(() -> {
			// Each poll moves the device clock on a second, so the retry's wait of 2 to 3 seconds
			// passes within a few polls.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			return GCMRegistrar.isRegisteredOnServer(app);
		});
		assertEquals(GCMRegistrar.getRegistrationId(app), server.registrations().get(Util.getUserID(app)));
	}

	@Test
	public void pushRegistrationThatFailsFiveTimesIsMadeAgainOnHomesNextStart() throws Exception {
		server.failWith(500);
		launch();
		runStartedService();
		runStartedService();
		waitUntil(() -> {
			// Steps of 5 seconds let the growing waits between attempts pass until the fifth
			// attempt is logged.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
			return ShadowLog.getLogsForTag("GCMServerUtil").stream().anyMatch(l -> l.msg.equals("Attempt #5 to register"));
		});
		server.failWith(0);
		// A new Home start runs registration again, now against a server that answers.
		Robolectric.buildActivity(HomeActivity.class).setup();
		runStartedService();
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void messageThatCannotBeSentKeepsItsDialogOpen() throws Exception {
		launch();
		PaperDetailActivity paper = paper("1");
		// With the server stopped, the send cannot connect, and the text stays in an open dialog.
		server.stop();
		paper.findViewById(R.id.detailPostMsgBtn).performClick();
		assertEquals(text(R.string.messaging_error), type("Great talk"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	// --- helpers ---

	private ConferencePreferenceActivity settings() throws Exception {
		home = launch();
		// Selects the preferences entry of Home's options menu as a tap on it would.
		home.onOptionsItemSelected(new ActionMenuItem(app, 0, R.id.preferences, 0, 0, null));
		return openNext();
	}

	/** Clicks the settings entry at a position and returns the toast that reports its outcome. */
	private static String clickPreference(ConferencePreferenceActivity settings, int position) throws Exception {
		ListView list = settings.getListView();
		// Clicks the preference at the list position, as a tap on the row does.
		settings.getPreferenceScreen().onItemClick(list, null, position, 0);
		return answer();
	}

	/** Enters a token in the settings' token dialog and returns the toast that answers it. */
	private static String enterToken(ConferencePreferenceActivity settings, String token) throws Exception {
		ListView list = settings.getListView();
		// Position 0 is the token preference, which opens its text dialog.
		settings.getPreferenceScreen().onItemClick(list, null, 0, 0);
		return type(token);
	}

	/** Types into the open text dialog, presses its OK button and returns the toast that answers. */
	private static String type(String text) throws Exception {
		// Lets the dialog opened by the previous click show before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message dialog has its own text field; the token preference's dialog uses the
		// platform's edit field, so the second id is tried when the first is not found.
		EditText edit = (EditText) dialog.findViewById(R.id.message_edittext);
		if (edit == null)
			edit = (EditText) dialog.findViewById(android.R.id.edit);
		edit.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return answer();
	}

	/** Waits for the toast that reports a request, then for the database tasks that it started. */
	private static String answer() throws Exception {
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		settle();
		String text = ShadowToast.getTextOfLatestToast();
		// Clears the toast so that the next call waits for a new answer instead of returning this
		// one.
		ShadowToast.reset();
		return text;
	}

	private void useToken(String token) {
		// Stores the token in the preferences directly, without a check by the server.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ConferenceApp.PREFS_KEY_SERVER_TOKEN, token).commit();
	}

	private PaperDetailActivity paper(String id) throws Exception {
		PaperDetailActivity paper = open(new Intent(app, PaperDetailActivity.class).putExtra("ID", id));
		// Waits for the paper's details to load from the database before the test reads its views.
		settle();
		return paper;
	}

	/** Opens a paper whose session is moved to start and end at these offsets from now, as the app reads now. */
	private PaperDetailActivity paperHeld(String id, long start, long end) throws Exception {
		// For example, with offsets of -1800000 and 1800000 the paper runs from 30 minutes before
		// now to 30 minutes after.
		long now = System.currentTimeMillis();
		DBAdapter.getInstance().getDB().execSQL("UPDATE paper SET start_time = ?, end_time = ? WHERE _id = ?",
				new Object[] { now + start, now + end, id });
		return paper(id);
	}

	private SessionDetailActivity session(String id) throws Exception {
		SessionDetailActivity session = open(new Intent(app, SessionDetailActivity.class).putExtra("ID", id));
		settle();
		return session;
	}

	private static String press(PaperDetailActivity paper) throws Exception {
		paper.findViewById(R.id.detailVoteBtn).performClick();
		return answer();
	}

	/** Rates as a touch on the bar does: the bar takes the value and reports it as the user's. */
	private static void rate(PaperDetailActivity paper, int stars) {
		RatingBar bar = (RatingBar) paper.findViewById(R.id.detailRatingBar);
		bar.setRating(stars);
		// setRating alone reports the change as not coming from the user, so the listener is
		// called with fromUser true as a touch would.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int voteButton(PaperDetailActivity paper) {
		// Returns the drawable resource the vote button shows, so a test can compare it with
		// vote_btn or unvote_btn.
		return shadowOf(((ImageView) paper.findViewById(R.id.detailVoteBtn)).getDrawable()).getCreatedFromResId();
	}

	private static int paperValue(int paperId, String column) {
		// The column name is joined into the SQL, and the paper id is bound as a parameter.
		return queryInt("SELECT " + column + " FROM paper WHERE _id = ?", Integer.toString(paperId));
	}

	private static String textOf(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String text(int res) {
		return app.getString(res);
	}

	/** Runs the service that the app started, as the system does: on the service's own thread. */
	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> runStartedService() throws Exception {
		final Intent[] next = new Intent[1];
		// Polls until the app has started a service and keeps its intent.
		waitUntil(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
		Class<? extends Service> c = (Class<? extends Service>) Class.forName(next[0].getComponent().getClassName());
		// Creates the service and delivers the intent with flags 0 and start id 1.
		return Robolectric.buildService(c, next[0]).create().startCommand(0, 1);
	}

	/** Destroys a service once its work is done, as the system does; then no worker thread started since before is left. */
	private static void destroyOnceStopped(ServiceController<? extends Service> service, Set<Thread> before) throws Exception {
		// Waits until the service has stopped itself before destroying it.
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// Only threads named like an IntentService's worker that were not running before count, so
		// threads that other tests leave running do not block the wait.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && t.getName().startsWith("IntentService[")));
	}
}
