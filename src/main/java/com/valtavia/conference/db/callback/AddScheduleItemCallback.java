/*
 * Copies an event or a paper into the schedule table and sets the in_schedule flag on the source
 * rows, all within one database callback. For an event, it first checks whether any paper
 * references it. If none does, it inserts one event-only row. Otherwise it inserts one row per
 * paper, each built on the event's fields. For a paper, it reads the paper's event through a join,
 * sets that event's flag, overlays the paper's fields and inserts one row. isInSchedule prevents
 * duplicate rows, and the default alarm value comes from shared preferences.
 */
package com.valtavia.conference.db.callback;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.db.model.AbstractModel;
import com.valtavia.conference.db.model.Event;
import com.valtavia.conference.interfaces.IDBCallback;

/**
 * Holds one request, fixed at construction; callback may be run against any database passed to it.
 */
public class AddScheduleItemCallback implements IDBCallback {

    /**
     * Either an event _id or a paper _id, depending on isEvent. It is bound as the query argument
     * and used in the in_schedule updates.
     */
    private int itemId;
    private boolean isEvent;

    public AddScheduleItemCallback(int itemId, boolean isEvent) {
        this.itemId = itemId;
        this.isEvent = isEvent;
    }

    @Override
    public synchronized boolean callback(SQLiteDatabase db) {
        // The alarm default is read once per call and is false when the preference is unset.
        SharedPreferences prefs =
                ConferenceApp.getContext().getSharedPreferences(ConferenceApp.PREFS_MAIN, Context.MODE_PRIVATE);
        // One ContentValues object is reused by every path. Event fields written first stay in the
        // paper rows unless a paper field with the same key replaces them, so location, alarm and
        // time_text always come from the event.
        ContentValues scheduleContentValues = new ContentValues();

        if (isEvent) {
            // add event
            boolean singleSession = true;
            // The query is limited to one row and is only an existence check. Any paper with
            // event_id equal to itemId means the event is split into papers, so singleSession
            // becomes false.
            Cursor cursor = db.query("paper", new String[]{AbstractModel.ID}, "event_id =  ? "
                    , new String[]{Integer.toString(itemId)}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                singleSession = false;
            }
            cursor.close();

            // event data
            cursor = db.query(Event.TABLE, null, Event.ID + " =  ? "
                    , new String[]{Integer.toString(itemId)}, null, null, null);

            // If no event row matches, the values stay empty. paper_id is put as null so that the
            // row is the event-only kind that isInSchedule looks for with event = true.
            if (cursor.moveToFirst()) {
                scheduleContentValues.put("event_id"
                        , cursor.getInt(cursor.getColumnIndex(Event.ID)));
                scheduleContentValues.putNull("paper_id");
                scheduleContentValues.put("type"
                        , cursor.getString(cursor.getColumnIndex(Event.TYPE)));
                scheduleContentValues.put("title"
                        , cursor.getString(cursor.getColumnIndex(Event.TITLE)));
                scheduleContentValues.put("location"
                        , cursor.getString(cursor.getColumnIndex(Event.LOCATION)));
                scheduleContentValues.put("alarm",
                        prefs.getBoolean(ConferenceApp.PREFS_KEY_ALARM_DEFAULT, false) ? 1 : 0);
                scheduleContentValues.put("start_time"
                        , cursor.getLong(cursor.getColumnIndex(Event.START_TIME)));
                scheduleContentValues.put("end_time"
                        , cursor.getLong(cursor.getColumnIndex(Event.END_TIME)));
                scheduleContentValues.put("time_text"
                        , cursor.getString(cursor.getColumnIndex(Event.TIME_TEXT)));
                scheduleContentValues.put("host"
                        , cursor.getString(cursor.getColumnIndex(Event.HOST)));
            }
            cursor.close();

            // papers' data
            if (singleSession) {
                // entry with only event data is sufficient
                if (!isInSchedule(itemId, true, db)) {
                    // When insert returns -1, the method returns before the UPDATE, so the event's
                    // in_schedule stays unchanged.
                    final long insertId = db.insert("schedule", null, scheduleContentValues);
                    if (-1L == insertId) {
                        return false;
                    }
                    db.execSQL(" UPDATE " + Event.TABLE + " SET " + Event.IN_SCHEDULE + " = 1" +
                                    " WHERE " + Event.ID + " =  ? ",
                            new Long[]{Long.valueOf(itemId)});
                }
                // Also reached when the event-only row already exists; in that case the flag is
                // not written again.
                return true;
            } else {
                // Reads every column of every paper of the event, in the order the query returns
                // them.
                cursor = db.query("paper", null, "event_id =  ? "
                        , new String[]{Integer.toString(itemId)}, null, null, null);
                while (cursor.moveToNext()) {
                    // Rows whose _id is 0 or less are skipped entirely.
                    if (cursor.getInt(cursor.getColumnIndex(AbstractModel.ID)) > 0) {
                        // add paper
                        final int paperId = cursor
                                .getInt(cursor.getColumnIndex(AbstractModel.ID));

                        // paper data
                        scheduleContentValues.put("paper_id", paperId);
                        scheduleContentValues.put("type"
                                , cursor.getString(cursor.getColumnIndex("type")));
                        scheduleContentValues.put("title"
                                , cursor.getString(cursor.getColumnIndex("title")));
                        scheduleContentValues.put("number_in_session",
                                cursor.getInt(cursor.getColumnIndex("number_in_session")));
                        scheduleContentValues.put("authors_names"
                                , cursor.getString(cursor.getColumnIndex("authors_names")));
                        scheduleContentValues.put("start_time"
                                , cursor.getLong(cursor.getColumnIndex("start_time")));
                        scheduleContentValues.put("end_time"
                                , cursor.getLong(cursor.getColumnIndex("end_time")));
                        scheduleContentValues.put("winner"
                                , cursor.getInt(cursor.getColumnIndex("winner")));
                        scheduleContentValues.put("nominee"
                                , cursor.getInt(cursor.getColumnIndex("nominee")));
                        scheduleContentValues.put("host"
                                , cursor.getString(cursor.getColumnIndex("host")));

                        // Each paper is checked on its own, so a paper added earlier by itself is
                        // not inserted twice, and the loop moves on to the next paper.
                        if (!isInSchedule(paperId, false, db)) {
                            final long insertId =
                                    db.insert("schedule", null, scheduleContentValues);
                            if (-1L == insertId) {
                                // On failure, papers inserted earlier in this loop stay in
                                // schedule with their flags set, while the event's flag is left
                                // unchanged.
                                cursor.close();
                                return false;
                            }
                            db.execSQL(" UPDATE paper SET in_schedule = 1" +
                                            " WHERE " + AbstractModel.ID + " =  ? ",
                                    new Long[]{Long.valueOf(paperId)});
                        }
                    }
                }

                // event is in schedule
                db.execSQL(" UPDATE " + Event.TABLE + " SET " + Event.IN_SCHEDULE + " = 1" +
                                " WHERE " + Event.ID + " =  ? ",
                        new Long[]{Long.valueOf(itemId)});
                cursor.close();
                return true;
            }
        } else {
            // add paper
            if (isInSchedule(itemId, false, db)) {
                // A paper that is already scheduled is treated as success, and no flag is touched.
                return true;
            }

            // add event
            Cursor cursor = db.query("paper LEFT JOIN " + Event.TABLE
                    + " ON " + Event.TABLE + "." + AbstractModel.ID + " = paper.event_id"
                    , new String[]{Event.TABLE + ".* "}, "paper."
                    + AbstractModel.ID + " =  ? ", new String[]{Integer.toString(itemId)}, null
                    , null, null, "1");
            // The LEFT JOIN limited to one row gives the event columns of the paper's event. The
            // event's in_schedule is set here, before the paper insert is tried, so it stays set
            // even if that insert fails.
            if (cursor.moveToFirst()) {
                final int eventId = cursor.getInt(cursor.getColumnIndex(Event.ID));
                scheduleContentValues.put("event_id", eventId);
                // This null is replaced by the paper's _id at the next step if the paper row is
                // found.
                scheduleContentValues.putNull("paper_id");
                scheduleContentValues.put("type"
                        , cursor.getString(cursor.getColumnIndex(Event.TYPE)));
                scheduleContentValues.put("title"
                        , cursor.getString(cursor.getColumnIndex(Event.TITLE)));
                scheduleContentValues.put("location"
                        , cursor.getString(cursor.getColumnIndex(Event.LOCATION)));
                scheduleContentValues.put("alarm",
                        prefs.getBoolean(ConferenceApp.PREFS_KEY_ALARM_DEFAULT, false) ? 1 : 0);
                scheduleContentValues.put("start_time"
                        , cursor.getLong(cursor.getColumnIndex(Event.START_TIME)));
                scheduleContentValues.put("end_time"
                        , cursor.getLong(cursor.getColumnIndex(Event.END_TIME)));
                scheduleContentValues.put("time_text"
                        , cursor.getString(cursor.getColumnIndex(Event.TIME_TEXT)));
                scheduleContentValues.put("host"
                        , cursor.getString(cursor.getColumnIndex(Event.HOST)));

                db.execSQL(" UPDATE " + Event.TABLE + " SET " + Event.IN_SCHEDULE + " = 1" +
                                " WHERE " + Event.ID + " =  ? ",
                        new Long[]{Long.valueOf(eventId)});
            }
            cursor.close();

            // paper data
            cursor = db.query("paper", null
                    , AbstractModel.ID + " =  ? "
                    , new String[]{Integer.toString(itemId)}, null, null, null, "1");
            // Paper values replace type, title, start_time, end_time and host from the event. For
            // example, the event title is overwritten by the paper title, while location and
            // time_text keep the event's values.
            if (cursor.moveToFirst()) {
                scheduleContentValues.put("paper_id"
                        , cursor.getInt(cursor.getColumnIndex(AbstractModel.ID)));
                scheduleContentValues.put("type"
                        , cursor.getString(cursor.getColumnIndex("type")));
                scheduleContentValues.put("title"
                        , cursor.getString(cursor.getColumnIndex("title")));
                scheduleContentValues.put("number_in_session",
                        cursor.getInt(cursor.getColumnIndex("number_in_session")));
                scheduleContentValues.put("authors_names"
                        , cursor.getString(cursor.getColumnIndex("authors_names")));
                scheduleContentValues.put("start_time"
                        , cursor.getLong(cursor.getColumnIndex("start_time")));
                scheduleContentValues.put("end_time"
                        , cursor.getLong(cursor.getColumnIndex("end_time")));
                scheduleContentValues.put("winner"
                        , cursor.getInt(cursor.getColumnIndex("winner")));
                scheduleContentValues.put("nominee"
                        , cursor.getInt(cursor.getColumnIndex("nominee")));
                scheduleContentValues.put("host"
                        , cursor.getString(cursor.getColumnIndex("host")));

                // No duplicate check is done here because the paper was already checked at the
                // start of this branch.
                final long insertId =
                        db.insert("schedule", null, scheduleContentValues);
                if (-1L == insertId) {
                    cursor.close();
                    return false;
                }
                db.execSQL(" UPDATE paper SET in_schedule = 1" +
                                " WHERE " + AbstractModel.ID + " =  ? ",
                        new Long[]{Long.valueOf(itemId)});
            }
            // If no paper row matches, nothing is inserted and true is returned, although the
            // event flag may already have been set above.
            cursor.close();
            return true;
        }
    }

    /**
     * For an event, only rows with a null paper_id match, so per-paper rows of the same event do
     * not count. For a paper, any row with that paper_id matches. The query is limited to one row
     * and read through getCount.
     */
    private boolean isInSchedule(int itemId, boolean event, SQLiteDatabase db) {
        String whereClause = "paper_id =  ? ";
        if (event) {
            whereClause = "event_id =  ? " + " AND "
                    + "paper_id IS  NULL ";
        }
        Cursor cursor = db.query("schedule", null
                , whereClause
                , new String[]{Integer.toString(itemId)}, null, null, null, "1");
        boolean inSchedule = cursor.getCount() > 0;
        cursor.close();
        return inSchedule;
    }
}
