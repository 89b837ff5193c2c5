package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.PaperDetailActivity;
import com.valtavia.conference.activities.ScheduleActivity;
import com.valtavia.conference.activities.SessionDetailActivity;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.callback.AddScheduleItemCallback;
import com.valtavia.conference.db.callback.DBCallbackTask;
import com.valtavia.conference.interfaces.IDBQueryListener;
import com.valtavia.conference.views.DayView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * My schedule: a tab per day with the items added, tapping opens them, the alarm icon and the
 * context menu set and cancel alarms, an alarm that fires shows a notification opening the item.
 */
public class ScheduleTest extends AppTestCase {

	/** Mon 2 Dec 10:30, the start of paper 1 and of session 2 "Mobile interaction". */
	private static final long PAPER_1_START = 1385976600000L;
	/** Tue 3 Dec 09:00, the start of session 5, a keynote without papers. */
	private static final long SESSION_5_START = 1386057600000L;

	@Test
	public void dayTabsListTheItemsAddedAndTheAlarmIconTogglesAnAlarmThatOpensThePaper() throws Exception {
		HomeActivity home = launch();
		addToSchedule(2, true);
		addToSchedule(5, true);
		ScheduleActivity schedule = openSchedule(home);

		DayView monday = (DayView) schedule.getView(0);
		assertEquals(4, monday.getAdapter().getCount());
		assertEquals("One-handed text entry on large phones", rowText(monday, 0, R.id.listItemTitle));
		assertEquals("Mobile interaction", rowText(monday, 0, R.id.listItemSessionTitle));
		schedule.changeView(1);
		final DayView tuesday = (DayView) schedule.getView(1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tuesday.getAdapter() != null;
			}
		});
		assertEquals(1, tuesday.getAdapter().getCount());
		assertEquals("Keynote: Designing for small screens", rowText(tuesday, 0, R.id.listItemSessionTitle));

		// A session without papers shows only its header, and a touch on it opens the session.
		touch(tuesday, 0, 0);
		assertOpens(nextStarted(), SessionDetailActivity.class, "5");
		schedule.changeView(0);
		monday.performItemClick(null, 0, 0);
		assertOpens(nextStarted(), PaperDetailActivity.class, "1");

		// Added with the default alarm flag on: the icon first cancels, then sets the alarm.
		final AlarmManager alarms = (AlarmManager) schedule.getSystemService(Context.ALARM_SERVICE);
		clickAlarmIcon(monday, 0);
		waitForAlarmFlag("paper_id", 1, 0);
		clickAlarmIcon(monday, 0);
		waitForAlarmFlag("paper_id", 1, 1);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(PAPER_1_START - 10 * 60000, scheduled.get(0).getTriggerAtMs());

		Notification n = fire(scheduled.get(0).operation);
		assertEquals("One-handed text entry on large phones", shadowOf(n).getContentText().toString());
		assertOpens(shadowOf(n.contentIntent).getSavedIntent(), PaperDetailActivity.class, "1");
	}

	@Test
	public void contextMenuSetsAndCancelsASessionAlarmThatOpensTheSessionAndRemovesTheSession() throws Exception {
		HomeActivity home = launch();
		addToSchedule(5, true);
		ScheduleActivity schedule = openSchedule(home);
		schedule.changeView(1);
		final DayView tuesday = (DayView) schedule.getView(1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tuesday.getAdapter() != null;
			}
		});
		AlarmManager alarms = (AlarmManager) schedule.getSystemService(Context.ALARM_SERVICE);

		// The flag is on, so the menu offers to cancel, not to set.
		assertFalse(contextMenu(tuesday, 0, R.id.scheduleAlarm));
		assertTrue(contextMenu(tuesday, 0, R.id.cancelAlarm));
		waitForAlarmFlag("event_id", 5, 0);
		assertTrue(contextMenu(tuesday, 0, R.id.scheduleAlarm));
		waitForAlarmFlag("event_id", 5, 1);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(SESSION_5_START - 10 * 60000, scheduled.get(0).getTriggerAtMs());

		Notification n = fire(scheduled.get(0).operation);
		assertEquals("Keynote: Designing for small screens", shadowOf(n).getContentText().toString());
		assertOpens(shadowOf(n.contentIntent).getSavedIntent(), SessionDetailActivity.class, "5");

		// Removed with its alarm on: the alarm goes with it.
		assertTrue(contextMenu(tuesday, 0, R.id.removeFromSchedule));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tuesday.getAdapter().getCount() == 0;
			}
		});
		assertEquals(0, queryInt("SELECT COUNT(*) FROM event WHERE _id = 5 AND in_schedule = 1"));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	private static ScheduleActivity openSchedule(HomeActivity home) throws Exception {
		home.findViewById(R.id.scheduleBtn).performClick();
		final ScheduleActivity schedule = openNext();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((DayView) schedule.getView(0)).getAdapter() != null;
			}
		});
		return schedule;
	}

	/** Adds a session (or a paper) to the schedule as the app's session and paper lists do. */
	static void addToSchedule(int id, boolean isEvent) throws Exception {
		final Boolean[] done = new Boolean[1];
		DBCallbackTask task = new DBCallbackTask(new AddScheduleItemCallback(id, isEvent));
		task.addListener(new IDBQueryListener<Boolean>() {
			public void onQueryFinished(Boolean result) {
				done[0] = result;
			}
		});
		task.execute(DBAdapter.getInstance());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return done[0] != null;
			}
		});
		assertTrue(done[0]);
	}

	/** Touches the middle of a list's row as a finger does: down, held so long, up. */
	static void touch(ListView list, int position, long heldMillis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// The list clicks the row once it has shown it pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
	}

	/**
	 * Long-presses a row of a list as the user does and picks the context menu item with the given
	 * id. Returns false when the menu does not show that item. A long touch shows the menu as a
	 * popup at the finger, which the activity's window holds.
	 */
	static boolean contextMenu(ListView list, int position, int itemId) throws Exception {
		touch(list, position, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		Window window = ((Activity) list.getContext()).getWindow();
		Field shown = window.getClass().getDeclaredField("mContextMenuHelper");
		shown.setAccessible(true);
		assertNotNull("no context menu", shown.get(window));
		Field contextMenu = window.getClass().getDeclaredField("mContextMenu");
		contextMenu.setAccessible(true);
		Menu menu = (Menu) contextMenu.get(window);
		MenuItem item = menu.findItem(itemId);
		if (item == null || !item.isVisible()) {
			menu.close();
			return false;
		}
		menu.performIdentifierAction(itemId, 0);
		return true;
	}

	private static void clickAlarmIcon(DayView day, int position) {
		day.getAdapter().getView(position, null, day).findViewById(R.id.listItemIcon).performClick();
	}

	private static String rowText(DayView day, int position, int id) {
		return ((TextView) day.getAdapter().getView(position, null, day).findViewById(id)).getText().toString();
	}

	private static void assertOpens(Intent intent, Class<?> activity, String id) {
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("ID"));
	}

	/** Fires an alarm as AlarmManager would and returns the notification it leads to. */
	static Notification fire(PendingIntent alarm) throws Exception {
		alarm.send();
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).size() == 1;
			}
		});
		return shadowOf(nm).getAllNotifications().get(0);
	}

	private static void waitForAlarmFlag(final String column, final int id, final int flag) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return alarmFlag(column, id) == flag;
			}
		});
	}

	private static int alarmFlag(String column, int id) {
		Cursor c = DBAdapter.getInstance().getDB().rawQuery("SELECT alarm FROM schedule WHERE " + column + " = ?",
				new String[] { String.valueOf(id) });
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}
}
