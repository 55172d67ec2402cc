/*
 * Runs one inbound email through an ordered list of profile configurations until one gives an
 * outcome that ends the group, then turns the final outcome into stored audit state, an optional
 * forward and a delete-from-mailbox decision. handleMessage loads the configurations, initialises
 * each with the message and calls runWithConfiguration, which resolves the sender, looks up a
 * related issue according to the operating mode, runs filters through setupHandlerAndFilters and
 * then the processor runner. The ProfileProcessingResult and the JEMHAuditEventEntity are shared
 * by every profile in the loop, so filter fields and flags are reset before each profile and
 * between profiles. After the loop, updateAuditEvent maps the outcome to audit fields and, for
 * forwarded mail, calls sendForwardMail.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.sal.api.ApplicationProperties;
import com.rentavan.jira.emh.api.IJEMHDataTypes.OperatingMode;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHReportEntry;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingStatus;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils.RelatedIssueMatch;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.IssueArchivedException;
import com.rentavan.jira.emh.engine.support.LateRunningIssueFilteredException;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.FilterManager.FilterResult;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationHistoryEntity.NotificationDirection;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose collaborators are all constructor-injected final fields; per-message
 * state travels only in method parameters and the shared result and audit event.
 */
@Component
public class ProfileGroupRunner {

	private static final Logger LOG = Logger.getLogger(ProfileGroupRunner.class);
	/**
	 * Separates the project key prefix from an issue key when a project is derived from created or
	 * updated issue keys, e.g. "ABC-12" gives "ABC".
	 */
	private static final char HYPHEN_CH = '-';
	private final IJEMHActiveObjectService fAos;
	private final IJemhConfigFactory fJemhConfigFactory;
	private final JemhStaticAccessor fJemhAccessor;
	private final IJEMHAuditTrailManager fAuditTrailManager;
	private final IJEMHMessageManager fMessageManager;
	/**
	 * Supplies the host application version and build number written to the report and the audit
	 * event when a message passes the filters.
	 */
	private final ApplicationProperties fSalApplicationProperties;
	/**
	 * Performs the main create or comment work once a profile has been accepted by its filters.
	 */
	private final ProcessorRunner fProcessorRunner;
	private final IJEMHCacheManager fCacheManager;
	private final APIAccessor fApiAccessor;
	private final MessageMgrUtils fMessageMgrUtils;
	private final IJEMHGenericContextProvider fContextProvider;
	private final IJEMHUsageService fUsageService;
	/**
	 * Builds the inbound notification history bean that is handed to the processor run.
	 */
	private final INotificationHistoryManager fNotificationHistoryManager;

	/**
	 * Two collaborators, the SAL application properties and the config factory, are taken from the
	 * static accessor rather than injected directly.
	 */
	@Autowired
	public ProfileGroupRunner(final JemhStaticAccessor jemhAccessor,
			final IJEMHActiveObjectService aos,
			final IJEMHAuditTrailManager atm,
			final IJEMHMessageManager messageMgr,
			final MessageMgrUtils messageMgrUtils,
			final IJEMHCacheManager cacheManager,
			final ProcessorRunner processorRunner,
			final APIAccessor apiAccessor,
			final IJEMHGenericContextProvider contextProvider,
			final IJEMHUsageService usageService,
			final INotificationHistoryManager notificationManager) {
		this.fJemhAccessor = jemhAccessor;
		this.fAos = aos;
		this.fSalApplicationProperties = jemhAccessor.getJiraStaticAccessor().getSalApplicationProperties();
		this.fJemhConfigFactory = jemhAccessor.getJemhConfigFactory();
		this.fAuditTrailManager = atm;
		this.fMessageManager = messageMgr;
		this.fMessageMgrUtils = messageMgrUtils;
		this.fProcessorRunner = processorRunner;
		this.fCacheManager = cacheManager;
		this.fApiAccessor = apiAccessor;
		this.fContextProvider = contextProvider;
		this.fUsageService = usageService;
		this.fNotificationHistoryManager = notificationManager;
	}

	/**
	 * The caller reads the whole answer from result: its outcome, the chosen config, the report
	 * and the doDelete flag. Checked exceptions raised inside the loop are caught and written to
	 * the report, so the finally block always records the outcome, the delete decision and usage.
	 */
	public void handleMessage(final Message originalMessage,
			final Map<String, String> jiraMailHandlerConfiguration,
			final MessageHandlerContext context,
			final MessageHandlerErrorCollector errorCollector,
			final Map<Map<String, Object>, IJEMHInboundReport> resultReportMap,
			final ProfileProcessingResult result) throws MessagingException {
		// If no configuration is found, or the loop ends early on an exception, this default
		// FORWARDED is what the finally block reports and stores.
		result.setOutcome(ProcessingOutcome.FORWARDED);// Default without any processing is forward
		List<String> profileBuff = new ArrayList<String>();
		Exception uhe = null;
		// Snapshots of the report taken before the loop; each profile clears the shared report and
		// rebuilds it from these, so entries that existed before processing are never lost.
		final ArrayList<String> sectionsPreserved = new ArrayList<String>(result.getReport().getSections());
		final HashMap<String, List<IJEMHReportEntry>> messagesPreserved = new HashMap<String, List<IJEMHReportEntry>>(result.getReport().getMessages());
		final JEMHAuditEventEntity auditEvent = result.getAuditEvent();
		try {
		// Configuration loading writes into its own report; its sections and messages are merged
		// into the shared report each time a profile starts or bails out.
		final IJEMHInboundReport initReport = new InboundMailProcessingReport();// don't use the result one in case of exceptional exit
		final File auditHome = fJemhAccessor.getJemhDataService().getAuditHome();
		// Files.getFileStore may throw IOException; the outer catch turns that into an "Exception"
		// report entry and no profile runs.
		final FileStore auditHomeFileStore = Files.getFileStore(auditHome.toPath());
		// Integer division truncates, e.g. 5,368,709,120 usable bytes / 1024 / 1024 = 5120 MB.
		final long freeDiskSpaceMB = auditHomeFileStore.getUsableSpace() / 1024 / 1024;
		final List<IJEMHRuntimeConfig> configurationsToRun = fJemhConfigFactory.getConfigurations(jiraMailHandlerConfiguration, auditEvent, originalMessage, initReport);
		// The first profile flagged as group default, in list order, decides whether group outcome
		// control applies; with no default profile the control is off.
		final IJEMHRuntimeConfig groupDefaultProfile = getGroupDefaultConfig(configurationsToRun);
		final boolean groupOutcomeControlEnabled = groupDefaultProfile != null ? groupDefaultProfile.isGroupOutcomeControlEnabled() : false;
		sectionsPreserved.addAll(initReport.getSections());
		messagesPreserved.putAll(initReport.getMessages());
		int idx = 0;
		if (configurationsToRun != null) {
			// An explicit iterator is used so the loop can ask hasNext to know whether another
			// profile would still follow after a failure.
			for (final Iterator<IJEMHRuntimeConfig> iterator = configurationsToRun.iterator(); iterator.hasNext();) {
				final IJEMHRuntimeConfig config = iterator.next();
				// initWith prepares the profile for this message and returns a pre-processing
				// outcome; a null result is treated like CAN_HANDLE and lets the profile run.
				final ProcessingOutcome initOutcome = config.initWith(originalMessage, auditEvent);
				// A FORWARDED pre-processing outcome or missing message metadata stops the whole
				// group, not just this profile, with FORWARDED.
				if (initOutcome == ProcessingOutcome.FORWARDED || config.getMessageMetaData() == null) {
					result.setOutcome(ProcessingOutcome.FORWARDED);
					result.setConfig(config);
					final InboundMailProcessingReport report = result.getReport();
					report.setSections(sectionsPreserved);
					report.setMessages(messagesPreserved);
					report.getMessages().putAll(initReport.getMessages());
					report.getSections().addAll(initReport.getSections());
					final String msg = "Profile message metadata was not set, unable to load messagse, possible problem with email addressees, skipping Profile #" + config.getProfileId() + ": " + config.getProfileName();
					report.addMessage("Hints", msg);
					LOG.error(msg);
					break;
				} else if (initOutcome != null && initOutcome != ProcessingOutcome.CAN_HANDLE) {
					LOG.debug("Processing pre-proc outcome: "+ initOutcome);
					// If the pre-processing has not gone well return the negative outcome and bail out
					result.setOutcome(initOutcome);
					result.setConfig(config);
					final InboundMailProcessingReport report = result.getReport();
					report.setSections(sectionsPreserved);
					report.setMessages(messagesPreserved);
					report.getMessages().putAll(initReport.getMessages());
					report.getSections().addAll(initReport.getSections());
					// The hint mail receives a one-entry report map whose key is a map binding
					// "Hints" to the original message.
					if (initOutcome == ProcessingOutcome.REJECTED && config.isHintOgramEnabled()) {
						final String msg = "Email could not be processed, was rejected for create/update";
						final Map<Map<String, Object>, IJEMHInboundReport> reportMap = new HashMap<Map<String, Object>, IJEMHInboundReport>();
						final Map<String, Object> map = new HashMap<String, Object>();
						map.put("Hints", originalMessage);
						reportMap.put(map, report);
						fMessageManager.sendHintOgramEmail(config, auditEvent, originalMessage, reportMap, msg, new EMHMailAndUserUtils(config));
					}
					break;
				}
				final InboundMailProcessingReport report = result.getReport();// This should ensure that when the message is forwarded it will include details of Profiles used before the loop was broken
				// Clearing here means each profile's report starts from the same baseline;
				// progress notes survive across profiles only because they are kept in the local
				// profileBuff list and added in the finally block.
				result.getReport().clear();// clear may cause problem with users of the ProfileProcessingResult outside Loop
				report.setSections(sectionsPreserved);
				report.setMessages(messagesPreserved);
				report.getMessages().putAll(initReport.getMessages());
				report.getSections().addAll(initReport.getSections());
				report.addMessage("Performance", "Free disk space (before processing) was: "+ freeDiskSpaceMB +" MB");
				final int profileId = config.getProfileId();
				final String profileName = config.getProfileName();
				final String profileGroupKey = config.getProfileGroupKey();
				final boolean isDefaultProfile = config.isProfileGroupDefault();
// This message does not confirm run but just that the Profile has been selected to run, it could be blocked by filters etc.
				profileBuff.add("Running Profile profileId="+ profileId +", profileName="+ profileName +", profileGroupKey="+ (profileGroupKey != null ? profileGroupKey +", isDefault="+ isDefaultProfile : "not set"));
				result.setConfig(config);
				if (config != null) {
					// The audit event is shared by all profiles, so filter fields and the rejected
					// flag left by an earlier profile are cleared before they are read back below.
					auditEvent.setFilterName(null);
					auditEvent.setFilterAction(null);
					auditEvent.setFilterReason(null);
					auditEvent.setRejected(false);
					auditEvent.setRejectReason(null);
					if (report.getOutcome() == null) {// Filters like shouldDrop etc may have already set a process outcome, passed to here through the report.
						// If the outcome was already set, the processor step is skipped and that
						// preset outcome is used as the processor result below.
						runWithConfiguration(config.getMessageMetaData().getPostProcessedMessage(), context, errorCollector, auditEvent, resultReportMap, config, report, groupOutcomeControlEnabled);
					}
					LOG.debug("Filtered email with Drop outcome should prevent further processing");
					final String filterName = auditEvent.getFilterName();
					final String filterAction = auditEvent.getFilterAction();
					// Maps the stored filter action name back to an outcome; names that match no
					// filter action give UNKNOWN.
					final ProcessingOutcome filterOutcome = ProcessingOutcome.getProcessingOutcomeFromFilterAction(auditEvent.getFilterAction());
					final ProcessingOutcome outcome = report.getOutcome();
					// The filter outcome wins only when the report has no outcome and the action
					// maps to a known value, e.g. report outcome null with action "DROPPED" makes
					// the result DROPPED; otherwise the report outcome is used, even if null.
					if (outcome == null && filterAction != null && !filterAction.isEmpty() && filterOutcome != ProcessingOutcome.UNKNOWN) {
						result.setOutcome(filterOutcome);// Allocate based on filter
					} else {
						result.setOutcome(outcome);// Allocate based on processor result
					}
					if (result.getOutcome() == ProcessingOutcome.CAN_HANDLE) {
						profileBuff.add("Profile ["+ idx +"] : profileId="+ config.getProfileId() +" ran, Outcome: "+ result.getOutcome().name());
					}
// A non-default group member whose filter set a valid process outcome counts as filtered
					final boolean isFiltered = groupDefaultProfile != null && !config.isProfileGroupDefault() && filterAction != null && filterName != null && !filterAction.isEmpty() && !filterName.isEmpty() && isValueAProcessOutcome(filterAction);
					// These five outcomes count as handling the message; any other outcome, such
					// as INTERNAL_ERROR or IGNORED, lets the next profile try.
					final boolean hasAnExitOutcome = outcome != null && (outcome.equals(ProcessingOutcome.CAN_HANDLE) || outcome.equals(ProcessingOutcome.DROPPED) || outcome.equals(ProcessingOutcome.FORWARDED) || outcome.equals(ProcessingOutcome.REJECTED) || outcome.equals(ProcessingOutcome.DELETED));
					// checkBreakForGroupOutcomeControl returns false for the group default and for
					// profiles without a group key, so for those the loop continues to any
					// remaining profile even after an exit outcome.
					if (!isFiltered && hasAnExitOutcome) {
						if (checkBreakForGroupOutcomeControl(config, groupDefaultProfile, outcome, profileBuff)) {
							break;// don't try the next profile if it's successful
						}
					} else {
						// A filtered profile, or one without an exit outcome, can still end the
						// group when its filter action was DROP_AND_EXIT_GROUP, under the same
						// group rules.
						if (isFilterActionAnExitOutcome(filterOutcome)) {
							if (checkBreakForGroupOutcomeControl(config, groupDefaultProfile, filterOutcome, profileBuff)) {
								break;
							}
						}
						if (iterator.hasNext()) {
							profileBuff.add("As the message was not handled successfully running next profile in the group");
							// The message is reset and the forwarded and rejected flags cleared so
							// the next profile starts without this profile's partial changes.
							config.clearMessage();// Reset the message so that partial processing within one profile cannot damage the next
							// reset the audit flags
							auditEvent.setForwarded(false);
							auditEvent.setRejected(false);
							// Continue with next
						} else {
							profileBuff.add("Looks like all Profiles including default have now run, default Profile result stands: "+ (result.getOutcome() != null ? result.getOutcome().name() : "none"));
						}
					}
				}
				idx++;
			}// loop ends
		} else {
			LOG.debug("No Configurations found");
		}
		} catch(Exception e) {
			// Any failure is kept and written to the report in the finally block instead of
			// propagating; the result keeps the last outcome set before the failure.
			uhe = e;
		} finally {
// Update the reports against the overall result
			final InboundMailProcessingReport report = result.getReport();// This should ensure that when the message is forwarded it will include details of Profiles used before the loop was broken
			if (uhe != null) {
				report.addMessage("Exception", "Unhandled exception occurred", uhe);
			}
			if (!profileBuff.isEmpty()) {
				report.addMessages("Profile Selection", profileBuff);
			}
			// updateAuditEvent may also change the result outcome, e.g. REJECTED becomes FORWARDED
			// when hint mails are disabled, so the outcome message below is written after it.
			result.setDoDelete(updateAuditEvent(result, auditEvent, report));
			report.addMessage("Outcome", "Email will be deleted from the mailbox: "+ result.isDoDelete() +", means: "+ (result.isDoDelete() ? "the email will be marked as read/deleted from the mailbox" : "the email will be left unread/undeleted, blocking the mailbox, other Profiles in the group are expected to handle it"));
			report.addMessage("Outcome", "The overall processing Outcome was: "+ result.getOutcome().name());
			report.addMessage("Performance", "Processing time was "+ auditEvent.getProcessingTime() +" mS");
// Record the usage
			final IJEMHCachedAuditConfig auditConfig = fCacheManager.getCachedAuditConfig();
			// Usage is recorded once per message whenever usage history is enabled, whatever the
			// outcome.
			if (auditConfig.isUsageHistoryEnabled()) {
				LOG.debug("Recording inbound usage");
				fUsageService.createCurrentUsage(auditEvent);
			}
			final String project = auditEvent.getProject();
			LOG.debug("project: "+ project);
			LOG.debug("doDelete: "+ result.isDoDelete());
		}
	}
	
	/**
	 * Exact, case-sensitive match against the enum constant names: "DROPPED" gives true, while
	 * "dropped" and null give false.
	 */
	private boolean isValueAProcessOutcome(String outcomeName) {
		boolean result = false;
		for (ProcessingOutcome values : ProcessingOutcome.values()) {
			if (values.name().equals(outcomeName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Only DROP_AND_EXIT_GROUP counts; a null outcome gives false.
	 */
	private boolean isFilterActionAnExitOutcome(ProcessingOutcome outcome) {
		return outcome != null && outcome.equals(ProcessingOutcome.DROP_AND_EXIT_GROUP);
	}

	/**
	 * Returns true only for a non-default profile that has a group key. With group outcome control
	 * on, the loop stops unless this profile lists the outcome as ignored, e.g. ignore list
	 * {DROPPED} with outcome DROPPED lets the next profile run, while CAN_HANDLE stops the loop.
	 * With control off, or no default profile, any outcome passed in stops it.
	 */
	private boolean checkBreakForGroupOutcomeControl(final IJEMHRuntimeConfig config, final IJEMHRuntimeConfig groupDefaultProfile, final ProcessingOutcome outcome, final List<String> profileBuff) {
		boolean shouldBreakLoop = false;
		if (!config.isProfileGroupDefault() && config.getProfileGroupKey() != null) {
			if (groupDefaultProfile != null && groupDefaultProfile.isGroupOutcomeControlEnabled()) {
				profileBuff.add("Process outcome was: ["+ outcome.name() +"]");
				if (!config.getProcessOutcomesToIgnore().contains(outcome)) {
					profileBuff.add("Profile group process outcome control is enabled but the outcome ["+ outcome.name() +"] has not been set to be ignored, no further profiles will run");
					// we have successfully handled the message, exit the loop
					shouldBreakLoop = true;
				} else {
					profileBuff.add("Profile group process outcome control is enabled and the outcome ["+ outcome.name() +"] has been configured to be ignored in this profile, the next profile in the group will run.");
				}
			} else {
				profileBuff.add("As the message had an outcome of ["+ outcome.name() +"] and is deemed to be handled successfully, no further profiles will run");
				// we have successfully handled the message, exit the loop
				shouldBreakLoop = true;
			}
		}
		return shouldBreakLoop;
	}

	/**
	 * Returns the first group default in list order, or null when the list is null or holds no
	 * default.
	 */
	private IJEMHRuntimeConfig getGroupDefaultConfig(final List<IJEMHRuntimeConfig> profileEntities) {
		IJEMHRuntimeConfig defaultConfig = null;
		if (profileEntities != null) {
			defaultConfig = profileEntities.stream().filter(IJEMHRuntimeConfig::isProfileGroupDefault).findFirst().orElse(null);
		}
		return defaultConfig;
	}

	/**
	 * Returns the delete-from-mailbox decision: true for CAN_HANDLE, REJECTED, DROPPED and HOLD;
	 * the forward send result for FORWARDED or an audit event already flagged forwarded; false for
	 * IGNORED, unknown outcomes and a missing config. It also persists the outcome, processing
	 * time and status flags on the audit event.
	 */
	private boolean updateAuditEvent(final ProfileProcessingResult result, final JEMHAuditEventEntity auditEvent, final IJEMHInboundReport report) {
		
		boolean doDelete = false;
		final IJEMHRuntimeConfig config = result.getConfig();
		final long started = result.getStarted();
		final ProcessingOutcome outcome = result.getOutcome();
		final IJEMHCachedAuditConfig auditConfig = fCacheManager.getCachedAuditConfig();

		// A null config means no profile got as far as being selected, so there is no forward
		// target and the mail stays in the mailbox.
		if (config == null) {
			report.addMessage("Hints", "No profile found/matched, so no mail will be forwarded." );
			auditEvent.setDoDelete(false);
			auditEvent.setProcessedOK(false);
			fAuditTrailManager.updateAuditMetaData(auditEvent);
			auditEvent.save();
			return false;
		}
		
		EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(config);
		
		// The forward, when there is one, sends the post-processed message of the last profile
		// selected, not the original message.
		final Message message = config.getMessageMetaData().getPostProcessedMessage();

		auditEvent.setProcessOutcomeId(outcome.id());
		auditEvent.setProcessOutcome(outcome.name());
		// Elapsed milliseconds since the result's start time, narrowed to int for storage.
		auditEvent.setProcessingTime((int)(System.currentTimeMillis() - started));
		
		if (outcome.equals(ProcessingOutcome.CAN_HANDLE)) {
			doDelete = true;
			auditEvent.setDoDelete(true);
			auditEvent.setProcessedOK(true);
			// The event is saved before the optional auto-purge below deletes it; a purge failure
			// is only logged, and the delete decision stays true.
			auditEvent.save();
			fAuditTrailManager.updateAuditMetaData(auditEvent);
// Should the auditLog be automatically purged?
			if (auditConfig.getAutoPurgeSuccesses()) {
				final String issueKey = auditEvent.getIssueKey();
				LOG.debug("Auto purging email audit trail for email creating "+ issueKey);
				try {
					fAos.delete(auditEvent);
				} catch (final IOException e) {
					LOG.info("Tried to auto purge the email that created "+ issueKey +" but could not: "+ e.getLocalizedMessage(), e);
				}
			}
		} else if (outcome.equals(ProcessingOutcome.REJECTED)) {
			doDelete = true;
			auditEvent.setDoDelete(true);
			auditEvent.setProcessedOK(false);
			// With hint mails enabled, the event is simply marked rejected; it is still deleted
			// from the mailbox.
			if (config.isHintOgramEnabled()) {
				auditEvent.setRejected(true);
				fAuditTrailManager.updateAuditMetaData(auditEvent);
				auditEvent.save();
			} else {// Without HintOgram enabled there is no one to reject to, so the email is forwarded instead
				result.setOutcome(ProcessingOutcome.FORWARDED);
				result.getReport().addMessage("Outcome", "Notification is forwarded (to forward users) rather than rejected as the 'Profile > Notifications > HintOgram' is not enabled");
				auditEvent.setProcessOutcomeId(ProcessingOutcome.FORWARDED.id());
				auditEvent.setProcessOutcome(ProcessingOutcome.FORWARDED.name());
				auditEvent.setForwarded(true);// rejected is where something goes wrong during create or update
				auditEvent.setRejected(true);// but when notification is not enable there's no one to reject to, so we forward instead.
				fAuditTrailManager.updateAuditMetaData(auditEvent);
				// A stored event is re-read by ID after the metadata update so the forward works
				// on the stored row; a FakeAuditEventEntity is used as it is.
				final JEMHAuditEventEntity reloadedAuditEvent = (auditEvent instanceof FakeAuditEventEntity) ? auditEvent : fAos.getAuditEventById(auditEvent.getID());
				// The forward result is ignored here; a REJECTED outcome returns true even when
				// the forward fails.
				sendForwardMail(message, config, reloadedAuditEvent, mailUtils, report);
				reloadedAuditEvent.save();
			}
		} else if (outcome.equals(ProcessingOutcome.FORWARDED) || auditEvent.isForwarded()) {
			auditEvent.setDoDelete(true);
			auditEvent.setProcessedOK(false);
			auditEvent.setForwarded(true);
			auditEvent.setProcessOutcome(ProcessingOutcome.FORWARDED.name());
			auditEvent.setProcessOutcomeId(ProcessingOutcome.FORWARDED.ordinal());
			fAuditTrailManager.updateAuditMetaData(auditEvent);

			final JEMHAuditEventEntity reloadedAuditEvent = (auditEvent instanceof FakeAuditEventEntity) ? auditEvent : fAos.getAuditEventById(auditEvent.getID());
			// The mail is deleted only if the forward was actually sent; otherwise it stays in the
			// mailbox.
			doDelete = sendForwardMail(message, config, reloadedAuditEvent, mailUtils, report);
			reloadedAuditEvent.save();
		} else if (outcome.equals(ProcessingOutcome.IGNORED)) {
			// IGNORED is stored as processed OK but leaves the mail in the mailbox because
			// doDelete stays false.
			auditEvent.setProcessedOK(true);
			fAuditTrailManager.updateAuditMetaData(auditEvent);
			auditEvent.save();
		} else if (outcome.equals(ProcessingOutcome.DROPPED) || outcome.equals(ProcessingOutcome.HOLD)) {
			doDelete = true;
			auditEvent.setProcessedOK(true);
			auditEvent.setDoDelete(true);
			fAuditTrailManager.updateAuditMetaData(auditEvent);
			auditEvent.save();
		} else {
			// Any outcome not handled above is saved without a delete, so the mailbox keeps the
			// mail and it is read again on a later run.
			LOG.error("Unknown outcome, mail will be left on the mail server and be reprocessed: ["+ outcome.name() +"] please log a bug report by raising a support ticket @ https://vendor-support.example/servicedesk/customer/portal/1/group/1/create/4");
			auditEvent.save();
			return false;
		}

		if (report != null) {
			// Marks the audit event as having an exception when the report has an "Exception"
			// section but no exception text was recorded yet.
			if (report.getSections().contains("Exception")) {
				if (auditEvent.getException() == null) {
					auditEvent.setException("Exception");
					auditEvent.save();
				}
			}
		}

		return doDelete;

	}


	/**
	 * @param message
	 *            The message to be forwarded
	 * @param config
	 *            The JEMH Configuration
	 * @param auditEvent
	 *            The JEMH Audit Event to be associated with the forwarded
	 *            message
	 * @return true if message can be deleted
	 */
	private boolean sendForwardMail(final Message message, final IJEMHRuntimeConfig config, final JEMHAuditEventEntity auditEvent, final EMHMailAndUserUtils mailUtils, final IJEMHInboundReport report) {
		// Recipients are collected only to decide whether a forward is possible and to count them;
		// the send itself takes its targets from config.
		boolean wasSent = false;
		final List<String> recipients = new ArrayList<String>();
		
		auditEvent.setForwarded(true);
		
		// Add configured real users
		
		Set<JEMHUserBean> userBeans = config.getForwardUsers();
		
		if (userBeans != null && !userBeans.isEmpty()) {
			for (final Iterator<JEMHUserBean> iterator = userBeans.iterator(); iterator.hasNext();) {
				final JEMHUserBean jemhUserBean = iterator.next();
				final String address = jemhUserBean.getEmailAddress();
				if (address != null && !address.trim().isEmpty()) recipients.add(address);
			}
		}

		// Add configured email addresses 
		final String fwdEmails = config.getForwardEmails();
		// A value without a comma is added as it is; otherwise each non-blank comma-separated part
		// is added, e.g. "a@x,b@y" adds two entries.
		if (fwdEmails != null) {
			if (fwdEmails.indexOf(",") == -1) {
				recipients.add(fwdEmails);
			} else {
				final String[] arr = fwdEmails.split(",");
				for (int i = 0; i < arr.length; i++) {
					if (arr[i] != null && !arr[i].trim().isEmpty()) recipients.add(arr[i]);
				}
			}
		}
		
		// send the forward mail
		
		if (!recipients.isEmpty()) {
			try {

				fMessageManager.sendForwardEmail(config, message, auditEvent, mailUtils, report);
// Record multi forward
				if (auditEvent.isRejected()) auditEvent.setHintogramRecipient(recipients.size() +" (Profile > Notificaiton > Forward user) recipients");
				wasSent = true;
			} catch (final Exception e) {
				// A failed send is stored on the audit event instead of rethrown, and false is
				// returned, so the caller keeps the mail in the mailbox.
				auditEvent.setException("Failed to send the forward mail: "+ e.getLocalizedMessage() +"\n"+ EMHStringUtils.getExceptionSnippet(e));
			}
		} else {
			LOG.error("Can't forward, no forwardUser found");
			auditEvent.setException("Unable to forward, the forwardUser cannot be found.");
		}

		return wasSent;

	}

	/**
	 * Process this message, internal to the method is the setup of initial parameters, and core processing
	 * 
	 * @param message
	 * @param context
	 * @param errorCollector
	 * @param auditEvent
	 * @param resultReportMap
	 * @param config
	 * @param report
	 * @param groupOutcomeControlEnabled
	 */
	private void runWithConfiguration(final Message message,
			final MessageHandlerContext context,
			final MessageHandlerErrorCollector errorCollector,
			final JEMHAuditEventEntity auditEvent,
			final Map<Map<String, Object>, IJEMHInboundReport> resultReportMap,
			final IJEMHRuntimeConfig config,
			final IJEMHInboundReport report,
			final boolean groupOutcomeControlEnabled) {
		
		ProcessingOutcome outcome = null;
		Issue relatedIssue = null, initialIssue = null;
		Map<String, Object> jemhContextAdditions = new HashMap<String, Object>();
		LOG.info("runWithConfiguration: profileId="+ config.getProfileId());
		report.addMessage("General", "Running with profile: "+ config.getProfileId());

		try {
			// Sender resolution runs first; if it fails the profile ends with FORWARDED before any
			// issue lookup, filter or processor run.
			fAuditTrailManager.updateAuditEventWithSenderDetails(message, config.getFromAddressParseOrder(), auditEvent);
			auditEvent.setMessageSize(message.getSize());
			auditEvent.save();
			report.addMessage("General", "Sender address resolved to: "+ auditEvent.getFromAddress());
		} catch (final MessagingException e) {
			LOG.error("Unexpected error ocurred during audit event update", e);
			final String exSnippet = EMHStringUtils.getExceptionSnippet(e);
			auditEvent.setException(exSnippet);
			auditEvent.save();
			report.addMessage("Exception", "Unable to resolve sender: "+ e.getLocalizedMessage() +"\n"+ exSnippet);
			report.addMessage("Exception", "Message will be forwarded");
			report.setOutcome(ProcessingOutcome.FORWARDED);
			return;
		}
		
		// This full utility instance, bound to the report and services, is used for issue lookup,
		// filters and the processor; updateAuditEvent builds a config-only instance.
		EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(config, report, fMessageMgrUtils, fCacheManager, fAos, fApiAccessor, fContextProvider);
		
		// The auditing flag is only logged here; it does not change the flow below.
		final boolean auditingEnabled = fCacheManager.getCachedAuditConfig().getAuditingEnabled();
		if (!auditingEnabled) {
			LOG.info("Auditing not enabled, no re-processing or related tasks are possible");
		}
		
		// Determine the operating mode

		final OperatingMode operatingMode = config.getOperatingMode();

		final String operatingModeMsg = "Operating mode: "+ operatingMode.name();
		LOG.debug(operatingModeMsg);
		report.addMessage("General", operatingModeMsg);
		
		// createAndComment looks for an issue to comment on; a final match gives the audit project
		// before filters run.
		if (operatingMode.equals(OperatingMode.createAndComment)) {

			final RelatedIssueMatch issueMatch = mailUtils.locateIssue(message);
			relatedIssue = issueMatch.getFinalMatch();
			if (relatedIssue != null) {// This just sets the project, the filter has not yet been applied, so we may drop a message that references an issue
				// it may be rejected later: the filter has not yet been processed
				auditEvent.setProject(relatedIssue.getProjectObject().getKey());
				auditEvent.setProjectId(relatedIssue.getProjectObject().getId());
				LOG.debug("Set audit event createAndComment project: "+ relatedIssue.getProjectObject().getKey());
			} else {
				// An initial match without a final match means the email threads to an issue that
				// cannot be commented on; it either drops the mail or is remembered for linking.
				initialIssue = issueMatch.getInitialMatch();
				if (initialIssue != null) {
					if (config.isThreadMatchRejectEnforced()) {
						// With reject enforcement, the outcome is DROPPED and the filters and
						// processor are skipped.
						outcome = ProcessingOutcome.DROPPED;
						final String msg = "The email was related to an issue that cannot be commented on. As rejection has been enforced, no new issue will be created.";
						report.addMessage("Hints", msg);
						report.setOutcome(ProcessingOutcome.DROPPED);
						if (config.isNotifyThreadMatchReject()) {
							try {
								fMessageManager.createThreadMatchRejectMessage(config, report, message, auditEvent, initialIssue);
							} catch(final Exception e) {
								LOG.error("Failed to notify of thread reject (BUG, please report) : "+ e.getLocalizedMessage(), e);
								report.addMessage("General", "Failed to notify of thread reject due to "+ e.getLocalizedMessage() +"\n"+ EMHStringUtils.getExceptionSnippet(e));
							}
						}
					} else {
						LOG.debug("message was related to an issue that cannot be commented on, saving for future autolink on actual created issue: "+ initialIssue.getKey());
						// The initial issue key is passed to the processor in the context
						// additions under this key.
						jemhContextAdditions.put("_jemh_AdditionalMapValues", initialIssue.getKey());
					}
				}
			}
			
			// A filtering exception is reported and leaves the outcome null, which becomes
			// INTERNAL_ERROR at the end of this method.
			if (outcome == null) {// no thread match reject outcome, run the filters
				try {
					outcome = setupHandlerAndFilters(message, report, context, relatedIssue, auditEvent, errorCollector, config, mailUtils);
				} catch (final MessagingException | ConfigurationNotFoundException e) {
					LOG.error("Exception during filtering", e);
					report.addMessage("Filter", "Exception during filtering: "+ e.getLocalizedMessage() +"\n"+ EMHStringUtils.getExceptionSnippet(e));
				}
			}
			
		} else if (operatingMode.equals(OperatingMode.createOnly)) {

			try {
				outcome = setupHandlerAndFilters(message, report, context, relatedIssue, auditEvent, errorCollector, config, mailUtils);
			} catch (final MessagingException | ConfigurationNotFoundException e) {
				LOG.error("Exception during filtering", e);
				report.addMessage("Filter", "Exception during filtering: "+ e.getLocalizedMessage() +"\n"+ EMHStringUtils.getExceptionSnippet(e));
			}
		} else if (operatingMode.equals(OperatingMode.commentOnly)) {
			
			final RelatedIssueMatch issueMatch = mailUtils.locateIssue(message);
			relatedIssue = issueMatch.getFinalMatch();
			if (relatedIssue != null) {// This just sets the project, the filter has not yet been applied, so we may drop a message that references an issue
				// it may be rejected later: the filter has not yet been processed
				auditEvent.setProject(relatedIssue.getProjectObject().getKey());
				LOG.debug("Set audit event commentOnly project: "+ relatedIssue.getProjectObject().getKey());
			}
			
			try {
				if (relatedIssue == null) {
					boolean includeThreadMatchFails = true;
					final RelatedIssueMatch issueMatch2 = mailUtils.locateIssueIgnoreThreadMatch(message, includeThreadMatchFails);
					Issue nonMatchingIssue = issueMatch2 != null ? issueMatch2.getFinalMatch() : null;
					if (issueMatch2 != null && issueMatch2.getInitialMatch() != null) {
						initialIssue = issueMatch2.getInitialMatch();
						// A thread match to an issue that cannot be commented on takes the
						// configured no-issue-on-comment action as its outcome, e.g. REJECTED.
						outcome = ProcessingOutcome.getProcessingOutcomeFromFilterAction(config.getNoIssOnCommentAction());
						final String msg = "The email was related to an issue that cannot be commented on. As rejection has been enforced, no new issue will be created.";
						report.addMessage("Hints", msg);
						report.setOutcome(outcome);
						if (config.isNotifyThreadMatchReject()) {
							try {
								fMessageManager.createThreadMatchRejectMessage(config, report, message, auditEvent, initialIssue);
							} catch(final Exception e) {
								LOG.error("Failed to notify of thread reject (BUG, please report) : "+ e.getLocalizedMessage(), e);
								report.addMessage("General", "Failed to notify of thread reject due to "+ e.getLocalizedMessage() +"\n"+ EMHStringUtils.getExceptionSnippet(e));
							}
						}
					    LOG.debug("message was related to an issue that cannot be commented on, saving for future autolink on actual created issue: "+ initialIssue.getKey());
						jemhContextAdditions.put("_jemh_AdditionalMapValues", issueMatch2.getInitialMatch().getKey());
					}
					
					// The filters still run when that action maps to UNKNOWN or no initial match
					// was found, and their result replaces the outcome.
					if (outcome == null || outcome.equals(ProcessingOutcome.UNKNOWN)) {
						// Evaluate filter etc, the outcome may be overridden by the filter setting
						outcome = setupHandlerAndFilters(message, report, context, null, auditEvent, errorCollector, config, mailUtils);
					}
					
					if (outcome != null && outcome.equals(ProcessingOutcome.CAN_HANDLE)) {
						final String directiveEnablement = config.getDirectiveProcessingBehaviour();
						// Directive behaviour values are compared ignoring case; "oncomment" and
						// "createorcomment" let directives supply the issue, so the no-issue
						// handling is skipped.
						final boolean directivesAvailableOnComment = directiveEnablement != null && (directiveEnablement.equalsIgnoreCase("oncomment") || directiveEnablement.equalsIgnoreCase("createorcomment"));
						if (directivesAvailableOnComment) {
							report.addMessage("Directives", "No issue referred by email subject, directives are enabled on comment allowing dynamic issue detect");
						} else if (issueMatch2 == null) {
							outcome = handleCommentOnlyNoIssueFound(message, auditEvent, config, report, mailUtils, nonMatchingIssue, groupOutcomeControlEnabled);
						}
					}
				} else {
					outcome = setupHandlerAndFilters(message, report, context, relatedIssue, auditEvent, errorCollector, config, mailUtils);
				}
			} catch (final MessagingException | ConfigurationNotFoundException e) {
				LOG.error("Exception during filtering (commentOnly)", e);
				report.addMessage("Filter", "Exception during filtering (commentOnly): "+ e.getLocalizedMessage() +"\n"+ EMHStringUtils.getExceptionSnippet(e));
			}
		}

// Run the main processor
		
		if (outcome != null && outcome.equals(ProcessingOutcome.CAN_HANDLE) && auditEvent != null && auditEvent.getException() == null) {

			try {
				auditEvent.setCanHandle(true);
// Always generate a notification history bean for the processor run
				NotificationHistoryIssueTabBean notificationHistory = fNotificationHistoryManager.createNotificationHistoryBean(relatedIssue, message, auditEvent, NotificationDirection.inbound);
				
				// The processor's own outcome replaces the filter outcome from here on.
				outcome = fProcessorRunner.execute(context, report, resultReportMap, message, config, relatedIssue, auditEvent, mailUtils, notificationHistory, jemhContextAdditions);

// If the auditEvent has no project yet, derive it from the key of a created or updated issue
				final String commentedIssueCSV = auditEvent.getCommentedIssues();
				final String updatedIssueCSV = auditEvent.getUpdatedIssues();
				// In commentOnly, a run that commented on and updated nothing, with no initial
				// thread match, is treated as having found no issue.
				if (operatingMode.equals(OperatingMode.commentOnly) && commentedIssueCSV == null && updatedIssueCSV == null && initialIssue == null) {
					outcome = handleCommentOnlyNoIssueFound(message, auditEvent, config, report, mailUtils, null, groupOutcomeControlEnabled);
				} else if (auditEvent.getProject() == null) {
					String issueCsv = auditEvent.getCreatedIssues();
					if (issueCsv == null) {
						issueCsv = auditEvent.getUpdatedIssues();
					}
					if ((auditEvent.getCreatedCount() > 0 || auditEvent.getUpdatedCount() > 0) && issueCsv.indexOf(HYPHEN_CH) != -1) {
						final String projectCandidateKey = issueCsv.substring(0, issueCsv.indexOf(HYPHEN_CH));
						final Project realProject = ComponentAccessor.getProjectManager().getProjectObjByKey(projectCandidateKey);
						if (realProject != null) {
							auditEvent.setProject(realProject.getKey());
							LOG.debug("Set audit event project: "+ realProject.getKey());
						}
					}
				}
				
			} catch (LateRunningIssueFilteredException icfe) {
				LOG.debug("Issue creation aborted due to late running filter ["+ icfe.getReason() +"] outcome will be: "+ icfe.getProcessOutcome().name());
				outcome = icfe.getProcessOutcome();
			} catch (IssueArchivedException e) {
				outcome = e.getProcessOutcome();
			} catch (final Exception e) {
				LOG.error(e.getLocalizedMessage(), e);  
				report.addMessage("Exception", "Unknown exception during processing (enable auditing for detail)", e);
				outcome = ProcessingOutcome.INTERNAL_ERROR;
				auditEvent.setForwarded(true);
			}

			LOG.info("ProcessorRunner completed with status: "+ outcome.name() +"\n");

			
			// After success, the message ID is recorded against the issue named on the audit
			// event; a failure there is only logged and does not change the outcome.
			if (outcome != null && outcome.equals(ProcessingOutcome.CAN_HANDLE)) {
				if (auditEvent.getIssueKey() != null) {
					final MutableIssue mi = ComponentAccessor.getIssueManager().getIssueObject(auditEvent.getIssueKey());
					try {
						EMHMailAndUserUtils.recordMessageId(message, mi, config);
					} catch (MessagingException e) {
						LOG.error("Exception during recording of message ID", e);
					}
				}
			}
			
		}

		// A mode that set no outcome, e.g. after a filtering exception, ends as INTERNAL_ERROR.
		if (outcome == null) {
			outcome = ProcessingOutcome.INTERNAL_ERROR;
		}
		// Written to both the report, which handleMessage reads, and the audit event.
		report.setOutcome(outcome);
		auditEvent.setProcessOutcomeId(outcome.id());
		auditEvent.setProcessOutcome(outcome.name());

	}
	
	/**
	 * Takes the outcome from the profile's no-issue-on-comment action, explains in a hint why no
	 * issue was found, stores the derived status, and may send a hint mail and a thread-match
	 * reject notice. The throws clause covers sendHintOgramEmail, which is not wrapped here.
	 */
	private ProcessingOutcome handleCommentOnlyNoIssueFound(final Message message, final JEMHAuditEventEntity auditEvent, final IJEMHRuntimeConfig config, final IJEMHInboundReport report, final EMHMailAndUserUtils mailUtils, final Issue nonMatchingIssue, final boolean groupOutcomeControlEnabled) throws MessagingException {
		final ProcessingOutcome ret = ProcessingOutcome.getProcessingOutcomeFromFilterAction(config.getNoIssOnCommentAction());
		final StringBuilder m = new StringBuilder();
		m.append("Operating Mode is Comment Only.  ");// this should read subject-issue key only.  This method is only called by commentOnly operating mode.
		m.append("The email did not refer an issue (subject issue key) and was not a reply-to a threaded Jira issue email.  ");
		if (config.getDirectiveProcessingBehaviour() == null) {
			m.append("Directives are not enabled so no dynamic resolution of an issue is possible.  ");
		} else {
			m.append("Directives are enabled ("+ config.getDirectiveProcessingBehaviour() +"), but no dynamic resolution of an issue ocurred through any supplied Directive or Field Processor.  ");
		}
		m.append("Outcome action is: "+ config.getNoIssOnCommentAction());
		final String msg = m.toString();
		report.addMessage("Hints", msg);
		report.setOutcome(ret);
		// Status is derived from the audit event's current fields, so it reflects any filter data
		// already set on it.
		auditEvent.setStatusId(ProcessingStatus.deriveStatus(auditEvent).id());
		auditEvent.setStatus(ProcessingStatus.deriveStatus(auditEvent).name());
		// A hint mail is sent only for REJECTED with hint mails enabled, and the hint-sent flag is
		// set before sending.
		if (ret == ProcessingOutcome.REJECTED && config.isHintOgramEnabled()) {
			final Map<Map<String, Object>, IJEMHInboundReport> reportMap = new HashMap<Map<String, Object>, IJEMHInboundReport>();
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("Hints", msg);
			reportMap.put(map, report);
			auditEvent.setHintSent(true);
			fMessageManager.sendHintOgramEmail(config, auditEvent, message, reportMap, msg, mailUtils);
		}
		
		final boolean isNotifyReject = config.isNotifyThreadMatchReject();
		final boolean isProfileGroupMember = config.getProfileGroupKey() != null;
		final boolean isProfileGroupDefault = config.isProfileGroupDefault();
		// An outcome counts as ignored only when group outcome control is on and this profile
		// lists it, e.g. control on, ignore list {REJECTED} and outcome REJECTED.
		final boolean isOutcomeIgnored = groupOutcomeControlEnabled && config.getProcessOutcomesToIgnore().contains(ret);
		final boolean isFiltered = auditEvent.getFilterName() != null;
// Only notify the reject when this profile's outcome is not ignored by the group
		if (isNotifyReject && (!isProfileGroupMember || (isProfileGroupMember && isProfileGroupDefault) || (isProfileGroupMember && !isOutcomeIgnored)) && !isFiltered) {
			try {
				LOG.debug("CommentOnlyMode, no issue referred, testing for thread match reject");
				fMessageManager.createThreadMatchRejectMessage(config, report, message, auditEvent, nonMatchingIssue);
			} catch(final Exception e) {
				LOG.error("Failed to notify of thread reject (BUG, please report) : "+ e.getLocalizedMessage(), e);
				report.addMessage("General", "Failed to notify of thread reject due to "+ e.getLocalizedMessage() +"\n"+ EMHStringUtils.getExceptionSnippet(e));
			}
		}
		return ret;
	}

	/**
	 * Setup everything needed by processing
	 * 
	 * @param message a Javamail message
	 * @param issue 
	 * @param report 
	 * @param context Jira 
	 * @param auditEvent the JEMH audit event generated by this processing attempt
	 * @param errorCollector volatile message based error stack or response
	 * @param config selected JEMH configuration
	 * @return the processing outcome after the filters have run
	 * @throws MessagingException
	 * @throws ConfigurationNotFoundException
	 */
	private ProcessingOutcome setupHandlerAndFilters(final Message message,
			final IJEMHInboundReport report,
			final MessageHandlerContext context,
			final Issue issue,
			final JEMHAuditEventEntity auditEvent,
			final MessageHandlerErrorCollector errorCollector,
			final IJEMHRuntimeConfig config,
			EMHMailAndUserUtils mailUtils) throws MessagingException, ConfigurationNotFoundException  {
		
		ProcessingOutcome processingResult = ProcessingOutcome.CAN_HANDLE;
		FilterResult filterResult = null;

		 // In case we get exceptions it is always useful to have the email subject to know who has the config error etc
		String subject = "?";
		
		// The decoded subject is used only in debug logs; decoding happens only when a subject
		// exists.
		if (message.getSubject() != null) {
			try {
				subject = MimeUtility.decodeText(CharTypeFilter.filter(message.getSubject()));
			} catch (final MessagingException me) {
				final String snippet = EMHStringUtils.getExceptionSnippet(me);
				auditEvent.setException(snippet);
				auditEvent.setProcessedOK(false);
				auditEvent.setForwarded(true);
				errorCollector.error("Unable to get mail subject", me);
				report.addMessage("Filter", "Exception decoding subject, this message will be forwarded\n" + snippet);
				// A decode failure flags the event as forwarded and rethrows, which
				// runWithConfiguration catches and reports.
				throw me;
			} catch (final Exception e) {
				final String snippet = EMHStringUtils.getExceptionSnippet(e);
				auditEvent.setException(snippet);
				auditEvent.setProcessedOK(false);
				auditEvent.setForwarded(true);
				final int id = config.getProfileId();
				report.addMessage("Filter", "Due to " + e.getClass().getSimpleName() + " this message will be forwarded\n "+ snippet);
				errorCollector.error("Unhandled exception, perhaps a bug, or bad configuration, check the Profile #"+ id, e);
				// Other failures are turned into an unchecked exception that is not caught by
				// runWithConfiguration and is handled by handleMessage's catch.
				throw new IllegalStateException("Unable to process email, a filter failed to execute: "+ e.getLocalizedMessage());
			}
		}

// Reset can-handle before running the message filter
		auditEvent.setCanHandle(false);		

		// A missing config ends processing with an unchecked exception after the audit event is
		// flagged for forwarding.
		if (config == null) {
			final String msg = "Unable to load configuration, unable to process mail, forwarding";
			report.addMessage("Filter", msg);
			auditEvent.setException(msg);
			auditEvent.setProcessedOK(false);
			auditEvent.setForwarded(true);
			throw new IllegalStateException(msg);
		}
		
// Filter logic

		try {
			// A new FilterManager bound to this config and audit event is built for each call.
			final FilterManager fm = new FilterManager(config, auditEvent);
			filterResult = fm.applyFilters(message, context, errorCollector, issue, report);
			// A null filter result is treated like a pass.
			if ((filterResult != null) && (filterResult.getOutcome()	!= ProcessingOutcome.CAN_HANDLE)) {
				auditEvent.setFilterAction(filterResult.getOutcome().name());
				auditEvent.setFilterName(filterResult.getFilterName());
				auditEvent.setFilterReason(filterResult.getFilterReason());
				auditEvent.setStatus(ProcessingStatus.FILTERED.name());
				auditEvent.setStatusId(ProcessingStatus.FILTERED.id());
// Only a profile outside a group, or the group default, takes the filter outcome as its processing result
				if (config.getProfileGroupKey() == null || config.isProfileGroupDefault()) {
					processingResult = filterResult.getOutcome();
					report.addMessage("Filter", "The filter ["+ filterResult.getFilterName() +"] returned a filterOutcome of ["+ filterResult.getOutcome().name() +"] and reason: "+ filterResult.getFilterReason());
					// A rejected filter result triggers an immediate hint mail only when hint
					// mails are enabled.
					if (processingResult.equals(ProcessingOutcome.REJECTED) && config.isHintOgramEnabled() ) {
						auditEvent.setHintSent(true);
						report.setOutcome(processingResult);
						sendHintogram(message, report, auditEvent,
								filterResult, config, mailUtils);
					}
				}
			} else {// Message can be handled by config
				// Version details are recorded only when the message passes the filters.
				final String jemhVersion = "JEMH version: "+ config.getJemhVersion() +", JIRA version: "+ fSalApplicationProperties.getVersion() +" build: "+ fSalApplicationProperties.getBuildNumber();
				LOG.debug(jemhVersion);
				report.addMessage("General", jemhVersion);
				auditEvent.setJiraVersion(fSalApplicationProperties.getVersion());
				auditEvent.setJiraBuildNumber(fSalApplicationProperties.getBuildNumber());
				processingResult = ProcessingOutcome.CAN_HANDLE;
				auditEvent.setCanHandle(true);
				auditEvent.setRealRun(context.isRealRun());
				if (issue == null) {
					LOG.debug("JIRA says there is no issuekey in : "+ subject);
				} else {
					LOG.debug("JIRA found the issue "+ issue.getKey() +" in : "+ subject);
				}
				if (issue != null) auditEvent.setIssueKey(issue.getKey());
			}
		} catch (final FilterFailureException ffe) {
			auditEvent.setException(EMHStringUtils.getExceptionSnippet(ffe));
			auditEvent.setProcessedOK(false);
			auditEvent.setForwarded(true);
			processingResult = ProcessingOutcome.INTERNAL_ERROR;
		}
		
		return processingResult;
	}

	/**
	 * The hint text is "filterName : filterReason", or null without a filter result, and the
	 * report is sent under an empty key map. Send failures are stored on the audit event and the
	 * report rather than rethrown.
	 */
	private void sendHintogram(final Message message, final IJEMHInboundReport report, final JEMHAuditEventEntity auditEvent, final FilterResult filterResult, final IJEMHRuntimeConfig config, final EMHMailAndUserUtils mailUtils) throws MessagingException {
		String filterHint = null;
		if (filterResult != null) {
			filterHint = filterResult.getFilterName() +" : "+ filterResult.getFilterReason();
		}
		final Map<Map<String, Object>, IJEMHInboundReport> reportMap = new HashMap<Map<String, Object>, IJEMHInboundReport>();
		reportMap.put(new HashMap<String, Object>(), report);
		try {
				fMessageManager.sendHintOgramEmail(config, auditEvent, message, reportMap, filterHint, mailUtils);
		} catch (final Exception e) {
			LOG.error("Exception during send of hintogram email", e);
			final String snip = EMHStringUtils.getExceptionSnippet(e);
			auditEvent.setException("Failed to send the hintOgram mail: "+ e.getLocalizedMessage() +"\n" + snip);
			report.addMessage("hint", "FAILED to send Hintogram due to: "+ e.getLocalizedMessage() +" \n" + snip);
		}
	}

}
