package com.valtavia.conference.db.model;

import com.valtavia.conference.db.DBQueryTask;

/**
 * @see AbstractModel
 */
public class Paper extends AbstractModel {
	/**
	 * Every query in this class reads or writes this table, and the join classes build their FROM
	 * clauses on it too.
	 */
	public static final String TABLE = "paper";

	/*
	 * public columns
	 */
	public static final String TITLE = "title";
	public static final String LOCATION = "location";
	public static final String AUTHORS_NAMES = "authors_names";
	public static final String TYPE = "type";
	public static final String ABSTRACT = "abstract";
	public static final String EVENT_ID = "event_id";
	public static final String EVENT_TITLE = "event_title";
	public static final String NUMBER_IN_SESSION = "number_in_session";
	public static final String HOST = "host";
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";

	/*
	 * user columns
	 */
	public static final String WINNER = "winner";
	/**
	 * Winner, nominee and read-list are matched against 1 in the queries below, and votes are
	 * written as 1 or 0. Rated holds a number, and 0 means not rated.
	 */
	public static final String NOMINEE = "nominee";
	public static final String IN_READLIST = "in_readlist";
	public static final String IN_SCHEDULE = "in_schedule";
	public static final String VOTED_FOR = "voted_for";
	public static final String RATED = "rated";

	/*
	 * read list Queries
	 */

	/**
	 * Clears all rates and votes
	 */
	public static String getClearAllRatesAndVotesQuery() {
		// WHERE 1 = 1 matches every row, so all ratings and votes are reset at once. This returns
		// plain SQL, not a task.
		return " UPDATE " + TABLE + " SET " + RATED + " = 0, " + VOTED_FOR + " = 0" + " WHERE 1 = 1";
	}

	/**
	 * Updates the rated column of the paper to the given rate
	 * 
	 * @param hasRated
	 *            If true, the rate will be set, if false 0 will be set as
	 *            rating
	 * @param paperId
	 * @param rate
	 * @return DBQueryTask exec the updating query
	 */
	public static DBQueryTask createUpdatePaperRatedTask(boolean hasRated, int paperId, int rate) {
		// When hasRated is false, the given rate is ignored. For example, (false, 7, 4) stores
		// rated = 0 for paper 7, which the rated > 0 filter in PaperToken then leaves out.
		return new DBQueryTask(" UPDATE " + TABLE + " SET " + RATED + " =  ? " + " WHERE " + _ID + " =  ? ",
				new Object[] { hasRated ? rate : 0, paperId });
	}

	/**
	 * Updates the voted_for column of the paper to the given hasVoted
	 * 
	 * @param hasVoted
	 * @param paperId
	 * @return DBQueryTask exec the updating query
	 */
	public static DBQueryTask createUpdatePaperVotedForTask(boolean hasVoted, int paperId) {
		// The vote is stored as 1 or 0, which matches the voted_for = 1 filter in PaperToken.
		return new DBQueryTask(" UPDATE " + TABLE + " SET " + VOTED_FOR + " =  ? " + " WHERE " + _ID + " =  ? ", new Object[] {
				hasVoted ? 1 : 0, paperId });
	}

	/**
	 * Gets the paper details according to given paperId
	 * 
	 * @param paperId
	 * @return DBQueryTask query for getting the paper details
	 */
	public static DBQueryTask createGetPaperDetailsById(String paperId) {
		return new DBQueryTask(true, TABLE, null, _ID + " =  ? ", new String[] { paperId }, null, null, null, null); // distinct_true
	}

	/**
	 * Gets some of the paper details for papers in read list
	 * 
	 * @param orderBy
	 * @return DBQueryTask query for getting the paper details
	 */
	public static DBQueryTask createGetPapersInReadlistTask(String orderBy) {

		final String[] columns = { _ID, TITLE, AUTHORS_NAMES, EVENT_TITLE, LOCATION, IN_SCHEDULE, IN_READLIST, VOTED_FOR, RATED,
				WINNER, NOMINEE, HOST };
		// The flag is bound as the string "1". TITLE fills the slot after the selection values,
		// and the caller supplies the ordering.
		return new DBQueryTask(true, TABLE, columns, IN_READLIST + " =  ? ", new String[] { "1" },
				TITLE, null, orderBy, null); // distinct_true
	}

	/*
	 * Filtered Rows Queries
	 */

	/**
	 * Gets some of the paper columns for papers that have won
	 * 
	 * @return DBQueryTask query for getting the paper details
	 */
	public static DBQueryTask createGetWinnersTask() {

		final String[] columns = { _ID, TITLE, AUTHORS_NAMES, START_TIME, END_TIME, IN_SCHEDULE, IN_READLIST, VOTED_FOR, RATED,
				WINNER, NOMINEE, HOST };
		// The filter is a literal, so no selection values are bound. Results are sorted by start
		// time.
		return new DBQueryTask(true, TABLE, columns, WINNER + " = 1", null, null, null, START_TIME
				+ " ASC ", null); // distinct_true
	}

	/**
	 * Gets some of the paper columns for papers that have been nominated
	 * 
	 * @return DBQueryTask query for getting the paper details
	 */
	public static DBQueryTask createGetNomineesTask() {

		final String[] columns = { _ID, TITLE, AUTHORS_NAMES, START_TIME, END_TIME, IN_SCHEDULE, IN_READLIST, VOTED_FOR, RATED,
				WINNER, NOMINEE, HOST };
		return new DBQueryTask(true, TABLE, columns, NOMINEE + " = 1", null, null, null, START_TIME
				+ " ASC ", null); // distinct_true
	}

	/**
	 * Return the papers happening at a given base time
	 * 
	 * @param baseTime
	 * @param limit
	 * @return
	 */
	public static DBQueryTask createGetHappeningNowPapersTask(long baseTime, String limit, String orderBy) {
		// Both ends are inclusive. A paper running from 1000 to 2000 matches a baseTime of 1000,
		// 2000 or anything in between. The times are written into the SQL as numbers.
		return new DBQueryTask(true, TABLE, new String[] { _ID, TITLE, LOCATION, START_TIME, END_TIME, HOST },
				START_TIME + " <= " + baseTime + " AND " + END_TIME + " >= " + baseTime, null, null, null, orderBy, limit); // distinct_true
	}

	/**
	 * Return the upcoming papers in the given timeframe
	 * 
	 * @param currentTime
	 * @param nextDay
	 * @param limit
	 * @return
	 */
	public static DBQueryTask createGetUpcomingPapersTask(long currentTime, long nextDay, String limit, String orderBy) {
		// Both bounds are exclusive. With currentTime 1000 and nextDay 5000, start times 1001 to
		// 4999 match. A start of exactly 1000 is left to the happening-now query.
		return new DBQueryTask(true, TABLE, new String[] { _ID, TITLE, LOCATION, START_TIME, END_TIME, HOST }, START_TIME + " > "
				+ currentTime + " AND " + START_TIME + " < " + nextDay, null, null, null, orderBy, limit); // distinct_true
	}

	/**
	 * Checks if the given paper is in read list
	 * 
	 * @param paperId
	 * @return DBQueryTask query for checking if the paper is in read list
	 */
	public static DBQueryTask createCheckReadlistByPaperTask(String paperId) {
		// An empty result means the paper is not in the read list.
		return new DBQueryTask(false, TABLE, new String[] { _ID }, _ID + " =  ? " + " AND " + IN_READLIST + " =  ? ",
				new String[] { paperId, "1" }, null, null, null, null);
	}

	/*
	 * select by events queries
	 */

	/**
	 * Gets the papers according to given eventId
	 * 
	 * @param eventId
	 * @return DBQueryTask query for getting the papers
	 */
	public static DBQueryTask createGetPapersByEventTask(String eventId) {
		// Sorting by number_in_session lists papers in their order within the session.
		return new DBQueryTask(true, TABLE, new String[] { _ID, TITLE, AUTHORS_NAMES, IN_SCHEDULE, IN_READLIST, VOTED_FOR, RATED,
				WINNER, NOMINEE, HOST }, EVENT_ID + " =  ? ", new String[] { eventId }, null, null, NUMBER_IN_SESSION + " ASC ",
				null); // distinct_true
	}

	/*
	 * select paper(s)
	 */

	/**
	 * Gets the start time of the paper according to given paperId
	 * 
	 * @param paperId
	 * @return DBQueryTask query for getting the paper start time
	 */
	public static DBQueryTask createGetPaperStartTimeByIdTask(String paperId) {
		return new DBQueryTask(true, TABLE, new String[] { START_TIME }, _ID + " =  ? ", new String[] { paperId }, null, null,
				null, null); // distinct_true
	}

	public static DBQueryTask createGetPaperTypesTask() {
		// TYPE fills the slot after the selection values, so one row comes back per type. Each _ID
		// then belongs to just one paper of that type.
		return new DBQueryTask(true, TABLE, new String[] { _ID, TYPE }, null, null, TYPE, null, TYPE + " ASC", null); // distinct_true
	}

	public static DBQueryTask createGetPapersByTypeTask(String type, String orderBy) {
		// The type is bound as a value, and the caller supplies the ordering.
		return new DBQueryTask(true, TABLE, new String[] { _ID, TITLE, AUTHORS_NAMES, EVENT_TITLE, LOCATION, IN_SCHEDULE,
				IN_READLIST, VOTED_FOR, RATED, WINNER, NOMINEE, HOST }, TYPE + " =  ? ", new String[] { type }, TITLE, null,
				orderBy, null); // distinct_true

	}

}
