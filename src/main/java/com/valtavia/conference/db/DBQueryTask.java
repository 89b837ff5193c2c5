/*
 * Runs one SQLite operation off the UI thread and hands the outcome to listeners on the UI thread.
 * Each constructor records the kind of operation in queryType and fills only the fields that
 * operation needs. doInBackground takes the database from the first IDBAdapter passed to execute
 * and switches on queryType. Only SELECT and RAW_SELECT produce a Cursor; every other type, and a
 * call with no adapter, delivers null. Listeners must be added before the task finishes, because
 * onPostExecute walks the list once.
 */
package com.valtavia.conference.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.valtavia.conference.interfaces.IDBAdapter;
import com.valtavia.conference.interfaces.IDBQueryListener;

import java.util.ArrayList;

/**
 * An asynchronous database task.<br>
 * Pass the parameters of one database operation to the constructor and execute the task with an
 * {@link IDBAdapter}. The operation runs in the background; the resulting Cursor (for SELECT and
 * RAW_SELECT, otherwise null) is handed to all registered listeners.
 * 
 */
public class DBQueryTask extends AsyncTask<IDBAdapter, Void, Cursor> {

    /**
     * Picks the branch in doInBackground; it is set by exactly one constructor per value.
     */
    public enum QueryType {
        SELECT, INSERT, UPDATE, DELETE, RAW_SELECT, RAW_NONQUERY
    };

    /**
     * Fields below are filled per operation; those a constructor does not set stay null or false
     * and go unused.
     */
    private QueryType queryType;
    private String table;
    private ContentValues values;
    private String whereClause;
    private String[] whereArgs;
    private String nullColumnHack;
    private String rawSql;
    private Object[] bindArgs;

    /**
     * Arguments passed unchanged to SQLiteDatabase.query for the SELECT constructor.
     */
    private boolean distinct;
    private String[] columns;
    private String selection;
    private String[] selectionArgs;
    private String groupBy;
    private String having;
    private String orderBy;
    private String limit;

    // ===========================================================
    // Fields
    // ===========================================================

    /** All listeners to inform when results are there. */
    private ArrayList<IDBQueryListener<Cursor>> listeners = new ArrayList<IDBQueryListener<Cursor>>();

    /**
     * For INSERT queries
     */
    public DBQueryTask(String table, String nullColumnHack, ContentValues values) {
        this.table = table;
        this.nullColumnHack = nullColumnHack;
        this.values = values;
        this.queryType = QueryType.INSERT;
    }

    /**
     * For UPDATE queries
     */
    public DBQueryTask(String table, ContentValues values, String whereClause, String[] whereArgs) {
        this.table = table;
        this.values = values;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
        this.queryType = QueryType.UPDATE;
    }

    /**
     * For DELETE queries
     */
    public DBQueryTask(String table, String whereClause, String[] whereArgs) {
        this.table = table;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
        this.queryType = QueryType.DELETE;
    }

    /**
     * For all none-query
     */
    public DBQueryTask(String sql, Object[] bindArgs) {
        // A String[] argument resolves to the RAW_SELECT constructor instead, since it is the more
        // specific overload; bind arguments must be typed as Object[] to reach this one.
        this.rawSql = sql;
        this.bindArgs = bindArgs;
        this.queryType = QueryType.RAW_NONQUERY;
    }

    /**
     * For all RAW_QUERY
     */
    public DBQueryTask(String sql, String[] selectionArgs) {
        this.rawSql = sql;
        // These arguments replace the ? placeholders in the raw SQL passed to rawQuery.
        this.selectionArgs = selectionArgs;
        this.queryType = QueryType.RAW_SELECT;
    }

    /**
     * For all SELECT queries
     */
    public DBQueryTask(boolean distinct, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        this.distinct = distinct;
        this.table = table;
        this.columns = columns;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.limit = limit;
        this.queryType = QueryType.SELECT;
    }

    @Override
    protected Cursor doInBackground(IDBAdapter... params) {
        Cursor result = null;
        // No adapter given means nothing runs and listeners receive null.
        if (params.length == 0) {
            return null;
        } else {
            // Only the first adapter is used; extra arguments are ignored.
            IDBAdapter db = params[0];
            switch (this.queryType) {
                case SELECT:
                    result = db.getDB().query(distinct, table, columns, selection, selectionArgs,
                            groupBy, having, orderBy, limit);
                    break;
                case INSERT:
                    // The new row id returned by insert is discarded; listeners get null.
                    db.getDB().insert(table, nullColumnHack, values);
                    break;
                case UPDATE:
                    // Number of updated rows is discarded, as is the delete count below.
                    db.getDB().update(table, values, whereClause, whereArgs);
                    break;
                case DELETE:
                    db.getDB().delete(table, whereClause, whereArgs);
                    break;
                case RAW_SELECT:
                    // Returned Cursor is not closed here; closing it falls to whoever receives it.
                    result = db.getDB().rawQuery(rawSql, selectionArgs);
                    break;
                case RAW_NONQUERY:
                    db.getDB().execSQL(rawSql, bindArgs);
                    break;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Cursor result) {
        // Each listener receives the same Cursor instance, on the UI thread.
        for (IDBQueryListener<Cursor> l : listeners) {
            l.onQueryFinished(result);
        }
    }

    /**
     * Adds a Listener to this Task, unless it is null.
     * 
     * @param l
     */
    public void addListener(IDBQueryListener<Cursor> l) {
        // Null listeners are skipped, so onPostExecute never calls through null.
        if (l != null) {
            listeners.add(l);
        }
    }

}
