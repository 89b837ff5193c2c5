/*
 * Source of an SQLiteDatabase; RemoteDBAdapter implements it and returns null.
 */
package com.valtavia.conference.interfaces;

import android.database.sqlite.SQLiteDatabase;

public interface IDBAdapter {

	public SQLiteDatabase getDB();

}
