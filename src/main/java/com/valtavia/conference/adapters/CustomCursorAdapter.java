package com.valtavia.conference.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valtavia.conference.R;
import com.valtavia.conference.util.Util;
import com.valtavia.conference.util.date.DateUtils;

/**
 * Shows one title per row, with an optional header (divider) above each row that starts a new
 * group, according to DIVIDER. In LETTER mode it also supplies fast-scroll sections through
 * AlphabetIndexer.
 */
public class CustomCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {

	public enum DIVIDER {
		LETTER, TIME, SESSION, TIME_AND_DAYS
	}

	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_ITEM_WITH_DIVIDER = 1;
	private AlphabetIndexer indexer;

	protected final Context context;
	protected final DIVIDER divider;
	protected int itemLayout = R.layout.one_row_list_item;
	protected int dividerLayout = R.layout.one_row_list_item_w_divider;
	protected SparseArray<String> dividers;
	protected final int colTitle;
	protected final int dividerCol;
	protected boolean hasDivider = false;
	protected static final int NO_INDEX = -1;

	public CustomCursorAdapter(final Context context, final Cursor c, final DIVIDER divider,
			final String colNameDivider, final String colNameTitle) {
		// The from/to arrays are empty because fillView and fillDivider do all binding.
		super(context, R.layout.one_row_list_item, c, new String[] {}, new int[] {});

		this.context = context;
		this.divider = divider;
		// A missing column makes getColumnIndex return -1, which equals NO_INDEX, so it is treated
		// as absent.
		this.colTitle = colNameTitle != null ? c.getColumnIndex(colNameTitle) : NO_INDEX;
		// Dividers need both a mode and a column. Without them there is a single view type.
		this.hasDivider = divider != null && colNameDivider != null;

		if (this.hasDivider) {
			this.dividerCol = c.getColumnIndex(colNameDivider);
			// This holds divider text keyed by cursor position. hasDivider fills it and
			// fillDivider reads it back.
			this.dividers = new SparseArray<String>(c.getCount());
			if (divider == DIVIDER.LETTER) {
				// The leading space in the alphabet gives a first section for titles that sort
				// before 'A'.
				this.indexer = new AlphabetIndexer(c, this.dividerCol, " ABCDEFGHIJKLMNOPQRSTUVWXYZ") {
					@Override
					protected int compare(final String word, final String letter) {
						// If the base comparison throws, the word counts as sorting before the
						// letter instead of failing.
						int res = -1;
						try {
							res = super.compare(word, letter);
						} catch (final Exception e) {
						}
						return res;
					}
				};
			}
		} else {
			this.dividerCol = NO_INDEX;
		}
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View v;
		// This must be the same test getItemViewType uses, so recycled views always have the
		// matching layout.
		final boolean hasDivider = this.hasDivider(cursor);
		if (!hasDivider) {
			v = inflater.inflate(this.itemLayout, parent, false);
		} else {
			v = inflater.inflate(this.dividerLayout, parent, false);
			// A click listener that does nothing makes the divider consume taps, so tapping it
			// does not act on the row.
			v.findViewById(R.id.listItemDivider).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// Nothing.
				}
			});
			this.fillDivider(v, cursor);
		}

		this.fillView(v, cursor);

		return v;
	}

	/**
	 * Determines if this list item should have a divider. If true, the item layout will be different. If false, the
	 * item layout will not have a divider
	 * 
	 * @param cursor
	 *            cursor positioned at the item to test.
	 * @return true if the current position should have a divider.
	 */
	private boolean hasDivider(final Cursor cursor) {
		// This has a side effect: a positive result also records the divider text for this
		// position.
		boolean result = false;
		if (this.hasDivider) {
			switch (this.divider) {
			case LETTER:
				result = this.hasLetterDivider(cursor);
				break;
			case TIME:
				result = this.hasTimeDivider(cursor, false);
				break;
			case SESSION:
				result = this.hasSessionDivider(cursor);
				break;
			case TIME_AND_DAYS:
				result = this.hasTimeDivider(cursor, true);
				break;
			}
		}
		return result;
	}

	/**
	 * Determines if the item at the current position should have a divider.
	 * 
	 * @param cursor
	 *            cursor to test against. The cursor's position will not be changed by this call.
	 * @return true if the current position should have a divider.
	 */
	protected boolean hasLetterDivider(final Cursor cursor) {
		// The first character of the divider column, upper-cased, is compared with the previous
		// row's. For example, "apple" followed by "Banana" gives 'A' then 'B', so "B" is recorded.
		// Position 0, or a previous empty or missing title, always gets a divider. A non-letter first
		// character never does. colTitle must be set as well, even though only dividerCol is read.
		boolean result = true;
		// Special divider: should be before an item of a different first letter
		if (this.colTitle != NO_INDEX && this.dividerCol != NO_INDEX) {
			final String title = cursor.getString(this.dividerCol);
			if (Util.isNotNullOrEmpty(title)) {
				final Character firstLetter = title.toUpperCase().charAt(0);
				if (Character.isLetter(firstLetter)) {
					if (cursor.getPosition() == 0) {
						this.dividers.put(cursor.getPosition(), String.valueOf(firstLetter));
					} else {
						// The cursor steps back one row and forward again, so the caller's
						// position is unchanged.
						cursor.moveToPrevious();
						final String titlePrev = cursor.getString(this.dividerCol);
						cursor.moveToNext();
						if (Util.isNullOrEmpty(titlePrev)) {
							this.dividers.put(cursor.getPosition(), String.valueOf(firstLetter));
						} else {
							final Character firstLetterPrev = titlePrev.toUpperCase().charAt(0);
							if (firstLetter.compareTo(firstLetterPrev) != 0) {
								this.dividers.put(cursor.getPosition(), String.valueOf(firstLetter));
							} else {
								result = false;
							}
						}
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Determines if the item at the current position should have a divider. Time divider uses the start_time and
	 * end_time of each item. If an item has the same start and end time as the previous item, it is deemed not to have
	 * a divider.
	 * 
	 * @param cursor
	 *            cursor to test against. The cursor's position will not be changed by this call.
	 * @return true if the current position should have a divider.
	 */
	protected boolean hasTimeDivider(final Cursor cursor, final boolean showDayInfo) {
		// This reads the columns named start_time and end_time directly, whatever divider column
		// was given. It needs colTitle to be set.
		boolean result = true;
		if (this.colTitle == NO_INDEX) {
			result = false;
		} else {
			final Long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
			final Long endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
			if (cursor.getPosition() == 0) {
				this.dividers.put(cursor.getPosition(), DateUtils.getHourString(startTime, endTime, showDayInfo, true));
			} else {
				// Compare the current item against the previous one. If it has the same start and end time, return
				// false
				cursor.moveToPrevious();
				final Long startTimePrev = cursor.getLong(cursor.getColumnIndex("start_time"));
				final Long endTimePrev = cursor.getLong(cursor.getColumnIndex("end_time"));
				cursor.moveToNext();
				// equals compares the boxed Long values. == would compare object identity.
				final boolean diffThanPrev = !(startTime.equals(startTimePrev) && endTime.equals(endTimePrev));
				if (diffThanPrev) {
					this.dividers.put(cursor.getPosition(), DateUtils.getHourString(startTime, endTime, showDayInfo, true));
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Determines if the item at the current position should have a session divider. Always false here.
	 * 
	 * @param c
	 *            cursor to test against.
	 * @return false
	 */
	protected boolean hasSessionDivider(final Cursor c) {
		return false;
	}

	@Override
	public void bindView(final View v, final Context context, final Cursor cursor) {
		// fillDivider writes text only for positions with a recorded divider. Other rows are left
		// untouched.
		if (this.hasDivider) {
			this.fillDivider(v, cursor);
		}
		this.fillView(v, cursor);
	}

	/**
	 * Fill the given view with divider data.
	 */
	protected void fillDivider(final View v, final Cursor c) {
		final String dividerText = this.dividers.get(c.getPosition());
		if (dividerText != null) {
			((TextView) v.findViewById(R.id.listItemDivider)).setText(dividerText);
		}
	}

	/**
	 * Fill the given view with data referenced by the given cursor.
	 */
	protected void fillView(final View v, final Cursor c) {
		if (this.colTitle != NO_INDEX) {
			((TextView) v.findViewById(R.id.listItemTitle)).setText(c.getString(this.colTitle));
		}
	}

	@Override
	public int getViewTypeCount() {
		// This must cover every value getItemViewType can return.
		return this.hasDivider ? 2 : 1;
	}

	@Override
	public int getItemViewType(final int position) {
		if (this.hasDivider) {
			final Cursor cursor = this.getCursor();
			// This moves the adapter's own cursor. Recomputing also refreshes the dividers entry
			// for the position.
			cursor.moveToPosition(position);
			if (this.hasDivider(cursor)) {
				return VIEW_TYPE_ITEM_WITH_DIVIDER;
			}
		}
		return VIEW_TYPE_ITEM;
	}

	public Object[] getSections() {
		// Without a LETTER indexer there are no sections, and every lookup gives 0.
		return this.indexer == null ? new Object[0] : this.indexer.getSections();
	}

	public int getPositionForSection(final int section) {
		// A list's fast scroller may still ask a replaced adapter once, after its cursor closed.
		return this.indexer == null || !this.mDataValid ? 0 : this.indexer.getPositionForSection(section);
	}

	public int getSectionForPosition(final int position) {
		return this.indexer == null || !this.mDataValid ? 0 : this.indexer.getSectionForPosition(position);
	}
}
