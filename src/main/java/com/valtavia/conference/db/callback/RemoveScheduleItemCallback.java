/*
 * Deletes an event's or a paper's rows from the schedule table and clears the matching in_schedule
 * flags. Removing an event drops all of its schedule rows, both event-only and per-paper, and
 * clears the flag on the event and on each of its papers. Removing a paper also clears its event's
 * flag once no paper row of that event is left in schedule. Every path returns true.
 */
package com.valtavia.conference.db.callback;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtavia.conference.db.model.Event;
import com.valtavia.conference.interfaces.IDBCallback;

public class RemoveScheduleItemCallback implements IDBCallback {

    private int itemId;
    private boolean isEvent;

    public RemoveScheduleItemCallback(int itemId, boolean isEvent) {
        this.itemId = itemId;
        this.isEvent = isEvent;
    }

    @Override
    public synchronized boolean callback(SQLiteDatabase db) {
        // The delete matches on event_id alone, so it removes the event-only row and every paper
        // row of that event.
        if (isEvent) {
            // remove event
            db.delete("schedule", "event_id =  ? "
                    , new String[]{Integer.toString(itemId)});
            db.execSQL(" UPDATE " + Event.TABLE + " SET " + Event.IN_SCHEDULE + " = 0" +
                            " WHERE " + Event.ID + " =  ? ",
                    new Long[]{Long.valueOf(itemId)});

            db.execSQL(" UPDATE paper SET in_schedule = 0" +
                            " WHERE event_id =  ? ",
                    new Long[]{Long.valueOf(itemId)});
        } else {
            // remove paper

            //save the event ID
            Cursor cursor;
            // 0 means no schedule row was found for the paper, and the event check below is then
            // skipped.
            int eventId = 0;
            // The event id is read before the delete because the row that holds it is removed
            // next.
            cursor = db.rawQuery(" SELECT event_id FROM schedule" +
                            " WHERE paper_id =  ? ",
                    new String[]{Integer.toString(itemId)});
            if (cursor.moveToFirst()) {
                eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
            }
            cursor.close();

            db.delete("schedule", "paper_id =  ? "
                    , new String[]{Integer.toString(itemId)});
            db.execSQL(" UPDATE paper SET in_schedule = 0" +
                            " WHERE _id =  ? ",
                    new Long[]{Long.valueOf(itemId)});

            // check if no papers of event are in schedule
            if (eventId > 0) {
                // Only rows with a paper_id count here; an event-only row does not. For example,
                // with papers 3 and 4 of event 7 scheduled, removing 3 leaves 4's row and the flag
                // stays set, while removing 4 afterwards clears event 7's flag.
                cursor = db.query("schedule", null
                        , "event_id =  ? " + " AND "
                                + "paper_id IS  NOT  NULL "
                        , new String[]{Integer.toString(eventId)}, null, null, null);
                if (!cursor.moveToFirst()) {
                    // no papers - unmark this event
                    db.execSQL(" UPDATE " + Event.TABLE + " SET " + Event.IN_SCHEDULE + " = 0" +
                                    " WHERE " + Event.ID + " =  ? ",
                            new Long[]{Long.valueOf(eventId)});
                }
                cursor.close();
            }

        }
        return true;
    }
}
