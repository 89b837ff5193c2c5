/*
 * Clicks each home button in turn, checks that the started intent names the expected activity, and
 * then opens that activity and checks that it did not finish at once. It then fills a MenuBuilder
 * through onCreateOptionsMenu, checks that the update item is hidden, and drives
 * onOptionsItemSelected for About, Credits and Settings the same way. The button and screen arrays
 * are paired by index, and so are the menu items and their screens.
 */
package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.valtavia.conference.activities.AboutActivity;
import com.valtavia.conference.activities.BrowseActivity;
import com.valtavia.conference.activities.ConferencePreferenceActivity;
import com.valtavia.conference.activities.CreditsActivity;
import com.valtavia.conference.activities.HighlightsActivity;
import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.MapsActivity;
import com.valtavia.conference.activities.QuickSessionActivity;
import com.valtavia.conference.activities.ReadingListActivity;
import com.valtavia.conference.activities.ScheduleActivity;
import com.valtavia.conference.activities.TwitterActivity;
import com.valtavia.conference.activities.VotesActivity;
import com.valtavia.conference.activities.WebActivity;

import org.junit.Test;

/** Home: each button opens its screen; the menu opens About, Credits and Settings. */
public class HomeTest extends AppTestCase {

	@Test
	public void buttonsAndMenuOpenTheirScreens() throws Exception {
		HomeActivity home = launch();
		// buttons[i] must open screens[i], so both arrays keep the same order.
		int[] buttons = {R.id.browseBtn, R.id.scheduleBtn, R.id.highlightsBtn, R.id.votesRatesBtn, R.id.quickSessionsBtn,
				R.id.readingListBtn, R.id.mapBtn, R.id.webBtn, R.id.twitterBtn, R.id.aboutBtn};
		Class<?>[] screens = {BrowseActivity.class, ScheduleActivity.class, HighlightsActivity.class, VotesActivity.class,
				QuickSessionActivity.class, ReadingListActivity.class, MapsActivity.class, WebActivity.class,
				TwitterActivity.class, AboutActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// nextStarted returns the intent that the click just started.
			Intent next = nextStarted();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			Activity screen = open(next);
			// The simple name serves as the failure message, telling which screen finished itself.
			assertFalse(screens[i].getSimpleName(), screen.isFinishing());
		}

		// Filling a MenuBuilder lets the test look the menu items up by id without a real action
		// bar.
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.checkforupdates_item).isVisible()); // asset mode: no update check
		int[] items = {R.id.about_item, R.id.credits_item, R.id.preferences};
		screens = new Class<?>[] {AboutActivity.class, CreditsActivity.class, ConferencePreferenceActivity.class};
		for (int i = 0; i < items.length; i++) {
			// The items come from the filled menu, so each one carries the id the activity checks.
			home.onOptionsItemSelected(menu.findItem(items[i]));
			Intent next = nextStarted();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertFalse(open(next).isFinishing());
		}
	}
}
