package com.valtavia.conference.db.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteQueryBuilder;

import com.valtavia.conference.db.DBQueryTask;

/**
 * SCHEDULE MODEL 
 * @see AbstractModel
 
 **/

public class Schedule extends AbstractModel {

	/*
	 * Table Definition
	 *
	 */
    public static final String TABLE = "schedule";
    
    public static final String TITLE = "title";
    public static final String LOCATION = "location";
    public static final String TYPE = "type";
    public static final String WINNER = "winner";
    public static final String NOMINEE = "nominee";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    
    public static final String AUTHORS_NAMES = "authors_names";
    public static final String EVENT_ID = "event_id";
    public static final String NUMBER_IN_SESSION = "number_in_session";
    public static final String HOST = "host";
    /**
     * The alarm is stored as 1 or 0 by createUpdateAlarmFlagTask.
     */
    public static final String ALARM = "alarm";
    public static final String PAPER_ID = "paper_id";

    public static final String TIME_TEXT = "time_text";
    
    
    /*
     * Selects the event_id of an event in the Schedule table
     */
	public static String buildEventInScheduleQuery() {
    	// Returns plain SQL with one placeholder, which the caller must bind to the event id.
    	return SQLiteQueryBuilder.buildQueryString(
        		true,  								// distinct
        		Schedule.TABLE, 					// selectFrom
        		new String[] { EVENT_ID }, 					// columns
                EVENT_ID + " = " + " ? " , 			// selection
                null, 								// groupBy
                null, 								// having
                null, 								// orderBy
                null 								// limit
                );
	}

    /*
	 * Selects the paper_id of a paper in the Schedule table
	 */
	public static String buildPaperInScheduleQuery() {
    	// Returns plain SQL with one placeholder, which the caller must bind to the paper id.
    	return SQLiteQueryBuilder.buildQueryString(
        		true,  								// distinct
        		Schedule.TABLE, 					// selectFrom
        		new String[] { PAPER_ID }, 					// columns
                PAPER_ID + " = " + " ? " , 			// selection
                null, 								// groupBy
                null, 								// having
                null, 								// orderBy
                null 								// limit
                );
	}

	/*
	 * Gets paper_id for paper
	 * See if a paper is already on the schedule
	 */
	public static DBQueryTask createCheckScheduleForPaperTask(String paperId) {
		// An empty result means the paper is not on the schedule yet.
		return new DBQueryTask(true, TABLE, new String[] { PAPER_ID }, PAPER_ID + " =  ? ",
				new String[] { paperId }, null, null, null, null);
	}

	/*
	 * Gets event_id for event
	 * See if an event is already on the schedule
	 */
	public static DBQueryTask createCheckScheduleForEventTask(String eventId) {
		// An empty result means the event is not on the schedule yet.
		return new DBQueryTask(true, TABLE, new String[] { EVENT_ID }, EVENT_ID + " =  ? ", new String[] { eventId }, null,
				null, null, null);
	}

	/*
	 * updates alarm flag
	 * Sets the alarm flag for a paper or an event that is in schedule
	 * @param isPaper
	 * @param id
	 * @param alarm
	 * @return The DBQueryTask
	 */
	public static DBQueryTask createUpdateAlarmFlagTask(boolean isPaper, String id, boolean alarm) {
		ContentValues values = new ContentValues();
		values.put(ALARM, alarm ? 1 : 0);
		// isPaper decides whether the id is matched against paper_id or event_id. Every schedule
		// row with that id gets the new flag.
		final String colKey = (isPaper ? PAPER_ID : EVENT_ID);
		return new DBQueryTask(TABLE, values, colKey + " = " + " ? ", new String[] { id });

	}
    
}
