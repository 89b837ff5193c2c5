/*
 * Shows one conference session's details, looked up by the ID string carried in the starting
 * intent. onCreate resolves the adapter and reads the ID before fetchData runs four database tasks
 * on that adapter: event fields, papers, speakers and schedule membership. Each listener fills
 * views and then closes its cursor. The addedToSchedule flag is shared by the schedule button, the
 * options menu and the add and remove methods. Every change to the flag is followed by
 * invalidateOptionsMenu, so onPrepareOptionsMenu can swap the add and remove items. Clicking a
 * paper or speaker row opens its detail screen, with the row's view id sent as the ID extra.
 */
package com.valtavia.conference.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.Alarm;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.callback.AddScheduleItemCallback;
import com.valtavia.conference.db.callback.DBCallbackTask;
import com.valtavia.conference.db.callback.RemoveScheduleItemCallback;
import com.valtavia.conference.db.model.Event;
import com.valtavia.conference.db.model.EventPerson;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.db.model.Schedule;
import com.valtavia.conference.dialog.CustomProgressDialog;
import com.valtavia.conference.dialog.DetailSendMessageDialog;
import com.valtavia.conference.interfaces.IDBQueryListener;
import com.valtavia.conference.util.Util;

public class SessionDetailActivity extends SherlockFragmentActivity {

	/**
	 * Intent extra key: read here for the session, and also written when opening
	 * PaperDetailActivity and PersonDetailActivity.
	 */
	public static final String ID = "ID";

	private DBAdapter adapter;
	private String eventId;
	private String hashTag;
	private String title;
	/**
	 * Stays false until the schedule check task reports. Before that, both the button and the menu
	 * act as if the session is not scheduled.
	 */
	private boolean addedToSchedule;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Util.setActionBarTitle(this, getSupportActionBar(), R.string.details_session_title);
		// The adapter must be set before fetchData, because every task there is executed with it.
		validateAdapter();

		// addToSchedule and removeFromSchedule pass this value to Integer.parseInt, so it must be
		// a decimal integer string. A missing extra gives null.
		eventId = getIntent().getStringExtra(ID);

		// The layout must be inflated before fetchData and addButtonListeners, since both look
		// views up with findViewById.
		setContentView(R.layout.session_detail);
		fetchData();
		addButtonListeners();

		// The post-message button is hidden unless this flag is set, but addButtonListeners still
		// gives it a click listener.
		if (getResources().getBoolean(R.bool.config_details_post_message)) {
			findViewById(R.id.detailPostMsgBtn).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Fetches the shared instance only when no adapter is held yet, so repeated calls keep the
	 * same one.
	 */
	private void validateAdapter() {

		if (adapter == null) {
			adapter = DBAdapter.getInstance();
		}

	}

	private void fetchData() {

		DBQueryTask eventTask = Event.createGetDetailsByEventTask(eventId);
		eventTask.addListener(new IDBQueryListener<Cursor>() {

			public void onQueryFinished(Cursor result)
			{

				// With no row, every view keeps its layout default, and hashTag and title stay
				// null.
				if (result.moveToFirst())
				{
					// Both are kept in fields for the message button, which prefers hashTag and
					// falls back to title.
					hashTag = result.getString(result.getColumnIndexOrThrow("hashtag"));
					title = result.getString(result.getColumnIndexOrThrow("title"));
					((TextView) findViewById(R.id.detailTitle)).setText(result.getString(result
							.getColumnIndexOrThrow("title")));

					String value = result.getString(result.getColumnIndexOrThrow("type"));
					if (Util.isNotNullOrEmpty(value))
					{
						((TextView) findViewById(R.id.detailTypeValue)).setText(value);
					}

					value = result.getString(result.getColumnIndexOrThrow("time_text"));
					if (Util.isNotNullOrEmpty(value))
					{
						((TextView) findViewById(R.id.detailTimeValue)).setText(value);
					}

					value = result.getString(result.getColumnIndexOrThrow("location"));
					if (Util.isNotNullOrEmpty(value))
					{
						((TextView) findViewById(R.id.detailLocationValue)).setText(value);
					}

					value = result.getString(result.getColumnIndexOrThrow("description"));
					// A description of "0" counts as absent. Only a real text reveals the middle
					// ruler and the description view.
					if (Util.isNotNullOrEmpty(value) && !value.equals("0"))
					{
						((TextView) findViewById(R.id.detailDescriptionValue)).setText(value);
						findViewById(R.id.detailRulerMiddle).setVisibility(View.VISIBLE);
						findViewById(R.id.detailDescriptionValue).setVisibility(View.VISIBLE);
					}

					value = result.getString(result.getColumnIndexOrThrow("url"));
					if (Util.isNotNullOrEmpty(value))
					{
						((TextView) findViewById(R.id.detailUrlValue)).setText(value);
						findViewById(R.id.detailUrlLabel).setVisibility(View.VISIBLE);
						findViewById(R.id.detailUrlValue).setVisibility(View.VISIBLE);
					}

					// Type, time and location keep their layout text when empty, but an empty
					// chair hides both its label and its value.
					value = result.getString(result.getColumnIndexOrThrow("chair_name"));
					if (Util.isNotNullOrEmpty(value))
					{
						((TextView) findViewById(R.id.detailChairValue)).setText(value);
					}
					else
					{
						findViewById(R.id.detailChairLabel).setVisibility(View.GONE);
						findViewById(R.id.detailChairValue).setVisibility(View.GONE);
					}

					// An unknown host id yields null, and the host container then keeps its layout
					// visibility.
					if (ConferenceApp.isHostTagAvailable())
					{
						ConferenceApp.Host host = ConferenceApp.getHostById(result.getString(result
								.getColumnIndexOrThrow("host")));

						if (host != null)
						{
							View hostContainer = findViewById(R.id.detailHostContainer);
							hostContainer.setVisibility(View.VISIBLE);
							hostContainer.setBackgroundColor(host.color);

							((TextView) findViewById(R.id.detailHostValue)).setText(host.name);
						}
					}

				}
				// The cursor is closed whether or not a row was found.
				result.close();

			}

		});
		eventTask.execute(adapter);

		DBQueryTask papersTask = Paper.createGetPapersByEventTask(eventId);
		papersTask.addListener(new IDBQueryListener<Cursor>() {

			// Held so the row click listeners below can start activities from this screen.
			final SherlockFragmentActivity activity = SessionDetailActivity.this;

			@Override
			public void onQueryFinished(Cursor result)
			{

				// When the session has no papers, the papers label is hidden and nothing is added
				// to the list.
				if (result.moveToFirst())
				{
					LayoutInflater inflater = getLayoutInflater();
					while (!result.isAfterLast())
					{
						// Inflated without a parent; the row is attached to the papers list
						// further down.
						View item = inflater.inflate(R.layout.two_row_list_item, null);
						((TextView) item.findViewById(R.id.listItemTitle)).setText(result.getString(result
								.getColumnIndexOrThrow("title")));
						((TextView) item.findViewById(R.id.listItemSubtitle)).setText(result.getString(result
								.getColumnIndexOrThrow("authors_names")));

						// The schedule mark has the middle icon; winner/nominee below use the
						// right one.
						if (result.getInt(result.getColumnIndexOrThrow("in_schedule")) > 0)
						{
							((ImageView) item.findViewById(R.id.listItemMiddleIcon))
									.setImageResource(R.drawable.ic_in_schedule);
						}

						// Reading-list membership uses the left icon, which is independent of the
						// middle and right icons.
						if (result.getInt(result.getColumnIndexOrThrow("in_readlist")) > 0)
						{
							((ImageView) item.findViewById(R.id.listItemLeftIcon))
									.setImageResource(R.drawable.ic_in_readlist);
						}

						if (ConferenceApp.isHostTagAvailable())
						{
							ConferenceApp.Host host = ConferenceApp.getHostById(result.getString(result
									.getColumnIndexOrThrow("host")));
							if (host != null)
							{
								View bar = item.findViewById(R.id.listItemColorBar);
								bar.setBackgroundColor(host.color);
								bar.setVisibility(View.VISIBLE);
							}
						}

						// Winner takes precedence over nominee. A row with winner 1 and nominee 1
						// shows only the winner icon, and a row with neither hides the right icon.
						View rightIcon = item.findViewById(R.id.listItemRightIcon);
						if (result.getInt(result.getColumnIndexOrThrow("winner")) != 0)
						{
							((ImageView) rightIcon).setImageResource(R.drawable.ic_winner);
							rightIcon.setVisibility(View.VISIBLE);
						}
						else if (result.getInt(result.getColumnIndexOrThrow("nominee")) != 0)
						{
							((ImageView) rightIcon).setImageResource(R.drawable.ic_nominee);
							rightIcon.setVisibility(View.VISIBLE);
						}
						else
						{
							rightIcon.setVisibility(View.GONE);
						}

						// The paper's _id becomes the view id and is read back in onClick. For
						// example, _id 42 is sent as the ID extra "42".
						item.setId(result.getInt(result.getColumnIndexOrThrow("_id")));
						item.setClickable(true);
						item.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v)
							{
								String id = String.valueOf(v.getId());

								Intent intent = new Intent(activity, PaperDetailActivity.class);
								intent.putExtra(ID, id);
								activity.startActivity(intent);
							}

						});

						LinearLayout list = (LinearLayout) findViewById(R.id.detailPapersList);
						list.addView(item);

						// Passing the list as parent with attachToRoot false gives the border its
						// layout params, and addView then attaches it. Each row gets a border, so
						// the list ends with one.
						View border = inflater.inflate(R.layout.list_item_border_view, list, false);
						list.addView(border);

						result.moveToNext();
					}
				}
				else
				{
					findViewById(R.id.detailPapersLabel).setVisibility(View.GONE);
				}

				result.close();

			}

		});
		papersTask.execute(adapter);

		// Only people whose occupation is SPEAKER are listed.
		DBQueryTask speakersTask = EventPerson.createGetPersonsByEventTask(eventId, EventPerson.OCCUPATION.SPEAKER);
		speakersTask.addListener(new IDBQueryListener<Cursor>() {

			final SherlockFragmentActivity activity = SessionDetailActivity.this;

			public void onQueryFinished(Cursor result)
			{
				if (result.moveToFirst())
				{
					LayoutInflater inflater = getLayoutInflater();
					while (!result.isAfterLast())
					{
						View item = inflater.inflate(R.layout.two_row_list_item, null);
						((TextView) item.findViewById(R.id.listItemTitle)).setText(result.getString(result
								.getColumnIndexOrThrow("firstname")) + ' '
								+ result.getString(result.getColumnIndexOrThrow("lastname")));
						((TextView) item.findViewById(R.id.listItemSubtitle)).setText(result.getString(result
								.getColumnIndexOrThrow("affiliation")));

						// Speaker rows carry person_id rather than _id, and PersonDetailActivity
						// receives that value as its ID.
						item.setId(result.getInt(result.getColumnIndexOrThrow("person_id")));
						item.setClickable(true);
						item.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v)
							{
								String id = String.valueOf(v.getId());

								Intent intent = new Intent(activity, PersonDetailActivity.class);
								intent.putExtra(ID, id);
								activity.startActivity(intent);
							}

						});

						LinearLayout list = (LinearLayout) findViewById(R.id.detailSpeakersList);
						list.addView(item);

						View border = inflater.inflate(R.layout.list_item_border_view, list, false);
						list.addView(border);

						result.moveToNext();
					}
				}
				else
				{
					// With no speakers, only the label is hidden; the empty list view stays.
					findViewById(R.id.detailSpeakersLabel).setVisibility(View.GONE);
				}

				result.close();

			}

		});
		speakersTask.execute(adapter);

		DBQueryTask checkScheduleTask = Schedule.createCheckScheduleForEventTask(eventId);
		checkScheduleTask.addListener(new IDBQueryListener<Cursor>() {

			public void onQueryFinished(Cursor result)
			{

				// Any row at all means the session is in the schedule. The button image and the
				// flag are set to match.
				if (result.getCount() > 0)
				{
					((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
							.setImageResource(R.drawable.remove_from_schedule_btn);

					addedToSchedule = true;
				}
				else
				{
					((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
							.setImageResource(R.drawable.add_to_schedule_btn);

					addedToSchedule = false;
				}
				// Makes the menu call onPrepareOptionsMenu again, so the add and remove items
				// follow the new flag.
				invalidateOptionsMenu();

				result.close();
			}

		});
		checkScheduleTask.execute(adapter);

	}

	private void addButtonListeners() {

		final SherlockFragmentActivity activity = this;

		View showMapBtn = findViewById(R.id.detailShowMapBtn);
		showMapBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Sends whatever the location view currently shows. This is the layout default if
				// the session had no location. The map also opens on its floor tab.
				startActivity(new Intent(activity, MapsActivity.class).putExtra(MapsActivity.INTENT_EXTRA_ROOM,
						((TextView) findViewById(R.id.detailLocationValue)).getText()).putExtra(MapsActivity.INTENT_EXTRA_SHOW_FLOOR_TAB, true));
			}

		});

		View addRemoveBtn = findViewById(R.id.detailAddRemoveScheduleBtn);
		addRemoveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The same button both adds and removes, choosing by the current flag.
				if (addedToSchedule)
				{
					removeFromSchedule();
				}
				else
				{
					addToSchedule();
				}

			}

		});

		View addMsgBtn = findViewById(R.id.detailPostMsgBtn);
		addMsgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{

				// Falls back to the title when the hashtag is null or empty. If the event query
				// found no row, both are null.
				String reference = hashTag;
				if (Util.isNullOrEmpty(reference))
				{
					reference = title;
				}

				new DetailSendMessageDialog(reference).show(getSupportFragmentManager(),
						DIALOG_MESSAGE);

			}

		});

	}

	/**
	 * The button image and flag switch immediately, without waiting for the task. A failed removal
	 * shows a toast and switches them back.
	 */
	private void removeFromSchedule() {

		// Integer.parseInt throws NumberFormatException when eventId is not numeric. This happens
		// before the dialog is shown.
		DBCallbackTask removeTask = new DBCallbackTask(new RemoveScheduleItemCallback(
				Integer.parseInt(eventId), true));

		// The progress dialog stays up until the task's listener dismisses it.
		final DialogFragment dialog = new CustomProgressDialog(
				R.string.progressdialog_add_remove_schedule_title,
				R.string.progressdialog_remove_session_from_schedule_msg, true);
		dialog.show(getSupportFragmentManager(), DIALOG_REMOVE_SCHEDULE);

		final SherlockFragmentActivity activity = this;
		removeTask.addListener(new IDBQueryListener<Boolean>() {

			@Override
			public void onQueryFinished(Boolean result)
			{
				dialog.dismiss();

				Toast.makeText(
						activity,
						result ? R.string.toast_remove_from_schedule
								: R.string.toast_remove_from_schedule_failed, Toast.LENGTH_SHORT).show();
				// On failure, the button, the flag and the menu go back to the scheduled state.
				if (!result)
				{
					((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
							.setImageResource(R.drawable.remove_from_schedule_btn);
					addedToSchedule = true;
					invalidateOptionsMenu();
				}

				Log.i("SessionDetail", "Adapter closed");
			}

		});
		removeTask.execute(adapter);
		// The alarm is cancelled at once, before the task reports, and the failure branch above
		// does not reschedule it.
		Alarm.cancelSessionAlarm(this, adapter, eventId, null);

		((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
				.setImageResource(R.drawable.add_to_schedule_btn);

		// The flag flips right away, so a second tap before the task finishes takes the add path.
		addedToSchedule = false;
		invalidateOptionsMenu();

	}

	/**
	 * Mirrors removeFromSchedule: the state flips at once, the outcome is reported by a toast, and
	 * a failure flips the state back.
	 */
	public void addToSchedule() {

		// As in removal, a non-numeric eventId makes parseInt throw before any dialog appears.
		DBCallbackTask addTask = new DBCallbackTask(
				new AddScheduleItemCallback(Integer.parseInt(eventId), true));

		final DialogFragment dialog = new CustomProgressDialog(
				R.string.progressdialog_add_remove_schedule_title,
				R.string.progressdialog_add_session_to_schedule_msg, true);
		dialog.show(getSupportFragmentManager(), DIALOG_ADD_SCHEDULE);

		final SessionDetailActivity activity = this;
		addTask.addListener(new IDBQueryListener<Boolean>() {

			@Override
			public void onQueryFinished(Boolean result)
			{

				dialog.dismiss();
				Toast.makeText(activity,
						result ? R.string.toast_add_to_schedule
								: R.string.toast_add_to_schedule_failed, Toast.LENGTH_SHORT).show();

				// The session alarm is scheduled only for a session that was added.
				if (result)
				{
					Alarm.scheduleSessionAlarm(activity, adapter, eventId, null);
				}
				else
				{
					((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
							.setImageResource(R.drawable.add_to_schedule_btn);
					addedToSchedule = false;
					invalidateOptionsMenu();
				}

				Log.i("PaperDetail", "Adapter closed");
			}

		});
		// The state update below runs right after execute returns, without waiting for the result.
		addTask.execute(adapter);

		((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
				.setImageResource(R.drawable.remove_from_schedule_btn);

		addedToSchedule = true;
		invalidateOptionsMenu();

	}

	/**
	 * Inflates both schedule items; onPrepareOptionsMenu decides which one is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.session_detail_menu, menu);
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// Exactly one of the two schedule items is visible at a time, matching the flag.
		if (addedToSchedule)
		{
			menu.findItem(R.id.addToSchedule).setVisible(false);
			menu.findItem(R.id.removeFromSchedule).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.removeFromSchedule).setVisible(false);
			menu.findItem(R.id.addToSchedule).setVisible(true);
		}

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		boolean handled = true;

		if (item.getItemId() == R.id.menu_home)
		{
			// CLEAR_TOP returns to an existing HomeActivity in the task, removing the activities
			// above it, instead of stacking a new one.
			startActivity(new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		else if (item.getItemId() == R.id.addToSchedule)
		{
			addToSchedule();
		}
		else if (item.getItemId() == R.id.removeFromSchedule)
		{
			removeFromSchedule();
		}
		else
		{
			// Items not handled here, and their return value, are left to the superclass.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	}

	/**
	 * Fragment tags for the add, remove and message dialogs shown through the support fragment
	 * manager.
	 */
	public static final String DIALOG_ADD_SCHEDULE = "session_detail_dialog_add_schedule";
	public static final String DIALOG_REMOVE_SCHEDULE = "session_detail_dialog_remove_schedule";
	public static final String DIALOG_MESSAGE = "session_detail_dialog_message";

}
