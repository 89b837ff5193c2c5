package com.valtavia.conference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavia.conference.activities.SplashActivity;
import com.valtavia.conference.db.DBAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: each test starts like a fresh install. Robolectric keeps one class loader
 * for all tests, so the app's static singletons are put back as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** Earlier tests' DBAdapters: kept reachable, as in a real process, so that no finalize() closes a later test's database. */
	private static final List<Object> OLD_ADAPTERS = new ArrayList<Object>();

	@Before
	public void resetStatics() throws Exception {
		Class.forName(DBAdapter.class.getName(), true, getClass().getClassLoader());
		Field dbField = DBAdapter.class.getDeclaredField("DB");
		dbField.setAccessible(true);
		SQLiteDatabase db = (SQLiteDatabase) dbField.get(null);
		if (db != null && db.isOpen())
			db.close();
		Field instance = DBAdapter.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		OLD_ADAPTERS.add(instance.get(null));
		instance.set(null, null);
		set(DBAdapter.class, "DB_HELPER", null);
		set(DBAdapter.class, "DB", null);
		set(DBAdapter.class, "APP_CONTEXT", ConferenceApp.getContext());
		set(DBAdapter.class, "DATABASE_PATH", ConferenceApp.getContext().getDatabasePath(DBAdapter.DATABASE_NAME).getParent() + "/");
		set(DBAdapter.class, "DATABASE_VERSION", ConferenceApp.getCurrentDatabaseVersion());
		set(ConferenceApp.class, "DAYS", null);
		set(ConferenceApp.class, "versionCode", 0);
		set(ConferenceApp.class, "versionName", null);
		ConferenceApp.IS_GCM_REGISTERED = false;
		ConferenceApp.IS_ON_SERVER_REGISTERED = false;
		clear(ConferenceApp.class, "HOSTS", "ROOMS", "FLOORS_BY_ROOM");
		clear(GCMIntentService.class, "listeners");
		reset(Class.forName("com.valtavia.conference.util.GCMServerUtil"));
		set(Class.forName("com.valtavia.conference.util.Util"), "uniqueID", null);
		set(Class.forName("com.valtavia.conference.activities.PrepareAppActivity"), "isDataBaseDownloadPending", false);
	}

	/** Lets the tasks that a test started finish in it, so that none reaches into a later test. */
	@After
	public void finishTasks() throws Exception {
		settle();
	}

	/** Sets every static, non-final field of a class back to null, 0 or false. */
	private static void reset(Class<?> c) throws Exception {
		for (Field f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == long.class ? (Object) 0L : null);
			}
		}
	}

	private static void clear(Class<?> c, String... names) throws Exception {
		for (String name : names) {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			Object value = f.get(null);
			if (value instanceof Map)
				((Map<?, ?>) value).clear();
			else
				((Collection<?>) value).clear();
		}
	}

	/** Sets a static field, a final one too (those the app computes once from the first context). */
	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		if (!Modifier.isFinal(f.getModifiers())) {
			f.set(null, value);
			return;
		}
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
		unsafe.putObjectVolatile(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value);
	}

	/** Runs the main looper until the condition holds, giving background tasks time to finish. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The next activity the app started, or null. */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity that an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Opens the next activity the app started, waiting for it when a background task starts it. */
	protected static <T extends Activity> T openNext() throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = nextStarted();
				return next[0] != null;
			}
		});
		return open(next[0]);
	}

	/** Starts the app from its launcher: the splash screen, then what it opens, until Home. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity next = openNext();
		while (!(next instanceof com.valtavia.conference.activities.HomeActivity))
			next = openNext();
		return (T) next;
	}

	/** The first column of a query's first row, as an int (a COUNT(*), a flag). */
	protected static int queryInt(String sql, String... args) {
		Cursor c = DBAdapter.getInstance().getDB().rawQuery(sql, args);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** The titles that a list's rows show. */
	protected static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.listItemTitle)).getText().toString());
		return titles;
	}

	/** Waits until the tasks on AsyncTask's serial executor, the database tasks, are done. */
	protected static void settle() throws Exception {
		AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		waitUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED);
	}

	protected static void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
