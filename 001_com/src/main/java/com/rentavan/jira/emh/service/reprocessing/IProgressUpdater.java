/*
 * Callback through which a reprocessing run reports an updated result.
 */
package com.rentavan.jira.emh.service.reprocessing;

public interface IProgressUpdater {
	public void notify(ReProcessingRunResult aNewResult);
}
