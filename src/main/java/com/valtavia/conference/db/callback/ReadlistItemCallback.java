/*
 * Sets in_readlist to 1 for ADD or 0 for REMOVE on the paper row whose _id equals itemId.
 */
package com.valtavia.conference.db.callback;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.interfaces.IDBCallback;

public class ReadlistItemCallback implements IDBCallback {

    public static enum Operation {
        ADD,
        REMOVE
    }

    private int itemId;
    private Operation operation;

    public ReadlistItemCallback(int itemId, Operation operation) {
        this.itemId = itemId;
        this.operation = operation;
    }

    @Override
    public synchronized boolean callback(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("in_readlist", operation == Operation.ADD ? 1 : 0);
        // The update runs on the DBAdapter singleton's database, not on the db argument passed to
        // callback.
        DBAdapter dbAdapter = DBAdapter.getInstance();
        int affectedRows =
                dbAdapter.getDB().update("paper", cv, "_id =  ? "
                        , new String[]{Integer.toString(itemId)});
        // Returns false when no paper has this _id; otherwise returns true, since _id selects at
        // most the matching rows.
        return (affectedRows > 0);
    }
}
