/*
 * Joins schedule rows to their event through event_id and selects the rows whose start time falls
 * within an inclusive window. The event's title and times are added under prefixed aliases.
 */
package com.valtavia.conference.db.model.joins;

import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.AbstractModel;
import com.valtavia.conference.db.model.Schedule;

/**
 * Schedules can have an event_id, if there is, all the event details should be
 * joined.
 */
public class ScheduleEvent extends AbstractModel {
	/**
	 * The LEFT JOIN keeps schedule rows whose event_id matches no event; their event columns come
	 * back null.
	 */
	public static final String TABLE = Schedule.TABLE + " LEFT JOIN " + "event" + " ON " + "event" + "." + "_id"
			+ " = " + Schedule.TABLE + "." + Schedule.EVENT_ID;

	/**
	 * The prefixed aliases keep these event columns from clashing with the title, start_time and
	 * end_time that schedule.* already returns.
	 */
	public static final String EVENT_TITLE = "event_title";
	public static final String EVENT_START_TIME = "event_start_time";
	public static final String EVENT_END_TIME = "event_end_time";

	/*
	 * Return the matching rows
	 */
	public static DBQueryTask createGetEventsByTimeframeTask(String startTime, String endTime) {
		// BETWEEN includes both bounds, which are bound as strings. Rows sort by event start, then
		// event_id, then their own start time, so each event's entries stay together.
		return new DBQueryTask(true, TABLE, new String[] { Schedule.TABLE + ".* ", "event.title" + " AS " + EVENT_TITLE,
				"event.start_time" + " AS " + EVENT_START_TIME, "event.end_time" + " AS " + EVENT_END_TIME },
				Schedule.TABLE + "." + Schedule.START_TIME + " BETWEEN  ? " + " AND  ? ", new String[] { startTime, endTime }, null,
				null, "event.start_time" + " ASC " + "," + Schedule.EVENT_ID + " ASC " + "," + Schedule.START_TIME + " ASC ",
				null);
	}
}
