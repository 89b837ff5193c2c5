/*
 * Callback invoked when a task ends, with its boolean result.
 */
package com.valtavia.conference.interfaces;

public interface IBooleanTaskListener {

	public void onTaskFinished(boolean taskResult);

}
