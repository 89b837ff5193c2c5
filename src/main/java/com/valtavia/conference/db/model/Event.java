/*
 * Table and column names for the event table, plus builders for queries over it. One returns raw
 * SQL for the overall time span, and the others return DBQueryTask instances for listing,
 * searching and looking up events.
 */
package com.valtavia.conference.db.model;

import android.database.sqlite.SQLiteQueryBuilder;

import com.valtavia.conference.db.DBQueryTask;

public class Event extends AbstractModel {

    public static final String TABLE = "event";

    public static final String TYPE = "type";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String TITLE = "title";
    public static final String LOCATION = "location";
    public static final String TIME_TEXT = "time_text";
    public static final String HASHTAG = "hashtag";
    public static final String HOST = "host";
    public static final String IN_SCHEDULE = "in_schedule";
    public static final String URL = "url";
    public static final String LOCATION_ID = "location_id";
    public static final String DESCRIPTION = "description";
    public static final String CHAIR_NAME = "chair_name";

    public static String buildMinStartTimeMaxEndTimeQuery() {
        // MIN over start_time and MAX over end_time across all events, aliased back to the column
        // names, so the single result row can be read with the usual constants.
        String startTimeCol = String.format(" MIN(%s) ", Event.START_TIME) + " AS " + Event.START_TIME;
        String endTimeCol = String.format(" MAX(%s) ", Event.END_TIME) + " AS " + Event.END_TIME;
        return SQLiteQueryBuilder.buildQueryString(
                true
                , TABLE
                , new String[]{
                startTimeCol,
                endTimeCol,
        }
                , null
                , null
                , null
                , null
                , null
        );
    }

    /**
     * startTime and endTime are joined into the SQL text rather than bound, so they must be
     * numeric strings in the stored unit. Only events wholly inside the range match: with 100 and
     * 200, an event from 150 to 250 is excluded.
     */
    public static DBQueryTask createGetEventsByTimeframe(String startTime, String endTime, String order) {
        return new DBQueryTask(true
                , Event.TABLE
                , new String[] {
                Event.ID
                , Event.START_TIME
                , Event.END_TIME
                , Event.TITLE
                , Event.TIME_TEXT
                , Event.IN_SCHEDULE
                , Event.LOCATION
                , Event.TYPE
                , Event.HOST
        }
                , Event.START_TIME + " >= " + startTime + " AND " + Event.END_TIME + " <= " + endTime
                , null
                , null
                , null
                , order
                , null
        );
    }

    /**
     * Matches events whose title contains query anywhere.
     */
    public static DBQueryTask createGetEventsBySearchTask(String query, String order) {
        return new DBQueryTask(true
                , Event.TABLE
                , new String[] {
                Event.ID
                , Event.START_TIME
                , Event.END_TIME
                , Event.TITLE
                , Event.TIME_TEXT
                , Event.IN_SCHEDULE
                , Event.LOCATION
                , Event.TYPE
                , Event.HOST
        }
                , Event.TITLE + " LIKE  ? "
                , new String[]{'%' + query + '%'}
                , null
                , null
                , order
                , null
        );

    }

    public static DBQueryTask createGetDetailsByEventTask(String eventId) {
        // A null column list selects every column of the event.
        return new DBQueryTask(true
                , Event.TABLE
                , null
                , ID + " =  ? "
                , new String[]{eventId}
                , null
                , null
                , null
                , null
        );
    }

    public static DBQueryTask createGetEventStartTimeByIdTask(String eventId) {
        // Selects only start_time for the event with this _id.
        return new DBQueryTask(true
                , Event.TABLE
                , new String[]{START_TIME}
                , ID + " =  ? "
                , new String[]{eventId}
                , null
                , null
                , null
                , null
        );
    }
}
