/*
 * Re-runs stored audit events through one profile in batches of matching events, and reports
 * progress to a callback. execute first counts matches with checkMatches. It stops early when the
 * profile is missing, no reprocessing type is set or nothing matches. Otherwise it repeatedly
 * queries events above the last handled ID, reanimates each one, classifies the outcome, marks the
 * event reprocessed and notifies the IProgressUpdater. The reprocessing option given at
 * construction selects the query filter in getQuery. A static stop flag shared by all instances
 * lets shutdownTask end a run between events.
 */
package com.rentavan.jira.emh.service.reprocessing;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.service.IJEMHAuditReProcessingManager;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class ReProcessorTask implements IReProcessorTask {
	private static final Logger LOG = Logger.getLogger(ReProcessorTask.class);
	
	private final IJEMHActiveObjectService fAos;
	private final AuditHistoryNecromancer fNecromancer;
	private final IJEMHDataTypes.AuditReProcessingOption fReProcessingType;
	
	/**
	 * Static, so shutdownTask stops every instance at once. Each execute clears it as it starts.
	 */
	private static volatile boolean fStop = false;
	
	/**
	 * Passed with every query to getAuditEventsByQuery as the batch size.
	 */
	private final int RE_PROCESSING_BATCH_SIZE = 100;
	
	public ReProcessorTask(IJEMHActiveObjectService aos, AuditHistoryNecromancer necromancer,
			IJEMHDataTypes.AuditReProcessingOption reProcessingOption) {
		fAos = aos;
		fNecromancer = necromancer;
		fReProcessingType = reProcessingOption;
	}

	@Override
	public void execute(IJEMHCachedAuditConfig config, IProgressUpdater service) {		
		fStop = false;
		StatusHolder status = new StatusHolder();
		int profileId = config.getReprocProfileId();	   
		int maxId = config.getReprocMaxId();
		// The ID of the entity returned by getLastAuditEvent, or maxId when there is none; it is
		// combined with maxId below to form the ceiling.
		int startingMaxId = getLastProcessedAuditEventId(maxId);
		
		// The match count uses the same filter as the batches, with offset 0. checkMatches always
		// labels the result withNoCreateOrComment, so the next line overwrites that label with
		// this task's own option.
		ReProcessingRunResult result = checkMatches(config);
		status.totalRecords = result.getRecordsToProcess();		
		result.setType(fReProcessingType);
		
		// Check for profile and option
		JEMHProfileEntity profile = fAos.getProfileById(profileId);
		if (profile == null) {
			result.setStatus("Profile is missing: " + profileId);
			result.setRecordsToProcess(0);
			service.notify(result);
			return;
		}
		// When the type is null, getQuery returns null and checkMatches has already counted 0.
		// This check runs before the zero-records check, so the status names the missing type
		// instead of reporting no records.
		if (fReProcessingType == null) {
			result.setStatus("No ReProcessing type set");
			result.setRecordsToProcess(0);
			service.notify(result);
			return;
		}
		
		// Returning here also keeps totalRecords nonzero for the percent divisions below.
		if (status.totalRecords == 0) {
			result.setStatus("No records found");
			result.setRecordsToProcess(0);
			service.notify(result);
			return;
		}		
		
		AtomicInteger reProcessedCount = new AtomicInteger(0);
		boolean isProcessedAllMatches = false;
		int lastProcessedId = 0;
		// Example: maxId 500 and a last audit event ID of 420 give a ceiling of 420. Once an event
		// with ID 420 or above has been handled, the next event fetched ends the run.
		int auditIdCeiling = Math.min(maxId, startingMaxId);
		while (!isProcessedAllMatches) {
			try {
				// check if we're shutting down
				if (!fStop) {
					JEMHAuditEventEntity[] auditEventsForReProcessing;
					// The lower bound is the ID of the last event handled, so each batch starts
					// after it; for example, after handling up to ID 250 the filter begins "ID >
					// 250 AND ID <= maxId".
					String queryString = getQuery(lastProcessedId, maxId);
					auditEventsForReProcessing = fAos.getAuditEventsByQuery(queryString, RE_PROCESSING_BATCH_SIZE);
					if (auditEventsForReProcessing != null && auditEventsForReProcessing.length > 0) {
						for (JEMHAuditEventEntity aAuditEvent : auditEventsForReProcessing) {
							// A snapshot, so the catch block counts this event exactly once
							// whether or not the increment below already ran.
							int counted = status.processedRecords;
							try {
								if (lastProcessedId >= auditIdCeiling) {
									isProcessedAllMatches = true;
									LOG.debug("Reprocessing has finished processing all matched Audit Events");
									break;
								}
								result.setAuditId(aAuditEvent.getID());
								result.setFromAddress(aAuditEvent.getFromAddress());
								result.setTimestamp(DateFormat.getDateTimeInstance(
										DateFormat.SHORT, DateFormat.MEDIUM).format(
										new Timestamp(System.currentTimeMillis())));
								result.setSubject(aAuditEvent.getEmailSubject());
								
								JEMHAuditEventEntity reanimatedEvent = fNecromancer.reanimate(aAuditEvent, profile);
								boolean canHandle = reanimatedEvent.isCanHandle();
								boolean createdOrCommented = (reanimatedEvent.getCreatedCount() > 0) 
										|| (reanimatedEvent.getCommentedCount() > 0);
								boolean hasException = reanimatedEvent.getException() != null;
								
								// Success needs all three conditions: the profile could handle the
								// mail, at least one issue was created or commented, and no
								// exception was recorded. An exception outcome takes precedence
								// over noIssue.
								if (canHandle && createdOrCommented && !hasException) {
									result.setProcessingOutcome(IJEMHAuditReProcessingManager.PROCESSING_OUTCOME.success.name());
									result.setException(null);
								} else if (hasException) {									
									result.setProcessingOutcome(IJEMHAuditReProcessingManager.PROCESSING_OUTCOME.exception.name());
								} else {
									result.setProcessingOutcome(IJEMHAuditReProcessingManager.PROCESSING_OUTCOME.noIssue.name());
								}
								status.processedRecords++;
								result.setRecordsProcessed(status.processedRecords);
								// Integer division: 37 of 120 records gives 100*37/120 = 30
								// percent.
								result.setPercent(100 * status.processedRecords / status.totalRecords); 
								result.setStatus(status.processedRecords + " records processed");
								service.notify(result);
									
								// mark the original audit as having been reprocessed 
								aAuditEvent.setReprocessed(true);
								// The saved reprocessed flag makes the REPROCESSED IS NOT TRUE
								// clause exclude this event from later counts and runs.
								aAuditEvent.save();
								// Advancing the lower bound here is what moves the next query past
								// this batch.
								lastProcessedId = aAuditEvent.getID();
								fAos.flush(aAuditEvent);
								reProcessedCount.getAndIncrement();
								// Checked after each event, so a shutdown stops the run between
								// events; the check after the batch then ends the outer loop.
								if (fStop) {
									break;
								}
							} catch (Exception e) {
								LOG.error("Unexpected exception during reprocessing: " + e.getLocalizedMessage(), e);
								// A failed event still advances the lower bound and the count, so
								// this run does not fetch it again.
								status.processedRecords = counted + 1;
								lastProcessedId = aAuditEvent.getID();
								fAos.flush(aAuditEvent);
								reProcessedCount.getAndIncrement();
							}
						}
					} else {
						// A null or empty batch means no matching events remain above the last
						// handled ID.
						isProcessedAllMatches = true;
						LOG.debug("No more matching Audit Events. Reprocessing has finished");
					}
					if (fStop) {
						LOG.debug("Reprocessing has been stopped by shutdown hook");
						isProcessedAllMatches = true;
					}
				} else {
					LOG.debug("Reprocessing has been stopped by shutdown hook");
					isProcessedAllMatches = true;
				}		
			} finally {
				// Runs after every batch, including the one that ends the loop, so the callback
				// receives the count after the last batch too.
				result.setRecordsProcessed(status.processedRecords);
				result.setPercent(100 * status.processedRecords / status.totalRecords); 
				result.setStatus(status.processedRecords + " records processed");
				service.notify(result);
			}
			
		}
	}

	@Override
	public ReProcessingRunResult checkMatches(IJEMHCachedAuditConfig auditConfig) {
		int maxId = auditConfig.getReprocMaxId();
		// Offset 0 counts every match up to maxId. A null query (no type set) leaves the count at
		// 0.
		String queryString = getQuery(0, maxId);
		int matchesFound =0;
		if (queryString != null && !queryString.isEmpty()) {
			Query countQuery = Query.select().where(queryString);
			matchesFound = fAos.getAuditIncomingMailEventCount(countQuery);
		}
		ReProcessingRunResult result = new ReProcessingRunResult();
		result.setType(IJEMHDataTypes.AuditReProcessingOption.withNoCreateOrComment);
		result.setRecordsToProcess(matchesFound);
		return result;
	}

	@Override
	public void getList(IJEMHCachedAuditConfig auditConfig, OutputStream toWrite) throws IOException {
		// not used
	}

	/**
	 * Sets the shared flag. A running execute sees it after its current event or before it fetches
	 * its next batch.
	 */
	public static void shutdownTask() {
		fStop = true;
	}
	
	/**
	 * Returns null for a null type, and also for any type without a case here.
	 */
	private String getQuery(int offset, int maxId) {
		String queryString = null;
		if (fReProcessingType == null) {
			return queryString;
		}
		switch (fReProcessingType) {
		case withNoCreateOrComment:
			// Matches events that never created or commented an issue, have no filter action and
			// are not yet reprocessed, within the ID window.
			queryString = "ID > " + offset + " AND ID <= " + maxId 
					+ " AND STATUS IN ('STOPPED', 'NOT_PROCESSED', 'UNKNOWN', 'FILTERED')" +
					" AND REPROCESSED IS NOT TRUE"+
					" AND STATUS NOT IN ('PROCESSED', 'RE_PROCESSED')" +
					" AND FILTER_ACTION IS NULL AND CREATED_ISSUES IS NULL AND COMMENTED_ISSUES IS NULL";
			break;
		case withException:
			// Matches events that recorded an exception and are not yet reprocessed, within the ID
			// window.
			queryString = "ID > " + offset + " AND ID <= " + maxId +
					" AND STATUS NOT IN ('PROCESSED', 'RE_PROCESSED')" +
					" AND REPROCESSED IS NOT TRUE"+
					" AND EXCEPTION IS NOT NULL";
			break;
		}
		return queryString;
	}
	
	/**
	 * Falls back to the given maximum when getLastAuditEvent returns null, so the ceiling then
	 * equals maxId.
	 */
	private int getLastProcessedAuditEventId(int reProcessingMax) {
		int ret = reProcessingMax;
		JEMHAuditEventEntity lastProcessedAuditEvent = fAos.getLastAuditEvent();
		if (lastProcessedAuditEvent != null) {
			ret = lastProcessedAuditEvent.getID();
		}
		return ret;
	}
}
