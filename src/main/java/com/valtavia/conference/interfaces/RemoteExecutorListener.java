package com.valtavia.conference.interfaces;

/**
 * Outcome of a remote request: the task id, the server's status code, and the response or the
 * error.
 */
public interface RemoteExecutorListener {

	public void onSuccess(int taskId, int statusCode, String response);

	public void onError(int taskId, int statusCode, String error);

}
