/*
 * Work run against an SQLiteDatabase that reports a boolean result.
 */
package com.valtavia.conference.interfaces;

import android.database.sqlite.SQLiteDatabase;

public interface IDBCallback {

	public boolean callback(SQLiteDatabase db);

}
