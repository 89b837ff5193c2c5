/*
 * Runs one IDBCallback on a background thread against the database of each DBAdapter given to
 * execute. The combined boolean is then passed to every registered listener in onPostExecute.
 * Listeners added after the task finishes are not called.
 */
package com.valtavia.conference.db.callback;

import android.os.AsyncTask;

import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.interfaces.IDBCallback;
import com.valtavia.conference.interfaces.IDBQueryListener;

import java.util.ArrayList;

public class DBCallbackTask extends AsyncTask<DBAdapter, Void, Boolean> {
    private IDBCallback dbCallback;
    private ArrayList<IDBQueryListener<Boolean>> listeners = new ArrayList<IDBQueryListener<Boolean>>();

    public DBCallbackTask(IDBCallback dbCallback) {
        this.dbCallback = dbCallback;
    }

    @Override
    protected Boolean doInBackground(DBAdapter... params) {
        boolean everythingOK = true;
        for (DBAdapter db : params) {
            // && short-circuits, so after the first false the remaining adapters' callbacks are
            // skipped. With no adapters the result is true.
            everythingOK = everythingOK && dbCallback.callback(db.getDB());
        }
        return everythingOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        for (IDBQueryListener<Boolean> listener : listeners) {
            listener.onQueryFinished(result);
        }
    }

    /**
     * A null listener is ignored, so onPostExecute never meets a null entry.
     */
    public void addListener(IDBQueryListener<Boolean> listener) {
        if (null != listener) {
            listeners.add(listener);
        }
    }

}
