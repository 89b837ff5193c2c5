package com.valtavia.conference;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.PaperDetailActivity;
import com.valtavia.conference.activities.QuickSessionActivity;
import com.valtavia.conference.activities.ReadingListActivity;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.callback.DBCallbackTask;
import com.valtavia.conference.db.callback.ReadlistItemCallback;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * Quick sessions at a time of the sample program, and the reading list.
 * QuickSessionActivity takes "now" from Calendar.getInstance(); this class's runner hands the app
 * a calendar at the time the test sets (the property NOW), the way Robolectric hands it its own
 * clock for System.currentTimeMillis(). Robolectric rewrites such calls only in the classes it
 * instruments, hence the instrumentedPackages entry for that one activity.
 */
@RunWith(QuickSessionReadingListTest.ClockRunner.class)
@Config(instrumentedPackages = "com.valtavia.conference.activities.QuickSessionActivity")
public class QuickSessionReadingListTest extends AppTestCase {

	private static final String NOW = "conference.test.now";

	@After
	public void realTime() {
		System.clearProperty(NOW);
	}

	@Test
	public void quickSessionsShowWhatHappensNowAndInTheNext30MinutesAndShuffleRequeries() throws Exception {
		HomeActivity home = launch();
		// Mon 2 Dec 10:45: paper 1 runs 10:30-10:50, papers 2 and 3 start at 10:50 and 11:10.
		System.setProperty(NOW, "1385977500000");
		home.findViewById(R.id.quickSessionsBtn).performClick();
		QuickSessionActivity quick = openNext();
		LinearLayout now = (LinearLayout) quick.findViewById(R.id.happeningNowList);
		LinearLayout next = (LinearLayout) quick.findViewById(R.id.comingUpList);
		assertEquals(Arrays.asList("One-handed text entry on large phones"), titles(now));
		assertEquals(Arrays.asList("Tilt menus revisited", "Glanceable notifications for busy hands"), titles(next));
		now.getChildAt(0).performClick();
		assertEquals("1", nextStarted().getStringExtra(PaperDetailActivity.ID));

		// Tue 3 Dec 13:00: the four demos start now, so they are happening and not coming up.
		System.setProperty(NOW, "1386072000000");
		quick.onOptionsItemSelected(new ActionMenuItem(quick, 0, R.id.qs_shuffle, 0, 0, null));
		assertEquals(Arrays.asList("Augmented campus tour", "Live captions for lecture halls", "Pocket synthesizer",
				"Shared photo wall for family tablets"), titles(now));
		assertEquals(Arrays.asList("No papers."), titles(next));
	}

	@Test
	public void readingListListsThePapersAddedOrdersThemAndSearchesAmongThem() throws Exception {
		HomeActivity home = launch();
		for (int paper : new int[] { 2, 14, 25 }) {
			DBCallbackTask task = new DBCallbackTask(new ReadlistItemCallback(paper, ReadlistItemCallback.Operation.ADD));
			task.execute(DBAdapter.getInstance());
		}
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return queryInt("SELECT COUNT(*) FROM paper WHERE in_readlist = 1") == 3;
			}
		});
		home.findViewById(R.id.readingListBtn).performClick();
		ReadingListActivity reading = openNext();
		ListView list = (ListView) reading.findViewById(R.id.list);
		assertEquals(Arrays.asList("Permission dialogs people read", "Rings as always-available controllers", "Tilt menus revisited"),
				listed(list, null));

		// Tara Singh wrote papers 4, 6, 14 and 25; only 14 and 25 are in the reading list.
		Object before = list.getAdapter();
		reading.onOptionsItemSelected(new ActionMenuItem(reading, 0, R.id.actionBarSearch, 0, 0, null));
		View searchBox = reading.getSupportActionBar().getCustomView();
		listed(list, before);
		before = list.getAdapter();
		((EditText) searchBox.findViewById(R.id.searchBoxText)).setText("tara");
		assertEquals(Arrays.asList("Permission dialogs people read", "Rings as always-available controllers"), listed(list, before));
		list.performItemClick(null, 1, 0);
		assertEquals("14", nextStarted().getStringExtra(PaperDetailActivity.ID));

		before = list.getAdapter();
		searchBox.findViewById(R.id.searchBoxBtn).performClick();
		listed(list, before);
		before = list.getAdapter();
		reading.onOptionsItemSelected(new ActionMenuItem(reading, 0, R.id.paperOrderByAuthor, 0, 0, null));
		assertEquals(Arrays.asList("Rings as always-available controllers", "Tilt menus revisited", "Permission dialogs people read"),
				listed(list, before));
	}

	/** The titles a quick sessions list shows, once its query has filled it. */
	private static List<String> titles(final LinearLayout list) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child.findViewById(R.id.listItemTitle) != null)
				titles.add(((TextView) child.findViewById(R.id.listItemTitle)).getText().toString());
			else if (child instanceof TextView)
				titles.add(((TextView) child).getText().toString());
		}
		return titles;
	}

	/** The titles a list shows once a query has given it an adapter other than the one before. */
	private static List<String> listed(final ListView list, final Object before) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter() != before;
			}
		});
		return titles(list);
	}

	/** Runs the tests with Calendar.getInstance() intercepted in the classes Robolectric instruments. */
	public static class ClockRunner extends RobolectricTestRunner {
		public ClockRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected Collection<Interceptor> findInterceptors() {
			List<Interceptor> all = new ArrayList<Interceptor>(super.findInterceptors());
			all.add(new CalendarInterceptor());
			return all;
		}

		/** A calendar at the time the test set, or at the real time. */
		public static Calendar now() {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(Long.getLong(NOW, calendar.getTimeInMillis()));
			return calendar;
		}
	}

	/** Answers Calendar.getInstance() with ClockRunner.now(); Robolectric creates it in the sandbox. */
	public static class CalendarInterceptor extends Interceptor {
		public CalendarInterceptor() {
			super(new MethodRef(Calendar.class, "getInstance"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature) {
			return new Function<Object, Object>() {
				public Object call(Class<?> theClass, Object value, Object[] params) {
					return ClockRunner.now();
				}
			};
		}

		@Override
		public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException,
				IllegalAccessException {
			return type.parameterCount() == 0 ? MethodHandles.lookup().findStatic(ClockRunner.class, "now", type)
					: MethodHandles.lookup().findStatic(Calendar.class, methodName, type);
		}
	}
}
