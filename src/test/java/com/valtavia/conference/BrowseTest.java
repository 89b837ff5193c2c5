/*
 * Drives the Browse screen end to end on the conference data the app has after launch: each test
 * launches the app to Home, taps Browse and then works the visible tab's list by row titles. rows
 * asks the adapter for each row's view, so it sees rows off screen too, while longPress needs a
 * real laid-out child. Lists fill from background queries, so every check polls the main looper
 * through waitUntil instead of reading once. Titles, ids and times asserted here come from that
 * data.
 */
package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.valtavia.conference.activities.BrowseActivity;
import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.PaperDetailActivity;
import com.valtavia.conference.activities.PersonDetailActivity;
import com.valtavia.conference.activities.SessionDetailActivity;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.receiver.PaperAlarmReceiver;
import com.valtavia.conference.receiver.SessionAlarmReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/** Browse: sessions by day, people and papers by type, each ordered, searched and opened; long-press schedules. */
public class BrowseTest extends AppTestCase {

	private BrowseActivity browse;

	/**
	 * browse is the activity the Browse button's click started, opened as the system would.
	 */
	private void openBrowse() throws Exception {
		HomeActivity home = launch();
		home.findViewById(R.id.browseBtn).performClick();
		browse = openNext();
	}

	/** The list of the visible tab. */
	private ListView list() {
		// The current tab's view is taken to be the first child of the tab frame, and a ListView.
		return (ListView) ((ViewGroup) browse.findViewById(R.id.tabContent)).getChildAt(0);
	}

	/** The titles the visible list shows in its first rows. */
	private List<String> rows(int max) {
		ListView list = list();
		List<String> titles = new ArrayList<String>();
		// The adapter is null until the first query ends, which yields an empty list instead of
		// throwing; a null convertView builds each row afresh.
		for (int i = 0; list.getAdapter() != null && i < Math.min(max, list.getAdapter().getCount()); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.listItemTitle)).getText().toString());
		return titles;
	}

	/** Waits until the visible list starts with these rows; with all, until it holds just these. */
	private void waitForRows(final boolean all, final String... expected) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// With all, one row more than expected is read: if a fourth day followed Monday,
				// Tuesday and Wednesday, four titles come back and never equal three.
				return rows(all ? expected.length + 1 : expected.length).equals(Arrays.asList(expected));
			}
		});
	}

	private void tap(String title) {
		// Only the first 30 rows are looked at; the assertion message names the missing title.
		int position = rows(30).indexOf(title);
		assertTrue(title, position >= 0);
		// The id comes from the adapter, so a listener that reads it gets the row's real id even
		// with no view passed.
		list().performItemClick(null, position, list().getAdapter().getItemId(position));
	}

	private void menu(int id) {
		// A bare menu item holding just the id is handed straight to the activity's handler,
		// without a menu being shown.
		browse.onOptionsItemSelected(new ActionMenuItem(browse, 0, id, 0, 0, null));
	}

	private void search(String word) throws Exception {
		// Opens the search box first; its text field exists only after that, and the list filters
		// as the text is set.
		menu(R.id.actionBarSearch);
		((EditText) browse.getSupportActionBar().getCustomView().findViewById(R.id.searchBoxText)).setText(word);
	}

	@Test
	public void sessionsByDayOrderedSearchedAndOpened() throws Exception {
		openBrowse();
		// The sessions tab starts with a list of days; tapping one shows that day's sessions.
		waitForRows(true, "Monday", "Tuesday", "Wednesday");
		tap("Monday");
		waitForRows(true, "Opening keynote: Computing in everyday places", "Mobile interaction", "Sensing and context", "Posters");
		menu(R.id.sessionOrderByTitle);
		// Only the first four rows are checked after reordering.
		waitForRows(false, "Mobile interaction", "Opening keynote: Computing in everyday places", "Posters", "Sensing and context");
		search("keynote");
		// The search is not held to Monday: a keynote that Monday's list lacked shows up too.
		waitForRows(true, "Keynote: Designing for small screens", "Opening keynote: Computing in everyday places");
		tap("Keynote: Designing for small screens");
		// The started intent is only read, not opened; the session id travels as the string "5".
		Intent detail = nextStarted();
		assertEquals(SessionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("5", detail.getStringExtra(SessionDetailActivity.ID));
	}

	@Test
	public void peopleOrderedSearchedAndOpenedWithTheirEventsAndPapers() throws Exception {
		openBrowse();
		// changeView switches tabs directly, without the slider.
		browse.changeView(BrowseActivity.PERSON_VIEW_ID);
		waitForRows(false, "Rosa Alves", "Jonas Berg", "Maya Cohen");
		menu(R.id.personOrderByFirstname);
		waitForRows(false, "Anna Lindqvist", "Ben Okafor", "Carla Mendes");
		// A person without an affiliation comes first, and the row after it gets its letter.
		DBAdapter.getInstance().getDB().execSQL("INSERT INTO person (_id, firstname, lastname) VALUES (?, ?, ?)", new Object[] { 21, "Uma", "Reed" });
		menu(R.id.personOrderByAffiliation);
		waitForRows(false, "Uma Reed", "Olivia Grant", "Sami Nieminen", "Kaisa Virtanen", "Grace Whitfield", "Jonas Berg");
		search("lind");
		waitForRows(true, "Anna Lindqvist");
		tap("Anna Lindqvist");

		// The person screen is built from the intent the tap started, then waited on.
		final PersonDetailActivity person = open(nextStarted());
		// Both detail lists fill from background queries, so the test waits until each has
		// children.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ViewGroup) person.findViewById(R.id.detailEventsList)).getChildCount() > 0
						&& ((ViewGroup) person.findViewById(R.id.detailPapersList)).getChildCount() > 0;
			}
		});
		assertEquals("Anna Lindqvist", text(person.findViewById(R.id.detailName)));
		assertEquals("Host University", text(person.findViewById(R.id.detailAffiliationValue)));
		assertEquals("Speaker", text(person.findViewById(R.id.detailOccupationValue)));
		ViewGroup events = (ViewGroup) person.findViewById(R.id.detailEventsList);
		assertEquals(4, events.getChildCount()); // two events, each with its border
		assertEquals("Opening keynote: Computing in everyday places", text(events.getChildAt(0).findViewById(R.id.listItemTitle)));
		assertEquals("Speaker", text(events.getChildAt(0).findViewById(R.id.listItemSubtitle)));
		// Child 2 is the second event, since every event is followed by its border.
		assertEquals("Closing and awards", text(events.getChildAt(2).findViewById(R.id.listItemTitle)));
		ViewGroup papers = (ViewGroup) person.findViewById(R.id.detailPapersList);
		assertEquals(2, papers.getChildCount());
		assertEquals("Group planning with shared mobile lists", text(papers.getChildAt(0).findViewById(R.id.listItemTitle)));

		// The search box is still open: a switch to Papers closes it and titles the bar for Papers.
		browse.changeView(BrowseActivity.PAPER_VIEW_ID);
		assertEquals(browse.getString(R.string.browse_paper_title), text(browse.getSupportActionBar().getCustomView()));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void papersByTypeOrderedSearchedAndOpened() throws Exception {
		openBrowse();
		browse.changeView(BrowseActivity.PAPER_VIEW_ID);
		// Paper types come first, in alphabetical order; tapping one lists its papers.
		waitForRows(true, "Demo", "Full paper", "Poster", "Short paper");
		tap("Full paper");
		waitForRows(false, "Context-aware reminders in the wild", "Group planning with shared mobile lists", "Inferring indoor places from Wi-Fi scans");
		menu(R.id.paperOrderByAuthor);
		waitForRows(false, "Group planning with shared mobile lists", "Smart watch input beyond the touch screen", "Location sharing among close friends");
		search("watch");
		waitForRows(true, "Smart watch input beyond the touch screen");
		tap("Smart watch input beyond the touch screen");
		Intent detail = nextStarted();
		assertEquals(PaperDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("13", detail.getStringExtra(PaperDetailActivity.ID));
	}

	/** Long-presses a row and picks the one schedule item the context menu offers; returns its id. */
	private int longPress(String title) throws Exception {
		// The position is the row's index in the adapter, found from its title.
		final int position = rows(30).indexOf(title);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The row must be laid out as a child before it can be long-pressed.
				return list().getChildCount() > position;
			}
		});
		// Child views count from the first visible row, so the adapter position is shifted by it.
		list().getChildAt(position - list().getFirstVisiblePosition()).performLongClick();
		// Lets the long click's context menu dialog appear before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// One item only: add when the row is not scheduled, remove when it is; the test asserts
		// which.
		assertEquals(1, menu.getListView().getAdapter().getCount());
		int id = ((MenuItem) menu.getListView().getAdapter().getItem(0)).getItemId();
		shadowOf(menu).clickOnItem(0);
		return id;
	}

	@Test
	public void theSoftKeypadHidesTheTabSliderWhileItTakesRoom() throws Exception {
		openBrowse();
		View frame = browse.findViewById(R.id.tabContent);
		View slider = browse.findViewById(R.id.tabSlider);
		// The width is kept in every layout below, since CustomFrameLayout takes a width change as
		// a new baseline instead of a keypad change.
		int width = frame.getWidth(), height = frame.getHeight();
		// The keypad takes 300 px: the slider goes, and the frame growing by its height is no keypad change.
		frame.layout(0, 0, width, height - 300);
		assertEquals(View.GONE, slider.getVisibility());
		frame.layout(0, 0, width, height - 300 + slider.getHeight());
		// With H the full height and s the slider's height: H-300 is below H (keypad up), H-300+s
		// still below it (no change), and H+s at least H (keypad down), which brings the slider
		// back.
		frame.layout(0, 0, width, height + slider.getHeight());
		// Runs any posted work before the slider's visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, slider.getVisibility());
	}

	@Test
	public void longPressInSessionAndPaperListsSchedulesWithAlarm() throws Exception {
		openBrowse();
		AlarmManager alarms = (AlarmManager) browse.getSystemService(Context.ALARM_SERVICE);
		waitForRows(true, "Monday", "Tuesday", "Wednesday");
		tap("Monday");
		waitForRows(true, "Opening keynote: Computing in everyday places", "Mobile interaction", "Sensing and context", "Posters");

		assertEquals(R.id.browseAddToSchedule, longPress("Mobile interaction"));
		waitForToast(browse.getString(R.string.toast_add_to_schedule));
		// Event 2 is Mobile interaction, as the alarm's session_id below shows.
		assertEquals(4, queryInt("SELECT COUNT(*) FROM schedule WHERE event_id = 2"));
		ScheduledAlarm alarm = alarm(alarms);
		// The alarm is due 10 minutes, 600000 ms, before the session's start time in milliseconds.
		assertEquals(1385976600000L - 10 * 60000, alarm.getTriggerAtMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(SessionAlarmReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("2", fired.getStringExtra("session_id"));

		// The same row now offers removal, as it is in the schedule.
		assertEquals(R.id.browseRemoveFromSchedule, longPress("Mobile interaction"));
		waitForToast(browse.getString(R.string.toast_remove_from_schedule));
		// The whole schedule is empty again, so removal dropped every row the add made.
		assertEquals(0, queryInt("SELECT COUNT(*) FROM schedule"));
		// Removal also cancels the alarm.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		// Papers are scheduled by paper_id and fire a different receiver than sessions.
		browse.changeView(BrowseActivity.PAPER_VIEW_ID);
		waitForRows(true, "Demo", "Full paper", "Poster", "Short paper");
		tap("Poster");
		waitForRows(false, "A bike-sharing companion app");
		assertEquals(R.id.browseAddToSchedule, longPress("A bike-sharing companion app"));
		waitForToast(browse.getString(R.string.toast_add_to_schedule));
		assertEquals(1, queryInt("SELECT COUNT(*) FROM schedule WHERE paper_id = 8"));
		alarm = alarm(alarms);
		fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(PaperAlarmReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("8", fired.getStringExtra("paper_id"));

		assertEquals(R.id.browseRemoveFromSchedule, longPress("A bike-sharing companion app"));
		waitForToast(browse.getString(R.string.toast_remove_from_schedule));
		assertEquals(0, queryInt("SELECT COUNT(*) FROM schedule WHERE paper_id = 8"));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	/** The alarm the app sets once it has read the start time. */
	private static ScheduledAlarm alarm(final AlarmManager alarms) throws Exception {
		// The alarm is set only after its start time has been read in the background, so it is
		// waited for.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(alarms).peekNextScheduledAlarm() != null;
			}
		});
		// Peeking leaves the alarm in place; the later removal is what must clear it.
		return shadowOf(alarms).peekNextScheduledAlarm();
	}
}
