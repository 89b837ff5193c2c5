package com.valtavia.conference.interfaces;

/**
 * Outcome of a remote request: either success data or an error at a step.
 */
public interface RemoteExecutorListener {

	public void onSuccess(int responseCode, int requestType, String data);

	public void onError(int step, int errorCode, String errorMessage);

}
