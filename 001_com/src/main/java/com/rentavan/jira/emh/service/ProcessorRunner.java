/*
 * Runs one inbound email through a set of field processors and turns the winning processor's field
 * maps into created, updated or commented Jira issues. execute gathers third-party processors
 * (getThirdPartyProcessors) and internal ones (getInternalFieldProcessors), runs an election on
 * the field counts their init reports, and hands the winner to runProcessor. runProcessor resolves
 * an issue for each field map, applies comments or post-create actions, reindexes, records mail
 * thread ids and dispatches events through sendUpdates. determineExecutionResult then turns the
 * created, updated and commented lists into audit counts, notification history and a
 * ProcessingOutcome. The audit event, report, result map, issue lists and event sink are created
 * or passed in by execute and mutated along the whole path, and execute saves the audit event
 * before returning.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.JiraException;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundleFactory;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.index.IndexingFailureException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.mail.MailThreadManager.MailAction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.servicedesk.api.customer.NoExceptionsCallable;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHDataTypes.CustomEventFireMode;
import com.rentavan.jira.emh.api.IJEMHDataTypes.OnCommentEventBehaviour;
import com.rentavan.jira.emh.api.IJEMHDataTypes.OperatingMode;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHInboundReport.EntryFormat;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.EMHEventWrapper;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.FieldProcessorFixer;
import com.rentavan.jira.emh.engine.FieldProcessorMapHandler;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils.IssueCreationMethod;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.IssueArchivedException;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.LateRunningIssueFilteredException;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.module.InternalModuleMarker;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.module.fieldproc.BasicMailProcessor;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collaborators are all set once in the constructor; everything tied to a single message travels
 * through method parameters and locals, so no per-message state is kept in fields between calls to
 * execute.
 */
@Component
public class ProcessorRunner
{
    private static final Logger LOG = Logger.getLogger(ProcessorRunner.class);

    /**
     * Key under which runProcessor puts a newly created issue into a local fields map on the
     * create path.
     */
    public static final String  ISSUE           = "issue";
    public static final String  NAME            = "name";
    /**
     * With MAX_INDEX_RETRY, bounds reindexIssue: up to 5 failed attempts, each followed by a wait
     * of 2 * 1000 ms, so at most about 10 seconds are spent sleeping before giving up.
     */
    private static final int    INDEX_THREAD_WAIT_SECS = 2;
    private static final int    MAX_INDEX_RETRY = 5;

    /**
     * Event type ids written to the notification history bean in determineExecutionResult; the
     * bean is mutated in place, so if an email both creates and comments, the created id is saved
     * first and the commented id overwrites it for the later save.
     */
    private static final long   ISSUE_CREATED_EVENT_ID = 1;

    private static final long   ISSUE_UPDATED_EVENT_ID = 2;

    private static final long   ISSUE_COMMENTED_EVENT_ID = 6;

    private final JiraDataAccessor                   fJiraDataAccessor;
    private final IssueUpdater fIssueUpdater;
    private final IJEMHActiveObjectService           fAos;
    private final INotificationHistoryManager        fNotificationHistoryManager;
    private final IssueEventManager fIssueEventManager;
    private final JEMHSupport fSupport;
    private final IssueService fIssueService;
    private final GroupManager fGroupManager;
    private final IJEMHCacheManager fCacheManager;
    private final APIAccessor fApiAccessor;
    private final JemhStaticAccessor fJemhStaticAccessor;
    private final JEMHDataService fJemhDataService;
    private final IJEMHMessageManager fMessageManager;
    private final JEMHModuleFactory fJemhModuleFactory;
    private final IJEMHScriptEngineManager fScriptEngineManager;
    private final IJEMHAttachmentFixer fAttachmentFixer;
    private final JiraCompatibilityService fJiraCompatService;
    private final IssueEventBundleFactory fIssueEventBundleFactory;
    private final IJEMHVelocityManager fVelocityManager;
    private final MessageMgrUtils fMessageMgrUtils;
    private final IJEMHGenericContextProvider fContextProvider;
    private final IJEMHDomainRuleResolver fDomainRuleResolver;

    /**
     * Spring wires every collaborator; the ones marked with ComponentImport come from the host
     * application. The license manager is only passed on to the JEMHSupport built below, and is
     * not kept as a field.
     */
    @Autowired
    public ProcessorRunner(final IJEMHActiveObjectService aos, final INotificationHistoryManager historyManager, @ComponentImport final IssueUpdater issueUpdater,
    		     final JiraDataAccessor jiraDataAccessor,
    		     final JEMHDataService dataService, final IJEMHMessageManager messMgr,
    		     @ComponentImport final IssueEventManager issueEventManager,
    		     @ComponentImport final PluginLicenseManager plm,
    		     @ComponentImport final IssueService issueService, final GroupManager gm,
    		     final IJEMHCacheManager cacheManager, final APIAccessor apiAccessor, final JemhStaticAccessor jsa,
    		     final JEMHDataService jemhDataService, final JEMHModuleFactory jemhModuleFactory,
    		     final IJEMHScriptEngineManager scriptEngineManager, final IJEMHAttachmentFixer attachmentFixer,
    		     final JiraCompatibilityService jiraCompatibilityService,
    		     @ComponentImport final IssueEventBundleFactory issueEventBundleFactory,
    		     final IJEMHVelocityManager velocityManager, final MessageMgrUtils messageMgrUtils,
    		     final IJEMHGenericContextProvider contextProvider, final IJEMHDomainRuleResolver domainRuleResolver)
    {
        fAos = aos;
        fNotificationHistoryManager = historyManager;
        fIssueUpdater = issueUpdater;
        fIssueEventManager = issueEventManager;
        fJiraDataAccessor = jiraDataAccessor;
        fMessageManager = messMgr;
        fIssueService = issueService;
        fGroupManager = gm;
        fCacheManager = cacheManager;
        // Built here rather than injected; its isSupportEnabled result gates which processors
        // getThirdPartyProcessors and getInternalFieldProcessors are allowed to return.
        fSupport = new JEMHSupport(aos, dataService, jiraDataAccessor, plm, velocityManager);
        fApiAccessor = apiAccessor;
        fJemhStaticAccessor = jsa;
        fJemhDataService = jemhDataService;
        fJemhModuleFactory = jemhModuleFactory;
        fScriptEngineManager = scriptEngineManager;
        fAttachmentFixer = attachmentFixer;
        fJiraCompatService = jiraCompatibilityService;
        fIssueEventBundleFactory = issueEventBundleFactory;
        fVelocityManager = velocityManager;
        fMessageMgrUtils = messageMgrUtils;
        fContextProvider = contextProvider;
        fDomainRuleResolver = domainRuleResolver;
    }

    /**
     * Processes one message for one profile config and returns the outcome that is also written to
     * the audit event. Late-running filter exceptions and processor failures propagate to the
     * caller; filtered and rejected results are returned as outcomes. resultReportMap collects
     * field maps that ended up rejected or filtered, keyed by map, and is later used for hint
     * emails.
     */
    public IJEMHFPAuditEventEntiyDef.ProcessingOutcome execute(final MessageHandlerContext context, final IJEMHInboundReport report,
            final Map<Map<String, Object>, IJEMHInboundReport> resultReportMap,
            final Message msg, final IJEMHRuntimeConfig config, final Issue parentIssue,
            final JEMHAuditEventEntity auditEvent,
            final EMHMailAndUserUtils mailUtils,
            final NotificationHistoryIssueTabBean nhb,
            final Map<String, Object> jemhValueMapAdditions) throws LateRunningIssueFilteredException, Exception
    {

        // Throttling happens before any processor is initialised, so the pause also delays
        // messages that will end up filtered.
        sleepIfThrottled(report, config);

        // events and issueCreatorMap live for the whole call and are shared by every runProcessor
        // invocation below; runProcessor clears the event list at the start of each run, so only
        // the last run's events survive.
        final List<EMHEventWrapper> events = new ArrayList<EMHEventWrapper>();
        final Map<MutableIssue, ApplicationUser> issueCreatorMap = new HashMap<MutableIssue, ApplicationUser>();

        // Sink handed to the map handler so it can report which event types its field changes
        // imply; getEvents returns the live list, so callers such as getEventType can remove
        // entries from it.
        final IEmailEventTypeSink eventSink = new IEmailEventTypeSink()
        {
            @Override
            public void addEvent(final EMHEventWrapper event)
            {

                events.add(event);

            }

            @Override
            public Collection<EMHEventWrapper> getEvents()
            {

                return events;
            }

        };

        IJEMHFPAuditEventEntiyDef.ProcessingOutcome executionResult = null;

        // The full list of registered processors is fetched once and filtered twice: non-internal
        // entries become pluggable candidates, InternalModuleMarker entries become internal
        // candidates.
        final List<IJEMHFieldProcessor> allProcessors = fJemhModuleFactory.getFieldProcessors();

        Map<Issue, Comment> commentMap = null;
        List<MutableIssue> createdIssueList = null;
        List<MutableIssue> updatedIssueList = null;
        List<MutableIssue> commentedIssueList = null;

        final List<IJEMHFieldProcessor> pluggableProcessors = getThirdPartyProcessors(report, allProcessors, config);
        // getInternalFieldProcessors always adds at least a basic processor at the head of its
        // result, so this list is normally non-empty even when support is disabled.
        final List<IJEMHFieldProcessor> emailProcessors = getInternalFieldProcessors(report, allProcessors, msg, mailUtils, config);

        IJEMHFieldProcessor bestProcessor = null;

        final boolean noInternalFieldProcessors = (emailProcessors == null || emailProcessors.isEmpty());
        final boolean noPluggableFieldProcessors = (pluggableProcessors == null || pluggableProcessors.isEmpty());

        // Reached only when both lists are empty; the failure is saved on the audit event before
        // throwing so the attempt is visible even though the message is left unprocessed.
        if (noInternalFieldProcessors && noPluggableFieldProcessors)
        {
            // WE SHOULD NOT GET INTO THIS BRANCH!
            // if we have BASIC running, then emailProcessors should always have content.

            final String msgStr = "No email Field Processors (internal or pluggable) could be found, no mail can be processed.  Mail will be left alone.";
            LOG.error(msgStr);

            auditEvent.setException(msgStr);
            auditEvent.setProcessedOK(false);
            auditEvent.save();

            throw new MessagingException(msgStr);

        }

        // The pluggable field processor with the highest field count (or one claiming
        // ownership of the message) is preferred over the internal field processors

        int bestPluggableFieldCount = -1;
        // Tracks the current winner of the pluggable election; the count starts at -1 so that a
        // first processor reporting 0 fields still becomes the candidate.
        IJEMHFieldProcessor bestPluggableProc = null;

        // One context is built and handed to every processor's init, both pluggable and internal,
        // so they all see the same report, config, audit event, related issue, message and extra
        // map values.
        final FieldProcessorContext fpContext = new FieldProcessorContext();
        fpContext.setAdditionalMapValues(jemhValueMapAdditions);
        fpContext.setReport(report);
        fpContext.setConfig(config);
        fpContext.setAuditEvent(auditEvent);
        fpContext.setRelatedIssue(parentIssue);
        fpContext.setMessage(msg);

        // The body is extracted once using the parent issue, which lets mailUtils take the
        // existing issue into account, and is shared through the context rather than recomputed
        // per processor.
        final String body = mailUtils.getBody(msg, parentIssue);
        fpContext.setBody(body);

        // Log prefix, e.g. profile id 3, name Support and no group key gives
        // "Profile[3,name=Support,group=] ".
        final String PROFILE_PREFIX = "Profile[" +config.getProfileId() + ",name=" +config.getProfileName()+ ",group=" +(config.getProfileGroupKey() != null ? config.getProfileGroupKey() : "") + "] ";

        // Run through the 3rd party field processors, a processor that claims the message
        // trumps any other processor.
        // Else if no processor claims the message then we then run through the internal
        // processors (which do 1 or many) and the one that identifies the most directive matches
        // wins!

        for (final Iterator<IJEMHFieldProcessor> iterator = pluggableProcessors.iterator(); iterator
                .hasNext();)
        {

            final IJEMHFieldProcessor aFieldProcessor = iterator.next();

            try
            {
                // init is where a processor parses the message; it may also set a filter action on
                // the shared audit event, which is checked right after this loop.
                aFieldProcessor.init(fpContext);

                if (aFieldProcessor.isHandlerOwnsMessage())
                {
                    LOG.info(PROFILE_PREFIX+"Pluggable handler ["+aFieldProcessor.getName()+"] declared ownership of message.");
                }

                final int fieldsFound = aFieldProcessor.getFieldCount();

                // A processor replaces the current best if it claims ownership or reports more
                // fields than the best so far. Example: counts 2, 5, 3 with no owner leave the
                // second processor chosen with count 5; an owner with count 1 seen after it would
                // replace it and drop the best count to 1.
                if (aFieldProcessor.isHandlerOwnsMessage() || fieldsFound > bestPluggableFieldCount)
                {

                    bestPluggableFieldCount = fieldsFound;
                    bestPluggableProc = aFieldProcessor;

                }

            }
            catch (final Exception e)
            {
                LOG.error(PROFILE_PREFIX+"Pluggable Field Processor failed to run (BUG) ["
                        + e.getLocalizedMessage() + "] " + e.getLocalizedMessage(), e);
                // A failing pluggable processor is logged and skipped, so one broken extension
                // does not stop the others from competing.
                continue;
            }

        }

        if (bestPluggableProc != null)
        {

            if (bestPluggableProc.isHandlerOwnsMessage())
            {

                LOG.info(PROFILE_PREFIX+"The field proc[" + bestPluggableProc.getName()
                        + "] is going handle the email.");

            }
            else
            {

                LOG.info(PROFILE_PREFIX+"The field proc[" + bestPluggableProc.getName()
                        + "] is going to be part of the general election");
            }

            // A filter set during pluggable init is recorded against the winner's first field map;
            // this needs getFieldMaps to return at least one map.
            if (auditEvent.getFilterAction() != null)
            {

                final String msgStr = PROFILE_PREFIX+"The field proc[" + bestPluggableProc.getName()
                        + "] filtered the email with outcome: " + auditEvent.getFilterAction()
                        + ", reason: " + auditEvent.getFilterReason();

                LOG.info(msgStr);

                resultReportMap.put(bestPluggableProc.getFieldMaps().iterator().next(), report);

            }

        }

        // Any filter action, whether set by a pluggable processor or earlier, fixes the outcome
        // here, and the non-null executionResult then skips both the internal election and all
        // processor runs.
        if (auditEvent.getFilterAction() != null)
        {
            executionResult = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.getProcessingOutcomeFromFilterAction(auditEvent.getFilterAction());

            report.addMessage("Filter", PROFILE_PREFIX+"Filter["
                    + auditEvent.getFilterName()
                    + "] : "
                    + auditEvent.getFilterReason()
                    + ", filterAction: "
                    + auditEvent.getFilterAction());

            report.setOutcome(executionResult);
            auditEvent.setForwarded(executionResult == IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED);

        }

        int bestInternalFieldCount = -1;

        // The internal election runs only when nothing was filtered and no pluggable processor
        // claimed ownership; a pluggable that did not claim still competes on count later.
        if (executionResult == null && (bestPluggableProc == null
            	||
            	(bestPluggableProc != null && bestPluggableProc.isHandlerOwnsMessage() == false)))
        {

            for (final IJEMHFieldProcessor aMessageFieldProcessor : emailProcessors)
            {

                // Internal processors share the same context, so a filter set by an earlier
                // processor's init is seen by every later iteration's check below.
                aMessageFieldProcessor.init(fpContext);

                final int givenProcessorDirectiveMatchesFound = aMessageFieldProcessor.getFieldCount();

                // A filter set during internal init ends the election at once; the outcome is
                // derived from the filter action and the processor's first field map is kept for
                // the rejection report.
                if (auditEvent.getFilterAction() != null)
                {

                    // Filters applied by scripts may leave no filter name, so a placeholder text
                    // goes into the report instead of null.
                    String filterProc = auditEvent.getFilterName();

                    if (filterProc == null)
                    {
                        filterProc = "No Filter message has been used, maybe a script";
                    }

                    LOG.info(PROFILE_PREFIX+"The Field Processor [" + aMessageFieldProcessor.getName()
                            + "] filtered the email with outcome: " + auditEvent.getFilterAction()
                            + ", reason: " + auditEvent.getFilterReason());

                    executionResult = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.getProcessingOutcomeFromFilterAction(auditEvent.getFilterAction());

                    report.addMessage("Filter", "Filter["
                            + filterProc
                            + "] : " + auditEvent.getFilterReason() + ", filterAction: "
                            + auditEvent.getFilterAction());

                    report.setOutcome(executionResult);

                    auditEvent.setForwarded(executionResult == IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED);

                    resultReportMap.put(aMessageFieldProcessor.getFieldMaps().iterator().next(), report);

                    break;
                }

                // A really huge number of directives means the Field Processor claims the message

                if (givenProcessorDirectiveMatchesFound >= 10000)
                {

                    LOG.debug(PROFILE_PREFIX+"Tested processor: " + aMessageFieldProcessor.getName()
                            + ", it found an improbably large number of directives ("
                            + givenProcessorDirectiveMatchesFound
                            + ").  Expectation is that this Field Proc has baised the election process and claimed this message");

                }
                else
                {
                    LOG.debug(PROFILE_PREFIX+"Tested processor: " + aMessageFieldProcessor.getName() + ", it found "
                            + givenProcessorDirectiveMatchesFound + " directives.");

                }

                // Strict greater-than keeps the earliest processor on ties;
                // getInternalFieldProcessors puts basic first, so basic wins a tie. Counts of
                // 10000 or more only change the log text, the comparison treats them as ordinary
                // counts.
                if (givenProcessorDirectiveMatchesFound > bestInternalFieldCount)
                {
                    LOG.debug(PROFILE_PREFIX+"Tested processor: " + aMessageFieldProcessor.getName()
                            + " is new best candidate");

                    bestProcessor = aMessageFieldProcessor;
                    bestInternalFieldCount = givenProcessorDirectiveMatchesFound;

                }

                if (executionResult != null)
                {
                    // we found a filtered message, no point in continuing on to the rest
                    // of the field processors.
                    break;
                }
            }

        }

        // Fresh collectors for runProcessor; they accumulate across every runProcessor call made
        // below and are read by determineExecutionResult and the audit checks at the end.
        createdIssueList = new ArrayList<MutableIssue>();
        updatedIssueList = new ArrayList<MutableIssue>();
        commentedIssueList = new ArrayList<MutableIssue>();
        commentMap = new HashMap<Issue, Comment>();

        if (executionResult == null)
        {

	        // A pluggable processor with a positive count is run regardless of the internal
	        // counts, e.g. pluggable 3 against basic 5 still runs the pluggable. Setting
	        // bestProcessor to null tells determineExecutionResult to record the pluggable
	        // processor.
	        if (bestPluggableFieldCount > 0)
	        {

	            LOG.info(PROFILE_PREFIX+"Pluggable Field Processor trumps internal Field Processors");

	            if (bestPluggableFieldCount >= 10000)
	            {

	                report.addMessage("Field Processor", "Tested pluggable processor: "
	                        + bestPluggableProc.getName()
	                        + ", it found an improbably large number of directives ("
	                        + bestPluggableFieldCount
	                        + ").  Expectation is that this Field Proc has baised the election process and claimed this message");

	            }
	            else
	            {

	                report.addMessage("Field Processor", "Tested pluggable processor: "
	                        + bestPluggableProc.getName() + ", it found "
	                        + bestPluggableFieldCount + " directives.");

	            }

	            // bestProcessor == null signals this occurrence!
	            bestProcessor = null;

	            runProcessor(msg, report, parentIssue, config,
	                    commentMap,
	                    createdIssueList,
	                    updatedIssueList,
	                    commentedIssueList,
	                    resultReportMap, bestPluggableProc, mailUtils, auditEvent, issueCreatorMap, eventSink);

	        }
	        else if (bestInternalFieldCount <= 0)
	        {

	            // No internal processor found any directive, so each one is tried in list order
	            // (basic first) until one produces at least one created, updated or commented
	            // issue.
	            LOG.debug(PROFILE_PREFIX+"Unable to find a FieldProcessor that could find at least"
	                    + " one directive, running through all available processors");

	            for (final IJEMHFieldProcessor aMessageFieldProcessor : emailProcessors)
	            {

	                LOG.debug(PROFILE_PREFIX+"Running FieldProcessor: " + aMessageFieldProcessor.getName());

	                // Clearing before each attempt means only the last attempted processor's
	                // rejected maps remain for reporting.
	                resultReportMap.clear();

	                runProcessor(msg, report, parentIssue, config,
	                        commentMap,
	                        createdIssueList,
	                        updatedIssueList,
	                        commentedIssueList,
	                        resultReportMap, aMessageFieldProcessor, mailUtils, auditEvent, issueCreatorMap, eventSink);

	                // The lists are shared across attempts, so once any attempt adds an issue the
	                // loop stops and credits that processor; if none does, bestProcessor stays as
	                // chosen by the election.
	                if (createdIssueList.isEmpty() && updatedIssueList.isEmpty()
	                        && commentedIssueList.isEmpty())
	                {

	                    continue;

	                }
	                else
	                {

	                    bestProcessor = aMessageFieldProcessor;
	                    bestPluggableProc = null;
	                    break;

	                }

	            }

	        }
	        else
	        {

	            // Clearing the pluggable reference makes determineExecutionResult record the
	            // internal processor instead.
	            bestPluggableProc = null;

	            LOG.info(PROFILE_PREFIX+"Internal Field Processor trumps pluggable Field Processors");

	            LOG.debug(PROFILE_PREFIX+"Running best match (" + bestInternalFieldCount
	                    + ") FieldProcessor: " + bestProcessor.getName());

	
	            if (bestInternalFieldCount >= 10000)
	            {
	
	                report.addMessage("Field Processor", PROFILE_PREFIX+"Tested " + bestProcessor.getName()
	                        + " FieldProcessor and found an improbably large number of directives ("
	                        + bestInternalFieldCount
	                        + ").  Expectation is that this Field Proc has baised the election process and claimed this message");
	
	            }
	            else
	            {
	                report.addMessage("Field Processor", PROFILE_PREFIX+"Tested " + bestProcessor.getName()
	                        + " FieldProcessor and found " + bestInternalFieldCount
	                        + " directives.");
	            }

	            try
	            {

	                // Earlier rejected maps from the election phase are discarded so the report
	                // map only reflects this run.
	                resultReportMap.clear();
	                runProcessor(msg, report, parentIssue, config,
	                        commentMap,
	                        createdIssueList,
	                        updatedIssueList,
	                        commentedIssueList,
	                        resultReportMap, bestProcessor, mailUtils, auditEvent, issueCreatorMap, eventSink);

	            }
	            catch (final LateRunningIssueFilteredException lre)
	            {

	                // Late-filter exceptions are rethrown unchanged so the caller can treat them
	                // as a filter outcome rather than as a processor failure.
	                throw lre;

	            }
	            catch (final Exception e)
	            {

	                // Other failures are logged and recorded on the report with the exception,
	                // then rethrown so execute does not continue to build an outcome for a
	                // half-processed message.
	                LOG.error(PROFILE_PREFIX+"Failed to run processor: " + bestProcessor.getName()
	                        + ": " + e.getLocalizedMessage());

	                report.addMessage("Exception", PROFILE_PREFIX+"Failed to run ["
	                        + bestProcessor.getName() + "] field processor", e);

	                throw e;
	
	            }

	        }

        }

        if (executionResult == null)
        {

            // Only computed when no filter decided the outcome earlier; it also writes processor
            // name, counts and issue lists onto the audit event and may save notification history.
            executionResult = determineExecutionResult(auditEvent, config, context, bestPluggableProc,
            		bestProcessor,
            		commentMap,
            		nhb,
            		resultReportMap,
            		createdIssueList,
            		updatedIssueList,
            		commentedIssueList,
            		report);

        }

        // With auditing off, an issue is still looked up: the parent issue if any, otherwise the
        // first created, then updated, then commented issue. The choice is only logged here.
        if (fCacheManager.getCachedAuditConfig().getAuditingEnabled() == false)
        {
            // determine issue
            LOG.info("Audit History is disabled, using alternate table lookup");
            Issue toUse = null;

            if (parentIssue != null)
            {

                LOG.info("related issue exists");

                toUse = parentIssue;

            }
            else
            {

                LOG.info("No related issue exists, scanning audit hisotry.");

                if (!createdIssueList.isEmpty())
                {

                    LOG.info("audit history had " + createdIssueList.size() + " issues created, picking #1 " + createdIssueList.get(0).getKey());

                    toUse = createdIssueList.get(0);

                }
                else if (!updatedIssueList.isEmpty())
                {

                    LOG.info("audit history had " + updatedIssueList.size() + " issues updated, picking #1 " + updatedIssueList.get(0).getKey());

                    toUse = updatedIssueList.get(0);

                }
                else if (!commentedIssueList.isEmpty())
                {

                    LOG.info("audit history had " + commentedIssueList.size() + " issues commented, picking #1 " + commentedIssueList.get(0).getKey());

                    toUse = commentedIssueList.get(0);

                }

            }

            if (toUse != null)
            {

                LOG.debug("located issue: " + toUse.getKey());

            }

        }

        // Runs for every outcome, including filtered and rejected messages, so notification
        // history gets the sender and recipient addresses.
        fNotificationHistoryManager.updateEmailAddresses(nhb, msg, mailUtils, config, config.getMessageMetaData());

        // Null when no filter ran; otherwise e.g. "CommentLimit : too many comments, resulting
        // outcome: REJECTED" is passed to the hint email.
        final String filterHint = (auditEvent.getFilterName() != null ? auditEvent.getFilterName()
                + " : "
                + auditEvent.getFilterReason() + ", resulting outcome: " + executionResult.name() : null);

        // A rejection with hint emails enabled marks the audit event rejected and sends a hint
        // email listing the rejected maps. The outcome id is set before deriveStatus is called, so
        // the derived status reflects the rejection.
        if (executionResult == IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED && config.isHintOgramEnabled())
        {

            auditEvent.setRejected(true);
            auditEvent.setProcessOutcomeId(executionResult.id());
            auditEvent.setStatusId(IJEMHFPAuditEventEntiyDef.ProcessingStatus.deriveStatus(auditEvent).id());
            auditEvent.setProcessOutcome(executionResult.name());
            auditEvent.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.deriveStatus(auditEvent).name());

            fMessageManager.sendHintOgramEmail(config, auditEvent, msg, resultReportMap, filterHint, mailUtils);

        }

        else if (auditEvent.getFilterReason() == null							// no filters were used during processing
        		&&
        		(
        		(executionResult == IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED)
        		||
        		(executionResult == IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED)
        		)
        		&&
                auditEvent.isForwarded() &&
                createdIssueList.isEmpty() && commentedIssueList.isEmpty() && updatedIssueList.isEmpty())
        {

            // Only non-group profiles and the default profile of a group turn an unfiltered
            // forward or reject with no issue activity into FORWARDED with a hint; other group
            // members keep their outcome.
            if (config.getProfileGroupKey() == null || config.isProfileGroupDefault())
            {

                final String msgStr1 = "With no create/comment/update, "
                        + "and "
                        + resultReportMap.size()
                        + " rejects, outcome is: "
                        + executionResult.name();
                LOG.info(msgStr1);
                report.addMessage("Outcome", msgStr1);

                final String msgStr2 = "The email did not result in a creation/comment/update.  Common problems: a) set a valid issue type (if left unstated, first found will apply, which may require fields, eg EPIC!)  b) check user creation config, email addressee mappings, project mappings and project level security.";
                report.addMessage("Hints", msgStr2);

                executionResult = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED;
                auditEvent.setException(msgStr2);

            }

        }

        // Final save so all fields set by filters, the election, determineExecutionResult and the
        // hint logic reach storage.
        auditEvent.save();

        return executionResult;

    }

	/**
	 * Sleeps for the configured throttle in milliseconds; the report shows whole seconds by
	 * integer division, e.g. 2500 ms is reported as 2 seconds but the sleep is 2500 ms. An
	 * interrupt ends the pause early and restores the thread's interrupt flag.
	 */
	private void sleepIfThrottled(IJEMHInboundReport report, IJEMHRuntimeConfig config) {
		int throttle = config.getProcessingThrottle();

        if (throttle > 0)
        {

            final int seconds = (throttle / 1000);

            report.addMessage("Performance", "Processing throttle has been configured, pausing processing for (" + seconds + ") seconds");

            try
            {

                Thread.sleep(throttle);

            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }

        }
	}
    
    /**
     * Returns the non-internal processors whose key exactly matches an entry in the profile's
     * enabled list, keeping registration order. Returns an empty list when support is disabled;
     * any exception while scanning is noted in the report and the processors found so far are
     * returned.
     */
    private List<IJEMHFieldProcessor> getThirdPartyProcessors(final IJEMHInboundReport report, final List<IJEMHFieldProcessor> allProcessors, final IJEMHRuntimeConfig config) {
    	
    	final List<IJEMHFieldProcessor> processors = new ArrayList<IJEMHFieldProcessor>();
    	
    	try
        {
    		
    		if (fSupport.isSupportEnabled())
            {
    			
    			final String[] enabledProcs = config.getEnabledFieldProcessors();
    			
    			// keep only the non-internal processors whose key is enabled
          
        		int i;
                for (final Iterator<IJEMHFieldProcessor> iterator = allProcessors.iterator(); iterator.hasNext();)
                {
        		
        			final IJEMHFieldProcessor aFieldProcessor = iterator.next();
        			
        			// Internal processors are collected by getInternalFieldProcessors instead, so
        			// they never compete as pluggables.
        			if (aFieldProcessor instanceof InternalModuleMarker){
        				continue;
        			}
        			
        			final String key = aFieldProcessor.getKey();
        			
        			// Linear scan of the enabled keys; the inner break stops after the first
        			// match, so a key listed twice still adds the processor only once.
        			for (i = 0 ; i < enabledProcs.length ; i++){
        			
        				if (enabledProcs[i].equals(key))
        				{
        					
        					processors.add(aFieldProcessor);
        					break;
        					
        				}
        				
        			}
        			
                }
                
            }
    		
        }
        catch (final Exception e)
        {
        	
        	report.addMessage("Field Processor", "Error scanning for 3rd party pluggable Field Processors: " + e.getLocalizedMessage());
        	
        }
    	
    	return processors;
    	
    }

    /**
     * Builds the outcome for a message that was not filtered before processing. Starting from
     * CAN_HANDLE, a REJECTED or FORWARDED report outcome wins; a group profile with no issue
     * activity becomes REJECTED; and a filter name on the audit event replaces everything with the
     * outcome id already stored on the audit event. It also records the processor used, the counts
     * and issue keys, and saves notification history for the first created, updated and commented
     * issue.
     */
    private ProcessingOutcome determineExecutionResult(final JEMHAuditEventEntity auditEvent,
            final IJEMHRuntimeConfig config,
    		final MessageHandlerContext context,
    		final IJEMHFieldProcessor pluggableFieldProcessor,
    		final IJEMHFieldProcessor bestProcessor,
    		final Map<Issue, Comment> commentMap,
    		final NotificationHistoryIssueTabBean nhb,
            final Map<Map<String, Object>, IJEMHInboundReport> rejectOrHintMap,
            final List<MutableIssue> createdIssueList,
            final List<MutableIssue> updatedIssueList,
            final List<MutableIssue> commentedIssueList,
            final IJEMHInboundReport report)
    {

        IJEMHFPAuditEventEntiyDef.ProcessingOutcome result = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.CAN_HANDLE;

        // Exactly one of the two processors is expected to be non-null here: execute clears
        // bestPluggableProc whenever an internal processor ran, and clears bestProcessor when a
        // pluggable ran.
        if (pluggableFieldProcessor != null)
        {

            auditEvent.setFieldProcessor(pluggableFieldProcessor.getName());
            auditEvent.setFieldProcessorKey(pluggableFieldProcessor.getKey());
            report.addMessage("Field Processor", "Pluggable Field Processor: "
                    + pluggableFieldProcessor.getName());

        }
        else
        {

            auditEvent.setFieldProcessor(bestProcessor.getName());
            auditEvent.setFieldProcessorKey(bestProcessor.getKey());
            report.addMessage("Field Processor", "Field Processor: " + bestProcessor.getName());

        }

        // Counts are written whether or not any issue was touched, so a run with no effect records
        // zeros rather than leaving old values.
        auditEvent.setCreatedCount(createdIssueList.size());
        auditEvent.setUpdatedCount(updatedIssueList.size());
        auditEvent.setCommentedCount(commentedIssueList.size());
        report.addMessage("Outcome", "created: " + createdIssueList.size() + ", updated: "
                + updatedIssueList.size() + ", commented: " + commentedIssueList.size());

        // The CSV is built before the emptiness checks because the debug summary below uses it in
        // every case.
        final String createdIssueListCsv = EMHStringUtils.toCSV(createdIssueList.toArray());
        if (!createdIssueList.isEmpty())
        {

            auditEvent.setCreatedIssues(createdIssueListCsv);

            if (createdIssueList.size() == 1)
            {

                report.addMessage("Outcome", "Issue Created: " + createdIssueList.get(0));

            }
            else
            {

                report.addMessage("Outcome", "Issues Created: " + createdIssueList.size()
                        + " : " + createdIssueListCsv);

            }

            // Notification history is tied to the first created issue only, including its project
            // key and current assignee.
            Issue i = createdIssueList.get(0);
            nhb.setIssueKey(i.getKey());
            nhb.setProject(i.getProjectObject().getKey());
            nhb.setEvent(ISSUE_CREATED_EVENT_ID);

            if (i.getAssignee() != null)
            {

                nhb.setAssignee(i.getAssignee().getKey());

            }

            fNotificationHistoryManager.saveNotificationHistoryEntity(nhb);

        }

        final String updatedIssueListCsv = EMHStringUtils.toCSV(updatedIssueList.toArray());
        if (!updatedIssueList.isEmpty())
        {

            if (updatedIssueList.size() == 1)
            {

                report.addMessage("Outcome", "Issue Updated: " + updatedIssueList.get(0));

            }
            else
            {

                report.addMessage("Outcome",
                        "Issues Updated: " + updatedIssueList.size() + " : " + updatedIssueListCsv);

            }

            auditEvent.setUpdatedIssues(updatedIssueListCsv);

            nhb.setEvent(ISSUE_UPDATED_EVENT_ID);

            // For updates, history is only saved when the first updated issue also appears as a
            // key in commentMap; matching is by issue key because the map's keys may be different
            // issue instances.
            final Issue firstIssue = (Issue) updatedIssueList.toArray()[0];

            for (final Iterator<Issue> iterator = commentMap.keySet().iterator(); iterator
                    .hasNext();)
            {

                final Issue i = iterator.next();

                if (i.getKey().equals(firstIssue.getKey()))
                {

                    nhb.setComment(commentMap.get(i).getId());

                    if (i.getAssignee() != null)
                    {

                        nhb.setAssignee(i.getAssignee().getKey());

                    }

                    fNotificationHistoryManager.saveNotificationHistoryEntity(nhb);
                    break;

                }

            }

        }

        final String commentedSummaryCsv = EMHStringUtils.toCSV(commentedIssueList.toArray());
        if (!commentedIssueList.isEmpty())
        {

            if (commentedIssueList.size() == 1)
            {

                report.addMessage("Outcome", "Issue Commented: " + commentedIssueList.get(0));

            }
            else
            {

                report.addMessage("Outcome", "Issues Commented: " + commentedIssueList.size()
                        + " : " + commentedSummaryCsv);

            }

            auditEvent.setCommentedIssues(commentedSummaryCsv);
            // The commented id overwrites whatever event id an earlier branch left on the shared
            // bean before this save.
            nhb.setEvent(ISSUE_COMMENTED_EVENT_ID);

            final Issue firstIssue = (Issue) commentedIssueList.toArray()[0];

            for (final Iterator<Issue> iterator = commentMap.keySet().iterator(); iterator
                    .hasNext();)
            {

                final Issue i = iterator.next();

                if (i.getKey().equals(firstIssue.getKey()))
                {

                    nhb.setComment(commentMap.get(i).getId());

                    if (i.getAssignee() != null)
                    {

                        nhb.setAssignee(i.getAssignee().getKey());

                    }

                    fNotificationHistoryManager.saveNotificationHistoryEntity(nhb);
                    break;

                }

            }

        }

        LOG.debug("Issue Processing Summary: Created "
                + createdIssueList.size() + " ["
                + createdIssueListCsv + "], Updated "
                + updatedIssueList.size() + " [" + updatedIssueListCsv
                + "], Commented " + commentedIssueList.size() + " [" + commentedSummaryCsv
                + "]. Rejections required: "
                + rejectOrHintMap.size());

        // Processing counts as OK unless the report outcome, set during runProcessor, is REJECTED
        // or FORWARDED; that outcome is then returned unchanged.
        boolean wasProcessedOK = (report.getOutcome() == null
                || 
                (
        		(report.getOutcome() != IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED)
                     &&
                (report.getOutcome() != IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED)
                 )
                );
        
        if (wasProcessedOK == false)
        {
        	
   	    	if (report.getOutcome() != null)
   	    	{
     			result = report.getOutcome();
   	    	}
   	    	else
   	    	{
    	    		result = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED;
   	    	}
        }
        else
        {

            // if we are in group mode and nothing happens, its a fail!

            if (config.getProfileGroupKey() != null)
            {

                // In a profile group an email that touches nothing counts as a failure, which lets
                // another profile in the group try it.
                if (createdIssueList.isEmpty() && updatedIssueList.isEmpty() && commentedIssueList.isEmpty())
                {

                    wasProcessedOK = false;
                    result = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED;

                }

            }

        }

        auditEvent.setProcessedOK(wasProcessedOK);

        if (auditEvent.getFilterName() != null)
        {

            LOG.debug("determineExecutionResult() due to filter being set ["+auditEvent.getFilterName()+"], assuming this is a late running filter, its action is [" + auditEvent.getFilterAction() + "] due to: " + auditEvent.getFilterReason());
            // A filter name here comes from a filter that ran during processing (late filters or
            // the comment-limit check), so its stored outcome id overrides the result computed
            // above.
            result = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.getOutcome(auditEvent.getProcessOutcomeId());

        }

        return result;

    }

    /**
     * Builds the ordered list of internal processors: the basic processor first, then any other
     * enabled internal processors. When directives are not enabled for this sender, the enabled
     * list is ignored and only basic is used. A basic processor is created on demand when none is
     * registered, so the result is never empty.
     */
    private List<IJEMHFieldProcessor> getInternalFieldProcessors(
            final IJEMHInboundReport report,
            final List<IJEMHFieldProcessor> allProcessors,
            final Message msg,
            final EMHMailAndUserUtils mailUtils,
            final IJEMHRuntimeConfig config) {
    	
		final List<IJEMHFieldProcessor> processorList = new ArrayList<IJEMHFieldProcessor>();
    	
		String[] enabledProcessors = null;
		
        boolean directivesEnabled = false;
        // Directives are only considered when a processing behaviour is configured; with null,
        // directivesEnabled stays false and only basic is returned.
        final String defaultDirectiveProcessingBehaviour = config.getDirectiveProcessingBehaviour();

        if (defaultDirectiveProcessingBehaviour != null)
        {
            final ApplicationUser appUserSender = mailUtils.getUserFromSender(msg);

            final String[] directiveGroups = config.getDirectiveGroups();

            boolean senderUserHasGroups = false;

            // Group membership is checked only for a sender who maps to a Jira user; the first
            // matching group ends the scan.
            if (appUserSender != null && directiveGroups != null)
            {
                for (int i = 0; i < directiveGroups.length; i++)
                {

                    final Group aGroup = fGroupManager.getGroup(directiveGroups[i]);


                    if (fGroupManager.isUserInGroup(appUserSender, aGroup) == true)
                    {

                        senderUserHasGroups = true;
                        break;
                    }

                }

            }

            // With no directive groups every sender may use directives; otherwise only members of
            // a listed group may. Example: behaviour "onComment", groups null gives enabled;
            // behaviour "disabled" (any case) or an empty string gives disabled.
            if (directiveGroups == null || senderUserHasGroups)
            {
                directivesEnabled =  !(defaultDirectiveProcessingBehaviour.isEmpty()) &&
                        !defaultDirectiveProcessingBehaviour.equalsIgnoreCase("disabled");

            }
            else
            {
                // Non-members are only logged and noted in the report; directivesEnabled stays
                // false, so only the basic processor will run for them.
                if (appUserSender == null)
                {
                    try
                    {
                        LOG.info("Directives are disabled, sender is not a JIRA account holder: " + FromAddressExtractor.getFromAddress(msg, config.getFromAddressParseOrder()));

                    }
                    catch (final MessagingException e)
                    {
                        LOG.error("Unable to parse from address", e);
                    }
                }
                else
                {

                    final String msgStr = "Directives are disabled as user [name=" + appUserSender.getDisplayName()
                            + ", email=" + appUserSender.getEmailAddress()
                            +"] is not in any of the defined Directive Groups: "
                            + EMHStringUtils.toCSV(directiveGroups);
                    LOG.info(msgStr);
                    report.addMessage("Directives", msgStr);

                }

            }

        }

        // Collects every registered internal processor when support is enabled; exceptions here
        // are swallowed and leave the list partly filled.
        final List<IJEMHFieldProcessor> processors = new ArrayList<IJEMHFieldProcessor>();
             
        
        try
        {
        	
            if (fSupport.isSupportEnabled())
            {
                
            	
            	for (final Iterator<IJEMHFieldProcessor> iterator = allProcessors.iterator(); iterator.hasNext();)
                {

                    final IJEMHFieldProcessor aFieldProcessor = iterator.next();
                    
                    if (aFieldProcessor instanceof InternalModuleMarker)
                    {
                    	
                    	processors.add(aFieldProcessor);
                    	
                    	continue;
                    
                    }
                    
                }

            }

        }
        catch (final Exception e)
        {
        }

        if (directivesEnabled)
        {

            enabledProcessors = config.getEnabledFieldProcessors();

        }

        // No enabled list, or directives not enabled for this sender, falls back to a freshly
        // constructed basic processor.
        if (enabledProcessors == null || enabledProcessors.length == 0) 
        {

        	// use 'basic' field processor
        	
        	processorList.add(new BasicMailProcessor(fAos, fJiraDataAccessor, fCacheManager, fApiAccessor, fJemhStaticAccessor, fJemhDataService, fScriptEngineManager, fAttachmentFixer,
    				fMessageMgrUtils,
    				fContextProvider,
    				fDomainRuleResolver));
        	
        }
        else
        {

            try
            {

                // With support enabled, enabled keys are matched against registered internal
                // processors in the configured order, and contains prevents the same processor
                // being added twice.
                if (fSupport.isSupportEnabled())
                {

                    int i;

                    for (i = 0; i < enabledProcessors.length; i++)
                    {

                        final String targetProc = enabledProcessors[i];

                    	for (final Iterator<IJEMHFieldProcessor> iterator = processors.iterator(); iterator.hasNext();)
                        {

                            final IJEMHFieldProcessor anInternalFieldProcessor = iterator.next();

                            if (!anInternalFieldProcessor.getKey().equals(targetProc))
                            {

                                continue;

                            }

                        	if (!processorList.contains(anInternalFieldProcessor))
                        	{
                            processorList.add(anInternalFieldProcessor);

                        	}
                            break;

                        }

                    }

                }
                else
                {

                    // Without support, only the basic and atprefix keys are accepted. Enum.valueOf
                    // throws IllegalArgumentException for any name that is not a constant, which
                    // the catch below logs, leaving the list as built so far.
                    int i;

                    for (i = 0; i < enabledProcessors.length; i++)
                    {

                        final String targetProc = enabledProcessors[i];

                        final IJEMHFieldProcessorKeys.AvailableProcessors procEnum = IJEMHFieldProcessorKeys.AvailableProcessors.valueOf(targetProc);

                    	for (final Iterator<IJEMHFieldProcessor> iterator = processors.iterator(); iterator.hasNext();)
                        {

                            final IJEMHFieldProcessor anInternalFieldProcessor = iterator.next();

                            if ((procEnum.equals(IJEMHFieldProcessorKeys.AvailableProcessors.basic) || procEnum.equals(IJEMHFieldProcessorKeys.AvailableProcessors.atprefix))
                            		&&
                            		anInternalFieldProcessor.getKey().equals(targetProc)
                                    )
                            {
                                processorList.add(anInternalFieldProcessor);
                                break;

                            }

                        }

                    }

                }

            }
            catch (final Exception e)
            {

                LOG.error("Unhandled exception retrieving list of enabled field processors : "
                        + e.getLocalizedMessage(), e);

            }

        }

        // Looks for the registered internal processor whose key is the basic constant's name.
        IJEMHFieldProcessor basicFp = null;
    	for (final Iterator<IJEMHFieldProcessor> iterator = processors.iterator(); iterator.hasNext();)
        {

            final IJEMHFieldProcessor anInternalFieldProcessor = iterator.next();

            if (anInternalFieldProcessor.getKey().equals(IJEMHFieldProcessorKeys.AvailableProcessors.basic.name()))
            {
                basicFp = anInternalFieldProcessor;
                break;
            }
            
        }

        // No registered basic processor, so a new one is added to the list; basicFp is then never
        // null when it is moved to the front below.
        if (basicFp == null)
        {
        	
        	// lazily add the basic field processor, this reference cannot be missing
        	processorList.add(basicFp = new BasicMailProcessor(fAos, fJiraDataAccessor, fCacheManager, fApiAccessor, fJemhStaticAccessor, fJemhDataService, fScriptEngineManager, fAttachmentFixer,
    				fMessageMgrUtils,
    				fContextProvider,
    				fDomainRuleResolver));
        	
        }
        
        List<IJEMHFieldProcessor> sortedProcs = null;
        
        // Moving basicFp to the head makes it win election ties and run first in the fallback loop
        // of execute. Example: list [atprefix, basic] becomes [basic, atprefix].
        processorList.remove(basicFp);

    	sortedProcs = new ArrayList<IJEMHFieldProcessor>(processorList.size());
    	
    	sortedProcs.add(basicFp);
    	sortedProcs.addAll(processorList);
        
        return sortedProcs;
    }

    /**
     * Applies one processor's field maps to Jira. Each map resolves to an issue according to the
     * operating mode; new issues are registered and post-create actions run, existing ones get
     * comments or updates; then the issue is reindexed, recorded in the matching list and events
     * are dispatched. Maps with no issue go into rejectOrHintMap. The audit event is saved first,
     * and the logged-in user is restored at the end of the main block, including when it throws.
     */
    public void runProcessor(
            final Message msg,
            final IJEMHInboundReport report,
            final Issue parentIssue,
            final IJEMHRuntimeConfig config,
            final Map<Issue, Comment> commentMap,
            final List<MutableIssue> createdIssueList,
            final List<MutableIssue> updatedIssueList,
            final List<MutableIssue> commentedIssueList,
            final Map<Map<String, Object>, IJEMHInboundReport> rejectOrHintMap,
            final IJEMHFieldProcessor aFieldProcessor,
            final EMHMailAndUserUtils mailUtils,
            final JEMHAuditEventEntity auditEvent,
            final Map<MutableIssue, ApplicationUser> issueCreatorMap,
            final IEmailEventTypeSink emailEventSink)
            throws LateRunningIssueFilteredException, Exception
    {
    	
        final JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
        final InternetAddress emailFromAddress = FromAddressExtractor.getFromAddress(msg, config.getFromAddressParseOrder());

        // If no user is logged in, the sender's Jira account, when one exists, becomes the acting
        // user for the whole run; loggedInUser keeps the value from before so it can be restored.
        final ApplicationUser loggedInUser = jac.getLoggedInUser();
        if (loggedInUser == null && emailFromAddress != null)
        {
            final String username = mailUtils.getUserByEmail(emailFromAddress);
            if (username != null) {
                final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(username);
                jac.setLoggedInUser(user);
            }
        }

        report.addMessage("General", "Running as " + ((jac.getLoggedInUser() != null) ? jac.getLoggedInUser().getName() : "Anon"));

        LOG.debug("runProcessor() - (running as " + ((jac.getLoggedInUser() != null) ? jac.getLoggedInUser().getName() : "Anon") + ") -  starting:  committing audit event before starting");

        int index = 1;

        Map<String, Object> aMap = null;

        try
        {

            // Saved before any issue work so the audit record exists even if processing fails
            // later; a save failure is rethrown and stops this processor.
            auditEvent.save();

        }
        catch (final Exception e)
        {

            LOG.error("Failed to save audit event: " + e.getLocalizedMessage());

            // we got truncation, this could be the reason..
            if (e.getCause() != null && e.getCause().getLocalizedMessage() != null)
            {

                // Only exceptions with a cause message are inspected, because the truncation check
                // reads the cause's text.
                logAuditEventDataTruncation(auditEvent, e);

            }

            throw e;

        }

        try
        {

            // Events left over from an earlier runProcessor call are dropped so election in
            // getEventType only sees this run's events.
            emailEventSink.getEvents().clear();

            rejectOrHintMap.remove(aMap);

            final Collection<Map<String, Object>> fieldMaps = aFieldProcessor.getFieldMaps();

            // A processor may provide its own execution log; it is added to the report
            // preformatted, before any map is processed.
            final String executionLog = aFieldProcessor.getExecutionLog();
            
            if (executionLog != null && !executionLog.isEmpty()){
            		report.addFormattedMessage("Field Processor", "Field Processor : "+aFieldProcessor.getName()+" execution log:", executionLog, EntryFormat.pre);
            }
            
            
            // Late filters run once per processor run, before any map is applied; a filter that
            // fires throws and no issue is touched.
            runLateMessageFilters(config, msg, parentIssue, report, auditEvent);

            final OperatingMode operatingMode = config.getOperatingMode();

            final String directiveEnablement = config.getDirectiveProcessingBehaviour();

            // Comment-time directives are on for the behaviours "oncomment" and "createorcomment"
            // (case-insensitive); commentOnly mode uses this to decide whether maps without an
            // issue reference are still worth resolving.
            final boolean directivesAvailableOnComment = (directiveEnablement != null && (directiveEnablement.equalsIgnoreCase("oncomment") || directiveEnablement.equalsIgnoreCase("createorcomment")));

            for (final Iterator<Map<String,Object>> iterator = fieldMaps.iterator(); iterator
                    .hasNext();)
            {

            	GenericValue beforeProcessingIssueGV = null;
            	GenericValue afterProcessingIssueGV = null;
            	
                aMap = iterator.next();

                // Processors may return null entries in their map collection; these are skipped
                // without counting toward the issue index.
                if (aMap == null)
                {

                    LOG.debug("Null map found, continuing through results.");

                    continue;

                }

                LOG.info("\n\n------------------------------------------------\nProcessing ISSUE # " + index++ + "\n------------------------------------------------\n\n");

                MutableIssue anIssueObject = null;

                LOG.debug("Building issue object from map");

                
                // Only pluggable processors get the post-processing fixup, and only if they do not
                // opt out; internal processors are expected to produce final maps.
                if (!(aFieldProcessor instanceof InternalModuleMarker)){
                	
                        if (aFieldProcessor.isHandlerOptOutOfJEMHPostConfig() == false) {
                            final FieldProcessorFixer fpFixer = new FieldProcessorFixer(fAos, aFieldProcessor.getContext(), fJiraDataAccessor, mailUtils, aFieldProcessor, fApiAccessor, fJemhStaticAccessor, fScriptEngineManager, fAttachmentFixer, fDomainRuleResolver);

                            // fix up any attachments etc...
                            fpFixer.fixup(aMap, null);
                        }
                	
                }
                
                // Filled by the map handler with field changes and later attached to custom events
                // and to the update bean in sendUpdates.
                Collection<ChangeItemBean> changeItemBeanHolder = new ArrayList<ChangeItemBean>();
                
                final FieldProcessorMapHandler mapHandler = new FieldProcessorMapHandler(aFieldProcessor, fJiraDataAccessor, emailEventSink, fIssueService, fApiAccessor, fAos, fCacheManager, auditEvent, fJiraCompatService, fVelocityManager, fMessageMgrUtils, fContextProvider);

                // Either key means the map targets an existing issue, which forces the comment
                // path below even when there is no parent issue.
                boolean mapRefersAnIssueKey = (aMap.containsKey("_jemh_directiveDefinedIssue") || aMap.containsKey("issueKey"));
            	
                // Create modes always resolve an issue. commentOnly resolves one only when the map
                // names an issue or comment directives are on; in any other mode anIssueObject
                // stays null and the map is kept as a rejection.
                if (operatingMode == OperatingMode.createOnly || operatingMode == OperatingMode.createAndComment)
                {

                    anIssueObject = mapHandler.getIssueObject(aMap);

                }
                else if (operatingMode == OperatingMode.commentOnly)
                {

                	// This continue also skips the rejectOrHintMap entry, so such maps leave no
                	// rejection record.
                	if (!mapRefersAnIssueKey && !directivesAvailableOnComment)
                	{
                		
                		continue;
                	
                	}
                	
                	anIssueObject = mapHandler.getIssueObject(aMap);
                    
                }

                if (anIssueObject != null)
                {

                	// Snapshot taken before comments or post-create actions so sendUpdates can
                	// compare old and new values.
                	beforeProcessingIssueGV = anIssueObject.getGenericValue();
                    // When the map names a sender user, that user is recorded against the issue in
                    // issueCreatorMap.
                    final String remoteSenderId = (String) aMap.get("emailSenderAsUser");
                    if (remoteSenderId != null)
                    {

                        final ApplicationUser remoteSenderUser = mailUtils.getUserByValue(remoteSenderId);

                        issueCreatorMap.put(anIssueObject, remoteSenderUser);

                    }

                    LOG.debug("RelatedIssue exists? " + (parentIssue != null) + ", directive defined issueKey set? " + aMap.containsKey("_jemh_directiveDefinedIssue") + " == " + (aMap.get("_jemh_directiveDefinedIssue") != null ? aMap.get("_jemh_directiveDefinedIssue") : "null"));

                    // A resolved parent is stored as an Issue object and its key goes onto the
                    // audit event; a plain String means the lookup failed, so a hint is reported
                    // instead.
                    final Object parentIssueKeyObj = aMap.get("parentIssueKey");
                    
                    if (parentIssueKeyObj != null)
                    {
                    	
                    	if (parentIssueKeyObj instanceof Issue){
                            auditEvent.setIssueKey(((Issue) aMap.get("parentIssueKey")).getKey());
                    	}else{
                    		
                    		final String parentIssueKey = (String) aMap.get("parentIssueKey");
                    		
                    		report.addMessage("Hints", "The parent issue specified ["+parentIssueKey+"] was not found");
                    		
                    	}
                    	
                    }
                    
                }
                else
                {
                    // no issue object resolved, keep the map for rejection reporting
                    rejectOrHintMap.put(aMap, report);
                }

                Comment comment = null;

                if (anIssueObject != null)
                {

                    // Creating means the resolved issue is neither the related issue of the email
                    // nor one named by the map. Example: a reply matched to ABC-1 with
                    // getIssueObject returning ABC-1 is not creating; a fresh email with no key is
                    // creating.
                    final boolean isCreating = ((parentIssue == null || !parentIssue.equals(anIssueObject)) && !mapRefersAnIssueKey);

                    if (isCreating)
                    {

                        final Map<String, Object> fields = new HashMap<String, Object>();
                        fields.put(ISSUE, anIssueObject);

                        LOG.debug("Saving issue, ready for post-create actions");

                        // The logged-in user is cleared while the created issue is registered, and
                        // the sender account is set afterwards; the finally block restores the
                        // original user whatever happens.
                        jac.clearLoggedInUser();
                        
                        Exception ex = null;
                        
                        try
                        {
                            // Only issues already created by getIssueObject count as created; the
                            // audit event is linked and saved at once so the link survives later
                            // failures.
                            if (anIssueObject != null && anIssueObject.isCreated())
                            {

                                createdIssueList.add(anIssueObject);
                                auditEvent.setRelatedIssueId(anIssueObject.getId());
                                auditEvent.save();

                                final String[] messageIds = msg.getHeader("Message-Id");

                                // Only the first Message-Id header is used. Values over 255
                                // characters are cut, e.g. a 300-character id keeps its first 255,
                                // so mail thread storage accepts it and later replies can be
                                // threaded.
                                if (messageIds != null && messageIds.length > 0 && messageIds[0] != null)
                                {

                                	String messageId = messageIds[0].trim();

                                    // check messageId against 255 (max length allowed in Jira) or truncation error will occur...
                                    if (messageId.length() > 255)
                                    {

                                        final int initialLen = messageId.length();

                                        report.addMessage("General", "The messageID header was " + initialLen + " (jira max is 255) so has been truncated to fit");

                                        messageId = messageId.substring(0, 255);

                                    }

                                    if (messageId.length() > 0)
                                    {

                                        // emailFromAddress must be non-null here; it came from
                                        // FromAddressExtractor at the start of this method.
                                        ComponentAccessor.getMailThreadManager().storeIncomingMessageId(messageId, emailFromAddress.getAddress(), anIssueObject, MailAction.ISSUE_CREATED_FROM_EMAIL);

                                    }

                                }

                            }

                            final String userId = (String) aMap.get("emailSenderAsUser");
                            final ApplicationUser remoteUserSender = mailUtils.getUserByValue(userId);
                            jac.setLoggedInUser(remoteUserSender);
                            
                        }catch (final Exception ce)
                        {

                        	// The failure is recorded in the report and the outcome set to
                        	// REJECTED, but it is rethrown only after the finally block restores
                        	// the logged-in user.
                        	ex = ce;
                        	
                            report.addFormattedMessage("Exception", "Failed to create issue in project ["+anIssueObject.getProjectObject().getKey()+"]"
                  	          , EMHStringUtils.getExceptionSnippet(ce), EntryFormat.pre);
                  	          
                            report.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                            
                        }
                        finally
                        {
                        	// assert the true logged in user
                        	ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(loggedInUser);
                        }
                        
                        if (ex != null)
                        {
                        	throw ex;
                        }
                        

                    }
                    else
                    {

                        LOG.debug("Setting up for commenting, relatedIssueIsNull? " + (parentIssue == null));

                        // The key of the issue to comment on is taken in priority order: the
                        // email's related issue, then the _jemh_directiveDefinedIssue entry, then
                        // issueKey. Those entries may hold a GenericValue, an Issue or a String.
                        String key = null;

                        if (parentIssue != null)
                        {

                            LOG.debug("Using project from related issue");

                            key = parentIssue.getKey();

                        }
                        else if (aMap.containsKey("_jemh_directiveDefinedIssue"))
                        {

                            LOG.debug("Using project from directive defined issue");
                            final Object keyValue = aMap.get("_jemh_directiveDefinedIssue");

                            if (keyValue instanceof GenericValue)
                            {
                                key = ((GenericValue) keyValue).getString("key");

                            }
                            else if (keyValue instanceof Issue)
                            {

                                key = ((Issue) keyValue).getKey();

                            }
                            else if (keyValue instanceof String)
                            {
                                key = (String) keyValue;

                            }
                            else
                            {
                                LOG.error("Unexpected type set for [_jemh_directiveDefinedIssue] - " + keyValue.getClass().getName());
                            }

                        }
                        else if (aMap.containsKey("issueKey"))
                        {

                            LOG.debug("Using project from directive defined issue");
                            final Object keyValue = aMap.get("issueKey");

                            if (keyValue instanceof GenericValue)
                            {
                                key = ((GenericValue) keyValue).getString("key");

                            }
                            else if (keyValue instanceof Issue)
                            {

                                key = ((Issue) keyValue).getKey();

                            }
                            else if (keyValue instanceof String)
                            {
                                key = (String) keyValue;

                            }
                            else
                            {
                                LOG.error("Unexpected type set for [_jemh_directiveDefinedIssue] - " + keyValue.getClass().getName());
                            }

                        } else {
                            LOG.error("Unexpected situation, ought to have found a relatedIssue due to commenting, or have a directive defined issue...");
                        }

                        LOG.debug("Getting project key for related issue: " + ((key != null) ? key : "was null..."));
                        // A fresh copy of the target issue is looked up by key to check archiving
                        // and to link the audit event.
                        final MutableIssue mi = ComponentAccessor.getIssueManager().getIssueObject(key);

                        if (mi != null)
                        {

                            // An archived project only marks the report REJECTED; processing of
                            // this map still continues below.
                            if (EMHProjectAuthUtils.isArchivedProject(mi.getProjectObject()))
                            {

                                final String msg2 = "The issue [" + mi.getKey() + "] belongs to an archived project";

                                LOG.warn(msg2);

                                report.addMessage("Hints", msg2);
                                report.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);

                            }
                            else
                            {

                                // An archived issue stops processing: the configured action maps
                                // to FORWARDED only for FORWARD, anything else becomes REJECTED.
                                // The outcome id is set before deriveStatus so the status matches,
                                // and the audit event is saved before throwing.
                                if (mi.isArchived())
                                {

                                    final IJEMHDataTypes.ArchivedIssueHandlingActions archivedIssueHandlingAction = config.getArchivedIssueAction();

                                    final String msg3 = "Issue: (" + mi.getKey() + ") is archived, processing outcome will be: " + archivedIssueHandlingAction.name();
                                    report.addMessage("Hints", msg3);

                                    IJEMHFPAuditEventEntiyDef.ProcessingOutcome processOutcome;

                                    if (archivedIssueHandlingAction.equals(IJEMHDataTypes.ArchivedIssueHandlingActions.REJECT))
                                    {

                                        processOutcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED;

                                    }
                                    else if (archivedIssueHandlingAction.equals(IJEMHDataTypes.ArchivedIssueHandlingActions.FORWARD))
                                    {

                                        processOutcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED;

                                    }
                                    else
                                    {

                                        processOutcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED;

                                    }

                                    report.setOutcome(processOutcome);
                                    auditEvent.setProcessOutcomeId(processOutcome.id());
                                    auditEvent.setStatusId(IJEMHFPAuditEventEntiyDef.ProcessingStatus.deriveStatus(auditEvent).id());
                                    auditEvent.setProcessOutcome(processOutcome.name());
                                    auditEvent.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.deriveStatus(auditEvent).name());
                                    auditEvent.save();

                                    // Caught at the end of this method, which adds the map to
                                    // rejectOrHintMap and may send a hint email before rethrowing.
                                    throw new IssueArchivedException(processOutcome, msg3);

                                }

                                LOG.info("Saving comment() relatedIssueId: key="+mi.getKey()+", id="+mi.getId());
                                // Links the audit event to the existing issue being commented or
                                // updated.
                                auditEvent.setRelatedIssueId(mi.getId());
                                auditEvent.save();

                            }

                        }
                        else
                        {
                            // A key that resolves to no issue marks the report REJECTED; the map
                            // itself is still processed below.
                            report.addMessage("Hints", "The issue could not be found: " + key);
                            report.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                        }

                    }
                    
                    if (anIssueObject != null) { 
                    	
                    	// sender address from the audit event if set, else from the email

                    	String fromAddressStr;

                    	// A sender address already stored on the audit event takes precedence over
                    	// the email's From header.
                    	if (auditEvent != null && auditEvent.getFromAddress() != null)
                    	{
                    		fromAddressStr = auditEvent.getFromAddress();
                    	}
                    	else
                    	{
                    		fromAddressStr = emailFromAddress.getAddress();
                    	}

                        LOG.info("Creating table lookup entry from ["+fromAddressStr+"], for issue[id="
                        		 +anIssueObject.getId()+", key="+anIssueObject.getKey()+"]");

                    	if (fromAddressStr != null)
                    	{
                    		if (anIssueObject.getId() != null && anIssueObject.getKey() != null)
                    		{
                    			// A tracker entry is written only once the issue has both an id
                    			// and a key; entries older than 60 * 1000 ms, i.e. one minute, are
                    			// then purged on every call.
                    			fAos.createSenderAddressTracker(fromAddressStr, anIssueObject.getId(), anIssueObject.getKey());
                    		}
                            fAos.deleteSenderAddressTrackerEntiesOlderThan(new Timestamp(System.currentTimeMillis()-(60 * 1000)));
                    	}
                    	else
                    	{
                    		
                    		LOG.error("Failed to retrieve fromAddress from " + ((auditEvent != null) ? "audit record "+auditEvent.getID() : "email"));
                    		
                    	}
                    	
                    } 

                    LOG.debug("filling in post create items.");

                    final String key = anIssueObject.getKey();

                    boolean rejected = false;

                    // rejectOrHintMap may hold reports from earlier maps of this run; if any
                    // REJECTED report names this issue key (case-insensitively), no comment or
                    // post-create actions are applied.
                    if (key != null)
                    {

                        LOG.debug("TODO - there are "+rejectOrHintMap.keySet()+" resultMaps and related processing reports generated by email processing.  There is ONE report for the 'actual' email processing");

                        for (final Iterator<Map<String,Object>> iterator2 = rejectOrHintMap.keySet().iterator(); iterator2.hasNext();)
                        {

                            final Map<String,Object> fieldMap = iterator2.next();
                            final IJEMHInboundReport mapReport = rejectOrHintMap.get(fieldMap);
                            final String relatedIssueKey = mapReport.getIssueKey();
                            if (relatedIssueKey != null && key.equalsIgnoreCase(relatedIssueKey)
                            		&& mapReport.getOutcome()!= null
                            		&& mapReport.getOutcome() == IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED)
                            {
                            	rejected = true;
                                break;
                            }

                        }

                        if (!rejected) {

                            // test to ensure we dont exceed limit of comments
                            ProcessingOutcome outcome = null;
                            // Only the comment-count filter is checked here, and only its first
                            // occurrence; an exceeded limit sets the filter on the audit event,
                            // marks the report REJECTED and optionally sends a hint email.
                            final IJEMHMessageFilterProvider[] enabledFilters = config.getEnabledMessageFilters();
                            int i;
                            for (i = 0; i < enabledFilters.length; i++) {

                                if (enabledFilters[i].getKey().equals("jemh-comment-count-or-size")) {

                                    outcome = testIssueValidForComment(anIssueObject, config.getDefaultIssueCommentLimit(), config.getIssueCommentLimitExceededAction());

                                    if (outcome != null) {
                                        rejected = true;
                                        final String msg2 = "The number of comments on issue [" + anIssueObject.getKey() + "] exceed the configured limit of " + config.getDefaultIssueCommentLimit() + ", handling was: " + outcome.name();

                                        auditEvent.setFilterAction(outcome.name());
                                        auditEvent.setFilterName(enabledFilters[i].getName());
                                        auditEvent.setFilterReason(msg2);
                                        auditEvent.save();

                                        report.addMessage("Hints", enabledFilters[i].getName() + ": " + msg2);
                                        report.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);

                                        if (config.isHintOgramEnabled()) {

                                            final String filterHint = (enabledFilters[i].getName() + " : " + msg2 + ", resulting outcome: " + outcome.name());

                                            fMessageManager.sendHintOgramEmail(config, auditEvent, msg, rejectOrHintMap, filterHint, mailUtils);

                                        }

                                    }

                                    break;

                                }

                            }
                            final MutableIssue finalIssueObject = anIssueObject;

                            // Comment and post-create actions run only when the comment limit was
                            // not hit; afterProcessingIssueGV stays null otherwise.
                            if (outcome == null) {

                            	final IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
                            	
                            	// If the comment is raised by a customer, it is raised within the customer context

                            	final Project issueProject = anIssueObject.getProjectObject();

                            	final boolean isJsdProject = EMHProjectAuthUtils.isJSDProject(issueProject);

                            	final String reporterName = (String) aMap.get("reporter");
                            	final String senderStr = (String) aMap.get("emailSenderAsUser");

                            	final ApplicationUser reporterUser = mailUtils.getUserByValue(reporterName);
                            	final ApplicationUser emailSenderUser = mailUtils.getUserByValue(senderStr);

                            	// The map's reporter takes precedence over the sender when
                            	// choosing the user whose role decides the service desk path.
                            	final ApplicationUser finalReporter = reporterUser != null ? reporterUser : emailSenderUser;

                            	final Map<String, Object> finalizedMap = aMap;
                            	
                            	// Service desk projects whose reporter is not an agent get
                            	// comments and post-create actions run inside the customer
                            	// context; in every other case the handler is called directly with
                            	// the same arguments.
                            	if (finalReporter!=null && isJsdProject && jsdApi != null)
                            	{

                                	final boolean flexibleReporterEnabled = config.isTreatUnprivilegedAsNonJira();
                                	final boolean treatUnprivAsJira = (config.getUnprivReporterAction() != null && config.getUnprivReporterAction().equalsIgnoreCase(IJEMHDataTypes.UnprivilegedReporterAction.jira.name()));

                            		final IssueCreationMethod issueCreationMethod = EMHProjectAuthUtils.determineCreationMethod(finalReporter, issueProject, jsdApi, flexibleReporterEnabled, treatUnprivAsJira);
                            		if (issueCreationMethod == IssueCreationMethod.asSenderViaCustomerContextService){

                                		report.addMessage("Jira Service Management", "Executing comment / post-create actions within the customer context because sender ["+finalReporter.getKey()+"] is not an agent");
                            			final IJemhJsdApi finalJsd = jsdApi;
                            			comment = finalJsd.runInCustomerContext( (NoExceptionsCallable<Comment>)()->{
                            				return mapHandler.handleCommentOrPostIssueCreationActions(finalizedMap, emailEventSink, changeItemBeanHolder, finalIssueObject);
                            			});
                            		}else{
                            			comment = mapHandler.handleCommentOrPostIssueCreationActions(aMap, emailEventSink, changeItemBeanHolder, finalIssueObject);
                            		}

                            	}
                            	else
                            	{

                                	comment = mapHandler.handleCommentOrPostIssueCreationActions(aMap, emailEventSink, changeItemBeanHolder, finalIssueObject);
 
                            	}

                                // Snapshot after changes, paired with the earlier one for
                                // sendUpdates; commentMap later lets determineExecutionResult find
                                // the comment id for notification history.
                                afterProcessingIssueGV = anIssueObject.getGenericValue();
                                
                                if (comment !=  null){
                                	commentMap.put(finalIssueObject, comment);
                                }

                            }

                        }

                        if (!rejected)
                        {

                            // The whole created list is walked, so issues created by earlier maps
                            // in this run are checked again; clearResolution does nothing when the
                            // resolution date is already null.
                            if (isCreating)
                            {

                                final Iterator<MutableIssue> createdIssuesIter = createdIssueList.iterator();

                                while (createdIssuesIter.hasNext())
                                {

                                    final MutableIssue next = createdIssuesIter.next();

                                    if (next != null)
                                    {

                                        clearResolution(next);

                                    }

                                }

                            }
                            
                            // Reindexing happens after the comment and the resolution change so
                            // searches see the final state; failures are retried inside
                            // reindexIssue and never thrown.
                            reindexIssue(anIssueObject);

                            if (!isCreating)
                            {

                            	// An existing issue counts as commented if a comment came back,
                            	// otherwise as updated; this choice drives the outcome counts and
                            	// the event fired below.
                            	if (comment != null)
                            	{
                            		commentedIssueList.add(anIssueObject);
                            	}
                            	else
                            	{
                            		updatedIssueList.add(anIssueObject);
                            	}

                                // The Message-Id is recorded against the existing issue so later
                                // replies to this email thread to it; here the header value is
                                // stored untrimmed and uncut.
                                final String[] messageIds = msg.getHeader("Message-Id");

                                if (messageIds != null && messageIds.length > 0 && messageIds[0].trim().length() > 0)
                                {

                                    final String messageId = messageIds[0];

                                    final String fromAddress = FromAddressExtractor.getFromAddress(msg, config.getFromAddressParseOrder()).getAddress();
                                    
                                    ComponentAccessor.getMailThreadManager().storeIncomingMessageId(messageId, fromAddress, anIssueObject, MailAction.ISSUE_COMMENTED_FROM_EMAIL);

                                }

                            }

                        }
                        else
                        {
                    	   
                    	   // For a rejected map, the resolved values are written to the report for
                    	   // diagnosis, skipping bulky or internal keys and null values.
                    	   final StringBuilder mapValueBuff = new StringBuilder();

                    	   @SuppressWarnings("serial")	
                    	   final Set<String> ignores = new HashSet<String>(){{

                    		   add("session");
                    		   add("headers");
                    		   add("_jemh_RawMessage");
                    		   add("_jemh_directiveDefinedIssue");

                    		   }};

                    	   mapValueBuff.append("resolvedValues: [");
                    	   for (Iterator<String> mapKeyIter = aMap.keySet().iterator(); mapKeyIter.hasNext();)
                     	   {

                    		   final String aMapKey = mapKeyIter.next();

                    		   if (ignores.contains(aMapKey) == false && aMap.get(aMapKey) != null)
                    		   {

                    			   String mapValStr = null;

                    			   final Object mapVal = aMap.get(aMapKey);

                    			   if (mapVal instanceof String)
                    			   {

                    				   mapValStr = (String) mapVal;

                    				   // Long strings are shortened to 64 characters plus " ...",
                    				   // e.g. a 100-character summary shows its first 64; other
                    				   // objects are rendered by reflection.
                    				   if (mapValStr.length() > 64)
                    				   {

                    					   mapValStr = mapValStr.substring(0, 64) + " ...";

                    				   }

                    			   }
                    			   else
                    			   {

                    				   mapValStr = ReflectionToStringBuilder.reflectionToString(mapVal, ToStringStyle.DEFAULT_STYLE);

                    			   }

                    			   mapValueBuff.append(aMapKey+": "+ mapValStr);

                    			   if (mapKeyIter.hasNext())
                    			   {
                    				   mapValueBuff.append(", ");
                    			   }

                    		   }

                    	   }
                    	   mapValueBuff.append("]");

                        	report.addFormattedMessage("Hints", "Rejected keys/values resolved during update were:", mapValueBuff.toString(), EntryFormat.pre);
                        	
                        }
                        
                    }

                    // The change is attributed to the map's sender user if named, otherwise to the
                    // comment's update author, falling back to its author; null leads to an
                    // anonymous change.
                    ApplicationUser changeUser = null;  // the user the issue change is attributed to
                    
                    final String userStr = (String) aMap.get("emailSenderAsUser");
                    if (userStr != null) {
                        changeUser = mailUtils.getUserByValue(userStr);
                    }
                    else if (comment != null)
                    {
                    	
                    	if (comment.getUpdateAuthorApplicationUser() != null)
                    	{
                        changeUser = comment.getUpdateAuthorApplicationUser();
                    	}
                    	else
                    	{
                            changeUser = comment.getAuthorApplicationUser();
                    	}

                    }
                    
                    if (changeUser != null) {
                		LOG.debug("Change user will be: [key=" + changeUser.getKey()+ ", name="+changeUser.getName() + ", email="+changeUser.getEmailAddress()+"]");
                	}
                	else
                	{
                		LOG.debug("Change user was null (will by Anonymous)");
                	}

                    LOG.debug("comment was found: "+(comment!=null));
                    
                    // Events fire only for a map that was not rejected and that produced a comment
                    // or left some created or updated issue in the run's lists.
                    if (!rejected && (comment != null || !createdIssueList.isEmpty() || !updatedIssueList.isEmpty()))
                    {

                        // fire the appropriate event for the issue created/updated/commented

                    	if (isCreating){
                    		
                            // On creation only a custom event is dispatched in this branch, and
                            // only when its configured id is positive and exists; the first issue
                            // in createdIssueList is re-read to get its stored state.
                            final int fireCustomEventOnCreate = config.getCustomEventOnCreate();

                            final MutableIssue anMi = createdIssueList.get(0);
                            
                            final EventTypeManager eventTypeMgr = ComponentAccessor.getEventTypeManager();
                            
                    		if (fireCustomEventOnCreate > 0 && eventTypeMgr.isEventTypeExists((long)fireCustomEventOnCreate)){
                    			
                                LOG.debug("Triggering a CUSTOM Created event: " + fireCustomEventOnCreate);

                                final Issue updatedIssue = ComponentAccessor.getIssueManager().getIssueObject(anMi.getId());
                                
                                final IssueUpdateBean iub = new IssueUpdateBean(updatedIssue, updatedIssue, (long) fireCustomEventOnCreate, changeUser);

                                iub.setDispatchEvent(true);

                                // Marks the event as produced by this handler and carries the
                                // profile, sender address and audit id to listeners.
                                final Map<String, Object> params = buildParams(config, emailFromAddress, auditEvent);
                                
                                // the event ID is put on the end of the custom indicator, i.e. jemh:customIssueCreatedEvent-33000
                                params.put("webhookEvent", "jemh:customIssueCreatedEvent"+"-"+fireCustomEventOnCreate);
                                iub.setParams(params);
                                iub.setChangeItems(changeItemBeanHolder);
                                
                                final CustomEventFireMode customEventFireMode = config.getCustomEventFireMode();
                                
                                // Fire modes: BUNDLE dispatches one bundled event, SINGLE
                                // dispatches the plain event, BOTH dispatches the bundle and also
                                // a redundant plain event.
                                if (customEventFireMode == CustomEventFireMode.BOTH || customEventFireMode == CustomEventFireMode.BUNDLE){
                                	
                                	final IssueEvent issueEvent = new IssueEvent(updatedIssue, iub.getApplicationUser(), iub.getComment(), iub.getWorklog(), null, iub.getParams(), iub.getEventTypeId(), iub.isSendMail(), iub.isSubtasksUpdated());
                                    fIssueEventManager.dispatchEvent(fIssueEventBundleFactory.wrapInBundle(issueEvent));

                                }
                                
                                if (customEventFireMode == CustomEventFireMode.SINGLE){
                                	fIssueEventManager.dispatchEvent(iub.getEventTypeId(), updatedIssue, iub.getApplicationUser(), iub.getComment(), iub.getWorklog(), null, iub.getParams(), iub.isSendMail(), iub.isSubtasksUpdated());
                                } else if (customEventFireMode == CustomEventFireMode.BOTH){
                                	fIssueEventManager.dispatchRedundantEvent(iub.getEventTypeId(), updatedIssue, iub.getApplicationUser(), iub.getComment(), iub.getWorklog(), null, iub.getParams(), iub.isSendMail(), iub.isSubtasksUpdated());
                                }
                                
                                LOG.debug("Custom Created Event fired");
                                
                    		
                    		}
                    		
                    	}
                    	else
                    	{
                    		LOG.debug("Triggering Issue Updated/Commented notification");
                        	
                            // The default event is ISSUE_UPDATED. With a comment and generic
                            // events disabled, the behaviour picks commented or updated, or
                            // otherwise elects from the sink's events via getEventType.
                            final OnCommentEventBehaviour behaviour = config.getOnCommentEventBehaviour();

                            EMHEventWrapper et = new EMHEventWrapper(EventType.ISSUE_UPDATED_ID);

                            if (comment != null && config.isUseGenericEventEnabled() == false)
                            {

                                if (behaviour.equals(IJEMHDataTypes.OnCommentEventBehaviour.alwaysFireComment))
                                {

                                    et = new EMHEventWrapper(EventType.ISSUE_COMMENTED_ID);

                                }
                                else if (behaviour.equals(IJEMHDataTypes.OnCommentEventBehaviour.alwaysFireUpdate))
                                {
                                    et = new EMHEventWrapper(EventType.ISSUE_UPDATED_ID);

                                }
                                else
                                {
                                	
                                	// drop into election...
                                	et = getEventType(emailEventSink.getEvents());
                                	
                                }

                            }
                        	
                            // A custom comment event, if configured and existing, fires before the
                            // standard notification, for the first commented, else updated, else
                            // created issue of the run.
                            final int fireCustomEventOnComment = config.getCustomEventOnComment();
                            
                            final EventTypeManager eventTypeMgr = ComponentAccessor.getEventTypeManager();
                            
                    		if (fireCustomEventOnComment > 0 && eventTypeMgr.isEventTypeExists((long)fireCustomEventOnComment)){

                                LOG.debug("But first, triggering a CUSTOM Commented event: " + fireCustomEventOnComment);
                                
                                MutableIssue anMi = null;
                                
                                if (commentedIssueList.isEmpty() == false){
                                
                                	anMi = commentedIssueList.get(0);
                                	
                                }
                                else if (updatedIssueList.isEmpty() == false){
                                    
                                	anMi = updatedIssueList.get(0);
                                	
                                }
                                else if (createdIssueList.isEmpty() == false){
                                    
                                	anMi = createdIssueList.get(0);
                                	
                                }
                                
                                if (anMi == null){
                                	
                                    LOG.error("No issue got created/updated/commented, unable to fire custom event.");
                                	
                                }
                                else{
                                    final Issue updatedIssue = ComponentAccessor.getIssueManager().getIssueObject(anMi.getId());

                                    final IssueUpdateBean iub = new IssueUpdateBean(updatedIssue, updatedIssue, (long) fireCustomEventOnComment, changeUser);

                                    iub.setDispatchEvent(true);

                                    final Map<String, Object> params = buildParams(config, emailFromAddress, auditEvent);
                                    
                                    iub.setParams(params);
                                    iub.setChangeItems(changeItemBeanHolder);
                                    iub.setComment(comment);

                                    final CustomEventFireMode customEventFireMode = config.getCustomEventFireMode();
                                    
                                    if (customEventFireMode == CustomEventFireMode.BOTH || customEventFireMode == CustomEventFireMode.BUNDLE){
                                    	
                                    	final IssueEvent issueEvent = new IssueEvent(updatedIssue, iub.getApplicationUser(), iub.getComment(), iub.getWorklog(), null, iub.getParams(), iub.getEventTypeId(), iub.isSendMail(), iub.isSubtasksUpdated());
                                        fIssueEventManager.dispatchEvent(fIssueEventBundleFactory.wrapInBundle(issueEvent));
                                        
                                    }
                                    
                                    if (customEventFireMode == CustomEventFireMode.SINGLE){
                                    	fIssueEventManager.dispatchEvent(iub.getEventTypeId(), updatedIssue, iub.getApplicationUser(), iub.getComment(), iub.getWorklog(), null, iub.getParams(), iub.isSendMail(), iub.isSubtasksUpdated());
                                    } else if (customEventFireMode == CustomEventFireMode.BOTH){
                                    	fIssueEventManager.dispatchRedundantEvent(iub.getEventTypeId(), updatedIssue, iub.getApplicationUser(), iub.getComment(), iub.getWorklog(), null, iub.getParams(), iub.isSendMail(), iub.isSubtasksUpdated());
                                    }
                                    
                                    LOG.debug("Custom Commented Event fired");
                                    
                                }
                    		}
                    		
                            // The map's notifyOnEdit value decides whether sendUpdates asks for
                            // notifications.
                            final boolean notifyOnEdit = isNotifyOnEdit(aMap);

                            // A comment event is allowed when there is a comment or when the
                            // service desk API is absent.
                            final boolean canCommentEventBeFired = comment != null || fApiAccessor.getJsdApi() == null;
                            
                            // Exactly one sendUpdates call is made. Example: behaviour
                            // alwaysFireComment with no comment and the service desk API present
                            // falls through to the comment == null branch and sends the
                            // ISSUE_UPDATED event chosen above.
                            if (behaviour.equals(IJEMHDataTypes.OnCommentEventBehaviour.alwaysFireComment) && canCommentEventBeFired)
                            {

                                LOG.debug("But first, due to OnCommentEventBehaviour, triggering a comment event");
                                et = new EMHEventWrapper(EventType.ISSUE_COMMENTED_ID);
                                sendUpdates(notifyOnEdit, changeItemBeanHolder, et, beforeProcessingIssueGV, afterProcessingIssueGV, changeUser, comment, parentIssue, config, emailFromAddress, auditEvent);

                            }
                            else if (behaviour.equals(IJEMHDataTypes.OnCommentEventBehaviour.alwaysFireUpdate))
                            {

                                LOG.debug("But first, due to OnCommentEventBehaviour, triggering an UPDATED event");
                                et = new EMHEventWrapper(EventType.ISSUE_UPDATED_ID);
                                sendUpdates(notifyOnEdit, changeItemBeanHolder, et, beforeProcessingIssueGV, afterProcessingIssueGV, changeUser, comment, parentIssue, config, emailFromAddress, auditEvent);

                            }
                            else if (comment == null || behaviour.equals(IJEMHDataTypes.OnCommentEventBehaviour.eventByElection))
                            {

                                // With eventByElection, or with no comment, et is the event chosen
                                // above: elected, or the ISSUE_UPDATED default.
                                LOG.debug("But first, triggering a change event type #" + et.getEvent());

                                sendUpdates(notifyOnEdit, changeItemBeanHolder, et, beforeProcessingIssueGV, afterProcessingIssueGV, changeUser, comment, parentIssue, config, emailFromAddress, auditEvent);

	                        }
                        	else
                        	{
                        		// Reached only for a comment with a behaviour that none of the
                        		// branches above handles; nothing is sent.
                        		LOG.error("Unexpected OnCommentEventBehaviour value: "+behaviour.name());
                        	}
                    	}

                    }

                }

            }

        }
        catch (final MessagingException me)
        {

            // Each catch adds the exception to the report and rethrows it as is, so execute and
            // its caller see the original exception type.
            report.addMessage("Exception", "MessagingException: " + me.getLocalizedMessage(), me);

            throw me;

        }
        catch (final CreateException ce)
        {

            report.addMessage("Exception", "CreateException: " + ce.getLocalizedMessage(), ce);

            throw ce;
        }
        catch (final LateRunningIssueFilteredException lrife)
        {

            report.addMessage("Project Mapping", "Late Running Issue Filter: " + lrife.getLocalizedMessage());
            throw lrife;

        }
        catch (final IssueArchivedException e)
        {
        	
        	// aMap is the map being processed when the archive exception was thrown; it is kept
        	// for the hint email so the sender sees what was resolved.
        	rejectOrHintMap.put(aMap, report);

        	if (config.isHintOgramEnabled() && report.getOutcome() == ProcessingOutcome.REJECTED)
        	{

                fMessageManager.sendHintOgramEmail(config, auditEvent, msg, rejectOrHintMap, e.getLocalizedMessage(), mailUtils);

        	}

        	throw e;
        	
        }
        catch (final Exception e)
        {

            report.addMessage("Exception", "unhandled exception: " + e.getLocalizedMessage(), e);
            throw e;

        }
        finally
        {
        	// assert the true logged in user, also after a comment or update
        	jac.setLoggedInUser(loggedInUser);
        }

    }

    /**
     * Returns null when the issue may take another comment, otherwise FORWARDED or REJECTED
     * according to the action. Example: limit 50, 51 comments, action "forward" gives FORWARDED. A
     * limit of 0 or less means unlimited, an issue not yet created has no comments, and an action
     * other than "forward" or "reject" also yields null.
     */
    private ProcessingOutcome testIssueValidForComment(final MutableIssue issue, final int commentCountMaximum, final String commentLimitAction) {

        ProcessingOutcome result = null;

        final CommentManager cmgr = ComponentAccessor.getCommentManager();
        List<Comment> comments = null;

        if (issue.isCreated()){

            comments = cmgr.getComments(issue);

        }

        if (commentCountMaximum > 0) {

            // The check is strictly greater-than, so an issue holding exactly the limit still
            // passes.
            if (comments != null && comments.size() > commentCountMaximum) {

                final String msg = "There are " + comments.size() + " comments already against the issue [" + issue.getKey() + "] which exceeds the configured default: " + commentCountMaximum;
                LOG.debug(msg);

                if (commentLimitAction.equals("forward")) {
                    result = ProcessingOutcome.FORWARDED;
                } else if (commentLimitAction.equals("reject")) {
                    result = ProcessingOutcome.REJECTED;
                }
            }
        } else {
            LOG.info("Issue comment limit is set to 0, unlimited number of comments allowed");
        }


        return result;
    }

    /**
     * Returns a new map on each call; the sender is stored as an InternetAddress object while the
     * profile and audit ids are stored as strings.
     */
    private Map<String, Object> buildParams(final IJEMHRuntimeConfig config, final InternetAddress emailFromAddress, final JEMHAuditEventEntity auditEvent)
    {
    	
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("generatedByJEMH", "true");
        params.put("jemhProfileId", "" + config.getProfileId());
        params.put("jemhSenderInetAddress", emailFromAddress);
        params.put("jemhAuditEventId", "" + auditEvent.getID());
        
        return params;
    }

    /**
     * Reindexes a freshly loaded copy of the issue so stored changes are searchable. Index
     * failures are retried up to MAX_INDEX_RETRY times with a wait between tries; giving up is
     * only logged and never thrown.
     */
    private void reindexIssue(final MutableIssue anIssueObject)
    {
    	// retrieve the issue again and reindex that instance
    	final Issue issueToReindex = ComponentAccessor.getIssueManager().getIssueObject(anIssueObject.getKey());
    	
        Exception ex = null;
        int count = 0;
        boolean indexed = false;
    	do
		{

	    		try
	    		{
	    			
			        LOG.debug("Reindexing issue after modification: "+ issueToReindex.getKey()+", try "+count+"/"+MAX_INDEX_RETRY);
			        
	    		    final IssueIndexingService idxSvc = ComponentAccessor.getComponent(IssueIndexingService.class);
	    		    
	    		    // Success ends the loop. Each failure increments count, so the loop stops
	    		    // after the fifth failure; count only reaches MAX_INDEX_RETRY when every
	    		    // attempt failed.
	    		    idxSvc.reIndex(issueToReindex);
	    		    
	    		    indexed = true;
	    		    
	    		}
	    		catch (final IndexException | IndexingFailureException e)
	    		{
	    			
	    			ex = e;

	    			count++;

	         	      LOG.debug("Unable to index issue due possible lock: " +e.getLocalizedMessage()+", waiting "+(INDEX_THREAD_WAIT_SECS*1000));
				      
				      try
				      {
				    	  
				        // The wait follows every failure, including the last one. An interrupt
				        // cuts the wait short and restores the flag, but the loop still continues
				        // until success or the retry limit.
				        Thread.sleep(INDEX_THREAD_WAIT_SECS * 1000);
				
				      }
				      catch (final InterruptedException ie)
				      {
				          LOG.debug("Interrupted trying to reindex issue " +anIssueObject.getKey(), ie);
				          Thread.currentThread().interrupt();
				      }
	    		}

    	} while (indexed == false && count < MAX_INDEX_RETRY);
    	
    	// The last caught exception is logged with the message so the cause of the final failure
    	// is visible.
    	if (count >= MAX_INDEX_RETRY)
        {
        	
        	final String logStr = "Failed to reindex issue "+issueToReindex.getKey() + " after " + MAX_INDEX_RETRY + " attempts.  Some data will be missing from searches until reindexing occurs";
        	
        	if (ex != null)
        	{
        	
        		LOG.error(logStr, ex);
        		
        	}
        	else
        	{
        		
        		LOG.error(logStr);
        		
        	}
        	
        }

    }

    /**
     * Clears a resolution date that is set on an issue after creation. The change goes onto a copy
     * re-read by id and is stored directly, so it happens after creation events have already seen
     * the date.
     */
    private void clearResolution(final MutableIssue next)
    {
        if (next.getResolutionDate() != null) {

      final MutableIssue toWorkOn = ComponentAccessor.getIssueManager().getIssueObject(next.getId());

      LOG.info("HACK - CLEARING ResolutionDate on " + next.getKey()
          + " (unfortunately this is POST-create so your workflow will see a resolution date) introduced by https://jira.atlassian.com/browse/JRA-40428, fixed in Jira 7.0.9");

      toWorkOn.setResolutionDate(null);

      toWorkOn.store();

        }
    }

    /**
     * Called when saving the audit event fails; the full field dump is only produced when the
     * cause's message starts with "Data truncation".
     */
    private void logAuditEventDataTruncation(final JEMHAuditEventEntity auditEvent, final Exception e)
    {

        LOG.error("caused by:" + e.getCause().getLocalizedMessage());

        if (e.getCause().getLocalizedMessage().startsWith("Data truncation"))
        {

            logAuditEvent(auditEvent);

        }
    }

    /**
     * Logs each string column of the audit event with its length so the field that exceeded its
     * column size can be spotted; the outcome and status are logged by name because they are
     * stored as ids.
     */
    private void logAuditEvent(final JEMHAuditEventEntity auditEvent)
    {
        LOG.debug("Data truncation in audit event found (this is a BUG, please report by raising a support ticket @ https://support.example/servicedesk/customer/portal/1/group/1/create/4, ideally with the 'emh.log' of a reproduced problem, see https://support.example/wiki/display/JEMH/Installation,+Setup+and+Logging for that), here are String field level details:");

        LOG.debug("ISSUE EVENT:");

        LOG.debug("ccAddress (" + ((auditEvent.getCcAddress() != null) ? auditEvent.getCcAddress().length() : 0) + ") : " + auditEvent.getCcAddress());
        LOG.debug("commentedIssues (" + ((auditEvent.getCommentedIssues() != null) ? auditEvent.getCommentedIssues().length() : 0) + ") : " + auditEvent.getCommentedIssues());
        LOG.debug("createdBy (" + ((auditEvent.getCreatedBy() != null) ? auditEvent.getCreatedBy().length() : 0) + ") : " + auditEvent.getCreatedBy());
        LOG.debug("createdIssues (" + ((auditEvent.getCreatedIssues() != null) ? auditEvent.getCreatedIssues().length() : 0) + ") : " + auditEvent.getCreatedIssues());
        LOG.debug("emailSourceUserKey (" + ((auditEvent.getEmailSourceUserKey() != null) ? auditEvent.getEmailSourceUserKey().length() : 0) + ") : " + auditEvent.getEmailSourceUserKey());
        LOG.debug("emailSubject (" + ((auditEvent.getEmailSubject() != null) ? auditEvent.getEmailSubject().length() : 0) + ") : " + auditEvent.getEmailSubject());
        LOG.debug("exception (" + ((auditEvent.getException() != null) ? auditEvent.getException().length() : 0) + ") : " + auditEvent.getException());
        LOG.debug("fieldProcessor (" + ((auditEvent.getFieldProcessor() != null) ? auditEvent.getFieldProcessor().length() : 0) + ") : " + auditEvent.getFieldProcessor());
        LOG.debug("filterAction (" + ((auditEvent.getFilterAction() != null) ? auditEvent.getFilterAction().length() : 0) + ") : " + auditEvent.getFilterAction());
        LOG.debug("filterName (" + ((auditEvent.getFilterName() != null) ? auditEvent.getFilterName().length() : 0) + ") : " + auditEvent.getFilterName());
        LOG.debug("filterReason (" + ((auditEvent.getFilterReason() != null) ? auditEvent.getFilterReason().length() : 0) + ") : " + auditEvent.getFilterReason());
        LOG.debug("fromAddress (" + ((auditEvent.getFromAddress() != null) ? auditEvent.getFromAddress().length() : 0) + ") : " + auditEvent.getFromAddress());
        LOG.debug("fromDomain (" + ((auditEvent.getFromDomain() != null) ? auditEvent.getFromDomain().length() : 0) + ") : " + auditEvent.getFromDomain());
        LOG.debug("hintogramRecipient (" + ((auditEvent.getHintogramRecipient() != null) ? auditEvent.getHintogramRecipient().length() : 0) + ") : " + auditEvent.getHintogramRecipient());

        LOG.debug("issueKey (" + ((auditEvent.getIssueKey() != null) ? auditEvent.getIssueKey().length() : 0) + ") : " + auditEvent.getIssueKey());
        LOG.debug("jemhVersion (" + ((auditEvent.getJemhVersion() != null) ? auditEvent.getJemhVersion().length() : 0) + ") : " + auditEvent.getJemhVersion());
        LOG.debug("jiraVersion (" + ((auditEvent.getJiraVersion() != null) ? auditEvent.getJiraVersion().length() : 0) + ") : " + auditEvent.getJiraVersion());

        LOG.debug("mappingRuleType (" + ((auditEvent.getMappingRuleType() != null) ? auditEvent.getMappingRuleType().length() : 0) + ") : " + auditEvent.getMappingRuleType());
        LOG.debug("mappingRuleValue (" + ((auditEvent.getMappingRuleValue() != null) ? auditEvent.getMappingRuleValue().length() : 0) + ") : " + auditEvent.getMappingRuleValue());
        LOG.debug("processOutcome (" + ProcessingOutcome.getOutcome(auditEvent.getProcessOutcomeId()).name() + ") : " + ProcessingOutcome.getOutcome(auditEvent.getProcessOutcomeId()).name());
        LOG.debug("rejectReason (" + ((auditEvent.getRejectReason() != null) ? auditEvent.getRejectReason().length() : 0) + ") : " + auditEvent.getRejectReason());
        LOG.debug("status (" + IJEMHFPAuditEventEntiyDef.ProcessingStatus.getStatus(auditEvent.getStatusId()).name() + ") : " + IJEMHFPAuditEventEntiyDef.ProcessingStatus.getStatus(auditEvent.getStatusId()).name());

        LOG.debug("toAddress (" + ((auditEvent.getToAddress() != null) ? auditEvent.getToAddress().length() : 0) + ") : " + auditEvent.getToAddress());
        LOG.debug("updatedBy (" + ((auditEvent.getUpdatedBy() != null) ? auditEvent.getUpdatedBy().length() : 0) + ") : " + auditEvent.getUpdatedBy());
        LOG.debug("updatedIssues (" + ((auditEvent.getUpdatedIssues() != null) ? auditEvent.getUpdatedIssues().length() : 0) + ") : " + auditEvent.getUpdatedIssues());

        LOG.debug("----");
    }

    /**
     * Determines whether notifications are sent for the edit.
     * 
     * @param extractedFieldMap
     *        email
     * 
     * @return true = do notify false do not notify
     */
    public boolean isNotifyOnEdit(final Map<String, Object> extractedFieldMap)
    {

        // Missing key means notify; otherwise Boolean.parseBoolean applies, so "TRUE" or "true"
        // notifies and any other text such as "yes" or "no" does not.
        boolean isNotify = true;

        final String notifyOnEdit = (String) extractedFieldMap.get("notifyOnEdit");

        if (notifyOnEdit != null)
        {

            isNotify = Boolean.parseBoolean(notifyOnEdit);

        }

        return isNotify;
    }

    /**
     * Elects one event from the map handler's reported events. None gives ISSUE_COMMENTED; any
     * ISSUE_UPDATED entries are merged into a single updated event; a single other event is used
     * as is; several other events are merged into an ISSUE_UPDATED event. It mutates the passed
     * collection by removing the ISSUE_UPDATED entries.
     */
    private EMHEventWrapper getEventType(final Collection<EMHEventWrapper> events) {

        LOG.debug("Determining email event type");
        EMHEventWrapper eventWrapper = null;

        if (events.isEmpty()) {

            eventWrapper = new EMHEventWrapper(EventType.ISSUE_COMMENTED_ID);
            LOG.debug("No events were found, as every inbound mail has content, it must be a comment, so using ISSUE_COMMENTED event");

        } else {

            int issueFieldsUpdated = 0;
            final List<EMHEventWrapper> toRemove = new ArrayList<EMHEventWrapper>();
            EMHEventWrapper aWrapper;

            for (final Iterator<EMHEventWrapper> iterator = events.iterator(); iterator.hasNext();) {

                aWrapper = iterator.next();
                final long evId = aWrapper.getEvent();
                LOG.debug("have event type: " + evId);

                if (evId == EventType.ISSUE_UPDATED_ID)
                {

                    issueFieldsUpdated++;
                    toRemove.add(aWrapper);

                }

            }

            LOG.debug("found " + toRemove.size() + " ISSUE_UPDATED events");

            // Removing from the live sink list leaves only non-update events in it. Example:
            // [UPDATED{a}, UPDATED{b}, COMMENTED{c}] returns UPDATED with keys a and b, and the
            // sink keeps only COMMENTED{c}.
            events.removeAll(toRemove);

            // When update events exist, other events' maps are not merged; for duplicate keys the
            // later wrapper's value wins.
            if (issueFieldsUpdated > 0) {

                eventWrapper = new EMHEventWrapper(EventType.ISSUE_UPDATED_ID);
                final Map<String, Object> sharedMap = eventWrapper.getMap();
                EMHEventWrapper emhEventWrapper;

                for (final Iterator<EMHEventWrapper> wrapperIterator = toRemove.iterator(); wrapperIterator
                        .hasNext();)
                {

                    emhEventWrapper = wrapperIterator.next();
                    final Map<String, Object> aMap = emhEventWrapper.getMap();

                    String aKey;

                    for (final Iterator<String> keyIterator = aMap.keySet().iterator(); keyIterator
                            .hasNext();)
                    {

                        aKey = keyIterator.next();
                        sharedMap.put(aKey, aMap.get(aKey));

                    }

                }

                LOG.debug("Deciding that ISSUE_UPDATED is most appropriate due to " + issueFieldsUpdated
                        + " such events being found");

            } else if (events.size() == 1) {

                // A single non-update event is returned as the same wrapper, keeping its own map.
                eventWrapper = events.iterator().next();
                LOG.debug("Deciding that as only one event type was found (" + eventWrapper.getEvent()
                        + ") it should be used");

            } else {

                // Several non-update events have no single winner, so their maps are merged into
                // an ISSUE_UPDATED wrapper, later values overwriting earlier ones.
                eventWrapper = new EMHEventWrapper(EventType.ISSUE_UPDATED_ID);
                final Map<String, Object> sharedMap = eventWrapper.getMap();
                EMHEventWrapper emhEventWrapper;

                for (final Iterator<EMHEventWrapper> wrapperIterator = events.iterator(); wrapperIterator
                        .hasNext();)
                {

                    emhEventWrapper = wrapperIterator.next();
                    final Map<String, Object> aMap = emhEventWrapper.getMap();

                    String aKey;

                    for (final Iterator<String> keyIterator = aMap.keySet().iterator(); keyIterator
                            .hasNext();)
                    {

                        aKey = keyIterator.next();
                        sharedMap.put(aKey, aMap.get(aKey));

                    }

                }

                LOG.debug("Fallback decision, multiple non-ISSUE_UPDATED events were found, "
                        + "using ISSUE_UPDATED by default");

            }

        }

        return eventWrapper;

    }

    /**
     * Builds an IssueUpdateBean from the before and after snapshots and lets the issue updater
     * store change history and dispatch the event. Failures are logged and swallowed, so a
     * notification problem never undoes the issue work done by runProcessor.
     */
    private void sendUpdates(final boolean isNotifyEvent, final Collection<ChangeItemBean> changeItemBeans,
    		final EMHEventWrapper eventWrapper,
    		final GenericValue originalIssue, final GenericValue changedIssue, final ApplicationUser appReporter,
            final Comment comment,
            final Issue relatedIssue,
            final IJEMHRuntimeConfig config,
            final InternetAddress emailFromAddress,
            final JEMHAuditEventEntity auditEvent) throws JiraException
    {

        // Only logged; the update still goes ahead with a null changed snapshot.
        if (changedIssue == null)
        {

            LOG.error("ChangedIssue was null, this will cause NPE during notification. BUG");

        }
        
        final JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
    	final ApplicationUser currentUser = jac.getLoggedInUser();
    	
        // The reporter passed in is the change user chosen by runProcessor, so history and
        // notifications are attributed to that account.
        final IssueUpdateBean issueUpdateBean = new IssueUpdateBean(changedIssue, originalIssue, eventWrapper.getEvent(), appReporter);

        issueUpdateBean.setComment(comment);

        // Change items are attached only when the map handler recorded some; otherwise the bean
        // keeps its own default.
        if (changeItemBeans != null && !changeItemBeans.isEmpty())
        {

            issueUpdateBean.setChangeItems(changeItemBeans);

        }

        issueUpdateBean.setDispatchEvent(isNotifyEvent);
        
        // The wrapper's own map becomes the event params and is mutated here; values from
        // buildParams are added last, so they overwrite any same-named keys from the elected
        // events.
        final Map<String, Object> params = eventWrapper.getMap();
        params.put("eventsource", "action");
        params.put("remoteUser", appReporter);
        params.putAll(buildParams(config, emailFromAddress, auditEvent));
        
        issueUpdateBean.setParams(params);

        // A worklog collected during processing is passed through so listeners see it on the
        // event.
        if (params.containsKey("worklog"))
        {

            issueUpdateBean.setWorklog((Worklog) params.get("worklog"));

        }

        LOG.debug("Finally updating modified issue.");
        
        try
		{
	        
	        // The reporter acts as the logged-in user only when none is set; the finally block
	        // puts back whatever was set before, including null.
	        if (currentUser == null) {
        		jac.setLoggedInUser(appReporter);
	        }
        
	        // Changes to issues related to the email in a service desk project run in the customer
	        // context, so the update is performed as the customer would.
	        if (relatedIssue != null) {
	        	
	            final Project project = relatedIssue.getProjectObject();
	            if (project != null && EMHProjectAuthUtils.isJSDProject(project) && fApiAccessor.getJsdApi() != null) {

	            	final IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
	            	if (jsdApi != null){
	    	            
		            	jsdApi.runInCustomerContext((Runnable) ()->{
		            		
		            		fIssueUpdater.doUpdate(issueUpdateBean, isNotifyEvent);
		            		
		            	});	
	            		
	            	}
		            
	            }else{
	        		  fIssueUpdater.doUpdate(issueUpdateBean, isNotifyEvent);
	            }
	            
	        }
	        else
	        {

	            fIssueUpdater.doUpdate(issueUpdateBean, isNotifyEvent);

	        }
	        
		}
		catch (final Exception e)
		{
			
	        final String msgStr = "Notification failed (but continuing): " + e.getLocalizedMessage();
			LOG.error(msgStr, e);
			
		}
		finally
		{
			
			jac.setLoggedInUser(currentUser);
			
		}
		
    }
    
    /**
     * Runs every enabled filter that is marked late-running, in config order, against the message
     * and related issue. The first filter that returns anything other than CAN_HANDLE records its
     * outcome, FILTERED status and reason on the audit event and throws
     * LateRunningIssueFilteredException, which runProcessor and execute rethrow. Nothing is saved
     * here; callers persist the audit event.
     */
    public void runLateMessageFilters(final IJEMHRuntimeConfig config, final Message msg, final Issue parentIssue, final IJEMHInboundReport report, final JEMHAuditEventEntity auditEvent)
            throws LateRunningIssueFilteredException, FilterFailureException {

        for (final IJEMHMessageFilterProvider aFilter : config.getEnabledMessageFilters()) {
            if (aFilter.isLateRunning()) {

                final ProcessingOutcome outcome = aFilter.filter(msg, config, null, parentIssue, report);

                if (outcome != ProcessingOutcome.CAN_HANDLE) {

                    final String msgStr = "Message failed late running filter [" + aFilter.getName() + "] with outcome [" + outcome.name() + "] due to: " + aFilter.getReason();

                    report.addMessage("Filter", msgStr);

                    // A null or UNKNOWN outcome is stored as IGNORED so the audit record always
                    // carries a concrete outcome.
                    if (outcome != null && !outcome.equals(ProcessingOutcome.UNKNOWN)) {
                        auditEvent.setProcessOutcome(outcome.name());
                        auditEvent.setProcessOutcomeId(outcome.id());
                    } else {
                        auditEvent.setProcessOutcome(ProcessingOutcome.IGNORED.name());
                        auditEvent.setProcessOutcomeId(ProcessingOutcome.IGNORED.id());
                    }

                    auditEvent.setStatusId(IJEMHFPAuditEventEntiyDef.ProcessingStatus.FILTERED.id());
                    auditEvent.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.FILTERED.name());

                    auditEvent.setFilterName(aFilter.getName());
                    auditEvent.setFilterAction(outcome.name());
                    auditEvent.setFilterReason(aFilter.getReason());

                    LOG.info(msgStr);

                    // The exception carries the outcome so callers can tell a filtered message
                    // from a failed one.
                    throw new LateRunningIssueFilteredException(outcome, aFilter.getReason(), msgStr);

                }

            }
        }
    }

}
