/*
 * Receives either a task's result or a text describing its failure.
 */
package com.valtavia.conference.interfaces;

public interface ITaskListener<TaskResultType> {

	public void onTaskFinished(TaskResultType result);

	public void onTaskFailed(String faultDescription);

}
