/*
 * Shows one paper's details, loaded by the id string passed under ID, and lets the user vote,
 * rate, send a message, open the map, and add the paper to or remove it from the schedule and
 * reading list. onCreate gets the database adapter and sets the layout, then fetchData starts four
 * database queries whose listeners fill the views and the state fields. The button handlers and
 * onPrepareOptionsMenu read those fields later. Schedule and reading-list changes run as database
 * callback tasks: the icon and flag change at once and go back if the task reports failure. Votes
 * and ratings go to the server through remote executors, and PaperDetailListener applies their
 * outcome to hasVoted, the vote icon and previousRating.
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
import android.widget.RatingBar;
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
import com.valtavia.conference.db.callback.ReadlistItemCallback;
import com.valtavia.conference.db.callback.RemoveScheduleItemCallback;
import com.valtavia.conference.db.model.AuthorPaper;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.db.model.Schedule;
import com.valtavia.conference.db.model.Token;
import com.valtavia.conference.db.model.joins.EventPaper;
import com.valtavia.conference.dialog.CustomProgressDialog;
import com.valtavia.conference.dialog.DetailSendMessageDialog;
import com.valtavia.conference.dialog.TokenDialog;
import com.valtavia.conference.interfaces.IDBQueryListener;
import com.valtavia.conference.interfaces.RemoteExecutorListener;
import com.valtavia.conference.remote.ServerRequestFactory;
import com.valtavia.conference.remote.listener.DialogHandlingListener;
import com.valtavia.conference.util.RemoteExecutor;
import com.valtavia.conference.util.Util;
import com.valtavia.conference.util.date.DateUtils;

/**
 * Detail screen for a single paper; its boolean flags mirror what the views show and drive both
 * the on-screen buttons and the options menu.
 */
public class PaperDetailActivity extends SherlockFragmentActivity {

	/**
	 * Intent extra key holding the paper id as a string; the vote, rate, schedule and read-list
	 * paths call Integer.parseInt on it, so it must be an integer string.
	 */
	public final static String ID = "ID";

	/**
	 * Fragment tags for the progress, token and message dialogs shown over this screen; each
	 * action shows its dialog under its own tag.
	 */
	public final static String DIALOG_VOTE_FOR_PAPER = "paper_detail_dialog_vote_for_paper";
	public final static String DIALOG_UNVOTE_FOR_PAPER = "paper_detail_dialog_unvote_for_paper";

	public final static String DIALOG_ADD_SCHEDULE = "paper_detail_dialog_add_schedule";
	public final static String DIALOG_REMOVE_SCHEDULE = "paper_detail_dialog_remove_schedule";

	public final static String DIALOG_ADD_READLIST = "paper_detail_dialog_add_readlist";
	public final static String DIALOG_REMOVE_READLIST = "paper_detail_dialog_remove_readlist";

	public final static String DIALOG_RATE_PAPER = "paper_detail_dialog_rate_paper";

	public final static String DIALOG_TOKEN_MESSAGE = "paper_detail_dialog_token_message";
	public final static String DIALOG_SEND_MESSAGE = "paper_detail_dialog_send_message";

	/**
	 * Raw paper id from the intent, used as is for the queries and parsed to int for remote calls
	 * and database callbacks.
	 */
	private String paperIdStr;
	/**
	 * Filled by the details query; the message button falls back to eventTitle when this is null
	 * or empty.
	 */
	private String eventHashTag;
	private String eventTitle;
	private String paperType;
	private String location = null;
	/**
	 * Session bounds from the details query, zero until it finishes; isAllowedTimeToRate compares
	 * them with System.currentTimeMillis, so they are read as milliseconds.
	 */
	private long startTime;
	private long endTime;
	/**
	 * hasVoted, addedToSchedule and addedToReadList mirror the icons; onPrepareOptionsMenu reads
	 * them, so each change to them is followed by invalidateOptionsMenu.
	 */
	private boolean hasVoted;
	private boolean addedToSchedule;
	private boolean addedToReadList;
	private boolean isVotablePaperType;
	private boolean isRateablePaperType;
	/**
	 * Last rating the user had accepted; the bar snaps back to it when a rating is refused or
	 * fails. The column is read as an int, so it holds whole values only.
	 */
	private float previousRating = 0;

	private boolean isAllowedToVote;
	/**
	 * Shared database adapter passed to the tasks below; validateAdapter sets it.
	 */
	private DBAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.setActionBarTitle(this, getSupportActionBar(),
				R.string.details_session_title);

		// The adapter must exist before fetchData, because the tasks started there are executed
		// with it.
		validateAdapter();

		// Read before fetchData, which builds all four queries from this id.
		paperIdStr = getIntent().getStringExtra(ID);

		// The layout must be set before fetchData and addButtonListeners look up views by id.
		setContentView(R.layout.paper_detail);

		fetchData();
		addButtonListeners();

		// The post-message button appears only when this config flag is on; otherwise it keeps the
		// visibility set in the layout.
		if (getResources().getBoolean(R.bool.config_details_post_message))
			findViewById(R.id.detailPostMsgBtn).setVisibility(View.VISIBLE);

	}

	/**
	 * Fetches the shared adapter only when none is held yet, so repeated calls keep the same
	 * instance.
	 */
	private void validateAdapter() {
		if (adapter == null)
			adapter = DBAdapter.getInstance();
	}

	/**
	 * Starts four separate queries: paper details, authors, schedule membership and reading-list
	 * membership. Each listener is attached before execute and closes its cursor when done. The
	 * details listener and the last two listeners all write addedToSchedule and addedToReadList,
	 * so whichever finishes last decides those flags.
	 */
	public void fetchData() {
		DBQueryTask eventPaperTask = EventPaper
				.createGetPaperDetailsTask(paperIdStr);
		// Captured for the anonymous listeners below, which use it for resources and for starting
		// activities.
		Activity activity = this;
		eventPaperTask.addListener(new IDBQueryListener<Cursor>() {
			@Override
			public void onQueryFinished(Cursor result) {
				// Only the first row is read; with no row the views keep their layout defaults and
				// only the cursor is closed.
				if (result.moveToFirst()) {
					location = result.getString(result
							.getColumnIndexOrThrow("location"));
					paperType = result.getString(result
							.getColumnIndexOrThrow("type"));
					startTime = result.getLong(result
							.getColumnIndexOrThrow("start_time"));
					endTime = result.getLong(result
							.getColumnIndexOrThrow("end_time"));

					// Integer columns act as flags: exactly 1 means set, any other value means not
					// set.
					hasVoted = result
							.getInt(result
									.getColumnIndexOrThrow("voted_for")) == 1;
					previousRating = result
							.getInt(result
									.getColumnIndexOrThrow("rated"));
					// These two type checks decide whether the vote button and the rating bar can
					// appear at all.
					isVotablePaperType = ConferenceApp
							.isVotablePaperType(paperType);
					isRateablePaperType = ConferenceApp
							.isRateablePaperType(paperType);
					eventHashTag = result
							.getString(result
									.getColumnIndexOrThrow("hashtag"));
					eventTitle = result
							.getString(result
									.getColumnIndexOrThrow("session_title"));
					addedToReadList = result
							.getInt(result
									.getColumnIndexOrThrow("in_readlist")) == 1;
					addedToSchedule = result
							.getInt(result
									.getColumnIndexOrThrow("in_schedule")) == 1;
					// Rebuilds the menu now that the type and the flags are known.
					invalidateOptionsMenu();

					((TextView) findViewById(R.id.detailTitle))
							.setText(result
									.getString(result
											.getColumnIndexOrThrow("title")));

					// With a non-empty type the bar title becomes the type, a space, then the
					// details title string, e.g. type "Talk" gives "Talk " plus that string; with
					// no type only the details title is shown.
					String type = result
							.getString(result
									.getColumnIndexOrThrow("type"));
					Util.setActionBarTitle(
							PaperDetailActivity.this,
							getSupportActionBar(),
							(Util.isNotNullOrEmpty(type) ? (type + " ") : "")
							+ activity.getResources().getString(R.string.details_title));

					// Winner takes precedence over nominee; with neither flag set, both the award
					// label and its value are hidden.
					if (result.getInt(result
							.getColumnIndexOrThrow("winner")) != 0) {
						((TextView) findViewById(R.id.detailAwardValue))
								.setText(activity.getResources().getString(
										R.string.details_winner_value));
					} else if (result.getInt(result
							.getColumnIndexOrThrow("nominee")) != 0) {
						((TextView) findViewById(R.id.detailAwardValue))
								.setText(activity.getResources().getString(
										R.string.details_nominee_value));
					} else {
						findViewById(R.id.detailAwardLabel).setVisibility(
								View.GONE);
						findViewById(R.id.detailAwardValue).setVisibility(
								View.GONE);
					}

					// An empty or null type leaves the layout's default text in the type view.
					if (Util.isNotNullOrEmpty(type)) {
						((TextView) findViewById(R.id.detailTypeValue))
								.setText(type);
					}

					((TextView) findViewById(R.id.detailTimeValue))
							.setText(DateUtils
									.getHourString(
											startTime,
											endTime,
											true,
											false));

					((TextView) findViewById(R.id.detailLocationValue))
							.setText(result.getString(result
									.getColumnIndexOrThrow("location")));

					// An empty or null abstract hides its value view instead of showing blank
					// text.
					String abstractText = result
							.getString(result
									.getColumnIndexOrThrow("abstract"));
					if (Util.isNotNullOrEmpty(abstractText)) {
						((TextView) findViewById(R.id.detailAbstractValue))
								.setText(abstractText);
					} else
						findViewById(R.id.detailAbstractValue).setVisibility(
								View.GONE);

					((TextView) findViewById(R.id.detailSessionValue))
							.setText(result
									.getString(result
											.getColumnIndexOrThrow("session_title")));

					// The host row appears only when host tags are enabled and the row's host id
					// resolves to a known host, whose color becomes the row background.
					if (ConferenceApp.isHostTagAvailable()) {
						ConferenceApp.Host host = ConferenceApp
								.getHostById(result
										.getString(result
												.getColumnIndexOrThrow("host")));

						if (host != null) {
							View hostContainer = findViewById(R.id.detailHostContainer);
							hostContainer.setVisibility(View.VISIBLE);
							hostContainer.setBackgroundColor(host.color);

							((TextView) findViewById(R.id.detailHostValue))
									.setText(host.name);
						}
					}
					boolean isRateActive = getResources().getBoolean(
							R.bool.config_rate_active);

					// The bar and its ruler show only when the paper type is rateable and rating is
					// enabled in config.
					findViewById(R.id.detailRulerRating).setVisibility(
							isRateablePaperType && isRateActive ? View.VISIBLE : View.GONE);

					RatingBar rb = (RatingBar) findViewById(R.id.detailRatingBar);
					rb.setVisibility(isRateablePaperType && isRateActive ? View.VISIBLE
							: View.GONE);
					// Shows the stored rating; a rating set from code reaches the change listener
					// with fromUser false, so this sends nothing.
					rb.setRating(previousRating);

					boolean isVoteActive = getResources().getBoolean(
							R.bool.config_vote_active);
					// The vote button needs both a votable type and voting enabled in config; its
					// image shows unvote when the user has already voted.
					ImageView voteBtn = (ImageView) findViewById(R.id.detailVoteBtn);
					voteBtn.setVisibility(isVotablePaperType && isVoteActive ? View.VISIBLE
							: View.GONE);
					voteBtn.setImageResource(hasVoted ? R.drawable.unvote_btn
							: R.drawable.vote_btn);

				}
				result.close();
			}
		});
		eventPaperTask.execute(adapter);

		// Authors of the paper, each shown as a clickable row that opens that person's details.
		DBQueryTask peopleTask = AuthorPaper
				.createGetAuthorsByPaperTask(paperIdStr);

		peopleTask.addListener(new IDBQueryListener<Cursor>() {
			@Override
			public void onQueryFinished(Cursor result) {
				// Each author becomes a two-line item followed by a border view, both appended to
				// the authors list; with no authors the label is hidden.
				if (result.moveToFirst()) {
					LayoutInflater inflater = getLayoutInflater();
					while (!result.isAfterLast()) {
						View item = inflater.inflate(R.layout.two_row_list_item, null);
						((TextView) item.findViewById(R.id.listItemTitle))
								.setText(result
										.getString(result
												.getColumnIndexOrThrow("name")));

						((TextView) item.findViewById(R.id.listItemSubtitle))
								.setText(result
										.getString(result
												.getColumnIndexOrThrow("affiliation")));

						// The author's database id becomes the view id, so the click handler can
						// recover it without a separate lookup.
						item.setId(result.getInt(result.getColumnIndexOrThrow("_id")));
						item.setClickable(true);
						item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Turns the view id back into the string form PersonDetailActivity
								// expects; e.g. id 42 becomes "42".
								String id = v.getId() + "";
								Intent intent = new Intent(activity,
										PersonDetailActivity.class);

								intent.putExtra(PersonDetailActivity.ID, id);
								activity.startActivity(intent);
							}
						});
						LinearLayout list = (LinearLayout) findViewById(R.id.detailAuthorsList);
						list.addView(item);
						View border = inflater.inflate(
								R.layout.list_item_border_view, list, false);
						list.addView(border);
						result.moveToNext();
					}
				} else
					findViewById(R.id.detailAuthorsLabel).setVisibility(
							View.GONE);

				result.close();
			}
		});
		peopleTask.execute(adapter);

		// Any row at all counts as the paper being in the schedule; the icon follows.
		DBQueryTask checkScheduleTask = Schedule
				.createCheckScheduleForPaperTask(paperIdStr);
		checkScheduleTask.addListener(new IDBQueryListener<Cursor>() {
			@Override
			public void onQueryFinished(Cursor result) {
				if (result.getCount() > 0) {
					((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
							.setImageResource(R.drawable.remove_from_schedule_btn);
					addedToSchedule = true;
				} else {
					((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
							.setImageResource(R.drawable.add_to_schedule_btn);
					addedToSchedule = false;
					invalidateOptionsMenu();
				}
				result.close();
			}
		});
		checkScheduleTask.execute(adapter);

		// Same check for the reading list: any row means the paper is on it.
		DBQueryTask checkReadlistTask = Paper
				.createCheckReadlistByPaperTask(paperIdStr);
		checkReadlistTask.addListener(new IDBQueryListener<Cursor>() {
			@Override
			public void onQueryFinished(Cursor result) {
				if (result.getCount() > 0) {
					((ImageView) findViewById(R.id.detailAddRemoveReadlistBtn))
							.setImageResource(R.drawable.remove_paper_btn);
					addedToReadList = true;
				} else {
					((ImageView) findViewById(R.id.detailAddRemoveReadlistBtn))
							.setImageResource(R.drawable.add_paper_btn);
					addedToReadList = false;
					invalidateOptionsMenu();
				}
				result.close();
			}
		});
		checkReadlistTask.execute(adapter);
	}

	/**
	 * Wires every button and the rating bar; needs the layout set, and each handler reads the
	 * state fields when clicked, not when wired.
	 */
	private void addButtonListeners() {
		View showMapBtn = findViewById(R.id.detailShowMapBtn);
		showMapBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity context = PaperDetailActivity.this;
				// Passes the text shown in the location view, not the location field, as the room
				// to show on the map.
				PaperDetailActivity.this
						.startActivity(new Intent(context, MapsActivity.class)
								.putExtra(
										MapsActivity.INTENT_EXTRA_ROOM,
										((TextView) findViewById(R.id.detailLocationValue))
												.getText()).putExtra(
										MapsActivity.INTENT_EXTRA_SHOW_FLOOR_TAB, true));
			}
		});
		View addRemoveBtn = findViewById(R.id.detailAddRemoveScheduleBtn);
		addRemoveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current flag picks the action, and each action flips the flag itself.
				if (addedToSchedule) {
					removeFromSchedule();
				} else {
					addToSchedule();
				}
			}
		});

		View addRemoveReadlistBtn = findViewById(R.id.detailAddRemoveReadlistBtn);
		addRemoveReadlistBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle for the reading list, driven by addedToReadList.
				if (addedToReadList) {
					removeFromReadingList();
				} else {
					addToReadingList();
				}
			}
		});

		View addMsgBtn = findViewById(R.id.detailPostMsgBtn);
		addMsgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prefers the event hashtag as the message reference and falls back to the session
				// title when the hashtag is null or empty.
				String reference = eventHashTag;
				if (Util.isNullOrEmpty(reference))
					reference = eventTitle;

				DetailSendMessageDialog dialog = new DetailSendMessageDialog(
						reference, paperIdStr);
				dialog.show(getSupportFragmentManager(),
						DIALOG_SEND_MESSAGE);
			}
		});

		View votingBtn = findViewById(R.id.detailVoteBtn);
		votingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a server token the token dialog is shown instead of any vote call.
				String token = ConferenceApp.getCurrentServerToken();
				if (Util.isNotNullOrEmpty(token)) {
					// An existing vote is withdrawn at once; a new vote first counts the votes
					// already spent with this token.
					if (hasVoted) {
						unvoteForPaper();
					}
					else {
						DBQueryTask insertConsumedTokenTask = Token
								.createGetConsumedTokensByTokenTask(token);
						insertConsumedTokenTask
								.addListener(new IDBQueryListener<Cursor>() {
									@Override
									public void onQueryFinished(Cursor result) {
										// Counts only consumed tokens whose paper type is votable;
										// e.g. with rows for two votable papers and one of another
										// type, count ends at 2.
										int count = 0;
										if (result.moveToFirst()) {
											int typeIndex = result.getColumnIndexOrThrow("paper_type");
											do {
												String type = result.getString(typeIndex);
												if (ConferenceApp.isVotablePaperType(type))
													count++;
											} while (result.moveToNext());
										}
										result.close();
					
										int maxCount = getResources().getInteger(R.integer.config_vote_max_count);
										// The limit is strict: with a maximum of 3, a count of 2
										// lets the vote go ahead, while a count of 3 shows a toast
										// naming the maximum.
										if (count < maxCount)
											voteForPaper();
										else
											Toast.makeText(ConferenceApp.getContext(), getResources().getString(R.string.votes_too_many, maxCount), Toast.LENGTH_SHORT).show();
									}
								});
						insertConsumedTokenTask.execute(DBAdapter.getInstance());
					}
				} else {
					TokenDialog dialog = new TokenDialog();
					dialog.show(getSupportFragmentManager(),
							DIALOG_TOKEN_MESSAGE);
				}
			}
		});

		RatingBar rb = (RatingBar) findViewById(R.id.detailRatingBar);
		// Ratings need a server token and the allowed time window; otherwise the bar returns to
		// previousRating.
		rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Only user changes are handled; resets to previousRating from code arrive with
				// fromUser false and so do not trigger another round.
				if (fromUser) {
					if (Util.isNotNullOrEmpty(ConferenceApp
							.getCurrentServerToken())) {
						// Inside the window the star value is truncated to an int before sending;
						// e.g. 3.5 stars sends 3.
						if (isAllowedTimeToRate())
							ratePaper((int) rating);
						else {
							// Outside the window the bar snaps back to the last accepted rating
							// and a toast explains why.
							ratingBar.setRating(previousRating);
							Toast.makeText(ConferenceApp.getContext(),
									R.string.rates_invalid_time,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// Without a token the bar is reset before the token dialog appears, so no
						// unsent rating stays visible.
						ratingBar.setRating(previousRating);

						TokenDialog dialog = new TokenDialog();
						dialog.show(getSupportFragmentManager(),
								DIALOG_TOKEN_MESSAGE);
					}
				}
			}
		});
	}

	// Rating is allowed from the start of the session until one hour after its end
	private boolean isAllowedTimeToRate() {
		long currentTime = System.currentTimeMillis();
		// RATE_TIMEFRAME_AFTER_END is one hour in milliseconds. With a session from 10:00 to 11:00,
		// a rating is accepted after 10:00 and before 12:00; both bounds are strict, so the exact
		// start instant and the exact end of the hour are rejected.
		return (currentTime > startTime && currentTime < endTime + ConferenceApp.RATE_TIMEFRAME_AFTER_END);

	}

	/**
	 * Shows a progress dialog, then sends the rating; DialogHandlingListener gets the dialog and a
	 * PaperDetailListener for COMMAND_RATE handles the result.
	 */
	private void ratePaper(int rating) {
		DialogFragment progressDialog = new CustomProgressDialog(
				R.string.progressdialog_rate_paper_title,
				R.string.progressdialog_rate_paper_msg, true);
		progressDialog.show(getSupportFragmentManager(),
				DIALOG_RATE_PAPER);
		// Integer.parseInt throws NumberFormatException if the id extra is not an integer string.
		int paperId = Integer.parseInt(paperIdStr);

		RemoteExecutor ratePaperExecutor = ServerRequestFactory
				.createRatePaperExecutor(
						true,
						getTaskId(),
						paperId,
						rating,
						new PaperDetailListener(ServerRequestFactory.COMMAND_RATE),
						new DialogHandlingListener(progressDialog));
		ratePaperExecutor.start(true, false);
	}

	/**
	 * Same shape as ratePaper; hasVoted and the vote icon change only when PaperDetailListener
	 * sees STATUS_SUCCESS.
	 */
	private void voteForPaper() {
		DialogFragment progressDialog = new CustomProgressDialog(
				R.string.progressdialog_vote_for_paper_title,
				R.string.progressdialog_vote_for_paper_msg, true);
		progressDialog.show(getSupportFragmentManager(),
				DIALOG_VOTE_FOR_PAPER);
		int paperId = Integer.parseInt(paperIdStr);

		RemoteExecutor voteForPaperExecutor = ServerRequestFactory
				.createVoteForPaperExecutor(
						true,
						getTaskId(),
						paperId,
						new PaperDetailListener(ServerRequestFactory.COMMAND_VOTE_FOR),
						new DialogHandlingListener(progressDialog));
		voteForPaperExecutor.start(true, false);
	}

	/**
	 * Reuses the vote dialog title with the unvote message; on success the listener clears
	 * hasVoted and restores the vote icon.
	 */
	private void unvoteForPaper() {
		DialogFragment progressDialog = new CustomProgressDialog(
				R.string.progressdialog_vote_for_paper_title,
				R.string.progressdialog_unvote_for_paper_msg, true);
		progressDialog.show(getSupportFragmentManager(),
				DIALOG_UNVOTE_FOR_PAPER);
		int paperId = Integer.parseInt(paperIdStr);

		RemoteExecutor unvoteForPaperExecutor = ServerRequestFactory
				.createUnvoteForPaperExecutor(
						true,
						getTaskId(),
						paperId,
						new PaperDetailListener(ServerRequestFactory.COMMAND_UNVOTE),
						new DialogHandlingListener(progressDialog));
		unvoteForPaperExecutor.start(true, false);
	}

	/**
	 * The task is built with the paper id and the progress dialog shown before the listener is
	 * attached and the task started.
	 */
	private void addToSchedule() {
		DBCallbackTask addTask = new DBCallbackTask(new AddScheduleItemCallback(
				Integer.parseInt(paperIdStr), false));

		DialogFragment progressDialog = new CustomProgressDialog(
				R.string.progressdialog_add_remove_schedule_title,
				R.string.progressdialog_add_to_schedule_msg, true);
		progressDialog.show(getSupportFragmentManager(),
				DIALOG_ADD_SCHEDULE);
		Activity activity = this;
		addTask.addListener(new IDBQueryListener<Boolean>() {
			@Override
			public void onQueryFinished(Boolean result) {
				// The dialog is dismissed whatever the outcome, before the toast reports it.
				progressDialog.dismiss();
				Toast.makeText(
						activity,
						(result ? R.string.toast_add_to_schedule
								: R.string.toast_add_to_schedule_failed),
						Toast.LENGTH_SHORT).show();
				// The reminder alarm is set only after the database confirms the add.
				if (result) {
					Alarm.schedulePaperAlarm(activity, adapter, paperIdStr, null);
				} else {
					((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
							.setImageResource(R.drawable.add_to_schedule_btn);
					addedToSchedule = false;
					invalidateOptionsMenu();
				}

				Log.i("PaperDetail", "Adapter closed");
			}
		});
		// The icon and flag change right away, without waiting for the task; the listener
		// dismisses the dialog, shows the result as a toast, sets the alarm on success and puts
		// the icon and flag back on failure.
		addTask.execute(adapter);

		((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
				.setImageResource(R.drawable.remove_from_schedule_btn);
		addedToSchedule = true;
		invalidateOptionsMenu();
	}

	/**
	 * The alarm is cancelled right after the task starts, without waiting for its result, and the
	 * icon and flag switch at once.
	 */
	private void removeFromSchedule() {
		DBCallbackTask removeTask = new DBCallbackTask(
				new RemoveScheduleItemCallback(Integer.parseInt(paperIdStr),
						false));
		DialogFragment progressDialog = new CustomProgressDialog(
				R.string.progressdialog_add_remove_schedule_title,
				R.string.progressdialog_remove_from_schedule_msg, true);
		progressDialog.show(getSupportFragmentManager(),
				DIALOG_REMOVE_SCHEDULE);
		Activity activity = this;
		removeTask.addListener(new IDBQueryListener<Boolean>() {
			@Override
			public void onQueryFinished(Boolean result) {
				progressDialog.dismiss();
				Toast.makeText(
						activity,
						(result ? R.string.toast_remove_from_schedule
								: R.string.toast_remove_from_schedule_failed),
						Toast.LENGTH_SHORT).show();
				// On failure the remove icon and the flag are restored, so the screen again shows
				// the paper as scheduled.
				if (!result) {
					((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
							.setImageResource(R.drawable.remove_from_schedule_btn);
					addedToSchedule = true;
					invalidateOptionsMenu();
				}
				Log.i("PaperDetail", "Adapter closed");
			}
		});
		// The icon and flag change right away; the listener reports the result and puts them
		// back on failure.
		removeTask.execute(adapter);
		Alarm.cancelPaperAlarm(this, adapter, paperIdStr, null);

		((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn))
				.setImageResource(R.drawable.add_to_schedule_btn);

		addedToSchedule = false;
		invalidateOptionsMenu();
	}

	/**
	 * Adds the paper to the reading list; no alarm is involved, unlike the schedule path.
	 */
	private void addToReadingList() {
		DBCallbackTask addTask = new DBCallbackTask(new ReadlistItemCallback(
				Integer.parseInt(paperIdStr), ReadlistItemCallback.Operation.ADD));
		DialogFragment progressDialog = new CustomProgressDialog(
				R.string.progressdialog_add_remove_readlist_title,
				R.string.progressdialog_add_to_readlist_msg, true);
		progressDialog.show(getSupportFragmentManager(),
				DIALOG_ADD_READLIST);
		Activity activity = this;
		addTask.addListener(new IDBQueryListener<Boolean>() {
			@Override
			public void onQueryFinished(Boolean result) {
				progressDialog.dismiss();
				Toast.makeText(
						activity,
						(result ? R.string.toast_add_to_readlist
								: R.string.toast_add_to_readlist_failed),
						Toast.LENGTH_SHORT).show();
				// On failure the add icon and the cleared flag come back.
				if (!result) {
					((ImageView) findViewById(R.id.detailAddRemoveReadlistBtn))
							.setImageResource(R.drawable.add_paper_btn);
					addedToReadList = false;
					invalidateOptionsMenu();
				}
			}
		});
		// The icon and flag change right away; the listener reports the result and puts them
		// back on failure.
		addTask.execute(adapter);

		((ImageView) findViewById(R.id.detailAddRemoveReadlistBtn))
				.setImageResource(R.drawable.remove_paper_btn);
		addedToReadList = true;
		invalidateOptionsMenu();
	}

	/**
	 * Mirror of addToReadingList with the REMOVE operation; a failed removal restores the remove
	 * icon and sets the flag again.
	 */
	private void removeFromReadingList() {
		DBCallbackTask removeTask = new DBCallbackTask(
				new ReadlistItemCallback(Integer.parseInt(paperIdStr),
						ReadlistItemCallback.Operation.REMOVE));
		DialogFragment progressDialog = new CustomProgressDialog(
				R.string.progressdialog_add_remove_readlist_title,
				R.string.progressdialog_remove_from_readlist_msg, true);
		progressDialog.show(getSupportFragmentManager(),
				DIALOG_REMOVE_READLIST);
		Activity activity = this;
		removeTask.addListener(new IDBQueryListener<Boolean>() {
			@Override
			public void onQueryFinished(Boolean result) {
				progressDialog.dismiss();
				Toast.makeText(
						activity,
						(result ? R.string.toast_remove_from_readlist
								: R.string.toast_remove_from_readlist_failed),
						Toast.LENGTH_SHORT).show();
				if (!result) {
					((ImageView) findViewById(R.id.detailAddRemoveReadlistBtn))
							.setImageResource(R.drawable.remove_paper_btn);
					addedToReadList = true;
					invalidateOptionsMenu();
				}
			}
		});
		// The icon and flag change right away; the listener reports the result and puts them
		// back on failure.
		removeTask.execute(adapter);

		((ImageView) findViewById(R.id.detailAddRemoveReadlistBtn))
				.setImageResource(R.drawable.add_paper_btn);

		addedToReadList = false;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// Items start in the state set by the menu resource; onPrepareOptionsMenu adjusts them.
		inflater.inflate(R.menu.paper_detail_menu, menu);
		return true;
	}

	/**
	 * Runs after each invalidateOptionsMenu. For each list the add and remove items are shown
	 * exclusively, and the vote item follows the vote button's visibility rule but is disabled
	 * once voted.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.addToSchedule).setVisible(!addedToSchedule);
		menu.findItem(R.id.removeFromSchedule).setVisible(addedToSchedule);
		menu.findItem(R.id.addToReadingList).setVisible(!addedToReadList);
		menu.findItem(R.id.removeFromReadingList).setVisible(addedToReadList);

		menu.findItem(R.id.voteForPaper).setVisible(
				isVotablePaperType
						&& getResources().getBoolean(R.bool.config_vote_active));
		// Disabled rather than hidden once voted, so unvoting is only possible from the on-screen
		// button.
		menu.findItem(R.id.voteForPaper).setEnabled(!hasVoted);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_home) {
			// Return to the home screen, clearing the activities above it
			startActivity(new Intent(this, HomeActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));

		} else if (item.getItemId() == R.id.addToSchedule) {
			addToSchedule();

		} else if (item.getItemId() == R.id.removeFromSchedule) {
			removeFromSchedule();

		} else if (item.getItemId() == R.id.addToReadingList) {
			addToReadingList();

		} else if (item.getItemId() == R.id.removeFromReadingList) {
			removeFromReadingList();

		} else if (item.getItemId() == R.id.voteForPaper) {
			// The vote button's path: the token dialog without a token, and the vote limit.
			findViewById(R.id.detailVoteBtn).performClick();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Returns the bar to the last accepted rating after a rejected or failed remote rating.
	 */
	private void resetRatingBar() {
		RatingBar rb = (RatingBar) findViewById(R.id.detailRatingBar);
		rb.setRating(previousRating);
	}

	/**
	 * Reports the outcome of a remote vote, unvote or rating. Only STATUS_SUCCESS counts as success;
	 * the command codes must match those passed in voteForPaper, ratePaper and unvoteForPaper.
	 */
	class PaperDetailListener implements RemoteExecutorListener {

		/**
		 * Command this listener reports for, set per request; it selects which state onSuccess
		 * updates.
		 */
		private int executorCommand = -1;

		public PaperDetailListener(int executorCommand) {
			this.executorCommand = executorCommand;
		}

		@Override
		public void onSuccess(int taskId, int statusCode, String response) {

			// Non-success status codes also arrive here: for votes they leave the state unchanged,
			// for ratings they reset the bar.
			switch (executorCommand) {
			case ServerRequestFactory.COMMAND_VOTE_FOR:

				if (statusCode == ServerRequestFactory.STATUS_SUCCESS) {
					hasVoted = true;
					((ImageView) findViewById(R.id.detailVoteBtn))
							.setImageResource(R.drawable.unvote_btn);
				}

				break;
			case ServerRequestFactory.COMMAND_UNVOTE:

				if (statusCode == ServerRequestFactory.STATUS_SUCCESS) {
					hasVoted = false;
					((ImageView) findViewById(R.id.detailVoteBtn))
							.setImageResource(R.drawable.vote_btn);
				}

				break;
			case ServerRequestFactory.COMMAND_RATE:

				if (statusCode == ServerRequestFactory.STATUS_SUCCESS) {
					// Takes the accepted value from the bar itself, which already shows what the
					// user picked.
					previousRating = ((RatingBar) findViewById(R.id.detailRatingBar))
							.getRating();
				} else {
					resetRatingBar();
				}

				break;
			}
		}

		@Override
		public void onError(int taskId, int statusCode, String error) {
			// Only ratings are undone on error, since vote state changes only on a successful
			// response.
			switch (executorCommand) {
			case ServerRequestFactory.COMMAND_RATE:
				resetRatingBar();
				break;
			}
		}
	}

}
