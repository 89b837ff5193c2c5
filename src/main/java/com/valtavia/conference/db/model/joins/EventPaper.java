/*
 * Builds one detail query for a single paper id by joining the paper to its event through the
 * paper's event_id. It returns the paper's own columns together with the event's location, title
 * and hashtag. Because the join is a LEFT JOIN, a paper whose event_id matches no event still
 * comes back, with null event columns.
 */
package com.valtavia.conference.db.model.joins;

import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.AbstractModel;
import com.valtavia.conference.db.model.Paper;

public class EventPaper extends AbstractModel {
	public static final String TABLE = Paper.TABLE + " LEFT JOIN " + "event"
			+ " ON " + "event" + "." + "_id" + " = " + Paper.TABLE + "."
			+ Paper.EVENT_ID;

	/**
	 * Alias for event.title, so it doesn't clash with the paper's title column in the same row.
	 */
	public static final String SESSION_TITLE = "session_title";

	/*
	 * FUNCTIONALITY
	 */

	public static DBQueryTask createGetPaperDetailsTask(String paperId) {
		// Columns that both tables share are qualified as paper. or event. and then re-aliased to
		// plain names, so the cursor shows each name once. Location here comes from the event, not
		// from the paper's own location column.
		return new DBQueryTask(true, TABLE, new String[] {
				/* extras */
				"event" + "." + "location" + " AS " + "location",
				"event" + "." + "title" + " AS " + SESSION_TITLE,
				"event" + "." + "hashtag" + " AS " + "hashtag",
				/* session */
				Paper.TABLE + "."
						+ Paper.START_TIME + " AS "
						+ Paper.START_TIME,
				Paper.TABLE + "."
						+ Paper.END_TIME + " AS "
						+ Paper.END_TIME,
				/* paper */
				Paper.TABLE + "."
						+ Paper._ID + " AS "
						+ Paper._ID,
				Paper.TABLE + "."
						+ Paper.TITLE + " AS "
						+ Paper.TITLE,
				Paper.TABLE + "."
						+ Paper.TYPE + " AS "
						+ Paper.TYPE,
				Paper.TABLE + "."
						+ Paper.ABSTRACT + " AS "
						+ Paper.ABSTRACT,
				Paper.TABLE + "."
						+ Paper.HOST + " AS "
						+ Paper.HOST,
				Paper.WINNER, Paper.NOMINEE,
				Paper.TABLE + "."
						+ Paper.IN_READLIST + " AS "
						+ Paper.IN_READLIST,
				Paper.TABLE + "."
						+ Paper.IN_SCHEDULE + " AS "
						+ Paper.IN_SCHEDULE,
				Paper.VOTED_FOR,
				Paper.RATED }, Paper.TABLE
				+ "." + Paper._ID + " =  ? ", new String[] { paperId }, null,
				null, null, null);
	}
}
