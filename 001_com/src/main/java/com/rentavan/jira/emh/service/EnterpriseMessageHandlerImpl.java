/*
 * Handles one inbound Jira mail message at a time and tells Jira whether to delete it.
 * handleMessage first checks that support is enabled and the home directory is usable, then
 * process runs assertReady. assertReady blocks processing when the handler is disabled, the
 * message is null, disk space is low or the audit home cannot be written. When processing is
 * allowed, reallyHandleMessage builds an audit event entity, which also downloads the message, and
 * then hands it to ProfileGroupRunner. Afterwards the finally block in process settles the
 * outcome, restores the logged-in user, fires status webhooks and saves the JSON report onto the
 * audit event. The per-message audit event lives in an instance field that these helpers all read
 * and write, and init must have supplied the handler configuration before any message arrives.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.adapter.jackson.ObjectMapper;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingStatus;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.InstallationPathUtil;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessorImpl;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditMetaDataEntity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

/**
 * Mail handler entry point that audits inbound email messages and hands them on for processing.
 */
public class EnterpriseMessageHandlerImpl implements EnterpriseMessageHandler {
    /**
     * Logger for this class
     */
    private final static Logger LOG = Logger.getLogger(EnterpriseMessageHandlerImpl.class);
    // the "minimum freespace in MB" required before JEMH will run
    private static final int FREESPACE_LIMIT_MB = 250;

    /**
     * The maximum thresholds which when to hint users that they should consider using an IMAP connector if the Jira <-> mail server traffic is above this time
     */
    private static final int MAX_DL_MINS_BEFORE_HINT = 5;

    /**
     * Name of the lockfile written next to the audit home while disk space is low
     */
    private static final String LOW_DISKSPACE_LOCKFILE_NAME = "jemh-lowdiskspace.lck";

    // Services etc we will need
    private final IJEMHActiveObjectService fActiveObjectService;
    /**
     * Used by handleException to build the mail utilities that are passed to the forward
     * notification.
     */
    private final MessageMgrUtils fMessageMgrUtils;
    private final JiraDataAccessor fJiraDataAccessor;
    private final JemhStaticAccessor fJemhAccessor;
    private final JiraStaticAccessor fJiraAccessor;
    /**
     * Sends forward notifications from handleException; when it is null, handleException throws a
     * MessagingException instead of sending.
     */
    private final IJEMHMessageManager fMailManager;
    private final IJEMHCacheManager fCacheManager;
    private final IJemhConfigFactory fConfigFactory;
    private final JiraAuthenticationContext fAuthContext;
    private final IJEMHAuditTrailManager fAuditTrailManager;
    private final ProfileGroupRunner fProfileGroupRunner;
    private final JEMHSupport fEmhSupport;
    /**
     * Receives the finished ProfileProcessingResult together with the webhook URI csv in
     * sendProcessingStatusWebhook.
     */
    private final IJEMHInboundMailProcessingStatusWebhookManager fInboundMailProcessingService;
    private final APIAccessor fApiAccessor;
    private final ApplicationProperties fSalApplicationProperties;
    private final IJEMHGenericContextProvider fGenericContextProvider;
    /**
     * Checked on every handleMessage call; an unusable home directory stops processing before any
     * audit event is built.
     */
    private final JEMHDataService fJEMHDataService;

    // Items received during setup/new run
    private MessageHandlerContext fContext;
    /**
     * Set by init and read by key: "profileId" (resolveRootProfileConfig), "_jemhEmailSource" and
     * "_jemhEmailSourceUserKey" (buildAuditEvent, reallyHandleMessage), and passed whole to the
     * profile runner and config factory; it must be set before handleMessage runs.
     */
    private Map<String, String> fJiraMailHandlerConfiguration;
    /**
     * Audit event of the message currently being handled; process resets it to null, and
     * buildAuditEvent and buildStartupFailAuditEvent callers assign it. The finally block of
     * process, serializeReportToAuditEvent and getAuditEvent then read it, so calls on one
     * instance must not overlap.
     */
    private JEMHAuditEventEntity fAuditEventForTestCaseSubclass;
    private MessageHandlerErrorCollector fErrorCollector;

    /**
     * Starts true; disabled() clears it and enabled() sets it again. While it is false,
     * assertReady returns BLOCKED and no webhooks are sent.
     */
    private boolean fAppEnabledInUPM = true;
    /**
     * Turns the inbound report into the JSON string stored on the audit event.
     */
    private IJEMHReportManager fReportManager;


    /**
     * Most services come from the two static accessors rather than from parameters;
     * issueEventManager is accepted but not stored. A missing AO service, config factory or audit
     * manager fails construction with IllegalStateException, and the AO cache is flushed only
     * after those checks pass.
     */
    @SuppressWarnings("synthetic-access")
    public EnterpriseMessageHandlerImpl(final JemhStaticAccessor jemhAccessor,
            final JiraStaticAccessor jiraAccessor,
            final IJEMHMessageManager mailManager,
            final IssueEventManager issueEventManager,
            final IJEMHCacheManager cacheManager,
            @ComponentImport final JiraAuthenticationContext jac,
            final ProfileGroupRunner profileGroupRunner,
            final PluginLicenseManager plm,
            final MessageMgrUtils messageMgrUtils,
            final APIAccessor apiAccessor,
            IJEMHGenericContextProvider genericContextProvider,
            IJEMHReportManager reportManager) {

        fJemhAccessor = jemhAccessor;
        fJiraAccessor = jiraAccessor;
        fMailManager = mailManager;
        // The AO service is read before the null checks below, and JEMHSupport is given this same
        // reference, so it is constructed even when the check further down will then throw.
        fActiveObjectService = fJemhAccessor.getAOService();
        fSalApplicationProperties = fJiraAccessor.getSalApplicationProperties();
        fConfigFactory = fJemhAccessor.getJemhConfigFactory();
        fAuditTrailManager = fJemhAccessor.getAuditManager();
        fJiraDataAccessor = fJiraAccessor.getJiraDataAccessor();
        fAuthContext = jac;
        // isSupportEnabled delegates to this object, so its view of the AO service, data service
        // and licence manager decides whether handleMessage does any work.
        fEmhSupport = new JEMHSupport(fActiveObjectService, fJemhAccessor.getJemhDataService(),
                fJiraDataAccessor, plm, fJemhAccessor.getVelocityManager());

        // The three checks run in this order, so when several services are missing only the first
        // missing one is reported.
        if (fActiveObjectService == null) {
            throw new IllegalStateException("No JEMH AO service available");
        }
        if (fConfigFactory == null) {
            throw new IllegalStateException("No JEMH config manager available");
        }
        if (fAuditTrailManager == null) {
            throw new IllegalStateException("No JEMH audit manager available");
        }

        // make sure any old items are flushed first
        fActiveObjectService.flushAll();
        fCacheManager = cacheManager;
        fProfileGroupRunner = profileGroupRunner;
        fInboundMailProcessingService = fJemhAccessor.getInboundMailProcessingService();
        fMessageMgrUtils = messageMgrUtils;
        fApiAccessor = apiAccessor;
        fGenericContextProvider = genericContextProvider;
        // This is the same data service handed to JEMHSupport above; handleMessage uses it to test
        // the home directory.
        this.fJEMHDataService = fJemhAccessor.getJemhDataService();
        fReportManager = reportManager;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("hiding")
    public void init(final Map<String, String> config,
            final MessageHandlerErrorCollector errorCollector) {
        // Both values are stored as given, and every later lookup reads this same map; a null
        // config would make the later map lookups throw.
        fJiraMailHandlerConfiguration = config;
        fErrorCollector = errorCollector;
    }

    /**
     * Any exception from the support check counts as "not enabled", so handleMessage logs, sleeps
     * and keeps the mail instead of propagating the failure.
     */
    private final boolean isSupportEnabled() {
        try {
            return fEmhSupport.isSupportEnabled();
        } catch (final Exception e) {
            return false;
        }
    }


    /**
     * The returned value is what Jira treats as "processed". Every path that does not reach
     * process returns false, so the mail stays on the server and is polled again.
     */
    @SuppressWarnings({
        "synthetic-access",
        "null"
    })
    @Override
    public boolean handleMessage(Message message, MessageHandlerContext context)
            throws MessagingException {
        LOG.debug("handleMessage()");

        boolean processed = false;

        // The context is kept in fContext only on the enabled path, because
        // buildStartupFailAuditEvent later reads it from the field rather than receiving it as a
        // parameter.
        if (isSupportEnabled()) {
            // preserve a reference to the context
            this.fContext = context;
            boolean isJemhHomeUsable = fJEMHDataService.isJEMHHomeDirectoryUsable();
            // we need to return false so we dont delete any mail at this point, as we need JEMH up to run, to run again and process it
            if (isJemhHomeUsable) {
                // Only this branch can return true; the result comes from process, which in turn
                // returns what the profile run decided about deletion.
                processed = process(message, context);
            } else {
                // The 5 second pause on both failure branches slows repeated polling while the
                // condition persists, because each poll would otherwise fail immediately again.
                LOG.error("JEMH is not able to process mail at this time.  The JIRA_HOME/data/jemh folder lacks permissions, needs read+write+execute, all mail processing will be paused until this is cleared.  Outbound mail notification is not impacted.");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException gotInterrupted) {
                    // Restoring the interrupt flag lets Jira's polling thread see the interruption
                    // after this method returns false.
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            LOG.error("JEMH is not able to process mail at this time.  Check your license and/or logs for failed JEMH database upgrade tasks (JEMH tables hav a AO_78C957_ prefix");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException gotInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        return processed;
    }

    /**
     * Process the message
     * 
     * @param message
     *            the message to be handled
     * @param context
     *            the context that is interested in it
     * @throws MessagingException
     *             in case anything goes wrong
     */
    private boolean process(final Message message, final MessageHandlerContext context)
            throws MessagingException {
        // Readiness is checked first, and only a CAN_HANDLE outcome leads on to the profile run.
        // Each exception type gets its own outcome and delete decision, and the finally block
        // always saves the report, fires webhooks and logs, whatever happened.
        boolean processed = false;
        // The result object collects the outcome, report, resolved config and audit event across
        // assertReady, reallyHandleMessage and the exception handlers below.
        ProfileProcessingResult result = new ProfileProcessingResult();
        // Clearing the field stops an audit event from the previous message being updated when
        // this message fails before a new event is built.
        fAuditEventForTestCaseSubclass = null;
        // Captured so that the finally block can put the same user back, whatever user the profile
        // run leaves logged in.
        final ApplicationUser currentApplicationUser = this.fAuthContext.getLoggedInUser();
        try {
            // assertReady returns either CAN_HANDLE or BLOCKED. For BLOCKED, processed stays
            // false, so the message is kept for a later poll.
            ProcessingOutcome interimValue = assertReady(message, result);
            if (interimValue == ProcessingOutcome.CAN_HANDLE) {
                processed = reallyHandleMessage(message, context, result);
            }
        } catch (final MessageRemovedException mre) {
            // Verbose message that points to the troubleshooting documentation
            String msg = "<strong>MESSAGE REMOVED! Please read the following documentation, as this is not a Bug and is known issue as per: <a href='https://docs.vendor.example/wiki/spaces/KB/pages/1135345672/MessageRemovedException+in+log+files+during+email+processing'>MessageRemoved in log files during email processing</a></strong> Audit file could not be created as the message was removed from the mail server before it could be read fully (javax.mail.javax.mail.MessageRemovedException) . This can be caused by another Mail Handler reading from the same source or even another Jira server doing the same.  Investigate DEV instances!";
            LOG.error(msg, mre);
            result.getReport().addHtmlMessage("Hints", msg);
            result.getReport().addMessage("Exception", msg, mre);
            // REMOVED with doDelete false: the message has already gone from the server, so there
            // is nothing to delete.
            result.setOutcome(ProcessingOutcome.REMOVED);
            result.setDoDelete(false);
            // The config is only needed so that handleException can look up forward users and
            // addresses; it may be null, and handleException then skips notification.
            IJEMHRuntimeConfig config = resolveRootProfileConfig(result, result.getReport());
            // buildAuditEvent stores its entity in the field before it rethrows, so the event is
            // normally present here unless entity creation itself failed.
            if (fAuditEventForTestCaseSubclass != null) {
                fAuditEventForTestCaseSubclass.setProcessOutcome(ProcessingOutcome.REMOVED.name());
                fAuditEventForTestCaseSubclass.setProcessOutcomeId(ProcessingOutcome.REMOVED.id());
                result.setAuditEvent(fAuditEventForTestCaseSubclass);
                handleException(message, config, fAuditEventForTestCaseSubclass, mre,
                        result.getReport(), result.isDoDelete());
            } else {
                LOG.error(
                        "Audit event was null, possibly caused by a MessageRemoved");
            }
        } catch (final FolderClosedException fce) {
            // Do not delete, the message stays in the mailbox and will be retried

            String msg = "The remote mailbox closed the connection, no mail can be read. Audit file could not be created as the connection to the mail server closed prematurely. Possible causes include connection timeouts due to large emails, or too many concurrent logins on the mail server. Check your mailbox for large messages. It is possible they are not able to be downloaded in time, possibly being timed-out by a mail server or JIRA.";
            LOG.error(msg, fce);
            result.getReport().addHtmlMessage("Hints",
                    "<strong>FOLDER CLOSED! Please <i>read</i> the following documentation, as this is not a Bug and is known issue as per: <a href='https://docs.vendor.example/wiki/spaces/KB/pages/3397222401/Why+do+FolderClosedException+occur'>Why do FolderClosedException occur</a></strong> The mail was not read (javax.mail.FolderClosedException).  The connection between Jira and your Mail server was closed before the mail could be retrieved, the mail will still be in your mail server  and will be re-tried in future." + (fce.getMessage() != null ? "  The underlying cause was: " + fce.getMessage() + "." : ""));
            result.getReport().addFormattedMessage("General", msg, fce.toString(),
                    IJEMHInboundReport.EntryFormat.pre);
            // FOLDER_CLOSED with doDelete false keeps the message in the mailbox, so the next poll
            // retries it.
            result.setOutcome(ProcessingOutcome.FOLDER_CLOSED);
            result.setDoDelete(false);
            IJEMHRuntimeConfig config = resolveRootProfileConfig(result, result.getReport());
            if (fAuditEventForTestCaseSubclass != null) {
                fAuditEventForTestCaseSubclass.setProcessOutcome(ProcessingOutcome.FOLDER_CLOSED.name());
                fAuditEventForTestCaseSubclass.setProcessOutcomeId(ProcessingOutcome.FOLDER_CLOSED.id());
                result.setAuditEvent(fAuditEventForTestCaseSubclass);
                handleException(message, config, fAuditEventForTestCaseSubclass, fce,
                        result.getReport(), result.isDoDelete());
            } else {
                LOG.error(
                        "Audit event was null, possibly caused by a FolderClosed");
            }
        } catch (final Exception e) {
            // Any other failure is recorded as INTERNAL_ERROR with doDelete true, and
            // handleException is given true explicitly. Example message: "Profile 3: <error
            // text>(unknown, null)" when there is no cause, or "Profile ?: ..." when no config
            // resolves.
            IJEMHRuntimeConfig config = resolveRootProfileConfig(result, result.getReport());
            String msg = "Profile " + (config != null ? config.getProfileId() : "?") + ": " + e
                    .getLocalizedMessage() + ((e
                    .getCause() != null)
                            ? "\ncaused by:\n" + e.getCause().getLocalizedMessage() : "(unknown, null)");
            LOG.error(msg);
            result.getReport().addMessage("Exception", msg);
            result.setOutcome(ProcessingOutcome.INTERNAL_ERROR);
            result.setDoDelete(true);
            if (fAuditEventForTestCaseSubclass != null) {
                fAuditEventForTestCaseSubclass.setProcessOutcome(ProcessingOutcome.INTERNAL_ERROR.name());
                fAuditEventForTestCaseSubclass.setProcessOutcomeId(ProcessingOutcome.INTERNAL_ERROR.id());
                result.setAuditEvent(fAuditEventForTestCaseSubclass);
                handleException(message, config, fAuditEventForTestCaseSubclass, e,
                        result.getReport(), true);
            } else {
                LOG.error(
                        "Audit event was null, possibly caused by an Unhandled Exception");
            }
        } finally {
            // Reconciles the two outcome holders: the result's outcome goes into the report only
            // when the report still has none or CAN_HANDLE, so a more specific outcome set during
            // profile processing is kept.
            ProcessingOutcome resultOutcome = result.getOutcome();
            ProcessingOutcome reportOutcome = result.getReport().getOutcome();
            if (fAuditEventForTestCaseSubclass != null) {
                if (resultOutcome != null) {
                    if (reportOutcome == null || reportOutcome.equals(ProcessingOutcome.CAN_HANDLE)) {
                        result.getReport().setOutcome(resultOutcome);
                    }
                }
                if (result.getReport() != null) {
                    // An "Exception" section in the report marks the audit event as having an
                    // exception, which deriveOutcome can then take into account below.
                    if (result.getReport().getSections().contains("Exception")) {
                        fAuditEventForTestCaseSubclass.setException("Exception in report");
                    }
                }
                // The raw outcome id is written before deriveOutcome runs, so the derivation
                // starts from this message's outcome; its result then overwrites both the name and
                // the id.
                fAuditEventForTestCaseSubclass.setProcessOutcomeId(result.getOutcome().id());
                ProcessingOutcome finalOutcome = ProcessingOutcome.deriveOutcome(fAuditEventForTestCaseSubclass);
                fAuditEventForTestCaseSubclass.setProcessOutcome(finalOutcome.name());
                fAuditEventForTestCaseSubclass.setProcessOutcomeId(finalOutcome.id());
                if (result.getAuditEvent() == null) {
                    result.setAuditEvent(fAuditEventForTestCaseSubclass);
                }
            }
            // Runs even when an exception escaped, so the logged-in user seen by other code after
            // this call is the one captured at the start.
            this.fAuthContext.setLoggedInUser(currentApplicationUser);
            // The order matters: webhooks see the final outcome, then the report is serialized and
            // the event saved, and only then is the status logged.
            sendProcessingStatusWebhook(result);
            serializeReportToAuditEvent(result);
            logStatus(result, processed);

        }
        return processed;
    }


    /**
     * Returns the config already resolved during processing when there is one, otherwise the
     * config for the handler's "profileId" setting. Example: "12" looks up runtime config 12,
     * while "abc" or a missing key logs an error and returns null. The report parameter is not
     * used.
     */
    private IJEMHRuntimeConfig resolveRootProfileConfig(ProfileProcessingResult result,
            IJEMHInboundReport report) {
        IJEMHRuntimeConfig ret = result.getConfig();
        if (ret == null) {
            String profileIdStr = fJiraMailHandlerConfiguration.get("profileId");
            if (profileIdStr != null) {
                try {
                    int profileId = Integer.valueOf(profileIdStr);
                    ret = fJemhAccessor.getJemhConfigFactory().getRuntimeConfigFor(profileId);
                    if (ret == null) {
                        LOG.error("Profile [id=" + profileId
                                + "] referred in Jira Mail Handler was not found, cannot forward a notification");
                    }
                } catch (NumberFormatException nfe) {
                    LOG.error("The referred profileId [" + profileIdStr
                            + "] was not a valid integer >0");
                }
            } else {
                LOG.error("The Jira Mail Handler config did not have the required attribute: "
                        + "profileId");
            }
        }
        return ret;
    }

    /**
     * The audit event is built with storeMessage true, which downloads the message into the audit
     * trail, before the profile group runs. Any download failure therefore propagates to process
     * without running any profile.
     */
    private boolean reallyHandleMessage(Message message, MessageHandlerContext context,
            ProfileProcessingResult result) throws MessageRemovedException, FolderClosedException,
                    Exception {

        // Filled by the profile runner but read nowhere here; it is discarded when the method
        // returns.
        Map<Map<String, Object>, IJEMHInboundReport> resultReportMap = new HashMap<>();
        fAuditEventForTestCaseSubclass = this.buildAuditEvent(message,
                true, context, IJEMHDataTypes.FromAddressParseOrder.fromThenReplyTo,
                result.getReport());
        result.setAuditEvent(fAuditEventForTestCaseSubclass);
        // The profile runner fills in result: its config, outcome, report entries and the doDelete
        // flag that this method finally returns.
        this.fProfileGroupRunner.handleMessage(message, this.fJiraMailHandlerConfiguration, context,
                this.fErrorCollector, resultReportMap, result);
        // Extract the email source, if defined
        String emlSrc = fJiraMailHandlerConfiguration.get("_jemhEmailSource");
        if (emlSrc != null) {
            try {
                // The number indexes EmailSourceType.values(), so "0" names the first constant. A
                // non-numeric value is only logged, because the audit event already stored
                // whatever buildAuditEvent managed.
                int sourceEnumId = Integer.parseInt(emlSrc);
                IJEMHDataTypes.EmailSourceType sourceType = IJEMHDataTypes.EmailSourceType.values()[sourceEnumId];
                result.getReport().addMessage("General",
                        "Email source: " + sourceType.name());
            } catch (NumberFormatException nfe) {
                LOG.error("Email source is not valid integer: " + nfe.getLocalizedMessage(), nfe);
            }
        }
        if (result.getConfig() != null) {
            // Only when the resolved profile asks for it, queued outbound mail is pushed right
            // away instead of waiting for Jira's mail queue job.
            if (result.getConfig().isAutoFlushMailQueue()) {
                MailQueueUtil.pushMailQueue();
            }
        }
        if (fAuditEventForTestCaseSubclass != null) {
            // The status is logged here and again in the finally block of process; the later log
            // line shows the outcome after it has been derived.
            logStatus(result, result.isDoDelete());
        } else {
            LOG.debug(
                    "No audit event created (indicates the mail was not read fully due to Server driven problems like FolderClosed or MessageRemoved, likely will be retried)");
        }
        // This flag, not the outcome, decides whether Jira deletes the message.
        return result.isDoDelete();
    }

    /**
     * Checks run in a fixed order: the enabled flag, a null message, the disk-space block
     * (including a test hook and the low-space lockfile), then the writeability of the audit home.
     * The first check that fails sets BLOCKED, and the final report outcome always mirrors the
     * result outcome.
     */
    private ProcessingOutcome assertReady(final Message message, final ProfileProcessingResult result)
            throws FolderClosedException, MessagingException, Exception {
        // assert JEMH is good for processing
        InboundMailProcessingReport report = result.getReport();
        // CAN_HANDLE is the default, and the later checks only ever change it to BLOCKED.
        result.setOutcome(ProcessingOutcome.CAN_HANDLE);
        if (!fAppEnabledInUPM) {
            LOG.warn(
                    "JEMH is currently disabled, check logs/JEMH Auditing recent entry Report for the cause (eg low disk space/non-writeable JIRA_HOME/jemh/ folder)");
            result.setOutcome(ProcessingOutcome.BLOCKED);
            try {
                Thread.sleep(5000);
            } catch (final InterruptedException e1) {
                LOG.error("Interruped", e1);
                Thread.currentThread().interrupt();
            }
        } else if (message == null) {
            String msg = "Message object was null, nothing to process, likely a retrieval problem";
            LOG.error(msg);
            result.setOutcome(ProcessingOutcome.BLOCKED);
            // With a null message there is no Message-Id to read, so buildStartupFailAuditEvent
            // takes its no-message path and uses a FakeAuditEventEntity unless the blocked-outcome
            // test hook is set.
            fAuditEventForTestCaseSubclass = buildStartupFailAuditEvent(null, result, msg, false);
            result.setAuditEvent(fAuditEventForTestCaseSubclass);
        } else {

            // check disk space, and write ability of jemh/ folder, if it runs low or hits zero, it will negatively affect Jira, so we stop JEMH several ways
            File auditHome = fJemhAccessor.getJemhDataService().getAuditHome();
            // The lockfile lives in the parent of the audit home; it exists only while a low-space
            // episode is active.
            File lowdiskspaceLockfile = new File(auditHome.getParentFile(),
                    LOW_DISKSPACE_LOCKFILE_NAME);
            // A negative free-space value is treated as unknown and skips the limit check, unless
            // the test hook below forces a blocked outcome. Example: -1 logs and continues, 100
            // blocks (100 < 250), and 300 passes on to the lockfile clean-up.
            long pathMB = InstallationPathUtil.getDiskFreeMB(auditHome);
            if (pathMB < 0 && !ErrorScenarioProvocateur.isBlockedOutcomeNullMessage()) {
                LOG.debug("Not checking min free space, freespace declared as negatve: " + pathMB
                        + " (maybe EFS)");
            } else if (ErrorScenarioProvocateur.isBlockedOutcomeNullMessage()) {
                result.setOutcome(ProcessingOutcome.BLOCKED);
                String msg = "Fake error to induce blocked outcome for integration testing";
                LOG.warn(msg);
                report.addMessage("Hints", msg);
                fAuditEventForTestCaseSubclass = buildStartupFailAuditEvent(null, result, msg,
                        false);
                result.setAuditEvent(fAuditEventForTestCaseSubclass);
            } else if (pathMB < FREESPACE_LIMIT_MB) {
                result.setOutcome(ProcessingOutcome.BLOCKED);
                String msg = "Jira only has " + pathMB
                        + " MB left, an (internally defined) minimum of " + FREESPACE_LIMIT_MB
                        + " MB is required to avoid possible loss of mail, JEMH will NOT process any mail until this is fixed.";
                LOG.warn(msg);
                report.addMessage("Hints", msg);
                // Forward users are notified only while no lockfile is present, so the notice is sent once
                fAuditEventForTestCaseSubclass = buildStartupFailAuditEvent(message, result, msg,
                        lowdiskspaceLockfile.exists());
                // Once the lockfile exists, later low-space polls get a FakeAuditEventEntity, so
                // they create no real audit event from the message.
                result.setAuditEvent(fAuditEventForTestCaseSubclass);
                try {
                    // Only the first poll of a low-space episode reaches this block, so the
                    // forward notice is sent once per episode.
                    if (!lowdiskspaceLockfile.exists()) {
                        try {
                            // A false result is only logged; the notice below is still sent, so a
                            // lockfile that cannot be created means a notice on every poll.
                            boolean created = lowdiskspaceLockfile.createNewFile();
                            if (!created) {
                                LOG.error("Unable to write lowdiskspace lockfile");
                            }
                            // The handler configuration is matched against the message just to
                            // obtain a config that carries forward users and addresses.
                            List<IJEMHRuntimeConfig> configurationsToRun = fJemhAccessor
                                    .getJemhConfigFactory().getConfigurations(
                                            fJiraMailHandlerConfiguration, fAuditEventForTestCaseSubclass,
                                            message, report);
                            if (!configurationsToRun.isEmpty()) {
                                // Take the first config, profile matching doesnt really have any useful application in this case
                                fAuditEventForTestCaseSubclass
                                        .setProcessOutcome(ProcessingOutcome.BLOCKED.name());
                                fAuditEventForTestCaseSubclass
                                        .setProcessOutcomeId(ProcessingOutcome.BLOCKED.id());
                                result.setAuditEvent(fAuditEventForTestCaseSubclass);
                                // doDelete is false, so the blocked message stays on the server
                                // until space is freed.
                                handleException(message, configurationsToRun.get(0),
                                        fAuditEventForTestCaseSubclass,
                                        new JEMHStartupException(msg), report, false);
                            } else {
                                LOG.error(
                                        "Unable to handle exception, no config could be identified");
                            }
                        } catch (IOException ioe) {
                            LOG.error("Unable to write lowdiskspace lockfile");
                        } catch (MessagingException me) {
                            LOG.error("Failed during handleException() ", me);
                        }
                    }
                } catch (ConfigurationNotFoundException e1) {
                    LOG.error("config not found during JEMH processing init failure", e1);
                }
            } else if (lowdiskspaceLockfile.exists()) {
                // remove lockfile
                boolean wasDeleted = lowdiskspaceLockfile.delete();
                // Removing the lockfile once space has recovered re-arms the single notice for the
                // next low-space episode. If it cannot be removed, processing stays blocked so the
                // condition is noticed.
                if (!wasDeleted) {
                    String msg = "lowdiskspace lockfile could not be cleared, manual intervention required";
                    LOG.error(msg);
                    result.setOutcome(ProcessingOutcome.BLOCKED);
                    fAuditEventForTestCaseSubclass = buildStartupFailAuditEvent(null, result, msg,
                            false);
                    result.setAuditEvent(fAuditEventForTestCaseSubclass);
                }
            }

            // perform write ability test
            if (result.getOutcome() == ProcessingOutcome.CAN_HANDLE) {
                // A non-writable audit home would lose the stored copy of the message, so
                // processing is blocked; no forward notice is sent from this branch.
                if (!auditHome.canWrite()) {
                    result.setOutcome(ProcessingOutcome.BLOCKED);
                    String msg = "JEMH Home within JIRA_HOME/jemh/data is not writeable to the Jira process user.  "
                            + "To avoid possible loss of mail, JEMH will NOT process any mail until this is fixed. "
                            + "NO emails will be sent as JEMH will be reinvoked "
                            + "many times, and would spam forward users.";
                    LOG.warn(msg);
                    report.addMessage("Hints", msg);
                    fAuditEventForTestCaseSubclass = buildStartupFailAuditEvent(message, result, msg,
                            false);
                    result.setAuditEvent(fAuditEventForTestCaseSubclass);
                }
            }
        }
        // The report and the result must agree, because process later compares the two outcomes in
        // its finally block.
        report.setOutcome(result.getOutcome());
        return result.getOutcome();
    }

    /**
     * Stores the report JSON on the current audit event and saves it. When MySQL rejects the save
     * with a wrapped SQLException, the report is saved once more with 4-byte characters removed;
     * any other wrapped failure, or a JSON failure, is only logged.
     */
    private void serializeReportToAuditEvent(ProfileProcessingResult result) {
        if (fAuditEventForTestCaseSubclass != null) {
            try {
                String json = fReportManager.getAuditEventReportAsJson(result.getReport());
                fAuditEventForTestCaseSubclass.setReport(json);
                // get a status...
                fAuditEventForTestCaseSubclass.getStatusId();
                // The save runs inside a database proxy, which wraps the checked SQLException in
                // UndeclaredThrowableException; that is why that wrapper is caught below.
                fAuditEventForTestCaseSubclass.save();
            } catch (UndeclaredThrowableException ute) {
                if (ute.getCause() instanceof SQLException
                        && fJiraAccessor
                                .getDatabaseType() == JiraStaticAccessorImpl.DatabaseType.MYSQL) {
                    IJEMHInboundReport report = result.getReport();
                    report.addMessage("Exception",
                            "SQLException: Unsupported multi-byte characters included in email content",
                            ute);
                    // A second save failure here is not caught and propagates out of the finally
                    // block of process.
                    fAuditEventForTestCaseSubclass.setReport(filterUTF8CharactersFromMysqlReport(report));
                    fAuditEventForTestCaseSubclass.save();
                } else {
                    LOG.error(
                            "Unexpected Error when attempting to save report for audit event #"
                                    + fAuditEventForTestCaseSubclass.getID() + "to database",
                            ute);
                }
            } catch (JSONException e) {
                LOG.error(
                        "Unexpected error during serializeReportToAuditEvent() processing the report",
                        e);
            }
        }
    }

    /**
     * Builds the audit event for a message that will not be processed. A real entity is built from
     * the message when one is given and no lockfile is present; otherwise a FakeAuditEventEntity
     * is used, except under the blocked-outcome test hook. Every branch marks the event not
     * processed OK, forwarded and not to be deleted.
     */
    private JEMHAuditEventEntity buildStartupFailAuditEvent(final Message message,
            final ProfileProcessingResult result, String msg, boolean lockFilePresent)
            throws FolderClosedException, MessagingException, Exception {

        JEMHAuditEventEntity e = null;
        result.getReport().addFormattedMessage("Hints",
                "JEMH is unable to ingest mail at the moment", msg,
                IJEMHInboundReport.EntryFormat.pre);
        ObjectMapper mapper = new ObjectMapper();
        // The JSON is a snapshot taken right after the Hints entry; report entries added
        // afterwards reach the stored event only when process calls serializeReportToAuditEvent.
        String json = mapper.writeValueAsString(result.getReport());
        String messageID = null;
        try {
            // The Message-Id is read here only so that, if buildAuditEvent fails, the fallback raw
            // entity can still be keyed by it; on the other branch it stays null.
            if (!lockFilePresent && message != null) {
                String[] messageIDHeader = message.getHeader("Message-Id");
                messageID = (messageIDHeader != null && messageIDHeader.length > 0)
                        ? messageIDHeader[0]
                        : null;
                // storeMessage is false, so the entity is created and described but the message
                // body is not downloaded into the audit trail.
                e = this.buildAuditEvent(message,
                        false, this.fContext, IJEMHDataTypes.FromAddressParseOrder.fromThenReplyTo,
                        result.getReport());
            } else {
                // no message to audit: use a fake audit event, unless a blocked outcome is being simulated
                if (ErrorScenarioProvocateur.isBlockedOutcomeNullMessage()) {
                    // Under the test hook buildAuditEvent does not touch the message at all, so a
                    // null message is acceptable on this path.
                    e = this.buildAuditEvent(message,
                            false, this.fContext, IJEMHDataTypes.FromAddressParseOrder.fromThenReplyTo,
                            result.getReport());
                } else {
                    e = new FakeAuditEventEntity();
                }
            }
            e.setReport(json);
            // These four flags are the same on every branch: not processed OK, forwarded, and the
            // mail kept on the server.
            e.setProcessedOK(false);
            e.setForwarded(true);
            e.setDoDelete(false);
            // The outcome is chosen in one of three ways: UNKNOWN when neither an outcome nor an
            // earlier event exists; a copy of the earlier event's outcome and derived status when
            // there is one; otherwise the result's outcome, such as BLOCKED. buildAuditEvent
            // stores its entity in the field, so the field may already point at e itself.
            if (result.getOutcome() == null && fAuditEventForTestCaseSubclass == null) {
                // without an outcome or an earlier audit event, both outcome and status are unknown
                e.setProcessOutcomeId(ProcessingOutcome.UNKNOWN.id());
                e.setStatusId(ProcessingStatus.UNKNOWN.id());
                e.setProcessOutcome(ProcessingOutcome.UNKNOWN.name());
                e.setStatus(ProcessingStatus.UNKNOWN.name());
            } else if (fAuditEventForTestCaseSubclass != null
                    && fAuditEventForTestCaseSubclass.getProcessOutcome() != null) {
                ProcessingOutcome outcome = ProcessingOutcome.getOutcome(fAuditEventForTestCaseSubclass.getProcessOutcomeId());
                ProcessingStatus status = ProcessingStatus.deriveStatus(fAuditEventForTestCaseSubclass);
                e.setProcessOutcomeId(outcome.id());
                e.setStatusId(status.id());
                e.setProcessOutcome(outcome.name());
                e.setStatus(status.name());
            } else {

                // The parameter is what the outcome is/was, why (so the audit event has the correct drop down and colour)
                e.setProcessOutcomeId(result.getOutcome().id());
                // The outcome id is set first so that deriveStatus computes the status from this
                // event's own outcome.
                e.setStatusId(ProcessingStatus.deriveStatus(e).id());
                e.setProcessOutcome(result.getOutcome().name());
                e.setStatus(ProcessingStatus.deriveStatus(e).name());
            }
        } catch (FolderClosedException fce) {
            // Whatever fails, a partially filled entity is saved, or a raw entity is created when
            // none exists, so the attempt still leaves an audit record; the original exception is
            // rethrown.
            createFallbackAuditEntity(e, messageID);
            throw fce;
        } catch (MessagingException me) {
            createFallbackAuditEntity(e, messageID);
            throw me;
        } catch (Exception ex) {
            createFallbackAuditEntity(e, messageID);
            throw ex;
        }
        return e;
    }


    /**
     * When e is null, a raw entity is created from the Message-Id alone, which may be null;
     * otherwise the fields already set on e are saved.
     */
    private void createFallbackAuditEntity(JEMHAuditEventEntity e, String messageID) {
        if (e == null) {
            LOG.error("Creating of audit entry for message failed, creating raw audit entry");
            fActiveObjectService.createJEMHAuditEventEntity(messageID);
        } else {
            LOG.debug("Saving partially set audit entity data");
            e.save();
        }
    }

    /**
     * Creates the audit event for the message; the message itself is only stored when storeMessage is true.
     */
    private JEMHAuditEventEntity buildAuditEvent(final Message message, boolean storeMessage,
            MessageHandlerContext context, IJEMHDataTypes.FromAddressParseOrder order, IJEMHInboundReport report)
                    throws FolderClosedException, MessagingException, Exception {

        // The audit entity is created first and then filled from the message. Every failure is
        // caught and remembered, and the finally block always stamps versions, the RUNNING state
        // and any failure details before saving. The stored exception is rethrown with its type
        // kept, so callers can still tell FolderClosed and MessageRemoved apart.
        if (this.fAuditTrailManager == null) {
            LOG.error("No audit manager, aborting");
            // The constructor refuses a null audit manager, so this return only applies if the
            // field is left null some other way.
            return null;
        }
        File auditedMessage = null;
        JEMHAuditEventEntity auditEvent = null;
        DefaultJEMHSystemConfigHelper configHelper = new DefaultJEMHSystemConfigHelper(
                this.fEmhSupport);
        String exMsg = null;
        Exception ex = null;
        String messageID = null;

        // a simulated blocked outcome has no message to read the Message-Id from
        if (ErrorScenarioProvocateur.isBlockedOutcomeNullMessage()) {
            // Under the blocked-outcome test hook the message may be null, so no header is read
            // and "unknown" is used as the id.
            messageID = "unknown";
        } else {
            try {
                // A failure here does not stop entity creation: the entity is created under
                // "unknown" and the exception is rethrown after it has been saved.
                messageID = getMessageID(message);

            } catch (MessagingException me) {
                LOG.error("Unable to get MessageID for auditEvent", me);
                ex = me;
                messageID = "unknown";
            }
        }

        try {
            // Entity creation needs only the context and id, so a record exists even when reading
            // the subject, sender or body fails afterwards.
            auditEvent = this.fAuditTrailManager.createEntity(context, messageID);
            if (!ErrorScenarioProvocateur.isBlockedOutcomeNullMessage()) {
                String messageSubject = null;
                InternetAddress senderAddress = null;

                messageSubject = message.getSubject();
                if (messageSubject != null) {
                    messageSubject = CharTypeFilter.filterText(messageSubject);
                }

                // lets get the from
                try {
                    // order decides which header is tried first; a broken address leaves
                    // senderAddress null and is not recorded as an exception.
                    senderAddress = FromAddressExtractor.getFromAddress(message, order);
                } catch (AddressException ae) {
                    // this is okay, we may have addresses we can handle once preprocessing tasks,
                    // applied later in the flow, fix the from address...
                    LOG.debug(
                            "From address is broken, potentially JEMH pre-processing tasks will fix this later in processing",
                            ae);
                }

                // Only a stored download is timed. Example: 400000 ms gives 400 s, shown as
                // "6:40"; 6 minutes exceeds the 5 minute threshold, so the IMAP hint is added.
                if (storeMessage) {
                    long dlStart = System.currentTimeMillis();
                    auditedMessage = this.fAuditTrailManager.initEvent(auditEvent, message,
                            messageID, context, order, report);
                    int duration = (int) (System.currentTimeMillis() - dlStart);
                    int minutes = (duration / 1000) / 60;
                    int seconds = (duration / 1000) % 60;
                    report.addMessage("Performance", "Mail download time (mm:ss) : "
                            + String.format("%d:%02d", minutes, seconds));
                    if (minutes > MAX_DL_MINS_BEFORE_HINT) {
                        report.addMessage("Hints",
                                "This email took more than " + MAX_DL_MINS_BEFORE_HINT + "m to download. See 'Download performance of POP vs IMAP' : https://docs.vendor.example/wiki/x/HgBvAw");
                    }
                }
                if (messageSubject != null) {
                    auditEvent.setEmailSubject(messageSubject);
                }

                /**
                 * we may have encountered a problem with the from address, but there will be many future pre-processing tasks that may fix this later in the flow.
                 * 
                 * When the audit event is in the raw/unhandled state, we will see the problem
                 */
                if (senderAddress != null) {
                    // Only the bare address is stored, without any personal name.
                    auditEvent.setFromAddress(senderAddress.getAddress());
                }

            }

            // Store the email source, if defined
            String emlSrc = fJiraMailHandlerConfiguration.get("_jemhEmailSource");
            // A non-numeric value throws NumberFormatException, which the generic catch below
            // records as an "(BUG) Unhandled exception" with the entity still saved.
            if (emlSrc != null) {
                int sourceEnumId = Integer.parseInt(emlSrc);
                auditEvent.setEmailSource(sourceEnumId);
                String userKey = fJiraMailHandlerConfiguration
                        .get("_jemhEmailSourceUserKey");
                if (userKey != null) {
                    auditEvent.setEmailSourceUserKey(userKey);
                }
            }

        } catch (FolderClosedException fce) {
            // FolderClosedException is caught before its MessagingException superclass, and exMsg
            // stays null, so no reject reason is written for it.
            ex = fce;
        } catch (MessagingException me) {
            // MessageRemovedException is also a MessagingException, so it is told apart here to
            // give the more specific reason text.
            if (me instanceof MessageRemovedException) {
                exMsg = "MessageRemovedException: Audit file could not be created as the message was removed from the mail server. This can be caused by another process (e.g. mail handler) reading from the same source, possibly on another Jira server.";
            } else {
                String exDetailMsg = me.getLocalizedMessage() + " " + ((me
                        .getCause() != null)
                                ? ", caused by: " + me.getCause().getClass().getSimpleName()
                                        + " : " + me.getCause().getLocalizedMessage()
                                : "");
                exMsg = "MessagingException: Audit file could not be created, processing is unlikely to succeed: "
                        + exDetailMsg
                        + ("\n" + "Common causes include invalid message structure, or " +
                                "connection issues due to large attachment sizes.");
            }
            ex = me;
        } catch (IOException ioe) {
            // An IOException comes from writing the downloaded message, which is why the hint says
            // the message will be kept and processed again.
            String errorMsg = "IOException : Audited message file could not be created as the message could not be saved. JEMH will not remove this message. The message will be left within the mailbox and will be processed again."
                    + ("\n" + " Common causes: (a) File Path does not have the correct Ownership Permissions  (b) Insufficient Disk Space to write File");
            report.addMessage("Hints", errorMsg);
            exMsg = "Failed to write message file as part of auditing, processing is unlikely to succeed: "
                    + ioe.getLocalizedMessage();
            ex = ioe;

        } catch (Exception e) {
            exMsg = "(BUG) Unhandled exception: " + e.getLocalizedMessage()
                    + ((e.getCause() != null) ? "\nCaused by: "
                            + e.getCause().getClass().getSimpleName() + " : "
                            + e.getCause().getLocalizedMessage() : "");
            ex = e;
        } finally {
            // Every created entity is stamped and saved here, including on failure, so each
            // attempt shows up as a RUNNING event that later steps update.
            if (auditEvent != null) {
                int id = auditEvent.getID();
                if (auditedMessage != null) {
                    LOG.info("created auditEvent: " + id + ", stored in: "
                            + auditedMessage.getAbsolutePath());
                } else {
                    LOG.info("created auditEvent: " + id
                            + ", BUT the audit record could not be found, this could be a bug, please contact support@vendor.example");
                }
                auditEvent.setJemhVersion(configHelper.getJemhVersion());
                auditEvent.setCreated(new Timestamp(System.currentTimeMillis()));
                auditEvent.setCreatedBy("SYSTEM");
                auditEvent.setJiraVersion(this.fJiraDataAccessor.getJiraVersion());
                auditEvent.setJiraBuildNumber(this.fJiraDataAccessor.getJiraBuildNumner());
                auditEvent.setStatusId(ProcessingStatus.RUNNING.id());
                auditEvent.setProcessOutcomeId(ProcessingOutcome.RUNNING.id());
                auditEvent.setStatus(ProcessingStatus.RUNNING.name());
                auditEvent.setProcessOutcome(ProcessingOutcome.RUNNING.name());
                // A failed build marks the event unhandled, not processed OK and not to be
                // deleted, with the exception snippet and reason text.
                if (ex != null) {
                    String stack = EMHStringUtils.getExceptionSnippet(ex);
                    auditEvent.setException(stack);
                    auditEvent.setHandled(false);
                    auditEvent.setDoDelete(false);
                    auditEvent.setProcessedOK(false);
                    auditEvent.setRejectReason(exMsg);
                    // Exceptions raised by the FolderClosed simulation in getMessageID have text
                    // starting "Throwing FolderClosed", so they are neither logged as errors nor
                    // added to the report.
                    if ((ex.getLocalizedMessage() == null)
                            || !ex.getLocalizedMessage().startsWith("Throwing FolderClosed")) {
                        LOG.error(exMsg, ex);
                        if (ex.getLocalizedMessage() != null) {
                            report.addFormattedMessage("Exception", ex.getLocalizedMessage(),
                                    exMsg + "\n" + stack, IJEMHInboundReport.EntryFormat.pre);
                        }
                    }
                }
                try {
                    auditEvent.save();
                } catch (UndeclaredThrowableException ute) {
                    // An SQLException on save is taken to mean the subject could not be stored, so
                    // it is replaced with a placeholder; the placeholder is written by the next
                    // save of this entity, for example in serializeReportToAuditEvent.
                    if (ute.getCause() instanceof SQLException) {
                        String msg = "Could not save audit event with subject (possibly unsupported characters - see Common Problems on JEMH wiki) - removing for now";
                        LOG.warn(msg);
                        report.addMessage("Hints", msg);
                        auditEvent.setEmailSubject(
                                "[Email subject may haves characters unsupported by your DB - see Common Problems on JEMH wiki]");
                    } else {
                        LOG.error("Could not save audit event entity: "
                                + ute.getLocalizedMessage());
                    }
                }
            } else {
                LOG.error(
                        "There is no audit event, typically this implies a bug, please reach out to support@vendor.example");
            }

        }
        // The field is assigned before the rethrow so that the catch blocks in process can mark
        // and forward this same event; it is null when creation failed.
        this.fAuditEventForTestCaseSubclass = auditEvent;
        if (ex != null) {
            if (ex instanceof FolderClosedException) {
                throw (FolderClosedException) ex;
            }
            // i guess this might be any javax.mail.MessagingException, but it doesnt really matter how we throw it on again
            if (ex instanceof javax.mail.MessagingException) {
                // Rethrowing with the narrower type keeps the specific catch blocks in process
                // working.
                throw (javax.mail.MessagingException) ex;
            }
            // had better be a super nasty exception, just throw it on!
            throw ex;
        }
        return auditEvent;
    }


    /**
     * The MySQL DB cant handle unaccepted characters, so we wordsmith the report to remove them.
     */
    private String filterUTF8CharactersFromMysqlReport(IJEMHInboundReport report) {
        // The pattern matches runs of code points from U+10000 to U+10FFFF, which take four bytes
        // in UTF-8. Each pass finds the first run and removes every copy of that exact text, until
        // none are left. Example: "a😀b😀" loses both emoji in one pass and becomes "ab".
        IJEMHInboundReport fallbackReport = new InboundMailProcessingReport();
        // The hint is added to the original report before it is serialized, so the stored text
        // explains why characters are missing.
        report.addMessage("Hints",
                "Databases such as mysql have problems with multi-byte UTF-8 characters provided in this email. "
                        + "These characters have been redacted to allow the report to be stored. See Atlassian docs on enabling limited UTF-8 character support: https://confluence.atlassian.com/kb/how-to-fix-the-collation-and-character-set-of-a-mysql-database-manually-744326173.html "
                        + "JEMH's subject cleanup Pre processing task and a body cleanup regexp can be used to remove unsupported characters: https://docs.vendor.example/wiki/spaces/JEMH/pages/159336761/Handling+UTF-8+multi-byte+characters+with+a+MySQL+database");
        // The fallback report carries the same hint, because it replaces the original report
        // whenever the cleanup cannot finish.
        fallbackReport.addMessage("Hints",
                "Databases such as mysql have problems with multi-byte UTF-8 characters provided in this email. "
                        + "These characters have been redacted to allow the report to be stored. See Atlassian docs on enabling limited UTF-8 character support: https://confluence.atlassian.com/kb/how-to-fix-the-collation-and-character-set-of-a-mysql-database-manually-744326173.html "
                        + "JEMH's subject cleanup Pre processing task and a body cleanup regexp can be used to remove unsupported characters: https://docs.vendor.example/wiki/spaces/JEMH/pages/159336761/Handling+UTF-8+multi-byte+characters+with+a+MySQL+database");

        String regexp = "[\\x{10000}-\\x{10FFFF}]+";
        ObjectMapper mapper = new ObjectMapper();
        String reportString = mapper.writeValueAsString(report);
        java.util.regex.Pattern p = Pattern.compile(regexp,
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);

        boolean matched = false;
        final int maximumReplacementCount = 250;
        int replacementCount = 0;
        do {
            // The time-limited matcher bounds each search; when it times out, the whole report is
            // replaced by the fallback report instead of being stored uncleaned.
            Matcher m = TimeLimitedMatcherFactory.matcher(p, reportString);
            try {
                matched = m.find();
                if (matched) {
                    reportString = reportString.replace(m.group(), "");
                }
            }
            // on a timeout, store the fallback report instead
            catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
                LOG.error("The body cleanup expression [" + regexp
                        + "] exceeded the regular expression evaluation timeout of "
                        + 5000L
                        + "ms, this cleanup rule will be skipped!", e);
                fallbackReport.addMessage("Exception",
                        "Removal of unsupported characters failed due to " + e.getCause()
                                + ". Original report could not be stored."
                                + "Further details can be found by enabling JEMH logging."
                                + " https://docs.vendor.example/wiki/spaces/JEMH/pages/2850849/Enabling+JEMH+logging",
                        e);
                // Storing the fallback report, which holds only the hint and the failure, means
                // the saved text no longer contains the original report.
                reportString = mapper.writeValueAsString(fallbackReport);
                break;
            } catch (Exception e) {
                LOG.error("Exception evaluating body cleanup expression [" + regexp + "]", e);
                fallbackReport.addMessage("Exception",
                        "Removal of unsupported characters failed due to " + e.getCause()
                                + ". Original report could not be stored."
                                + "Further details can be found by enabling JEMH logging."
                                + " https://docs.vendor.example/wiki/spaces/JEMH/pages/2850849/Enabling+JEMH+logging",
                        e);
                reportString = mapper.writeValueAsString(fallbackReport);
                break;
            }
            // The counter is checked after each pass, so once it reaches 250 the cleaned text is
            // discarded and the fallback report is stored instead.
            if (replacementCount == maximumReplacementCount) {
                // break out, this r.e is likely awful
                LOG.error("Maximum count of unsupported 4Byte characters exceeded");
                fallbackReport.addMessage("Exception",
                        "Maximum count of unsupported characters exceeded. Original report could not be stored. "
                                + "Further details can be found by enabling JEMH logging."
                                + " https://docs.vendor.example/wiki/spaces/JEMH/pages/2850849/Enabling+JEMH+logging");
                reportString = mapper.writeValueAsString(fallbackReport);
                break;
            }

            replacementCount++;
        } while (matched);
        return reportString;
    }


    /**
     * The entity status is updated first so the logged status matches the outcome; with no event,
     * or no outcome or status on it, UNKNOWN is logged. doDelete only affects the log wording.
     */
    private void logStatus(ProfileProcessingResult result, boolean doDelete) {
        DefaultJEMHAuditTrailManager.updateEntityStatus(result.getAuditEvent());
        String outcome = result.getAuditEvent() != null
                && result.getAuditEvent().getProcessOutcome() != null
                        ? result.getAuditEvent().getProcessOutcome()
                        : ProcessingOutcome.UNKNOWN.name();
        String status = result.getAuditEvent() != null && result.getAuditEvent().getStatus() != null
                ? result.getAuditEvent().getStatus()
                : ProcessingStatus.UNKNOWN.name();
        LOG.info("Process Outcome:  [" + outcome + "] Processing Status: [" + status
                + "]- JEMH is telling JIRA to " + (doDelete ? "delete the email"
                        : "NOT delete the email"));

    }


    /**
     * auditEvent must not be null, and every caller checks this first. Counts the exception and
     * the event in the audit meta data, marks the event NOT_PROCESSED and forwarded, and keeps any
     * exception text already on it. It notifies forward users and addresses when the config lists
     * any, then saves.
     */
    private void handleException(final Message message, final IJEMHRuntimeConfig config,
            final JEMHAuditEventEntity auditEvent, final Exception e, IJEMHInboundReport report,
            boolean doDelete) throws javax.mail.MessagingException {
        // The localized message may be null; the stack snippet is then logged in its place.
        String str = e.getLocalizedMessage();
        String stack = EMHStringUtils.getExceptionSnippet(e);
        LOG.error("Unhandled Exception (bug?): "
                + (str != null ? str : "null (NPE?): " + stack));
        // exception happened, so count it in the audit trail meta data
        JEMHAuditMetaDataEntity md = this.fActiveObjectService.getAuditEventMetaData();
        md.setExceptionCount(md.getExceptionCount() + 1);
        md.setEventCount(md.getEventCount() + 1);
        md.save();
        // just in case...
        if (auditEvent.getProfileId() == 0 && config != null) {
            // When an earlier step left the profile id unset (0), the resolved config's profile id
            // is used, so the event is still tied to a profile.
            auditEvent.setProfileId(config.getProfileId());
        }
        // The location is the first stack frame of e; exceptions created in this class, such as
        // JEMHStartupException in assertReady, have one because they are thrown into normal
        // construction.
        String msg = "Unhandled Exception occurred during processing (mail will be deleted (to stop re-processing) but forwarded), "
                + "type=" + e.getClass().getName() + "), location=" + e.getStackTrace()[0]
                        .toString() + ".  This may be a BUG: " + e.getLocalizedMessage();

        LOG.error(msg);

        // The outcome set by the caller, such as REMOVED, FOLDER_CLOSED, INTERNAL_ERROR or
        // BLOCKED, is kept; only the status is forced to NOT_PROCESSED.
        ProcessingOutcome outcome = ProcessingOutcome.getOutcome(auditEvent.getProcessOutcomeId());

        // Mark as forwarded
        auditEvent.setForwarded(true);
        auditEvent.setProcessOutcomeId(outcome.id());
        auditEvent.setProcessOutcome(outcome.name());
        auditEvent.setStatus(ProcessingStatus.NOT_PROCESSED.name());
        auditEvent.setStatusId(ProcessingStatus.NOT_PROCESSED.id());

        // if the process outcome (set earlier) has set the exception, dont override it (i.e. keep it in preference)
        if (auditEvent.getException() == null) {
            auditEvent.setException(stack);
        }
        auditEvent.setProcessedOK(false);
        auditEvent.setForwarded(true);
        auditEvent.setDoDelete(doDelete);
        // The audit meta data is updated from the event before any notification is attempted, so a
        // failed send does not lose it.
        this.fAuditTrailManager.updateAuditMetaData(auditEvent);
        // We should check if we have users and if so send a notice.
        if (config != null) {
            // Either non-empty list is enough for the notice to be sent; a null config skips
            // notification entirely.
            boolean hasUsers = config.getForwardUsers() != null
                    && !config.getForwardUsers().isEmpty();
            boolean hasEmails = config.getForwardEmails() != null
                    && !config.getForwardEmails().isEmpty();
            if (hasUsers || hasEmails) {
                try {
                    LOG.info(
                            "Unhandled exception occurred, sending mail to forward user");
                    final EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(config, report,
                            this.fMessageMgrUtils, this.fCacheManager, this.fActiveObjectService,
                            this.fApiAccessor, fGenericContextProvider);
                    // Send notifications of the exception..
                    if (this.fMailManager != null) {
                        // The original message is passed along so the forward mail can include it
                        // together with the report.
                        this.fMailManager.sendForwardEmail(config, message, auditEvent, mailUtils,
                                report);
                    } else {
                        throw new javax.mail.MessagingException(
                                "JEMH failed to send forward message! Related Mail Manager was null...",
                                e);
                    }
                } catch (final VelocityException e1) {
                    throw new javax.mail.MessagingException(
                            "JEMH couldn't process.  See related error for details", e1);
                }
            } else {
                LOG.info(
                        "No forward users/emails defined, cannot send forward alert");
            }
        }
        try {
            // When the first save fails, the stack is replaced by a short message and the subject
            // by a placeholder before one retry; a second failure propagates.
            auditEvent.save();
        } catch (final Exception ex2) {
            auditEvent.setException(
                    "Unable to store full stack, problem with content, using exception message only: "
                            + ex2.getLocalizedMessage());
            // set subject to avoid multi-byte problems
            if (auditEvent.getEmailSubject() != null) {
                LOG.debug("Clearing orig subject to guarantee audit storage: "
                        + auditEvent.getEmailSubject()
                );
                auditEvent.setEmailSubject("(Subject may contain characters JIRA db cannot store)");
            }
            auditEvent.save();
        }
    }


    /**
     * Get the audit event acquired.
     * 
     * @return the audit event
     */
    public JEMHAuditEventEntity getAuditEvent() {
        // Returns the event of the most recently handled message, or null before the first message
        // or when none could be built.
        return this.fAuditEventForTestCaseSubclass;
    }

    /**
     * Get the audit trail manager
     * 
     * @return the audit trail manager
     */
    public IJEMHAuditTrailManager getAuditTrailManager() {
        return this.fAuditTrailManager;
    }

    /**
     * Gets the context for this handler.
     * 
     * @return the context
     */
    protected MessageHandlerContext getContext() {
        return this.fContext;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void enabled() {
        // Processing resumes on the next call to assertReady; the caches flushed by disabled() are
        // not restored here.
        LOG.info("enabled.");
        this.fAppEnabledInUPM = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disabled() {
        LOG.info("disabled.");
        // flush all of the caches
        this.fCacheManager.flushAll();
        this.fAppEnabledInUPM = false;
    }

    /**
     * Get the salApplicationProperties
     * 
     * @return the salApplicationProperties
     */
    public ApplicationProperties getSalApplicationProperties() {
        return this.fSalApplicationProperties;
    }

    /**
     * Log out all the addresses in a list to debug.
     * 
     * @param addresses
     *            the recipients that cant be handled
     * @param reason
     *            the reason code
     */
    public static void logCantHandleAddresses(
            final Collection<InternetAddress> addresses,
            final String reason) {
        // Addresses are joined with ", " in iteration order, so two recipients log as "[first,
        // second]"; a null or empty collection logs the no-recipients line instead.
        if ((addresses != null) && !addresses.isEmpty()) {
            final StringBuilder recipients = new StringBuilder();

            final Iterator<InternetAddress> addressIterator = addresses.iterator();
            while (addressIterator.hasNext()) {
                final InternetAddress aRecipient = addressIterator.next();

                recipients.append(aRecipient.getAddress());
                if (addressIterator.hasNext()) {
                    recipients.append(", ");
                }
            }
            LOG.debug(
                    "Cannot handle message for the addresses [" + recipients.toString()
                            + "], reason: " + reason);
        } else {
            LOG.debug(
                    "Cannot handle message.  No recipient addresses found.");
        }
    }

    private void sendProcessingStatusWebhook(ProfileProcessingResult result) {
        // Webhooks fire only when the listener configuration enables them and the handler is
        // enabled. The whole csv string is passed on, so splitting it into URIs happens in the
        // webhook service.
        if (this.fJemhAccessor.getAOService().getListenerConfiguration().isWebhooksEnabled()
                && fAppEnabledInUPM) {
            String webhookUriCsv = this.fJemhAccessor.getAOService()
                    .getListenerConfiguration()
                    .getWebhookUris();
            if (result != null) {
                InboundMailProcessingReport inboundReport = result.getReport();
                // A null or empty csv is only noted in the report's "Webhooks" section and logged
                // at debug level.
                if (webhookUriCsv != null && !webhookUriCsv.isEmpty()) {
                    this.fInboundMailProcessingService.sendInboundProcessingStatusWebhooks(result,
                            webhookUriCsv);
                } else {
                    String msg = "Processing Status Webhook: Feature enabled but none fired "
                            + "as there are no webhook URI csv values";
                    LOG.debug(msg);
                    if (inboundReport != null) {
                        inboundReport.addMessage("Webhooks", msg);
                    }
                }
            } else {
                String msg = "Processing Status Webhook: "
                        + "No processing result created for webhooks to process. "
                        + "No webhooks were fired...";
                LOG.debug(msg);
            }
        }
    }


    private String getMessageID(Message message) throws MessagingException {

        // The simulation throws FolderClosedException with a message starting "Throwing
        // FolderClosed", which buildAuditEvent recognizes so it does not log an error or add a
        // report entry.
        if (ErrorScenarioProvocateur.isFolderClosedDuringMessageID()) {
            String msg = "Throwing FolderClosed simulating a fail during getMessageID()";
            LOG.warn(msg);
            throw new FolderClosedException(null,
                    "Throwing FolderClosed whilst reading MESSAGE_ID");
        } else {
            String[] messageIDHeader = message
                    .getHeader("Message-Id");
            // Only the first Message-Id header is used; a missing header or an empty array gives
            // null rather than an exception.
            String messageID = (messageIDHeader != null
                    && messageIDHeader.length > 0)
                            ? messageIDHeader[0]
                            : null;
            return messageID;
        }
    }
}
