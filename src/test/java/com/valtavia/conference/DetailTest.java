/*
 * Drives the session and paper detail screens through the AppTestCase helpers. Each test opens a
 * screen with detail(), which waits for one of its lists to fill. It then reads rows and taps the
 * toggle buttons through tap(), and checks the database with queryInt and the shadow AlarmManager
 * through alarm(). Every add is followed by a remove, so the schedule table ends each test empty.
 * The paper test also keeps a background task blocked on a latch, so it can catch the reading-list
 * progress dialog while it is still showing.
 */
package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.MapsActivity;
import com.valtavia.conference.activities.PaperDetailActivity;
import com.valtavia.conference.activities.SessionDetailActivity;
import com.valtavia.conference.receiver.PaperAlarmReceiver;
import com.valtavia.conference.receiver.SessionAlarmReceiver;
import com.valtavia.conference.views.FloorView;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Session and paper detail: their lists, my schedule, the reading list and the map. */
public class DetailTest extends AppTestCase {

	/** Opens a detail screen as a list row opens it, and waits until one of its lists is filled. */
	private <T extends Activity> T detail(Class<T> screen, String id, final int list) throws Exception {
		// The detail intent is built with the home activity as its context, the way a list row on
		// a launched app would build it.
		HomeActivity home = launch();
		// The id travels as a String under the "ID" extra, for example "8" or "2".
		final T activity = open(new Intent(home, screen).putExtra("ID", id));
		// Detail lists are filled after the activity starts, so their rows can only be read once
		// the list has children.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ViewGroup) activity.findViewById(list)).getChildCount() > 0;
			}
		});
		return activity;
	}

	/** The titles of a detail list's rows (each row is followed by a border). */
	private static String rows(Activity activity, int list) {
		ViewGroup group = (ViewGroup) activity.findViewById(list);
		StringBuilder titles = new StringBuilder();
		// Every row is followed by a border view, so only even indexes are rows; three speakers
		// give six children, read at indexes 0, 2 and 4.
		for (int i = 0; i < group.getChildCount(); i += 2)
			titles.append(text(group.getChildAt(i), R.id.listItemTitle)).append(" / ").append(text(group.getChildAt(i), R.id.listItemSubtitle)).append('\n');
		return titles.toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps a button, waits for the toast and returns the drawable the button shows then. */
	private static int tap(final Activity activity, int button, final int toast) throws Exception {
		// Clearing earlier toasts makes waitForToast match only the toast that this click
		// produces.
		ShadowToast.reset();
		activity.findViewById(button).performClick();
		waitForToast(activity.getString(toast));
		// getCreatedFromResId gives the resource the button's drawable came from, which shows
		// whether the button switched between its add and remove images.
		return shadowOf(((ImageView) activity.findViewById(button)).getDrawable()).getCreatedFromResId();
	}

	/** Waits for the alarm that the screen set and returns the intent it will send. */
	private static Intent alarm(Activity activity) throws Exception {
		final AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Stays null until the screen sets its alarm, which may happen after the toast has
				// appeared.
				return shadowOf(alarms).peekNextScheduledAlarm() != null;
			}
		});
		// operation is the alarm's PendingIntent, and the shadow's saved intent is the Intent it
		// wraps, whose component names the receiver.
		return shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
	}

	@Test
	public void sessionDetailListsPapersAndSpeakersSchedulesAndShowsItsRoomOnTheMap() throws Exception {
		// Session 8 has speakers and no papers, so only its speakers list fills and the papers
		// label is hidden.
		SessionDetailActivity panel = detail(SessionDetailActivity.class, "8", R.id.detailSpeakersList);
		assertEquals("Ines Moreau / Northfield Institute\nHiro Tanaka / Tech Lab\nKaisa Virtanen / Coastal College\n",
				rows(panel, R.id.detailSpeakersList));
		assertEquals(View.GONE, panel.findViewById(R.id.detailPapersLabel).getVisibility());

		// Session 2 has papers and no speakers; a paper row's subtitle is its author list.
		SessionDetailActivity session = detail(SessionDetailActivity.class, "2", R.id.detailPapersList);
		assertEquals("Mobile interaction", text(session.getWindow().getDecorView(), R.id.detailTitle));
		assertEquals("One-handed text entry on large phones / Maya Cohen, Olivia Grant\n"
				+ "Tilt menus revisited / Pavel Novak, David Kim\n"
				+ "Glanceable notifications for busy hands / Quinn Harper\n"
				+ "Haptic cues in pocket navigation / Rosa Alves, Tara Singh\n", rows(session, R.id.detailPapersList));
		assertEquals(View.GONE, session.findViewById(R.id.detailSpeakersLabel).getVisibility());

		assertEquals(R.drawable.remove_from_schedule_btn, tap(session, R.id.detailAddRemoveScheduleBtn, R.string.toast_add_to_schedule));
		// Adding a session adds one schedule row per paper, so the four papers listed above give
		// four rows with event_id 2.
		assertEquals(4, queryInt("SELECT COUNT(*) FROM schedule WHERE event_id = 2"));
		assertEquals(SessionAlarmReceiver.class.getName(), alarm(session).getComponent().getClassName());
		assertEquals(R.drawable.add_to_schedule_btn, tap(session, R.id.detailAddRemoveScheduleBtn, R.string.toast_remove_from_schedule));
		// Counting the whole table also checks that removing the session left no rows from any
		// other event.
		assertEquals(0, queryInt("SELECT COUNT(*) FROM schedule"));
		// Removing from the schedule also cancels the alarm that adding set.
		assertNull(shadowOf((AlarmManager) session.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

		session.findViewById(R.id.detailShowMapBtn).performClick();
		Intent map = nextStarted();
		assertEquals("Room 101", map.getStringExtra(MapsActivity.INTENT_EXTRA_ROOM));
		assertTrue(map.getBooleanExtra(MapsActivity.INTENT_EXTRA_SHOW_FLOOR_TAB, false));
		// Opening the map intent checks that it lands on the floor tab with the room's floor
		// selected.
		MapsActivity maps = open(map);
		assertTrue(((ViewGroup) maps.findViewById(R.id.tabContent)).getChildAt(0) instanceof FloorView);
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, maps.getSupportActionBar().getNavigationMode());
		assertEquals(1, maps.getSupportActionBar().getSelectedNavigationIndex()); // Room 101 is on the first floor
	}

	@Test
	public void paperDetailListsAuthorsAndTogglesScheduleAndReadingList() throws Exception {
		PaperDetailActivity paper = detail(PaperDetailActivity.class, "1", R.id.detailAuthorsList);
		assertEquals("One-handed text entry on large phones", text(paper.getWindow().getDecorView(), R.id.detailTitle));
		assertEquals("Maya Cohen / Host University\nOlivia Grant / Coastal College\n", rows(paper, R.id.detailAuthorsList));

		assertEquals(R.drawable.remove_from_schedule_btn, tap(paper, R.id.detailAddRemoveScheduleBtn, R.string.toast_add_to_schedule));
		// A paper is stored as a single schedule row keyed by paper_id.
		assertEquals(1, queryInt("SELECT COUNT(*) FROM schedule WHERE paper_id = 1"));
		assertEquals(PaperAlarmReceiver.class.getName(), alarm(paper).getComponent().getClassName());
		assertEquals(R.drawable.add_to_schedule_btn, tap(paper, R.id.detailAddRemoveScheduleBtn, R.string.toast_remove_from_schedule));
		assertEquals(0, queryInt("SELECT COUNT(*) FROM schedule"));
		assertNull(shadowOf((AlarmManager) paper.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

		// While the database is busy, the progress dialog that shows is the one its fragment holds.
		final CountDownLatch busy = new CountDownLatch(1);
		// doInBackground blocks until busy.countDown(); an interrupt just ends the wait.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		paper.findViewById(R.id.detailAddRemoveReadlistBtn).performClick();
		// Running the main looper's pending tasks lets the click add the progress dialog fragment
		// and show its dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ((DialogFragment) paper.getSupportFragmentManager().findFragmentByTag(PaperDetailActivity.DIALOG_ADD_READLIST)).getDialog();
		// The state is read before the latch is released, and asserted only after it, so a failing
		// assertion never leaves the background task blocked.
		boolean shown = progress.isShowing();
		busy.countDown();
		assertTrue(shown);
		waitForToast(paper.getString(R.string.toast_add_to_readlist));
		// Once the add has finished and its toast shows, the dialog is dismissed.
		assertFalse(progress.isShowing());
		// tap() isn't used here because the click and the toast wait happened above, so the
		// drawable is read directly.
		assertEquals(R.drawable.remove_paper_btn, shadowOf(((ImageView) paper.findViewById(R.id.detailAddRemoveReadlistBtn)).getDrawable()).getCreatedFromResId());
		// The reading list is a flag on the paper row, set to 1 for paper 1.
		assertEquals(1, queryInt("SELECT in_readlist FROM paper WHERE _id = 1"));
		assertEquals(R.drawable.add_paper_btn, tap(paper, R.id.detailAddRemoveReadlistBtn, R.string.toast_remove_from_readlist));
		assertEquals(0, queryInt("SELECT in_readlist FROM paper WHERE _id = 1"));
	}
}
