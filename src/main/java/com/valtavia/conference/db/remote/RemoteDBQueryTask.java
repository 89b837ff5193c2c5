/*
 * Runs one remote POST off the main thread, parses the reply as JSON, and passes the result to the
 * registered listeners on the main thread. The constructor fixes the method and parameters, and
 * execute() supplies the adapters. onPostExecute() hands each listener the JSONObject, or null on
 * any failure.
 */
package com.valtavia.conference.db.remote;

import android.os.AsyncTask;

import com.valtavia.conference.interfaces.IDBQueryListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDBQueryTask extends AsyncTask<RemoteDBAdapter, Void, JSONObject> {

	private RemoteDBAdapter.Method method;
	private HashMap<String, String> postParams;
	private ArrayList<IDBQueryListener<JSONObject>> listeners;

	public RemoteDBQueryTask(RemoteDBAdapter.Method method, HashMap<String, String> postParams) {
		this.listeners = new ArrayList<IDBQueryListener<JSONObject>>();
		this.method = method;
		this.postParams = postParams;
	}

	@Override
	protected JSONObject doInBackground(RemoteDBAdapter... dbAdapters) {
		// Returns after the first adapter that is open or can be opened. Adapters that stay closed
		// are skipped, and if none opens the result is null.
		for (RemoteDBAdapter dbAdapter : dbAdapters) {
			if (!dbAdapter.isOpen()) {
				dbAdapter.open();
			}

			if (dbAdapter.isOpen()) {
				String response = dbAdapter.post(method, postParams);
				// the request failed, there is nothing to parse
				if (response == null) {
					return null;
				}
				try {
					return new JSONObject(response);
				} catch (JSONException e) {
					return null;
				}
			} 
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject response) {
		for (IDBQueryListener<JSONObject> listener : listeners) {
			listener.onQueryFinished(response);
		}
	}

	/**
	 * Null listeners are ignored. Listeners are notified in the order they were added.
	 */
	public void addListener(IDBQueryListener<JSONObject> newListener) {
		if (newListener != null) {
			this.listeners.add(newListener);
		}
	}

}
