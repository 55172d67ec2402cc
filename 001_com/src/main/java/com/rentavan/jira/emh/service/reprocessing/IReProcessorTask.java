/*
 * Contract for an audit reprocessing task driven by a cached audit config. It can run with
 * progress callbacks, return a match check as a run result, or write the matching list to a
 * stream.
 */
package com.rentavan.jira.emh.service.reprocessing;

import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;

import java.io.IOException;
import java.io.OutputStream;

public interface IReProcessorTask {
	
	static class StatusHolder
	{
		int			totalRecords;
		int			processedRecords;
	}

	void execute(final IJEMHCachedAuditConfig aConfig, IProgressUpdater fProgressUpdater);
	
	ReProcessingRunResult checkMatches(final IJEMHCachedAuditConfig aConfig);
	
	void getList(final IJEMHCachedAuditConfig aConfig, final OutputStream out) throws IOException;

}
