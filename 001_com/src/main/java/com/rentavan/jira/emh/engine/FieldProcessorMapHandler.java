/*
 * Turns the field map that a field processor extracted from an inbound mail into an issue to
 * create, or into changes and a comment on an existing issue. getIssueObject either reloads the
 * related issue named by a directive or builds a new issue through IssueCreationHelper, and drops
 * it when required fields are missing. handleCommentOrPostIssueCreationActions then runs one of
 * two paths on the issue. For a new issue it runs post-creation steps. For an existing issue it
 * collects field updates into IssueInputParameters, applies them through IssueService as a chosen
 * user, adds a comment and does a separate assign. fRelatedIssue and fUpdateUser carry state
 * between calls, so getIssueObject must run first on the same instance.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.support.EMHIssueUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.EntityPropertyUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.LateRunningIssueFilteredException;
import com.rentavan.jira.emh.engine.support.ProjectAttachmentBlacklistFilter;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.IEmailEventTypeSink;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.rentavan.jira.emh.service.JiraCompatibilityService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Holds no issue itself: the issue comes from getIssueObject, and the caller passes it back as
 * updateIssue to handleCommentOrPostIssueCreationActions. Problems are written to the inbound
 * report, often with a REJECTED outcome, rather than thrown.
 */
public class FieldProcessorMapHandler implements IJEMHFieldProcessorKeys
{
    private static final Logger LOG = Logger
        .getLogger(FieldProcessorMapHandler.class);
    /**
     * Raw inbound mail taken from the processor context, read for the sender address and for the
     * Message-ID, In-Reply-To and References headers.
     */
    private final Message fMessage;
    private final IJEMHRuntimeConfig fConfiguration;
    private final JiraDataAccessor fJiraDataHelper;
    private final IJEMHFieldProcessor fFieldProc;
    private final IJEMHFieldProcessorContext fContext;
    private final IEmailEventTypeSink fEventSink;
    private final IssueService fIssueService;
    private final IJEMHInboundReport fReport;
    private final APIAccessor fApiAccessor;
    private final IJEMHActiveObjectService fAos;
    private final JEMHAuditEventEntity fAuditEvent;
    private final IJEMHCacheManager fCacheManager;
    private final JiraCompatibilityService fJiraCompatService;
    private final IJEMHVelocityManager fVelocityManager;
    private final MessageMgrUtils fMessageMgrUtils;
    private final IJEMHGenericContextProvider fGenericContextProvider;
    /**
     * The user that the field update runs as. It is null until an existing issue gets an update
     * with field values or action parameters. It is read back through getUpdateUser.
     */
    private ApplicationUser fUpdateUser;
    /**
     * Set by getIssueObject from a directive-defined issue. When non-null,
     * handleCommentOrPostIssueCreationActions takes the update and comment path, unless
     * parentIssueKey holds an Issue.
     */
    private Issue fRelatedIssue;

    /**
     * The context, report, configuration and message all come from fieldProc's context once, here,
     * so they stay fixed for the life of this handler.
     */
    public FieldProcessorMapHandler(IJEMHFieldProcessor fieldProc,
        JiraDataAccessor jda,
        IEmailEventTypeSink eventSink,
        IssueService issueService,
        APIAccessor apiAccessor,
        IJEMHActiveObjectService aos,
        IJEMHCacheManager cacheManager,
        JEMHAuditEventEntity auditEvent, 
        JiraCompatibilityService jiraCompatibilityService,
        IJEMHVelocityManager velocityManager,
        MessageMgrUtils messageMgrUtils,
        IJEMHGenericContextProvider genericContextProvider)
    {
        fFieldProc = fieldProc;
        fContext = fieldProc.getContext();
        fReport = fContext.getReport();
        fEventSink = eventSink;
        fConfiguration = fContext.getConfig();
        fJiraDataHelper = jda;
        fMessage = fContext.getMessage();
        fIssueService = issueService;
        fApiAccessor = apiAccessor;
        fAos = aos;
        fAuditEvent = auditEvent;
        fCacheManager = cacheManager;
        fJiraCompatService = jiraCompatibilityService;
        fVelocityManager = velocityManager;
        fMessageMgrUtils = messageMgrUtils;
        fGenericContextProvider = genericContextProvider;
    }

    /**
     * Returns the related issue reloaded as a MutableIssue when a directive resolved one and no
     * parent Issue is present. Otherwise it builds a new issue, except in commentOnly mode, where
     * it returns null. Example: the directive gives ABC-7 and parentIssueKey is absent, so ABC-7
     * is loaded by id and nothing is created.
     */
    public MutableIssue getIssueObject(
        final Map<String, Object> extractedFieldMap)
        throws InvalidDirectiveDataException,
        CreateException,
        LateRunningIssueFilteredException
    {
        MutableIssue issueObject = null;
        // The raw message is put into the map before any lookup, so IssueCreationHelper and later
        // utilities can reach it from the map.
        extractedFieldMap.put("_jemh_RawMessage", fMessage);
        Object directiveDefinedIssue = extractedFieldMap
            .get("_jemh_directiveDefinedIssue");
        Issue anIssue = null;
        // Only an actual Issue object counts. A string or any other value stored under this key
        // leaves anIssue null.
        if (directiveDefinedIssue instanceof Issue)
        {
            anIssue = (Issue) directiveDefinedIssue;
        }

        // fRelatedIssue is only overwritten, never cleared, so a related issue set by an earlier
        // call on this instance survives a call whose map has no directive issue.
        if (anIssue != null)
        {
            fRelatedIssue = anIssue;
        }
        Object parentIssueObj = extractedFieldMap
            .get("parentIssueKey");
        Issue parentIssue = null;
        // A resolved Issue under parentIssueKey forces the creation branch even when a related
        // issue exists. A plain string key does not.
        if (parentIssueObj instanceof Issue)
        {
            parentIssue = (Issue) parentIssueObj;
        }
        if (fRelatedIssue != null && parentIssue == null)
        {
            IssueManager issueManager = ComponentAccessor.getIssueManager();
            // Reloading by id yields a MutableIssue, which the caller needs to apply changes. The
            // returned issue is not checked by isIssueValid.
            issueObject = issueManager.getIssueObject(fRelatedIssue.getId());

        }
        else
        {
            // In commentOnly mode no issue is built, and getIssueObject returns null when there is
            // no related issue.
            if (fConfiguration.getOperatingMode() != IJEMHDataTypes.OperatingMode.commentOnly)
            {
                issueObject = getIssueObjectViaCreation(extractedFieldMap);
            }
        }
        return issueObject;
    }

    /**
     * Picks the issue the creation helper works against. A directive-defined issue comes first.
     * Next is an issue looked up by issueKey when that key differs from the related issue's key.
     * Last is fRelatedIssue, which may be null. The built issue is returned only if isIssueValid
     * accepts it.
     */
    private MutableIssue getIssueObjectViaCreation(
        final Map<String, Object> extractedFieldMap)
        throws LateRunningIssueFilteredException
    {
        MutableIssue issueObject = null;
        Issue targetIssue = fRelatedIssue;

        // Resolve the target issue from a directive defined issue or an
        // issue key that differs from the related issue.
        if ((fRelatedIssue != null) && extractedFieldMap.containsKey(
            "project") || extractedFieldMap.containsKey("issueKey"))
        {
            // The block runs when a related issue exists and the map has project, or whenever the
            // map has issueKey, because && binds tighter than ||. An issueKey that is not a String
            // is treated as absent.
            String issueKey = extractedFieldMap
                .containsKey("issueKey")
                && extractedFieldMap.get("issueKey") instanceof String ? (String) extractedFieldMap
                    .get("issueKey") : null;
            Issue directiveDefinedIssue = extractedFieldMap
                .containsKey("_jemh_directiveDefinedIssue")
                && extractedFieldMap.get(
                    "_jemh_directiveDefinedIssue") instanceof Issue ? (Issue) extractedFieldMap
                        .get("_jemh_directiveDefinedIssue") : null;
            // The key match is case-sensitive, while the lookup below ignores case. Example:
            // related ABC-1 and issueKey "abc-1" do not match here, so the lookup runs and finds
            // ABC-1 again. A key that matches no issue sets targetIssue to null.
            boolean isTargetIssueRelated = issueKey != null
                && fRelatedIssue != null
                && fRelatedIssue.getKey() != null
                && fRelatedIssue.getKey().equals(issueKey);

            if (directiveDefinedIssue != null)
            {
                targetIssue = directiveDefinedIssue;
            }
            else
            {
                if (issueKey != null && !isTargetIssueRelated)
                {
                    IssueManager issueManager = ComponentAccessor
                        .getIssueManager();
                    targetIssue = issueManager
                        .getIssueByKeyIgnoreCase(issueKey);
                }
            }
        }
        // The helper receives the resolved target, which may be null, and the full extracted map.
        // It builds the MutableIssue that is checked next.
        IssueCreationHelper helper = new IssueCreationHelper(fJiraDataHelper,
            targetIssue,
            fContext,
            extractedFieldMap,
            fEventSink,
            fIssueService,
            fReport,
            fApiAccessor,
            fAos, 
            fCacheManager,
            fAuditEvent,
            fJiraCompatService,
            fVelocityManager,
            fMessageMgrUtils,
            fGenericContextProvider
            );
        issueObject = helper.getIssue();

        // Must check for null project, summary, issue type or (visible) priority
        boolean valid = isIssueValid(issueObject);
        if (!valid)
        {
            LOG.warn(
                "Based on lack of information within the issue, it cannot be created by this handler.  Other handlers will now be tried.");
            // Returning null tells the caller that this handler produced no issue. The log line
            // says other handlers are then tried.
            issueObject = null;
        }
        else
        {
            LOG.debug(
                "A MutableIssue has been successfully created from the configured FieldProcessor.");
        }
        return issueObject;
    }

    /**
     * Runs the second phase for the issue passed in as updateIssue. updateIssue must be non-null,
     * because its project is read unconditionally. A freshly created issue gets attachments,
     * watchers, links, votes, workflow and JSD approvals. An existing issue also gets field
     * updates, a comment and an assignment. Returns the created comment, or null when none was
     * made or no reporter was found.
     */
    public Comment handleCommentOrPostIssueCreationActions(
        final Map<String, Object> extractedFieldMap,
        final IEmailEventTypeSink eventSink,
        final Collection<ChangeItemBean> changeItemHolder,
        MutableIssue updateIssue)
    {
        Comment comment = null;

        // Resolve the target issue from a directive defined issue, the issue
        // being updated or the given issue key.
        Issue targetIssue = fRelatedIssue;

        // Same precedence as in getIssueObjectViaCreation: related issue and project, or else any
        // issueKey. The target resolved here only feeds EMHIssueUtils. Updates, attachments and
        // watchers are always applied to updateIssue.
        if ((fRelatedIssue != null) && extractedFieldMap.containsKey(
            "project") || extractedFieldMap.containsKey("issueKey"))
        {
            String projectKey = extractedFieldMap
                .containsKey("project")
                && extractedFieldMap.get("project") instanceof String ? (String) extractedFieldMap
                    .get("project") : null;
            String issueKey = extractedFieldMap
                .containsKey("issueKey")
                && extractedFieldMap.get("issueKey") instanceof String ? (String) extractedFieldMap
                    .get("issueKey") : null;
            Issue directiveDefinedIssue = extractedFieldMap
                .containsKey("_jemh_directiveDefinedIssue")
                && extractedFieldMap.get(
                    "_jemh_directiveDefinedIssue") instanceof Issue ? (Issue) extractedFieldMap
                        .get("_jemh_directiveDefinedIssue") : null;

            if (directiveDefinedIssue != null)
            {
                targetIssue = directiveDefinedIssue;
            }
            else
            {
                // Prefer the issue being updated when it matches the project
                // or issue key, otherwise look the issue up by key.
                if ((projectKey != null) && updateIssue
                    .getProjectObject() != null && updateIssue
                        .getProjectObject()
                        .getKey()
                        .equals(projectKey))
                {
                    targetIssue = updateIssue;
                }
                else if (issueKey != null && updateIssue
                    .getKey() != null && updateIssue.getKey().equals(issueKey))
                {
                    targetIssue = updateIssue;
                }
                else if (issueKey != null)
                {
                    IssueManager issueManager = ComponentAccessor
                        .getIssueManager();
                    targetIssue = issueManager
                        .getIssueByKeyIgnoreCase(issueKey);
                }
            }
        }
        // Now we can perform all issue actions against the targetIssue.
        EMHIssueUtils issueUtil = new EMHIssueUtils(fJiraDataHelper,
            fConfiguration,
            targetIssue,
            extractedFieldMap,
            fEventSink,
            fReport,
            fMessageMgrUtils,
            fApiAccessor,
            fAos,
            fCacheManager, 
            fJiraCompatService,
            fGenericContextProvider);
        // The reporter is resolved by EMHIssueUtils from the map and the sender. It is used for
        // entity properties, the update permission check and the assign.
        ApplicationUser reporter = issueUtil.getApplicableReporter();
        // A missing reporter rejects the mail and returns null before any change, also when
        // reading the sender address throws MessagingException.
        if (reporter == null)
        {
            try
            {
                // The sender address is parsed in the configured order only to build the hint
                // text. In both outcomes the report is marked REJECTED and no change is made.
                InternetAddress fromAddress = FromAddressExtractor
                    .getFromAddress(fMessage,
                        fConfiguration.getFromAddressParseOrder());
                String msg = "Unable to process, as no valid user context could be found via the field [reporter] or email sender address matching with valid user.  Likely, your email address ("
                    + (fromAddress != null ? fromAddress
                        .getAddress() : "not found")
                    + ") is different to your registered Jira email address, or you simply do not have an account yet.";
                fReport.addMessage("Hints", msg);
                fReport
                    .setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                return null;
            }
            catch(MessagingException e)
            {
                LOG.warn("Error getting from address", e);
                fReport
                    .setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                return null;
            }
        }
        // Every setup call below uses updateIssue's project, not the target issue's project.
        Project project = updateIssue.getProjectObject();
        // The screen check is skipped, so fields that are missing from the edit screen can still
        // be set. Defaults are not applied and existing values are retained, so only fields that a
        // setup call supplies will change.
        IssueInputParameters iip = new IssueInputParametersImpl();
        iip.setSkipScreenCheck(true);
        iip.setApplyDefaultValuesWhenParameterNotProvided(false);
        iip.setRetainExistingValuesWhenParameterNotProvided(true, true);

        //
        // TARGET ISSUE / COMMENT ACTION PERFORMING
        //
        if (fRelatedIssue == null || extractedFieldMap.get("parentIssueKey") instanceof Issue)
        {
            // Creation path, taken when there is no related issue or when a parent Issue was
            // given. Steps act directly on updateIssue. iip stays unused, and no comment is
            // created, so null is returned.
            LOG.debug(
                "The following issue fields are set during PHASE 2 of issue creation (labels, attachments, watchers, linkedIssues, votes, workflow)");
            if (fConfiguration.isAddIssueEntityProps())
            {
                // Stores the mail's Message-ID, In-Reply-To and References values on the issue as
                // entity properties, written as the reporter.
                EntityPropertyUtils.setJemhIssueProperties(reporter,
                    updateIssue, createIssueProperties());
            }
            // Each setup returns change items. addIfChanged appends the non-null ones to the
            // caller's holder, and the caller owns that collection.
            addIfChanged(changeItemHolder,
                issueUtil.setupAttachments(updateIssue));
            addIfChanged(changeItemHolder,
                issueUtil.setupWatchers(project, updateIssue));
            addIfChanged(changeItemHolder,
                issueUtil.setupLinkedIssues(updateIssue));
            addIfChanged(changeItemHolder, issueUtil.setupVote());

            addIfChanged(changeItemHolder,
                issueUtil.setupWorkflow(updateIssue, true));
            if (EMHProjectAuthUtils
                .isJSDProject(updateIssue.getProjectObject()))
            {
                // JSD approvals are set up without collecting change items.
                issueUtil
                    .setupJsdApprovals(updateIssue);
            }
        }
        else
        {
            // Update path for an existing issue. The setup calls up to setupLabels only fill iip,
            // and nothing is saved until validateUpdate and update below. Attachments, watchers,
            // links, votes, worklog and workflow act directly and report change items.
            LOG.debug("UPDATED not validated yet");
            LOG.debug("performIssueCommentUpdates");
            issueUtil.setupReporter(project, iip);
            issueUtil.setupSecurityLevel(project, iip);
            issueUtil.setupSummary(project, iip);
            // sometimes use velocity files.
            issueUtil.setupDescription(iip, fVelocityManager);
            issueUtil.setupIssueType(project, iip);
            issueUtil.setupAssignee(project, iip);
            issueUtil.setupPriority(project, iip);

            issueUtil.setupCustomFields(project, iip);

            issueUtil.setupComponents(project, iip);
            issueUtil.setupDueDate(iip);
            issueUtil.setupAffectsAndFixVersions(project, iip);
            issueUtil.setupEnvironment(iip);
            issueUtil.setupLabels(iip);

            // Runs before setupAttachments and setupComment because it can replace or remove
            // _param_attachments and rewrite the comment text in the map. It filters against the
            // related issue's project.
            filterProjectAttachments(extractedFieldMap,
                fRelatedIssue.getProjectObject());

            addIfChanged(changeItemHolder,
                issueUtil.setupAttachments(updateIssue));
            addIfChanged(changeItemHolder,
                issueUtil.setupWatchers(project, updateIssue));
            addIfChanged(changeItemHolder,
                issueUtil.setupLinkedIssues(updateIssue));
            addIfChanged(changeItemHolder, issueUtil.setupVote());
            // The worklog change items are kept separately because the comment fallback below
            // checks whether the list came back empty.
            Collection<ChangeItemBean> wlCibs = issueUtil.setupWorklog();
            addIfChanged(changeItemHolder, wlCibs);
            addIfChanged(changeItemHolder,
                issueUtil.setupWorkflow(updateIssue, false));

            // The comment is added after worklog/transition handling, and only
            // if neither of them created a comment.
            if (!issueUtil.isWorklogOrWorkflowCommentCreated())
            {
                comment = issueUtil.setupComment(fVelocityManager);
            }

            // Second attempt, made only when the first gave no comment, the worklog returned a
            // non-null empty list, and still no worklog or workflow comment exists.
            if (comment == null && wlCibs != null && wlCibs.isEmpty() && !issueUtil
                .isWorklogOrWorkflowCommentCreated())
            {
                comment = issueUtil.setupComment(fVelocityManager);
            }

            if (EMHProjectAuthUtils.isJSDProject(updateIssue
                .getProjectObject()))
            {
                issueUtil
                    .setupJsdApprovals(updateIssue);
            }

            Map<String, Object> values = iip.getFieldValuesHolder();

            Map<String, String[]> actionParams = iip.getActionParameters();

            // When iip holds no field values and no action parameters, no update runs and the
            // logged-in user is not switched. fUpdateUser then stays as it was.
            if (values.size() > 0 || actionParams.size() > 0)
            {
                String issueKey = fRelatedIssue != null ? fRelatedIssue
                    .getKey() : "?";
                LOG.debug("There are " + values.size()
                    + " fieldValues and " + iip
                        .getProvidedFields() + " providedFields to be set on "
                    + issueKey);

                JiraAuthenticationContext jac = ComponentAccessor
                    .getJiraAuthenticationContext();
                ApplicationUser currentUser = jac.getLoggedInUser();

                ApplicationUser reporterAppUser = issueUtil
                    .getApplicableReporter();

                try
                {
                    // has the reporter user got edit perms?
                    boolean reporterAppUserHasEdit = ComponentAccessor
                        .getPermissionManager()
                        .hasPermission(ProjectPermissions.EDIT_ISSUES,
                            updateIssue, reporterAppUser);
                    boolean isJsdProject = EMHProjectAuthUtils
                        .isJSDProject(updateIssue.getProjectObject());

                    boolean isTreatUnprivAs = fConfiguration
                        .isTreatUnprivilegedAsNonJira();
                    String defaultRepKey = fConfiguration
                        .getDefaultReporterUserKey();
                    // Example: in a JSD project the reporter lacks EDIT_ISSUES,
                    // treat-unprivileged-as-non-Jira is on, and a default reporter key is set. The
                    // default reporter is then used, but only if that user exists and has
                    // EDIT_ISSUES on the issue.
                    if (isJsdProject && !reporterAppUserHasEdit && isTreatUnprivAs && defaultRepKey != null)
                    {
                        ApplicationUser defaultUser = ComponentAccessor.getUserManager().getUserByKey(defaultRepKey);
                        if (defaultUser != null)
                        {
                            boolean defaultUserHasEdit = ComponentAccessor
                                .getPermissionManager()
                                .hasPermission(ProjectPermissions.EDIT_ISSUES,
                                    updateIssue, defaultUser);
                            if (defaultUserHasEdit)
                            {
                                LOG.debug(
                                    "As treat non-jira as JIRA is enabeld, operating under default reporter ["
                                        + defaultUser.getName()
                                        + "] rather than ["
                                        + reporterAppUser.getName()
                                        + "] security context for EDIT_ISSUE");
                                fUpdateUser = defaultUser;
                            }
                            else
                            {
                                LOG.debug(
                                    "Even though treat non-jira as JIRA is set, default reporter ["
                                        + defaultUser.getName()
                                        + "] doesnt have EDIT_ISSUE for "
                                        + updateIssue.getKey());
                            }
                        }
                    }
                    // Falls back to the reporter only when no user has been chosen yet, so a value
                    // from an earlier call on this instance is kept.
                    if (fUpdateUser == null)
                    {
                        fUpdateUser = reporterAppUser;
                    }
                    // Run the update as the chosen user, the original user is
                    // restored in finally.
                    jac.setLoggedInUser(fUpdateUser);
                    IssueService.UpdateValidationResult updateValidationResult = fIssueService
                        .validateUpdate(fUpdateUser, updateIssue.getId(), iip);
                    // A failed validation goes to updateErrors, which adds per-field hints. A
                    // failed update only logs its error messages and marks the report REJECTED.
                    if (updateValidationResult.isValid())
                    {
                        IssueService.IssueResult updateResult = fIssueService
                            .update(
                                fUpdateUser,
                                updateValidationResult);
                        if (updateResult.isValid())
                        {
                            LOG.info("Issue updated OK");
                        }
                        else
                        {
                            LOG.error("Issue update failed");
                            fReport
                                .setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                            for (String error : updateResult
                                .getErrorCollection()
                                .getErrorMessages())
                            {
                                LOG.error(error);
                            }
                        }
                    }
                    else
                    {
                        LOG.error("Issue update validation failed");
                        updateErrors(fUpdateUser, updateValidationResult);
                    }
                }
                catch(Exception e)
                {
                    // Any exception from the permission checks or the update is logged and
                    // swallowed. The comment and the assign step below still proceed.
                    LOG.error(
                        "UnhandledException in handleCommentOrPostIssueCreationActions",
                        e);
                }
                finally
                {
                    jac.setLoggedInUser(currentUser);
                }
            }

            LOG.debug("There are " + values
                .size() + " fields to set on " + (updateIssue != null
                    ? updateIssue.getKey() : "?"));

            // A second, independent step handles assignment. It re-reads the current user because
            // the update block above has already restored it.
            JiraAuthenticationContext jac = ComponentAccessor
                .getJiraAuthenticationContext();
            ApplicationUser currentUser = jac.getLoggedInUser();
            ApplicationUser reporterAppUser = issueUtil.getApplicableReporter();

            if (fRelatedIssue != null)
            {
                // Each action parameter is logged and copied into the report under "Issue
                // Parameters", with multiple values joined as CSV.
                Map<String, String[]> params = iip.getActionParameters();
                for (Iterator<String> iterator = params
                    .keySet()
                    .iterator(); iterator.hasNext();)
                {
                    String type = iterator.next();
                    LOG.debug("On Comment IIP: " + type + " = "
                        + EMHStringUtils
                            .toCSV(params.get(type)));
                    fReport.addMessage("Issue Parameters",
                        type + " = " + EMHStringUtils
                            .toCSV(params.get(type)));
                }
                // An assignee in iip triggers a separate assign through IssueService, run as the
                // reporter rather than fUpdateUser. It runs after the field update, and the
                // original user is restored in finally.
                if (iip.getAssigneeId() != null)
                {
                    try
                    {
                        jac.setLoggedInUser(reporterAppUser);
                        IssueService.AssignValidationResult assignValidationResult = fIssueService
                            .validateAssign(reporterAppUser,
                                updateIssue.getId(), iip
                                    .getAssigneeId());
                        if (assignValidationResult.isValid())
                        {
                            IssueService.IssueResult assignResult = fIssueService
                                .assign(
                                    reporterAppUser,
                                    assignValidationResult);
                            if (assignResult.isValid())
                            {
                                LOG.info("Issue assign OK");
                            }
                            else
                            {
                                LOG.error("Issue assign failed");
                                // Both the general error messages and the per-field errors are
                                // added to the report, each prefixed with the acting user's name,
                                // or "anon" when the reporter is null.
                                String who = "As [" + (reporterAppUser != null ? reporterAppUser
                                    .getName() : "anon") + "] ";
                                for (String error : assignResult.getErrorCollection().getErrorMessages())
                                    fReport.addMessage("Field Processor", who + error);
                                for (String error : assignResult.getErrorCollection().getErrors().values())
                                    fReport.addMessage("Field Processor", who + error);
                            }
                        }
                        else
                        {
                            LOG.error("Issue assign validation failed");
                            updateAssignErrors(reporterAppUser,
                                assignValidationResult);
                        }
                    }
                    catch(Exception e)
                    {
                        LOG.error(
                            "UnhandledException in getIssueObjectViaCreation",
                            e);
                    }
                    finally
                    {
                        jac.setLoggedInUser(currentUser);
                    }
                }
            }
        }
        return comment;
    }

    /**
     * Applies the project-wide attachment blacklist to the mail's attachments before they are
     * added to an existing issue. With no attachments the map is left unchanged. Filenames from
     * the content-id map values are passed in as the inlined files. A null or empty content-id map
     * passes null.
     */
    private void filterProjectAttachments(
        final Map<String, Object> extractedFieldMap, Project project)
    {
        String commentBody = (String) extractedFieldMap.get("comment");
        // The cast assumes this key holds a MailUtils.Attachment array. Any other type would throw
        // ClassCastException here.
        MailUtils.Attachment[] attsIn = (MailUtils.Attachment[]) extractedFieldMap
            .get("_param_attachments");
        // Project wide attachment blacklist filter.
        if (attsIn != null && attsIn.length > 0)
        {
            ProjectAttachmentBlacklistFilter projectFilter = new ProjectAttachmentBlacklistFilter(
                fAos, fReport);
            Map<String, String> contentIdFilenameMap = (Map<String, String>) extractedFieldMap
                .get("_jemh_ContentIdFilenameMap");
            Collection<String> inlinedFilenames = null;
            if (contentIdFilenameMap != null && contentIdFilenameMap.size() > 0)
            {
                inlinedFilenames = contentIdFilenameMap.values();
            }
            CommentDto commentDto = new CommentDto(commentBody);
            MailUtils.Attachment[] attsAfterFiltering = projectFilter.filter(project,
                commentDto, attsIn,
                inlinedFilenames);
            // When nothing survives the filter, the key is removed rather than left holding an
            // empty array, so later steps see no attachments at all.
            if (attsAfterFiltering != null && attsAfterFiltering.length > 0)
            {
                extractedFieldMap.put("_param_attachments",
                    attsAfterFiltering);
            }
            else
            {
                extractedFieldMap.remove("_param_attachments");
            }
            // The filter may edit the comment through CommentDto. Any change to the text is
            // written back.
            if (commentBody != null && commentDto
                .getCurrentComment() != null && !commentDto
                    .getCurrentComment()
                    .equals(commentBody))
            {
                extractedFieldMap.put("comment",
                    commentDto.getCurrentComment());
            }
        }
    }

    /**
     * Flattens header values into one comma-separated string. Each value is split on single spaces
     * and the empty pieces are dropped. Example: ["<a@x> <b@y>", " <c@z>"] gives
     * "<a@x>,<b@y>,<c@z>". A null or empty array, or values that are only spaces, give null.
     */
    private String splitValues(String[] possibleMulitple)
    {
        String ret = null;
        if (possibleMulitple != null && possibleMulitple.length > 0)
        {
            List<String> ids = new ArrayList<String>();
            for (int i = 0; i < possibleMulitple.length; i++)
            {
                String[] splitOnSpace = possibleMulitple[i].split(" ");
                for (int j = 0; j < splitOnSpace.length; j++)
                {
                    String trimmed = splitOnSpace[j].trim();
                    if (trimmed.length() > 0)
                    {
                        ids.add(trimmed);
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> iterator = ids.iterator(); iterator
                .hasNext();)
            {
                String id = iterator.next();
                sb.append(id);
                if (iterator.hasNext())
                {
                    sb.append(",");
                }
            }
            if (sb.length() > 0)
            {
                ret = sb.toString();
            }
        }
        return ret;
    }

    /**
     * Builds the entity properties from the Message-ID, In-Reply-To and References headers, each
     * stored as CSV. A header that yields null is left out. A MessagingException is logged, and
     * the properties gathered so far are returned.
     */
    private Properties createIssueProperties()
    {
        Properties p = new Properties();
        try
        {
            String messageIdCsv = splitValues(
                fMessage.getHeader("Message-ID"));
            if (messageIdCsv != null)
            {
                p.put(EntityPropertyUtils.ISSUE_PROPERTY_KEYS.MESSAGE_ID.name(), messageIdCsv);
            }
            String messageInReplyToCsv = splitValues(
                fMessage.getHeader("In-Reply-To"));
            if (messageInReplyToCsv != null)
            {
                p.put(EntityPropertyUtils.ISSUE_PROPERTY_KEYS.IN_REPLY_TO
                    .name(), messageInReplyToCsv);
            }
            String messageReferencesCsv = splitValues(
                fMessage.getHeader("References"));
            if (messageReferencesCsv != null)
            {
                p.put(EntityPropertyUtils.ISSUE_PROPERTY_KEYS.REFERENCES.name(),
                    messageReferencesCsv);
            }
        }
        catch(MessagingException e)
        {
            LOG.error("MessagingException in createIssueProperties", e);
        }
        return p;
    }

    /**
     * Reports every field error and then every general error of a failed update under "Hints",
     * prefixed with the user's name or "anon". Duplicates are skipped by comparing the message
     * text without the supplied-value suffix. It is only called here for invalid results, so the
     * outcome becomes REJECTED once any message is added.
     */
    private void updateErrors(ApplicationUser reporterUser,
        IssueService.UpdateValidationResult updateValidationResult)
    {
        List<String> addedMessages = new ArrayList<String>();
        boolean isValidForUpdate = updateValidationResult.isValid();
        Map<String, String> errors = updateValidationResult
            .getErrorCollection()
            .getErrors();
        for (Iterator<String> iterator = errors
            .keySet()
            .iterator(); iterator.hasNext();)
        {
            String fieldName = iterator.next();
            Object o = updateValidationResult
                .getFieldValuesHolder()
                .get(fieldName);
            String suppliedValue = null;
            if (o instanceof CustomFieldParams)
            {
                CustomFieldParams prms = (CustomFieldParams) o;
                // CustomFieldParams are rendered field by field through reflection. Any other
                // non-null value uses its own toString.
                suppliedValue = ReflectionToStringBuilder.toString(prms,
                    ToStringStyle.DEFAULT_STYLE);
            }
            else if (o != null)
            {
                suppliedValue = o.toString();
            }
            String msg = "As [" + (reporterUser != null ? reporterUser
                .getName() : "anon") + "] the field [" + fieldName
                + "] could not be set: " + errors.get(fieldName);
            if (!addedMessages.contains(msg))
            {
                fReport.addMessage("Hints",
                    msg + (suppliedValue != null ? ". Supplied value: "
                        + suppliedValue : ""));
                if (!isValidForUpdate)
                {
                    fReport
                        .setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                }
                addedMessages.add(msg);
            }
        }
        Collection<String> errorMessages = updateValidationResult
            .getErrorCollection()
            .getErrorMessages();
        for (Iterator<String> iterator = errorMessages
            .iterator(); iterator.hasNext();)
        {
            String message = iterator.next();
            String combinedMsg = "As [" + (reporterUser != null ? reporterUser
                .getName() : "anon") + "] " + message;
            if (!addedMessages.contains(combinedMsg))
            {
                fReport.addMessage("Hints", combinedMsg);
                if (!isValidForUpdate)
                {
                    fReport
                        .setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                }
                addedMessages.add(combinedMsg);
            }
        }
    }

    /**
     * Reports assign validation errors under "Field Processor", with the issue key or "?" appended
     * to the field errors. Repeated messages are added once. Unlike updateErrors, it leaves the
     * report outcome unchanged.
     */
    private void updateAssignErrors(ApplicationUser reporterUser,
        IssueService.AssignValidationResult assignValidationResult)
    {
        List<String> addedMessages = new ArrayList<String>();
        Map<String, String> errors = assignValidationResult
            .getErrorCollection()
            .getErrors();
        for (Iterator<String> iterator = errors
            .keySet()
            .iterator(); iterator.hasNext();)
        {
            String fieldName = iterator.next();
            String msg = "As [" + (reporterUser != null ? reporterUser
                .getName() : "anon") + "] the field [" + fieldName
                + "] could not be set: " + errors
                    .get(fieldName) + " on issue: " + (assignValidationResult
                        .getIssue() != null ? assignValidationResult
                            .getIssue().getKey() : "?");
            if (!addedMessages.contains(msg))
            {
                fReport.addMessage("Field Processor", msg);
                addedMessages.add(msg);
            }
        }
        Collection<String> errorMessages = assignValidationResult
            .getErrorCollection()
            .getErrorMessages();
        for (Iterator<String> iterator = errorMessages
            .iterator(); iterator.hasNext();)
        {
            String message = iterator.next();
            String msg = "As [" + (reporterUser != null ? reporterUser
                .getName() : "anon") + "] " + message;
            if (!addedMessages.contains(msg))
            {
                fReport.addMessage("Field Processor", msg);
                addedMessages.add(msg);
            }
        }
    }

    /**
     * Copies change items into the caller's holder. A null or empty collection adds nothing, and
     * null entries inside it are skipped with a debug log.
     */
    private void addIfChanged(Collection<ChangeItemBean> changeItemHolder,
        Collection<ChangeItemBean> items)
    {
        if ((items != null) && !items.isEmpty())
        {
            for (Iterator<ChangeItemBean> iterator = items
                .iterator(); iterator.hasNext();)
            {
                ChangeItemBean changeItemBean = iterator.next();
                if (changeItemBean != null)
                {
                    changeItemHolder.add(changeItemBean);
                }
                else
                {
                    LOG.debug("Null cib found, ignoring.");
                }
            }
        }
    }

    /**
     * An issue is rejected when it has no project, summary or issue type. Priority is required
     * only when the issue's field layout shows it. Example: summary, project and type are set,
     * priority is null and hidden, so the issue is valid. With the same values and priority
     * visible, it is invalid. The reporter is logged but not required.
     */
    private boolean isIssueValid(MutableIssue issueObject)
    {
        if (issueObject == null)
        {
            // No issue at all - false.
            return false;
        }

        Project proj = issueObject.getProjectObject();
        IssueType it = issueObject.getIssueType();
        Priority prio = issueObject.getPriority();
        FieldLayoutManager flm = ComponentAccessor.getFieldLayoutManager();
        FieldLayout fl = flm.getFieldLayout(issueObject);
        // The field layout is looked up for this specific issue, so whether priority is hidden
        // depends on its project and issue type.
        boolean prioIsHidden = fl.isFieldHidden("priority");
        boolean isValid = true;

        if (proj == null || issueObject.getSummary() == null || it == null
            || (!prioIsHidden && prio == null))
        {
            isValid = false;
        }
        if (!isValid)
        {
            LOG.info(
                "If you see this the issue is deemed INVALID, so wont have attachments, watchers and other post-creation actions done");
            LOG.info("FieldProcessor: " + fFieldProc.getName()
                + " object details:");
            LOG.info(
                "- issueObject created: " + (issueObject != null));
            LOG.info(
                "- projectObject set: " + (issueObject.getProjectObject() != null));
            LOG.info(
                "- reporter is set: " + (issueObject.getReporter() != null));
            LOG.info(
                "- issueTypeObject set: " + (issueObject.getIssueType() != null));
            LOG.info(
                "- priorityObject set: " + (issueObject.getPriority() != null));
        }

        return isValid;
    }

    /**
     * Returns null until handleCommentOrPostIssueCreationActions has run a field update on an
     * existing issue. After that it returns the default reporter or the reporter chosen there.
     */
    public ApplicationUser getUpdateUser()
    {
        return fUpdateUser;
    }
}
