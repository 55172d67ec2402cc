/*
 * Callback for reporting staged progress, task counts, the current operation and errors during a
 * long export or import.
 */
package com.rentavan.jira.emh.ui.ao.export;

public interface IProgressMonitor {
	void setTasksTotal(int i);

	void setStageComplete();

	void setStage(String string);

	void setCurrentOperation(String string);

	void setOperationTasksTotal(int i);

	void setOperationTasksComplete(int i);

	void addError(String string);
}
