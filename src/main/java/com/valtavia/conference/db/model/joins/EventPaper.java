package com.valtavia.conference.db.model.joins;

import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.AbstractModel;

public class EventPaper extends AbstractModel {
	/**
	 * A LEFT JOIN keeps papers whose event_id matches no event. The event columns are then NULL.
	 */
	public static final String TABLE = com.valtavia.conference.db.model.Paper.TABLE + " LEFT JOIN " + "event"
			+ " ON " + "event" + "." + "_id" + " = " + com.valtavia.conference.db.model.Paper.TABLE + "."
			+ com.valtavia.conference.db.model.Paper.EVENT_ID;

	/**
	 * Alias for the event's title, kept apart from the paper's own title.
	 */
	public static final String SESSION_TITLE = "session_title";

	/*
	 * FUNCTIONALITY
	 */

	public static DBQueryTask createGetPaperDetailsTask(String paperId) {
		// Columns found in both tables are qualified and aliased so the cursor shows plain names.
		// Location comes from the event, and the event title becomes session_title so it does not
		// clash with the paper title. Winner, nominee, voted_for and rated are left unqualified,
		// so they resolve only while no joined table has a column with the same name.
		return new DBQueryTask(true, TABLE, new String[] {
				/* extras */
				"event" + "." + "location" + " AS " + "location",
				"event" + "." + "title" + " AS " + SESSION_TITLE,
				"event" + "." + "hashtag" + " AS " + "hashtag",
				/* session */
				com.valtavia.conference.db.model.Paper.TABLE + "."
						+ com.valtavia.conference.db.model.Paper.START_TIME + " AS "
						+ com.valtavia.conference.db.model.Paper.START_TIME,
				com.valtavia.conference.db.model.Paper.TABLE + "."
						+ com.valtavia.conference.db.model.Paper.END_TIME + " AS "
						+ com.valtavia.conference.db.model.Paper.END_TIME,
				/* paper */
				com.valtavia.conference.db.model.Paper.TABLE + "."
						+ com.valtavia.conference.db.model.Paper._ID + " AS "
						+ com.valtavia.conference.db.model.Paper._ID,
				com.valtavia.conference.db.model.Paper.TABLE + "."
						+ com.valtavia.conference.db.model.Paper.TITLE + " AS "
						+ com.valtavia.conference.db.model.Paper.TITLE,
				com.valtavia.conference.db.model.Paper.TABLE + "."
						+ com.valtavia.conference.db.model.Paper.TYPE + " AS "
						+ com.valtavia.conference.db.model.Paper.TYPE,
				com.valtavia.conference.db.model.Paper.TABLE + "."
						+ com.valtavia.conference.db.model.Paper.ABSTRACT + " AS "
						+ com.valtavia.conference.db.model.Paper.ABSTRACT,
				com.valtavia.conference.db.model.Paper.TABLE + "."
						+ com.valtavia.conference.db.model.Paper.HOST + " AS "
						+ com.valtavia.conference.db.model.Paper.HOST,
				com.valtavia.conference.db.model.Paper.WINNER, com.valtavia.conference.db.model.Paper.NOMINEE,
				com.valtavia.conference.db.model.Paper.TABLE + "."
						+ com.valtavia.conference.db.model.Paper.IN_READLIST + " AS "
						+ com.valtavia.conference.db.model.Paper.IN_READLIST,
				com.valtavia.conference.db.model.Paper.TABLE + "."
						+ com.valtavia.conference.db.model.Paper.IN_SCHEDULE + " AS "
						+ com.valtavia.conference.db.model.Paper.IN_SCHEDULE,
				com.valtavia.conference.db.model.Paper.VOTED_FOR,
				com.valtavia.conference.db.model.Paper.RATED }, com.valtavia.conference.db.model.Paper.TABLE
				+ "." + com.valtavia.conference.db.model.Paper._ID + " =  ? ", new String[] { paperId }, null,
				null, null, null);
	}
}
