/*
 * Shows a schedule cursor as list rows grouped by session. Each row picks one of four layouts by
 * comparing its session id with the ids of the rows before and after it. getViewType finds the
 * type by stepping the shared cursor back and forth, then restores the cursor and caches the type
 * in viewTypes, which getItemViewType and bindView read. newView inflates the chosen layout and
 * attaches click listeners. fillSessionHeader fills the header on rows that have one, and fillView
 * fills the paper part. Tapping a header adds or removes its session id in closedSessions and
 * refreshes the list, so fillView hides or shows that session's papers.
 */
package com.valtavia.conference.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.util.date.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ScheduleCursorAdapter extends SimpleCursorAdapter {

	private final static SimpleDateFormat DF = new SimpleDateFormat("hh:mm aaa");
	/**
	 * TOP rows start a session group and carry its header. BOTTOM rows end a group. BOTH rows are
	 * a session with a single row, with both header and bottom part. ITEM is a row in the middle
	 * of a group.
	 */
	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_ITEM_WITH_SESSION_TOP = 1;
	private static final int VIEW_TYPE_ITEM_WITH_SESSION_BOTTOM = 2;
	private static final int VIEW_TYPE_ITEM_WITH_SESSION_BOTH = 3;
	private static final int NO_INDEX = -1;

	private final int scheduleListItem = R.layout.schedule_list_item_single;
	private final int scheduleListItemTop = R.layout.schedule_list_item_top;
	private final int scheduleListItemBottom = R.layout.schedule_list_item_bottom;
	private final int scheduleListItemAll = R.layout.schedule_list_item_all;

	private Context cxt;
	/**
	 * Caches view types by cursor position. getViewType fills it.
	 */
	private SparseIntArray viewTypes;
	/**
	 * Holds the session ids, as Integer, whose papers are hidden. Header taps add and remove
	 * entries.
	 */
	private ArrayList<Integer> closedSessions;
	/**
	 * One listener is shared by every alarm icon. If it is null, the icons get no listener.
	 */
	private final View.OnClickListener iconListener;
	private final int colPaperId, colPaperTitle, colPaperLocation, colPaperFirstAuthor, colPaperTimeFrame, colPaperAlarm, colPaperHost, colSessionId,
			colSessionTitle, colSessionStartTime, colSessionEndTime, colSessionAlarm;

	public ScheduleCursorAdapter(final Context context, final Cursor c, final View.OnClickListener iconListener, final String colNamePaperId,
			final String colNamePaperTitle, final String colNamePaperLocation, final String colNamePaperFirstAuthor, final String colNamePaperTimeFrame,
			final String colNamePaperAlarm, final String colNamePaperHost, final String colNameSessionId, final String colNameSessionTitle,
			final String colNameSessionStartTime, final String colNameSessionEndTime, final String colNameSessionAlarm) {
		super(context, R.layout.schedule_list_item_single, c, new String[] {}, new int[] {});
		this.cxt = context;
		this.viewTypes = new SparseIntArray(c.getCount());
		this.closedSessions = new ArrayList<Integer>(10);
		this.iconListener = iconListener;

		// Each name is resolved to a column index once. A null name equals NO_INDEX, and so does a
		// name the cursor lacks, since getColumnIndex returns -1; either one turns that part off.
		// Session id, paper id, session title and the session times are read without this check,
		// so those columns must exist.
		this.colPaperId = colNamePaperId != null ? c.getColumnIndex(colNamePaperId) : NO_INDEX;
		this.colPaperTitle = colNamePaperTitle != null ? c.getColumnIndex(colNamePaperTitle) : NO_INDEX;
		this.colPaperLocation = colNamePaperLocation != null ? c.getColumnIndex(colNamePaperLocation) : NO_INDEX;
		this.colPaperFirstAuthor = colNamePaperFirstAuthor != null ? c.getColumnIndex(colNamePaperFirstAuthor) : NO_INDEX;
		this.colPaperTimeFrame = colNamePaperTimeFrame != null ? c.getColumnIndex(colNamePaperTimeFrame) : NO_INDEX;
		this.colPaperAlarm = colNamePaperAlarm != null ? c.getColumnIndex(colNamePaperAlarm) : NO_INDEX;
		this.colPaperHost = colNamePaperHost != null ? c.getColumnIndex(colNamePaperHost) : NO_INDEX;
		this.colSessionId = colNameSessionId != null ? c.getColumnIndex(colNameSessionId) : NO_INDEX;
		this.colSessionTitle = colNameSessionTitle != null ? c.getColumnIndex(colNameSessionTitle) : NO_INDEX;
		this.colSessionStartTime = colNameSessionStartTime != null ? c.getColumnIndex(colNameSessionStartTime) : NO_INDEX;
		this.colSessionEndTime = colNameSessionEndTime != null ? c.getColumnIndex(colNameSessionEndTime) : NO_INDEX;
		this.colSessionAlarm = colNameSessionAlarm != null ? c.getColumnIndex(colNameSessionAlarm) : NO_INDEX;
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View v;

		// The layout must match the type that getItemViewType reported for this position, because
		// the list reuses views only among rows of the same type.
		final int viewType = this.getViewType(cursor);
		if (viewType == VIEW_TYPE_ITEM) {
			v = inflater.inflate(this.scheduleListItem, parent, false);
		} else if (viewType == VIEW_TYPE_ITEM_WITH_SESSION_BOTTOM) {
			v = inflater.inflate(this.scheduleListItemBottom, parent, false);
			// The empty listener makes the bottom part clickable. Taps on it are consumed there
			// and do not reach the list row.
			v.findViewById(R.id.scheduleListItemBottom).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// Nothing.
				}
			});
		} else {
			if (viewType == VIEW_TYPE_ITEM_WITH_SESSION_TOP) {
				v = inflater.inflate(this.scheduleListItemTop, parent, false);
			} else {
				v = inflater.inflate(this.scheduleListItemAll, parent, false);
				v.findViewById(R.id.scheduleListItemBottom).setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						// Nothing.
					}
				});
			}

			// The header's tag is the session id set in fillSessionHeader. getTag returns Object,
			// so remove(Object) is called and drops the id value rather than an index.
			// notifyDataSetChanged rebinds the visible rows, which hides or shows that session's
			// papers and flips the arrow icon.
			v.findViewById(R.id.scheduleListItemHeader).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					if (ScheduleCursorAdapter.this.closedSessions.contains(v.getTag())) {
						ScheduleCursorAdapter.this.closedSessions.remove(v.getTag());
					} else {
						ScheduleCursorAdapter.this.closedSessions.add((Integer) v.getTag());
					}
					ScheduleCursorAdapter.this.notifyDataSetChanged();
				}
			});

			// The session alarm icon gets the listener only when both the alarm column and the
			// listener exist.
			if (this.colSessionAlarm != NO_INDEX && this.iconListener != null) {
				v.findViewById(R.id.listItemSessionRightIcon).setOnClickListener(this.iconListener);
			}
			this.fillSessionHeader(v, cursor);
		}

		if (this.colPaperAlarm != NO_INDEX && this.iconListener != null) {
			v.findViewById(R.id.listItemIcon).setOnClickListener(this.iconListener);
		}
		this.fillView(v, cursor);

		return v;
	}

	@Override
	public void bindView(final View v, final Context context, final Cursor cursor) {
		final int position = cursor.getPosition();
		final int viewType;
		// Uses a cached type if one exists. Otherwise the type is computed from the cursor, which
		// also caches it.
		if (this.viewTypes.indexOfKey(position) > 0) {
			viewType = this.viewTypes.get(position);
		} else {
			viewType = this.getViewType(cursor);
		}

		// Only the TOP and BOTH layouts contain a header, so other rows skip it.
		if (viewType == VIEW_TYPE_ITEM_WITH_SESSION_TOP || viewType == VIEW_TYPE_ITEM_WITH_SESSION_BOTH) {
			this.fillSessionHeader(v, cursor);
		}
		this.fillView(v, cursor);
	}

	/**
	 * Fill the given view with session header data.
	 */
	protected void fillSessionHeader(final View v, final Cursor c) {
		((TextView) v.findViewById(R.id.listItemSessionTime)).setText(DateUtils.getHourString(c.getLong(this.colSessionStartTime), c
				.getLong(this.colSessionEndTime)));
		((TextView) v.findViewById(R.id.listItemSessionTitle)).setText(c.getString(this.colSessionTitle));

		final int sessionId = c.getInt(this.colSessionId);
		// The header's click listener in newView reads this tag to toggle the session.
		v.findViewById(R.id.scheduleListItemHeader).setTag(sessionId);

		// A paper id of 0 marks a row without a paper. Such a row shows no open/closed arrow,
		// fillView hides its paper part, and its header leaves taps and long presses to the list.
		v.findViewById(R.id.scheduleListItemHeader).setClickable(c.getInt(this.colPaperId) != 0);
		if (c.getInt(this.colPaperId) == 0) {
			((ImageView) v.findViewById(R.id.listItemSessionLeftIcon)).setImageDrawable(null);
		} else {
			if (this.closedSessions.contains(c.getInt(this.colSessionId))) {
				((ImageView) v.findViewById(R.id.listItemSessionLeftIcon)).setImageResource(R.drawable.list_closed);
			} else {
				((ImageView) v.findViewById(R.id.listItemSessionLeftIcon)).setImageResource(R.drawable.list_open);
			}
		}

		if (this.colSessionAlarm != NO_INDEX) {
			if (c.getInt(this.colSessionAlarm) == 0) {
				((ImageView) v.findViewById(R.id.listItemSessionRightIcon)).setImageResource(R.drawable.alarm_off);
			} else {
				((ImageView) v.findViewById(R.id.listItemSessionRightIcon)).setImageResource(R.drawable.alarm_on);
			}
			// The icon's tag is the row's cursor position, a value that iconListener can read from
			// the tapped view.
			v.findViewById(R.id.listItemSessionRightIcon).setTag(c.getPosition());
		} else {
			v.findViewById(R.id.listItemSessionRightIcon).setVisibility(View.GONE);
		}
	}

	/**
	 * Fill the given view with data referenced by the given cursor.
	 */
	protected void fillView(final View v, final Cursor c) {
		// The paper part is shown only when its session is open and the row has a paper, meaning
		// paper id is not 0. Otherwise the whole scheduleListItem view is hidden, so a closed
		// session shrinks to its header.
		if (!this.closedSessions.contains(c.getInt(this.colSessionId)) && c.getInt(this.colPaperId) != 0) {
			if (this.colPaperTitle != NO_INDEX) {
				((TextView) v.findViewById(R.id.listItemTitle)).setText(c.getString(this.colPaperTitle));
			}
			if (this.colPaperLocation != NO_INDEX) {
				((TextView) v.findViewById(R.id.listItemDetailLeft)).setText(c.getString(this.colPaperLocation));
			}
			if (this.colPaperFirstAuthor != NO_INDEX) {
				((TextView) v.findViewById(R.id.listItemDetailRight)).setText(c.getString(this.colPaperFirstAuthor));
			}

			if (this.colPaperAlarm != NO_INDEX) {
				if (c.getInt(this.colPaperAlarm) == 0) {
					((ImageView) v.findViewById(R.id.listItemIcon)).setImageResource(R.drawable.alarm_off);
				} else {
					((ImageView) v.findViewById(R.id.listItemIcon)).setImageResource(R.drawable.alarm_on);
				}
				v.findViewById(R.id.listItemIcon).setTag(c.getPosition());
			} else {
				v.findViewById(R.id.listItemIcon).setVisibility(View.GONE);
			}

			// Show the host color bar if available
			if (this.colPaperHost != NO_INDEX && ConferenceApp.isHostTagAvailable()) {
				// The host is looked up by the string in the host column. A lookup that returns
				// null hides the color bar.
				final ConferenceApp.Host host = ConferenceApp.getHostById(c.getString(this.colPaperHost));
				if (host != null) {
					final View bar = v.findViewById(R.id.listItemColorBar);
					bar.setBackgroundColor(host.color);
					bar.setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.listItemColorBar).setVisibility(View.GONE);
				}
			} else {
				v.findViewById(R.id.listItemColorBar).setVisibility(View.GONE);
			}

			v.findViewById(R.id.scheduleListItem).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.scheduleListItem).setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the view type for the cursor's current row from the session ids of its neighbours.
	 * Example with ids 5, 5, 5, 7: position 0 matches the next row, so TOP. Position 1 matches
	 * both neighbours, so ITEM. Position 2 matches only the previous row, so BOTTOM. Position 3
	 * has no next row and differs from the previous one, so BOTH.
	 */
	private int getViewType(final Cursor cursor) {
		final int currentPosition = cursor.getPosition();
		boolean sameAsPrevious = false;
		boolean sameAsNext = false;
		final int viewType;
		final int sessionId = cursor.getInt(this.colSessionId);

		if (currentPosition == 0) {
			// Position 0 has no previous row, so only the next row is compared. A first row that
			// has no next row, or whose next row is in another session, gets BOTH.
			sameAsNext = cursor.moveToNext() && sessionId == cursor.getInt(this.colSessionId);
			if (!sameAsNext) {
				viewType = VIEW_TYPE_ITEM_WITH_SESSION_BOTH;
			} else {
				viewType = VIEW_TYPE_ITEM_WITH_SESSION_TOP;
			}
		} else {
			final boolean nextAvailable = cursor.moveToNext();
			// When moveToNext fails, the cursor sits past the end. moveToPrevious returns it to
			// the current row before the step back below.
			if (!nextAvailable) {
				cursor.moveToPrevious();
			}
			sameAsNext = nextAvailable && sessionId == cursor.getInt(this.colSessionId);

			// Step back to the item before the current one
			if (nextAvailable) {
				// After a successful moveToNext the cursor is one past the current row, so
				// stepping back 2 lands on the previous row. Otherwise it is on the current row,
				// and one step back is enough.
				cursor.moveToPosition(cursor.getPosition() - 2);
			} else {
				cursor.moveToPrevious();
			}
			sameAsPrevious = sessionId == cursor.getInt(this.colSessionId);

			if (sameAsNext) {
				if (!sameAsPrevious) {
					viewType = VIEW_TYPE_ITEM_WITH_SESSION_TOP;
				} else {
					viewType = VIEW_TYPE_ITEM;
				}
			} else if (!sameAsPrevious) {
				viewType = VIEW_TYPE_ITEM_WITH_SESSION_BOTH;
			} else {
				viewType = VIEW_TYPE_ITEM_WITH_SESSION_BOTTOM;
			}
		}
		// Puts the cursor back on the current row, because newView and bindView read it after this
		// call.
		cursor.moveToPosition(currentPosition);
		this.viewTypes.put(currentPosition, viewType);
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the four type constants 0 to 3, since the list keeps recycled views
		// separately by type.
		return 4;
	}

	@Override
	public int getItemViewType(final int position) {
		final int viewType;
		if (this.viewTypes.indexOfKey(position) > 0) {
			viewType = this.viewTypes.get(position);
		} else {
			final Cursor cursor = this.getCursor();
			// Moves the adapter's shared cursor to this position and leaves it there.
			cursor.moveToPosition(position);

			viewType = this.getViewType(cursor);
		}
		return viewType;
	}
}
