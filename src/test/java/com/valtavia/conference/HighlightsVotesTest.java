/*
 * Opens Highlights and Votes from the home screen and checks, tab by tab, the titles each list
 * shows. It also checks the paper id a row click passes on, and the schedule actions of the
 * long-press context menu, through ScheduleTest's static helpers. The votes test stores votes and
 * rates for two tokens through the DB listeners, and makes "T1" the current token in the
 * preferences. Only T1's entries should then appear. list() waits for each tab's adapter before
 * the titles are read.
 */
package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.valtavia.conference.activities.HighlightsActivity;
import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.PaperDetailActivity;
import com.valtavia.conference.activities.TabsHolderActivity;
import com.valtavia.conference.activities.VotesActivity;
import com.valtavia.conference.remote.ServerRequestFactory;
import com.valtavia.conference.remote.listener.RatePaperDBListener;
import com.valtavia.conference.remote.listener.VoteForPaperDBListener;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Highlights (winners and nominees) and Votes (my rates and my votes of the current token); a
 * long-press in their lists adds a paper to the schedule or removes it.
 */
public class HighlightsVotesTest extends AppTestCase {

	@Test
	public void highlightsListWinnersAndNomineesAndLongPressAddsToTheSchedule() throws Exception {
		HomeActivity home = launch();
		home.findViewById(R.id.highlightsBtn).performClick();
		HighlightsActivity highlights = openNext();

		// Tab 0 holds the winners and tab 1 the nominees.
		ListView winners = list(highlights, 0);
		assertEquals(Arrays.asList("One-handed text entry on large phones", "A bike-sharing companion app",
				"Smart watch input beyond the touch screen", "Live captions for lecture halls"), titles(winners));
		// Position 2 is the third winner, "Smart watch input beyond the touch screen", whose paper
		// id is 13.
		winners.performItemClick(null, 2, 0);
		assertEquals("13", nextStarted().getStringExtra(PaperDetailActivity.ID));

		// contextMenu returns true when the chosen item was handled; row 0 is paper 1.
		assertTrue(ScheduleTest.contextMenu(winners, 0, R.id.browseAddToSchedule));
		waitForToast("Added to your schedule.");
		assertEquals(1, queryInt("SELECT COUNT(*) FROM schedule WHERE paper_id = 1"));
		AlarmManager alarms = (AlarmManager) highlights.getSystemService(Context.ALARM_SERVICE);
		// Adding a paper from the list also sets exactly one alarm.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		highlights.changeView(1);
		assertEquals(Arrays.asList("Tilt menus revisited", "Inferring indoor places from Wi-Fi scans", "Crowd noise maps from phones",
				"Eyes-free fitness feedback", "Group planning with shared mobile lists", "What apps know about your commute"),
				titles(list(highlights, 1)));
	}

	@Test
	public void votesListTheRatesAndVotesOfTheCurrentTokenOnlyAndLongPressRemovesFromTheSchedule() throws Exception {
		HomeActivity home = launch();
		// commit() writes the preference at once, so Votes reads "T1" as the current token.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("serverToken", "T1").commit();
		// What the app stores when the server accepts a vote or a rating.
		new VoteForPaperDBListener(13, "T1").onSuccess(0, ServerRequestFactory.STATUS_SUCCESS, "");
		// Entries under "OTHER" are stored too, so the Votes tabs must leave them out.
		new VoteForPaperDBListener(1, "OTHER").onSuccess(0, ServerRequestFactory.STATUS_SUCCESS, "");
		new RatePaperDBListener(9, 4, "T1").onSuccess(0, ServerRequestFactory.STATUS_SUCCESS, "");
		new RatePaperDBListener(10, 3, "OTHER").onSuccess(0, ServerRequestFactory.STATUS_SUCCESS, "");
		// The listeners write their rows asynchronously; four calls give four token rows.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return queryInt("SELECT COUNT(*) FROM token") == 4;
			}
		});
		// Paper 13 is put in the schedule so that its row offers removal rather than adding.
		ScheduleTest.addToSchedule(13, false);

		home.findViewById(R.id.votesRatesBtn).performClick();
		VotesActivity votes = openNext();
		// Only T1's rating of paper 9 shows; paper 10 was rated under "OTHER".
		assertEquals(Arrays.asList("Crowd noise maps from phones"), titles(list(votes, 0)));
		votes.changeView(1);
		ListView myVotes = list(votes, 1);
		assertEquals(Arrays.asList("Smart watch input beyond the touch screen"), titles(myVotes));

		// The add item is not handled for paper 13, since it is already in the schedule.
		assertFalse(ScheduleTest.contextMenu(myVotes, 0, R.id.browseAddToSchedule));
		assertTrue(ScheduleTest.contextMenu(myVotes, 0, R.id.browseRemoveFromSchedule));
		waitForToast("Removed from your schedule.");
		assertEquals(0, queryInt("SELECT COUNT(*) FROM schedule WHERE paper_id = 13"));
	}

	/** The list of a tab, once its query has filled it. */
	private static ListView list(TabsHolderActivity activity, int tab) throws Exception {
		final ListView list = (ListView) ((android.view.View) activity.getView(tab)).findViewById(R.id.list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A tab's adapter is set only once its query has returned.
				return list.getAdapter() != null;
			}
		});
		return list;
	}
}
