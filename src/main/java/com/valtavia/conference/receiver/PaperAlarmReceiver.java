/*
 * Turns a paper alarm broadcast into a notification. onReceive reads the paper id from the intent
 * and runs a paper-details query task that has this receiver as its listener. onQueryFinished then
 * shows a notification with the paper's title. The id and context are kept in fields between the
 * two calls, so onReceive must run before the callback.
 */
package com.valtavia.conference.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.interfaces.IDBQueryListener;
import com.valtavia.conference.util.NotificationHandler;
import com.valtavia.conference.util.Util;

public class PaperAlarmReceiver extends BroadcastReceiver implements IDBQueryListener<Cursor> {
	public static final String PAPER_ID="paper_id";
	private String id;
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context=context;
		id=intent.getStringExtra(PAPER_ID);
		// A null or empty id starts no query, so no notification appears.
		if (Util.isNotNullOrEmpty(id)) {
			DBAdapter db=DBAdapter.getInstance();
			DBQueryTask paperDetailsTask=Paper.createGetPaperDetailsById(id);
			paperDetailsTask.addListener(this);
			paperDetailsTask.execute(db);
		}
	}
	
	@Override
	public void onQueryFinished(Cursor result) {
		if (result.moveToFirst()) {
			// A missing title column makes getColumnIndexOrThrow throw IllegalArgumentException,
			// which is swallowed here along with NumberFormatException, so no notification is
			// shown.
			try {
				NotificationHandler.showPaperAlarmNotification(context, 
						result.getString(result.getColumnIndexOrThrow("title")), id);
			}
			catch (NumberFormatException e) { }
			catch (IllegalArgumentException e) {}
		}
		// Reached on every path, including an empty cursor and swallowed exceptions.
		result.close();	
	}
	
}
