/*
 * Receives a query result; RemoteDBQueryTask passes null on failure.
 */
package com.valtavia.conference.interfaces;

public interface IDBQueryListener<TaskResultType> {

	public void onQueryFinished(TaskResultType result);

}
