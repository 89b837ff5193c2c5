/*
 * Sets and cancels wake-up alarms for single papers and sessions and keeps the alarm flag in the
 * schedule table in step with them. Scheduling first queries the item's start time. Its callback
 * sets the alarm at that time plus a minute offset from preferences, then runs a flag-update task
 * whose callback closes its cursor and notifies each listener. Cancelling removes the alarm at
 * once and then runs the same flag update with false. Each PendingIntent is keyed by the numeric
 * ID as request code plus the receiver class, so a schedule and a cancel for the same ID refer to
 * the same alarm.
 */
package com.valtavia.conference;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.Event;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.db.model.Schedule;
import com.valtavia.conference.interfaces.IAlarmChangedListener;
import com.valtavia.conference.interfaces.IDBQueryListener;
import com.valtavia.conference.receiver.PaperAlarmReceiver;
import com.valtavia.conference.receiver.SessionAlarmReceiver;

import java.util.Calendar;

public class Alarm
{
    public static void schedulePaperAlarm(final Context context, final DBAdapter dbAdapter, final String paperID, final IAlarmChangedListener... listeners)
    {
        final Intent intent = new Intent(context, PaperAlarmReceiver.class);
        intent.putExtra(PaperAlarmReceiver.PAPER_ID, paperID);
        // The request code comes from parsing the ID, so a non-numeric ID throws
        // NumberFormatException before any query runs. Paper and session alarms target different
        // receiver classes, so equal numeric IDs do not collide.
        final PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(paperID), intent, 0);
        DBQueryTask startTimeTask = Paper.createGetPaperStartTimeByIdTask(paperID);
        startTimeTask.addListener(new IDBQueryListener<Cursor>() {

            @Override
            public void onQueryFinished(Cursor result)
            {
                // Only a result with exactly one row sets an alarm; zero or several rows skip both
                // the alarm and the flag update, and no listener is notified.
                if (result.getCount() == 1)
                {
                    if (result.moveToFirst())
                    {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(result.getLong(result.getColumnIndexOrThrow("start_time")));
                        // The preference holds a minute offset, default -10. Example: a start_time
                        // of 10:00 with the default gives an alarm at 09:50, and a stored value of
                        // 5 gives 10:05.
                        calendar.add(Calendar.MINUTE, context.getSharedPreferences(ConferenceApp.PREFS_MAIN, Context.MODE_PRIVATE).getInt(ConferenceApp.PREFS_KEY_ALARM_DELTA, -10));
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // RTC_WAKEUP fires at wall-clock time and wakes the device. Setting again
                        // with an equal PendingIntent replaces the earlier alarm rather than
                        // adding a second one.
                        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                        // Across this class the first argument is true for papers and false for
                        // sessions, and the last is the new flag value.
                        DBQueryTask updateAlarmFlagTask = Schedule.createUpdateAlarmFlagTask(true, paperID, true);
                        updateAlarmFlagTask.addListener(new IDBQueryListener<Cursor>() {
                            @Override
                            public void onQueryFinished(Cursor result)
                            {
                                if (result != null)
                                {
                                    result.close();
                                }
                                // A varargs parameter is null only when a caller passes null
                                // explicitly; calling with no listeners gives an empty array.
                                if(listeners != null)
                                {
                                    for(IAlarmChangedListener listener : listeners)
                                    {
                                        // The first argument is false for paper alarms and true
                                        // for session alarms, for scheduling and cancelling alike.
                                        listener.onAlarmChanged(false, Integer.parseInt(paperID));
                                    }
                                }
                            }
                        });
                        updateAlarmFlagTask.execute(dbAdapter);
                    }
                }
                // Closes the start-time cursor whether or not an alarm was set.
                result.close();
            }
        });
        // Logged before the query runs, so it does not confirm that an alarm was actually set.
        Log.w("ALARM", "scheduled paper alarm");
        startTimeTask.execute(dbAdapter);
    }


    /**
     * Needs no start-time lookup: the PendingIntent is rebuilt from the ID alone, and the flag is
     * cleared even when no alarm was pending.
     */
    public static void cancelPaperAlarm(Context context, DBAdapter dbAdapter, final String paperID, final IAlarmChangedListener... listeners)
    {
        Intent intent = new Intent(context, PaperAlarmReceiver.class);
        intent.putExtra(PaperAlarmReceiver.PAPER_ID, paperID);
        PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(paperID), intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager matches on request code and intent component, not extras, so this removes
        // the alarm that schedulePaperAlarm set for the same ID.
        am.cancel(sender);
        DBQueryTask updateAlarmFlagTask = Schedule.createUpdateAlarmFlagTask(true, paperID, false);
        updateAlarmFlagTask.addListener(new IDBQueryListener<Cursor>() {
            @Override
            public void onQueryFinished(Cursor result)
            {
                if (result != null)
                {
                    result.close();
                }
                if(listeners != null)
                {
                    for(IAlarmChangedListener listener : listeners)
                    {
                        listener.onAlarmChanged(false, Integer.parseInt(paperID));
                    }
                }
            }
        });
        updateAlarmFlagTask.execute(dbAdapter);
        Log.w("ALARM", "canceled paper alarm");
    }

    /**
     * Same flow as schedulePaperAlarm, but it reads the start time from the event record, targets
     * SessionAlarmReceiver and passes false as the flag task's first argument.
     */
    public static void scheduleSessionAlarm(final Context context, final DBAdapter dbAdapter, final String sessionID, final IAlarmChangedListener... listeners)
    {
        Intent intent = new Intent(context, SessionAlarmReceiver.class);
        intent.putExtra(SessionAlarmReceiver.SESSION_ID, sessionID);
        final PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(sessionID), intent, 0);
        DBQueryTask startTimeTask = Event.createGetEventStartTimeByIdTask(sessionID);
        startTimeTask.addListener(new IDBQueryListener<Cursor>() {

            @Override
            public void onQueryFinished(Cursor result)
            {
                if (result.getCount() == 1)
                {
                    if (result.moveToFirst())
                    {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(result.getLong(result.getColumnIndexOrThrow("start_time")));
                        calendar.add(Calendar.MINUTE, context.getSharedPreferences(ConferenceApp.PREFS_MAIN, Context.MODE_PRIVATE).getInt(ConferenceApp.PREFS_KEY_ALARM_DELTA, -10));
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                        DBQueryTask updateAlarmFlagTask = Schedule.createUpdateAlarmFlagTask(false, sessionID, true);
                        updateAlarmFlagTask.addListener(new IDBQueryListener<Cursor>() {
                            @Override
                            public void onQueryFinished(Cursor result)
                            {
                                if (result != null)
                                {
                                    result.close();
                                }
                                if(listeners != null)
                                {
                                    for(IAlarmChangedListener listener : listeners)
                                    {
                                        listener.onAlarmChanged(true, Integer.parseInt(sessionID));
                                    }
                                }
                            }
                        });
                        updateAlarmFlagTask.execute(dbAdapter);
                    }
                }
                result.close();
            }
        });
        startTimeTask.execute(dbAdapter);
        Log.w("ALARM", "scheduled session alarm");
    }

    /**
     * Session counterpart of cancelPaperAlarm; it must use the same receiver class and request
     * code as scheduleSessionAlarm to match its alarm.
     */
    public static void cancelSessionAlarm(Context context, DBAdapter dbAdapter, final String sessionID, final IAlarmChangedListener... listeners)
    {
        Intent intent = new Intent(context, SessionAlarmReceiver.class);
        intent.putExtra(SessionAlarmReceiver.SESSION_ID, sessionID);
        PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(sessionID), intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        DBQueryTask updateAlarmFlagTask = Schedule.createUpdateAlarmFlagTask(false, sessionID, false);
        updateAlarmFlagTask.addListener(new IDBQueryListener<Cursor>() {
            @Override
            public void onQueryFinished(Cursor result)
            {
                if (result != null)
                {
                    result.close();
                }
                if(listeners != null)
                {
                    for(IAlarmChangedListener listener : listeners)
                    {
                        listener.onAlarmChanged(true, Integer.parseInt(sessionID));
                    }
                }
            }
        });
        updateAlarmFlagTask.execute(dbAdapter);
        Log.w("ALARM", "canceled paper alarm");
    }

}
