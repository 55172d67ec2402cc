/*
 * Turns the values extracted from an inbound email into a Jira issue, or into a sub-task when a
 * parent issue is given. getIssue finds the project from a parent issue or a project key in the
 * shared extracted-field map, resolves the reporter and the creating user, and fills
 * IssueInputParameters through EMHIssueUtils. It then creates the issue through handleCreate,
 * either directly or inside the service desk customer context. The logged-in user in
 * JiraAuthenticationContext is switched to the creating user during setup and creation, and
 * finally blocks restore it. Failures become Hints and Outcome entries in the inbound report, with
 * the outcome set to REJECTED or FORWARDED. A late-running subject blacklist match stops creation
 * with LateRunningIssueFilteredException, which is rethrown only after the previous user is
 * restored.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.ProjectWidePermission;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.support.BlacklistOutcomeBean;
import com.rentavan.jira.emh.engine.support.EMHIssueUtils;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.LateRunningIssueFilteredException;
import com.rentavan.jira.emh.engine.support.ProjectAttachmentBlacklistFilter;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.service.IEmailEventTypeSink;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JiraCompatibilityService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Builds and creates issues, delegating most of the field setup to EMHIssueUtils
 *
 * @see EMHIssueUtils
 *
 */
public class IssueCreationHelper {

    private static final Logger LOG = Logger.getLogger(IssueCreationHelper.class);

    /**
     * Holds extracted values by field name plus internal keys such as parentIssueKey, project,
     * _jemh_RawMessage, _jemh_ProjectMappingRule and _param_attachments. The same map is handed to
     * EMHIssueUtils, and filterProjectBlacklistedFiles rewrites or removes its attachment entry,
     * so other holders see those changes.
     */
    private final Map<String, Object> fExtractedFieldMap;
    /**
     * Profile configuration taken from the field processor context; it drives the default reporter
     * fallback, the unprivileged-sender options and whether failures are reported for grouped
     * profiles.
     */
    private final IJEMHRuntimeConfig fConfiguration;

    private final EMHIssueUtils fIssueUtil;
    private JiraDataAccessor fJiraDataHelper;

    private ProjectManager fProjectManager;
    private IssueService fIssueService;
    private APIAccessor fApiAccessor;

    /**
     * Set by getIssue when parentIssueKey resolves to an issue. Any non-null value makes
     * handleCreate validate a sub-task against this parent and link the new issue to it
     * afterwards, so it must be set before handleCreate runs.
     */
    private Issue fParentIssue;

    private EMHMailAndUserUtils fMailUtils;

    private JiraAuthenticationContext fJiraAuthenticationContext;
    /**
     * Receives every user-visible message and the processing outcome. EMHIssueUtils is given
     * context.getReport() instead of this report.
     */
    private IJEMHInboundReport fReport;
    /**
     * Changed only when the late-running subject blacklist matches, to mark the email IGNORED and
     * record the filter details.
     */
    private JEMHAuditEventEntity fAuditEvent;
    private IJEMHActiveObjectService fAos;

    private IJEMHVelocityManager fVelocityManager;

    /**
     * Exact Jira validation texts compared by value in updateErrors; if Jira words these errors
     * differently, the suppression there no longer takes effect.
     */
    private static final String ISSUE_TYPE_INVALID_JIRA_ERROR = "The issue type selected is invalid.";
    private static final String REPORTER_HAS_NO_PERMISSIONS_JIRA_ERROR = "Anonymous users do not have permission to create issues in this project. Please try logging in first.";

    /**
     * Only wires collaborators; nothing is read from the field map or created until getIssue is
     * called. EMHIssueUtils receives the same field map and target issue, so its setup methods and
     * this class share that state.
     */
    public IssueCreationHelper(final JiraDataAccessor jda, final Issue targetIssue, final IJEMHFieldProcessorContext context,
                               final Map<String, Object> fieldMap, IEmailEventTypeSink eventSink, IssueService issueService,
                               IJEMHInboundReport report, APIAccessor apiAccessor, IJEMHActiveObjectService aos,
                               IJEMHCacheManager cacheManager, JEMHAuditEventEntity auditEvent,
                               JiraCompatibilityService jiraCompatibilityService,
                               IJEMHVelocityManager velocityManager,
                               MessageMgrUtils messageMgrUtils,
                               IJEMHGenericContextProvider genericContextProvider) {

        this.fJiraDataHelper = jda;
        this.fConfiguration = context.getConfig();
        this.fExtractedFieldMap = fieldMap;

        this.fMailUtils = new EMHMailAndUserUtils(this.fConfiguration,
                                                  report,
                                                  messageMgrUtils,
                                                  cacheManager,
                                                  aos,
                                                  apiAccessor,
                                                  genericContextProvider);
        this.fIssueUtil = new EMHIssueUtils(this.fJiraDataHelper, this.fConfiguration,
                                            targetIssue, fieldMap,
                                            eventSink, context.getReport(), messageMgrUtils,
                                            apiAccessor, aos, cacheManager,
                                            jiraCompatibilityService,
                                            genericContextProvider);
        // ProjectManager and the authentication context come from ComponentAccessor at
        // construction instead of being passed in.
        this.fProjectManager = ComponentAccessor.getProjectManager();

        fIssueService = issueService;

        fJiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        fReport = report;
        fAos = aos;
        fAuditEvent = auditEvent;
        fApiAccessor = apiAccessor;

        fVelocityManager = velocityManager;
    }

    /**
     * Returns the created issue or null. Null results when no project is found, when validation or
     * creation fails, or when any exception other than the filter exception is caught. That filter
     * exception is the only one that leaves this method.
     */
    public MutableIssue getIssue()
            throws LateRunningIssueFilteredException {

        MutableIssue issue = null;

        // Captured so the finally block can restore it, because setupCreatingUser and handleCreate
        // switch the logged-in user.
        ApplicationUser currentUser = fJiraAuthenticationContext.getLoggedInUser();

        IssueInputParameters iip = new IssueInputParametersImpl();
        // Skipping the screen check lets fields that are not on the create screen still be set.
        // Defaults are applied for any parameter not supplied.
        iip.setSkipScreenCheck(true);
        iip.setApplyDefaultValuesWhenParameterNotProvided(true);

        ApplicationUser creatingAppUser = null;
        Project p = null;

        // Held here rather than thrown at once, so the finally block restores the user and skips
        // the failure diagnostics before the rethrow at the end.
        LateRunningIssueFilteredException lateRunningExcecption = null;
        try {
            // A parentIssueKey entry takes priority, and when it is present the project entry is
            // ignored. For example, a parent ABC-12 puts the issue in project ABC even if project
            // says XYZ. A value that is neither an Issue nor a String leaves p null, which leads
            // to the no-project branch.
            Object parentIssueObj = fExtractedFieldMap.get("parentIssueKey");
            if (parentIssueObj != null) {
                if (parentIssueObj instanceof Issue) {
                    fParentIssue = (Issue) parentIssueObj;

                } else if (parentIssueObj instanceof String) {
                    // Case-insensitive key lookup. An unknown key gives a null parent, so no
                    // project is resolved.
                    fParentIssue = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase((String) parentIssueObj);
                }

                if (fParentIssue != null) {
                    p = fParentIssue.getProjectObject();
                }
            } else {
                if (fExtractedFieldMap.get("project") != null) {
                    String projectKey = (String) fExtractedFieldMap.get("project");
                    // The project entry is cast to String. Any other type throws
                    // ClassCastException, which the generic catch turns into a FORWARDED outcome.
                    p = fProjectManager.getProjectObjByKeyIgnoreCase(projectKey);
                }
            }

            // The order below matters. getReporter fills the reporter parameter, setupCreatingUser
            // needs that reporter and switches the logged-in user, and only then are the remaining
            // fields built as that user.
            if (p != null) {
                //Project is defined, so continue with Issue building
                iip.setProjectId(p.getId());

                //Resolve the reporter
                ApplicationUser u = getReporter(p, iip);

                //Set the creating App User
                creatingAppUser = this.setupCreatingUser(p, u, iip);

                // Assemble the issue JIRA input parameters
                buildIssueInputParameters(iip, p, u);

                // The same two flags are computed again in setupCreatingUser. treatUnprivAsJira is
                // true only when the configured action equals the jira constant's name, ignoring
                // case.
                boolean flexibleReporterEnabled = fConfiguration.isTreatUnprivilegedAsNonJira();
                boolean treatUnprivAsJira = fConfiguration.getUnprivReporterAction() != null &&
                        fConfiguration.getUnprivReporterAction().equalsIgnoreCase(IJEMHDataTypes.UnprivilegedReporterAction.jira.name());
                IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();

                // Decided from the creating user, which may already be the mapped or default
                // reporter, rather than from the raw sender.
                EMHProjectAuthUtils.IssueCreationMethod issueCreationMethod =
                        EMHProjectAuthUtils.determineCreationMethod(creatingAppUser, p, jsdApi, flexibleReporterEnabled, treatUnprivAsJira);

                if (iip != null) {
                    // The customer context path also needs the service desk API. When it is null,
                    // creation falls through to the direct call even if that method was chosen.
                    if (issueCreationMethod == EMHProjectAuthUtils.IssueCreationMethod.asSenderViaCustomerContextService
                            && jsdApi != null) {
                        String suffix = "could not be resolved to a user";
                        if (creatingAppUser != null) {
                            suffix = "[" + creatingAppUser.getUsername() + "] is not an agent";
                        }
                        String msg = "Executing issue creation within the customer context because sender " + suffix;
                        fReport.addMessage("Jira Service Management", msg);
                        LOG.debug(msg);

                        // The licence check is skipped only on the customer context path, where
                        // the sender may be a customer without an application licence.
                        iip.setSkipLicenceCheck(true);
                        // Copied into an effectively final local because the lambda cannot capture
                        // creatingAppUser, which is reassigned above.
                        final ApplicationUser finalCreatingAppUser = creatingAppUser;
                        issue = jsdApi.runInCustomerContext(() -> handleCreate(finalCreatingAppUser, iip));
                    } else {
                        issue = handleCreate(creatingAppUser, iip);
                    }
                }
            } else {
                // No project was resolved. A failure is reported only for a profile with no group
                // or the default profile of its group. A non-default grouped profile adds no
                // message here and leaves the outcome unchanged.
                int profileId = fConfiguration.getProfileId();
                String profileName = fConfiguration.getProfileName();
                String profileGroup = fConfiguration.getProfileGroupKey();

                if (profileGroup == null || fConfiguration.isProfileGroupDefault()) {
                    // No project returned, abort
                    String msg = "Unable to locate a project through Profile [id:" + profileId + ", name:" + profileName + ", groupKey:" +
                            (profileGroup != null ? profileGroup : "n/a") + "]";
                    // Dumps the parameter object by reflection for the hint. The replaceAll adds a
                    // space after each comma so the one-line dump wraps in the report.
                    String detail = ReflectionToStringBuilder.toString(iip, ToStringStyle.SHORT_PREFIX_STYLE);
                    detail = detail.replaceAll(",", ", ");
                    fReport.addFormattedMessage("Hints", msg, detail, IJEMHInboundReport.EntryFormat.pre);
                    fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                    LOG.debug(msg);
                }
            }

        } catch (LateRunningIssueFilteredException e) {
            //Rethrown once the previously logged in user is restored
            lateRunningExcecption = e;
        } catch (Exception e) {
            // Any other exception is swallowed: it is reported with a snippet, the outcome becomes
            // FORWARDED, and getIssue returns null.
            String msg = "Unhandled Exception during IssueCreation: " + e.getLocalizedMessage();
            fReport.addFormattedMessage("Exception", msg, EMHStringUtils.getExceptionSnippet(e), IJEMHInboundReport.EntryFormat.pre);
            fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED);

            LOG.error(msg, e);

        } finally {
            //Restore the previously logged in user
            fJiraAuthenticationContext.setLoggedInUser(currentUser);

            // Diagnostics run only when nothing was created, no filter fired and the same
            // profile-group condition as above holds. They also run after a caught exception or
            // when no project was found, in which case only the generic message and the parameter
            // dump are added.
            if (lateRunningExcecption == null && issue == null &&
                    (fConfiguration.getProfileGroupKey() == null || fConfiguration.isProfileGroupDefault())) {
                // Shows undefined when no creating user could be resolved.
                String msg = "As [" + (creatingAppUser != null ? creatingAppUser.getName() : "undefined") + "] the issue could not be created.  ";
                fReport.addMessage("Outcome", msg);

                LOG.debug(msg);

                // Builds one explanation text. The permission and configuration checks are
                // appended only when a project was resolved.
                StringBuilder sb = new StringBuilder();
                sb.append(msg);
                sb.append("See the following wiki page for more about Issue Creation scenarios: ");
                sb.append("https://docs.example/wiki/display/JEMH/Create+Issues");
                sb.append(" .  ");

                if (p != null) {
                    // Both checks are computed even for a null creating user, but their results
                    // are used only inside the creatingAppUser null check below.
                    boolean creatorHasRightToUse = EMHProjectAuthUtils.isHasRightToUse(p, creatingAppUser);
                    boolean creatorCanCreateIssues = EMHProjectAuthUtils.isUserCanCreateIssues(p, creatingAppUser);

                    // The default reporter counts as defined only if a key is configured and a
                    // user with that key exists.
                    boolean defaultReporterDefined = fConfiguration.getDefaultReporterUserKey() != null
                            && ComponentAccessor.getUserManager().getUserByKey(fConfiguration.getDefaultReporterUserKey()) != null;

                    // Without this custom field, a sender who has no Jira account cannot have
                    // their address stored on the issue.
                    boolean emailOnlyAddressFieldPresent = fConfiguration.getNonJiraUserSenderEmailAddressCFId() != null;

                    sb.append("IssueCreator [");
                    sb.append(creatingAppUser != null ? creatingAppUser.getName() : "email user");
                    sb.append("] cannot create issues in Project [");
                    sb.append(p.getKey());
                    sb.append("] of Type [");
                    // Adds the project type key to the hint, because licence rights depend on the
                    // project type.
                    sb.append(p.getProjectTypeKey().getKey());
                    sb.append("]. Possible contributing factors: \n");
                    if (creatingAppUser != null) {
                        if (!creatorHasRightToUse || !creatorCanCreateIssues) {
                            if (!creatorHasRightToUse) {
                                sb.append("Missing 'Right to use'. The IssueCreator is not licensed to create issues in this project. ");
                                sb.append("\n");
                            }
                            if (!creatorCanCreateIssues) {
                                sb.append("Missing 'Can Create Issues'. The Permissions scheme wont allow the IssueCreator to create issues. ");
                                sb.append("\n");
                            }
                        }
                    }

                    // Without a usable default reporter, senders who are unknown or lack
                    // permission have no fallback identity.
                    if (!defaultReporterDefined) {
                        sb.append("Default reporter was not defined, and is required to create issues for Underprivileged, and Non-Jira users. ");

                    } else {
                        // Looked up again by key; it is known to exist because
                        // defaultReporterDefined was true.
                        ApplicationUser defaultReporter = ComponentAccessor.getUserManager().getUserByKey(fConfiguration.getDefaultReporterUserKey());

                        boolean defaultReporterHasRightToUse = EMHProjectAuthUtils.isHasRightToUse(p, defaultReporter);
                        boolean defaultReporterCanCreateIssues = EMHProjectAuthUtils.isUserCanCreateIssues(p, defaultReporter);

                        if (!defaultReporterHasRightToUse || !defaultReporterCanCreateIssues) {
                            sb.append("Default reporter cannot create issues: ");
                            sb.append("\n");

                            if (!defaultReporterHasRightToUse) {
                                sb.append("Missing 'Right to use'. The Default reporter is not licensed to create issues in this project. ");
                                sb.append("\n");
                            }
                            if (!defaultReporterCanCreateIssues) {
                                sb.append("Missing 'Can Create Issues'. The Permissions scheme for this project does not allow the Default reporter to create issues. ");
                                sb.append("\n");
                            }
                        }
                    }

                    if (!emailOnlyAddressFieldPresent) {
                        sb.append("JEMH > Profile > Email > Sender Processing > 'Non-Jira user sender address to Text custom field' has not been defined. ");
                        sb.append("Sender address cannot be added to issue if Default reporter is used. ");
                    }

                    // Suggested only for an active resolved user while the treat-unprivileged
                    // option is off, because switching it on would enable the default reporter
                    // fallback.
                    if (creatingAppUser != null && creatingAppUser.isActive() && !fConfiguration.isTreatUnprivilegedAsNonJira()) {
                        sb.append("Consider using Profile > Security > 'TreatUnprivilegedAsNonJira' to allow the Default reporter to create issues for Underprivileged users. ");
                    }

                    // With no default reporter, no email-only field and no resolved user, this
                    // profile cannot serve the sender at all. REJECTED replaces any FORWARDED set
                    // earlier by updateErrors.
                    if (!defaultReporterDefined && !emailOnlyAddressFieldPresent && creatingAppUser == null) {
                        LOG.debug("Profile is configured for Jira Account holders only, as both Default Reporter, and EmailOnly Address fields are not defined. " +
                                "Setting Outcome to [" + IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED + "]");
                        fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                    }
                }

                // The explanation goes to the log and the entry title, while the formatted body is
                // buildIIPText's rendering. That call also adds one Outcome message per field as a
                // side effect.
                String detail = sb.toString();
                msg = "IssueInputParameters: " + detail;
                fReport.addFormattedMessage("Issue Parameters", msg, buildIIPText(iip), IJEMHInboundReport.EntryFormat.pre);

                LOG.debug(msg);
            }
        }

        // Rethrown only now, after the finally block has restored the logged-in user.
        if (lateRunningExcecption != null) {
            throw lateRunningExcecption;
        }

        return issue;
    }

    /**
     * Renders the field values holder and then the action parameters on one line, and adds an
     * Outcome message for every value it prints. For example, action parameters summary=[Hello]
     * and components=[10000, 10001] give ", actionParams[summary: Hello, components: 10000,
     * 10001]".
     */
    private String buildIIPText(IssueInputParameters iip) {
        StringBuilder iipBuffer = new StringBuilder();
        iipBuffer.append("fieldValues: [");
        //values
        Map<String, Object> values = iip.getFieldValuesHolder();
        iipBuffer.append(values.entrySet()
                .stream()
                .map(entry -> {
                    // Field values are rendered by reflection, so the text shows each holder
                    // object's internal fields.
                    String val = ToStringBuilder.reflectionToString(entry.getValue(), ToStringStyle.DEFAULT_STYLE);
                    fReport.addMessage("Outcome", "field [" + entry.getKey() + "] set with: " + val);
                    return entry.getKey() + ": " + val;
                })
                .collect(Collectors.joining(", ")));

        iipBuffer.append("]");
        //actionParams
        Map<String, String[]> actionParams = iip.getActionParameters();
        // The actionParams section is left out entirely when there are no action parameters.
        if (actionParams.size() > 0) {
            iipBuffer.append(", actionParams[");
            Iterator<String> iterator = actionParams.keySet().iterator();
            while (iterator.hasNext()) {
                String aKey = iterator.next();
                iipBuffer.append(aKey);
                iipBuffer.append(": ");

                String[] paramValues = actionParams.get(aKey);
                // A null value array prints only the key and the colon.
                for (int i = 0; paramValues != null && i < paramValues.length; i++) {

                    //Long values are truncated to 64 characters
                    String mapValStr = paramValues[i];
                    // Caps each value at 64 characters. A 100-character description becomes its
                    // first 64 characters followed by " ...", both in the rendering and in the
                    // Outcome message.
                    if (mapValStr.length() > 64) {
                        mapValStr = mapValStr.substring(0, 64) + " ...";
                    }
                    iipBuffer.append(mapValStr);
                    fReport.addMessage("Outcome", "field [" + aKey + "] set with: " + mapValStr);

                    // A separator goes only between values, and only between keys below, so there
                    // is no trailing comma.
                    if (i + 1 < paramValues.length) {
                        iipBuffer.append(", ");
                    }
                }

                if (iterator.hasNext()) {
                    iipBuffer.append(", ");
                }
            }
            iipBuffer.append("]");
        }
        return iipBuffer.toString();
    }

    /**
     * Work out which user creates this issue: the sending user, or the mapped/default reporter
     */
    private ApplicationUser setupCreatingUser(Project project, ApplicationUser reporterUser, IssueInputParameters iip) {
        // Reads the raw message stored under _jemh_RawMessage and resolves the sender's Jira user;
        // this may be null when the address matches no user.
        Message message = (Message) fExtractedFieldMap.get("_jemh_RawMessage");
        ApplicationUser userFromSender = fMailUtils.getUserFromSender(message);

        // Starts as the sender. It becomes the mapped or default reporter if the fallback below
        // succeeds, or reporterUser if the sender is unknown and no fallback applies.
        ApplicationUser creatingAppUser = userFromSender;

        String defaultReporterUserName = fConfiguration.getDefaultReporterUserKey();

        //first - see if we can derive the reporter from the Project Map
        ApplicationUser mappedReporter = resolveProjectMappingReporter(project);

        //if we have a mapped/default reporter, and the unprivAsNonJira is enabled, then this is the creating user; otherwise not
        final boolean useDefaultReporterAsReporter = fConfiguration.isTreatUnprivilegedAsNonJira() && (defaultReporterUserName != null || mappedReporter != null);

        // Both results feed currentReporterLacksPermission, so a sender missing either the Create
        // Issues permission or application access counts as lacking permission.
        boolean hasIssuePermission = EMHProjectAuthUtils.isUserCanCreateIssues(project, userFromSender);
        boolean hasRightToUse = EMHProjectAuthUtils.isHasRightToUse(project, userFromSender);
        boolean isJSDProject = EMHProjectAuthUtils.isJSDProject(project);

        boolean flexibleReporterEnabled = fConfiguration.isTreatUnprivilegedAsNonJira();
        boolean treatUnprivAsJira = fConfiguration.getUnprivReporterAction() != null &&
                fConfiguration.getUnprivReporterAction().equalsIgnoreCase(IJEMHDataTypes.UnprivilegedReporterAction.jira.name());
        EMHProjectAuthUtils.IssueCreationMethod issueCreationMethod =
                EMHProjectAuthUtils.determineCreationMethod(userFromSender, project, fApiAccessor.getJsdApi(), flexibleReporterEnabled, treatUnprivAsJira);
        // True only for a resolved sender in a service desk project whose creation method is the
        // customer context. In that case the fallback is skipped and the sender stays the creating
        // user.
        boolean proxiedViaJSDCustomerContext = false;
        if (userFromSender != null && (isJSDProject)) {
            proxiedViaJSDCustomerContext = (issueCreationMethod == EMHProjectAuthUtils.IssueCreationMethod.asSenderViaCustomerContextService);
        }

        // Lacks permission means no Jira user for the sender, no Create Issues permission, or no
        // right to use the project.
        boolean currentReporterLacksPermission = userFromSender == null || !hasIssuePermission || !hasRightToUse;
        // The fallback needs all four conditions. For example, an unknown sender, the
        // treat-unprivileged option on, a default reporter key set and a reporter resolved by
        // getReporter take this branch.
        if (reporterUser != null &&
                useDefaultReporterAsReporter &&
                currentReporterLacksPermission &&
                !proxiedViaJSDCustomerContext) {
            if (userFromSender != null) {
                String msg = "The user associated with the sender address [" +
                        userFromSender.getUsername() + "] is denied creation privilege, checking mapped/default reporter as context";

                LOG.info(msg);
                fReport.addMessage("General", msg);

            } else {
                try {
                    // The From address comes from the message metadata. A MessagingException only
                    // loses this info message and does not stop the fallback.
                    String msg = "No user was associated with the sender address [" +
                            fConfiguration.getMessageMetaData().getFrom().getAddress() + "] is denied creation privilege, checking mapped/default reporter as context";
                    LOG.info(msg);
                    fReport.addMessage("General", msg);

                } catch (MessagingException e) {
                    LOG.error("Unable to get from address", e);
                }
            }

            // A reporter from a project mapping rule takes precedence over the profile's default
            // reporter key.
            ApplicationUser mappedOrDefaultReporter = (mappedReporter != null ? mappedReporter : ComponentAccessor.getUserManager().getUserByKey(defaultReporterUserName));

            //re-check the project wide Create Issue permission for the mapped/default reporter
            if (mappedOrDefaultReporter != null && isUserCanCreateIssues(project, mappedOrDefaultReporter)) {
                // Only when both the right to use and the Create Issues permission hold does the
                // mapped or default reporter replace the sender as creating user.
                boolean defReporterHasRightToUse = EMHProjectAuthUtils.isHasRightToUse(project, mappedOrDefaultReporter);
                boolean defReporterHasCreateIssuePerm = EMHProjectAuthUtils.isUserCanCreateIssues(project, mappedOrDefaultReporter);

                if (defReporterHasRightToUse && defReporterHasCreateIssuePerm) {
                    creatingAppUser = mappedOrDefaultReporter;

                    boolean impersonationRequired = fConfiguration.isTreatUnprivilegedAsNonJira() && currentReporterLacksPermission;
                    if (impersonationRequired) {
                        String msg = "Using Mapped/Default reporter [" + mappedOrDefaultReporter.getUsername() + "] to create issues in project : " + project.getKey();
                        LOG.info(msg);
                        fReport.addMessage("General", msg);

                        // The reporter parameter is set to reporterUser's name, the user resolved
                        // by getReporter, while creatingAppUser becomes the mapped or default
                        // reporter.
                        iip.setReporterId(reporterUser.getName());

                    } else {
                        String msg = "Using JIRA default allocated reporter (eg project lead) to create issues in project : " + project.getKey();
                        LOG.info(msg);
                        fReport.addMessage("General", msg);
                    }

                } else {
                    // Tells apart a missing licence from a missing Create Issues permission in the
                    // report; in both cases the creating user stays the sender, who may be null.
                    if (defReporterHasRightToUse) {
                        String msg = "Mapped/Default Reporter [" + mappedOrDefaultReporter.getUsername() + "] has Application access but lacks CREATE_ISSUE permission in project : " + project.getKey();
                        LOG.info(msg);
                        fReport.addMessage("General", msg);

                    } else {
                        String msg = "Mapped/Default Reporter [" + mappedOrDefaultReporter.getUsername() + "] doesnt have Application access in order to create issues in project : " + project.getKey();
                        LOG.info(msg);
                        fReport.addMessage("General", msg);
                    }
                }

            } else {
                // Only logged, not added to the report; creatingAppUser stays the sender.
                LOG.info("Mapped/Default Reporter [" + (mappedOrDefaultReporter != null ? mappedOrDefaultReporter.getUsername() : defaultReporterUserName) + "] doesnt have Project CREATE_ISSUE permission in project : " + project.getKey());
            }

        } else if (creatingAppUser == null && reporterUser != null) {
            // An unknown sender outside the fallback path is replaced by the reporter set in the
            // parameters, so creation still has a user context.
            LOG.debug("Creating App User seems to have create permission in project " + project.getKey() + ", will be: " + reporterUser);
            creatingAppUser = reporterUser;
        }

        // Switches the logged-in user, possibly to null, for the field setup that follows.
        // getIssue's finally block restores the previous user.
        fJiraAuthenticationContext.setLoggedInUser(creatingAppUser);

        return creatingAppUser;
    }

    /**
     * Finds a reporter by precedence. Only the first non-null mapping among domain, group, keyword
     * and script is consulted, even if it defines no reporter. Then the matched rule's project
     * mapping config is tried, and then the profile's default mapping. Returns the user with that
     * name, or null.
     */
    private ApplicationUser resolveProjectMappingReporter(Project project) {
        ApplicationUser u = null;

        // Stored by the project mapping step under _jemh_ProjectMappingRule. It is absent when no
        // rule matched, and then only the default mapping is tried.
        MapResult mappedRule = (MapResult) fExtractedFieldMap.get("_jemh_ProjectMappingRule");

        String reporterUsername = null;

        if (mappedRule != null) {
            if (mappedRule.getDomainMapping() != null) {
                JEMHUserBean userBean = mappedRule.getDomainMapping().getReporterUser();
                if (userBean != null) {
                    reporterUsername = userBean.getName();
                    LOG.debug("resolveProjectMappingReporter() got Domain rule defined reporter: " + reporterUsername);
                }

            } else if (mappedRule.getGroupMapping() != null) {
                JEMHUserBean userBean = mappedRule.getGroupMapping().getReporterUser();
                if (userBean != null) {
                    reporterUsername = userBean.getName();
                    LOG.debug("resolveProjectMappingReporter() got Group rule defined reporter: " + reporterUsername);
                }

            } else if (mappedRule.getKeywordMapping() != null) {
                JEMHUserBean userBean = mappedRule.getKeywordMapping().getReporterUser();
                if (userBean != null) {
                    reporterUsername = userBean.getName();
                    LOG.debug("resolveProjectMappingReporter() got Keyword rule defined reporter: " + reporterUsername);
                }

            } else if (mappedRule.getScriptMapping() != null) {
                JEMHUserBean userBean = mappedRule.getScriptMapping().getReporterUser();
                if (userBean != null) {
                    reporterUsername = userBean.getName();
                    LOG.debug("resolveProjectMappingReporter() got Script rule defined reporter: " + reporterUsername);
                }
            }

            if (reporterUsername == null) {
                // Used when the specific mapping defines no reporter, so a project-level reporter
                // still applies to rule matches.
                JEMHUserBean userBean = mappedRule.getProjectMappingConfig().getReporterUser();
                if (userBean != null) {
                    reporterUsername = userBean.getName();
                    LOG.debug("resolveProjectMappingReporter() got Project Mapping [" + project.getKey() + "] defined reporter: " + reporterUsername);
                }
            }
        }

        ProjectMappingItemBean defaultMapping = fConfiguration.getDefaultMapping();
        // The default mapping is tried only when no matched rule supplied a reporter name.
        if (reporterUsername == null && defaultMapping != null) {
            JEMHUserBean userBean = defaultMapping.getReporterUser();
            if (userBean != null) {
                reporterUsername = userBean.getName();
            }

            if (reporterUsername != null) {
                LOG.debug("resolveProjectMappingReporter() got Default Project Mapping defined reporter: " + reporterUsername);
            }
        }

        if (reporterUsername != null) {
            // The lookup is by username, not key. An unknown name gives null, so the caller falls
            // back to the default reporter key.
            u = ComponentAccessor.getUserManager().getUserByName(reporterUsername);
        } else {
            LOG.debug("Nominated user could not be found by username: " + reporterUsername);
        }

        return u;
    }

    /**
     * True only when Create Issues applies across the whole project. A permission that depends on
     * the issue, or none at all, both give false.
     */
    private boolean isUserCanCreateIssues(Project project, ApplicationUser user) {
        ProjectWidePermission projectWidePermission = ComponentAccessor.getPermissionManager()
                .hasProjectWidePermission(ProjectPermissions.CREATE_ISSUES, project, user);
        return projectWidePermission == ProjectWidePermission.ALL_ISSUES;
    }

    /**
     * Validates as the creating user, as a sub-task under fParentIssue when one is set, creates
     * the issue, and links sub-tasks to their parent. Validation or creation failures go through
     * updateErrors. All exceptions are logged and swallowed, so the caller only sees a null
     * result. On the customer context path this runs inside the service desk callback.
     */
    private MutableIssue handleCreate(ApplicationUser creatingUser, IssueInputParameters iip) {
        MutableIssue issue = null;

        IssueService.CreateValidationResult createValidationResult = null;

        JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
        // Captured separately from getIssue's saved user so this method restores whatever
        // setupCreatingUser had set, not the original user.
        ApplicationUser currentUser = jac.getLoggedInUser();
        try {
            //Set the creating user before validation
            jac.setLoggedInUser(creatingUser);

            // The parent's id selects sub-task validation, which checks the issue type and
            // parameters against the parent.
            if (fParentIssue == null) {
                createValidationResult = fIssueService.validateCreate(creatingUser, iip);
            } else {
                createValidationResult = fIssueService.validateSubTaskCreate(creatingUser, fParentIssue.getId(), iip);
            }

            // The general error count is only logged here; updateErrors reports the details when
            // validation fails.
            Collection<String> messages = createValidationResult.getErrorCollection().getErrorMessages();
            LOG.debug("Issue creation validation resulted in " + messages.size() + " errors ");

            if (createValidationResult.isValid()) {
                IssueService.IssueResult createResult = fIssueService.create(creatingUser, createValidationResult);
                if (!createResult.isValid()) {
                    LOG.error("Issue creation failed!");
                    for (String error : createResult.getErrorCollection().getErrorMessages()) {
                        LOG.error(error);
                    }
                    // Creation rejected after validation passed; updateErrors marks the email
                    // FORWARDED and reports why.
                    updateErrors(iip, creatingUser, createResult);
                } else {
                    issue = createResult.getIssue();
                    if (issue != null) {

                        String msg = "Issue " + issue.getKey() +
                                " created with " +
                                createResult.getErrorCollection().getErrorMessages().size() + " error messages and " +
                                createResult.getErrorCollection().getErrors().size() + " key/value messages";
                        LOG.info(msg);
                        fReport.addMessage("Outcome", msg);

                        //If a Parent Issue was specified, create the SubTask association here at creation time
                        if (fParentIssue != null) {
                            // A failed parent link is only logged, and the issue is still returned
                            // as created.
                            SubTaskManager subTaskManager = ComponentAccessor.getSubTaskManager();
                            try {
                                subTaskManager.createSubTaskIssueLink(fParentIssue, issue, creatingUser);
                            } catch (CreateException e) {
                                LOG.error("Unable to create sub-task association at creation time", e);
                            }
                        }
                    } else {
                        LOG.error("Unexpected: ISSUE was null");
                    }
                }
            } else {
                LOG.info("Issue creation validation failed");
                updateErrors(iip, creatingUser, createValidationResult);
            }

        } catch (Exception e) {
            LOG.error("Unhandled Exception  in handleCreate: " + e.getLocalizedMessage(), e);

        } finally {
            // Restore logged in user
            jac.setLoggedInUser(currentUser);
        }

        return issue;
    }

    /**
     * Sets the outcome to FORWARDED and adds a Hints entry for each field error, then one for each
     * general error message prefixed with the creating user's name. The project is looked up by
     * the id already in the parameters.
     */
    private void updateErrors(final IssueInputParameters iip,
                              final ApplicationUser creatingUser,
                              IssueService.IssueValidationResult validationResult) {

        fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED);

        Project p = fProjectManager.getProjectObj(iip.getProjectId());

        Map<String, String> errors = validationResult.getErrorCollection().getErrors();
        // Lets a misleading issue type error be dropped. For example, errors issuetype to the
        // invalid type text and reporter to the anonymous text report only the reporter error.
        boolean isAnonymousUserPermissionErrorPresent = errors.containsValue(REPORTER_HAS_NO_PERMISSIONS_JIRA_ERROR);

        for (Map.Entry<String, String> error : errors.entrySet()) {
            String fieldName = error.getKey();

            String fieldValue = error.getValue();

            // Entries with a message are reported directly. Entries with a null message are
            // explained below using the field name and the parameters.
            if (fieldValue != null) {
                if (fieldValue.equals(ISSUE_TYPE_INVALID_JIRA_ERROR)) {
                    if (isAnonymousUserPermissionErrorPresent) {
                        //the ISSUE_TYPE_INVALID_JIRA_ERROR is misleading here, the REPORTER_HAS_NO_PERMISSIONS_JIRA_ERROR is reported instead
                        continue;
                    }
                }

                String msg = "Error for field [" + fieldName + "] in project [id=" + iip.getProjectId() + ",key=" + p.getKey() + "]: " + fieldValue;

                fReport.addMessage("Hints", msg);
                LOG.debug(msg);

            } else {
                // pid is the project id parameter, so this explains whether a project was set at
                // all.
                if ("pid".equals(fieldName)) {
                    String msg;
                    if (iip.getProjectId() == null) {
                        msg = "No project was set, check project mapping rules, and/or set a Project > Default Project";
                        fReport.addMessage("Hints", msg);

                    } else {
                        String suppliedValue = p.getKey(); //the actually supplied value is not known here
                        msg = "The Project [id=" + iip.getProjectId() + ",key=" + p.getKey() + "] could not be set to [" + suppliedValue + "], error: " + errors.get(fieldName);

                        fReport.addMessage("Hints", msg);
                    }

                    LOG.debug(msg);

                } else if (fieldName != null && fieldName.startsWith("customfield")) {
                    IssueType issueType = fJiraDataHelper.getIssueTypeByNameOrId(iip.getIssueTypeId());

                    CustomField cf = fJiraDataHelper.getCustomFieldByNameOrId(fieldName);

                    String msg = "Issue of type [id:" + iip.getIssueTypeId() + "/name:" + (issueType != null ? issueType.getName() : "null") + "] "
                            + "could not be created in Project [id=" + iip.getProjectId() + ",key=" + (p != null ? p.getKey() : "null") + "] "
                            + "because customfield [id:" + fieldName + "/name:" + cf.getName() + "], "
                            + "error: " + errors.get(fieldName);

                    fReport.addMessage("Hints", msg);
                    LOG.debug(msg);

                } else {
                    //Any other field error
                    IssueType issueType = fJiraDataHelper.getIssueTypeByNameOrId(iip.getIssueTypeId());

                    String msg = "Issue of type [id:" + iip.getIssueTypeId() + "/name:" + (issueType != null ? issueType.getName() : "null") + "] "
                            + "could not be created in Project [id=" + iip.getProjectId() + ",key=" + (p != null ? p.getKey() : "null") + "] "
                            + "because field [" + fieldName + "] gave an error: " + errors.get(fieldName);
                    fReport.addMessage("Hints", msg);

                    LOG.debug(msg);

                    //Try to relate the error to an extracted field
                    String matchedKey = null;
                    // Relates the error key to an extracted field ignoring case, and the first
                    // match wins. Only String values produce the extra summary; other value types
                    // add nothing further.
                    for (String aKey : fExtractedFieldMap.keySet()) {
                        if (aKey.equalsIgnoreCase(fieldName)) {
                            matchedKey = aKey;
                            break;
                        }
                    }

                    if (matchedKey != null) {
                        Object value = fExtractedFieldMap.get(matchedKey);

                        //Generate some hints
                        if (value instanceof String) {

                            String summary = "The field [" + fieldName + "] could not be set.  . "
                                    + " The value provided for field [" + fieldName + "] may not be valid for the project [id=" + iip.getProjectId() + ",key=" + p.getKey() + "]. "
                                    + " JIRA validation says: " + errors.get(fieldName);
                            fReport.addMessage("Issue Parameters", summary);
                            LOG.debug(summary);
                        }

                    } else {
                        // No extracted field matched, so the error came from a value set some
                        // other way, such as a default.
                        msg = "Issue creation failure in Project [id=" + iip.getProjectId() + ",key=" + p.getKey() + "] " +
                                "due to field [" + fieldName + "] error:" + errors.get(fieldName);

                        fReport.addMessage("Hints", msg);
                    }
                }
            }
        }

        // General errors not tied to a field, each prefixed with the user the validation ran as.
        Collection<String> errorMessages = validationResult.getErrorCollection().getErrorMessages();
        for (String message : errorMessages) {
            String msg = "As [" + creatingUser.getName() + "] : " + message;
            fReport.addMessage("Hints", msg);
            LOG.debug(msg);
        }
    }

    /**
     * The order of the setup steps matters. Issue type comes first after the project, and the
     * summary step can end creation with the blacklist exception before the later fields are
     * built. Attachment filtering runs after setupDescription because it may rewrite that
     * description. Returns the same object that was passed in.
     */
    private IssueInputParameters buildIssueInputParameters(IssueInputParameters iip, Project project, ApplicationUser reporter)
            throws LateRunningIssueFilteredException {
        // Project must be set before fields can be installed from the templates

        // Issue Type
        fIssueUtil.setupIssueType(project, iip);

        // Components
        fIssueUtil.setupComponents(project, iip);

        // Priority
        fIssueUtil.setupPriority(project, iip);

        // Summary
        BlacklistOutcomeBean outcome = fIssueUtil.setupSummary(project, iip);
        // A non-null outcome means the subject matched a project blacklist expression at this late
        // stage.
        if (outcome != null) {
            String msg = "Late running Blacklist subject match from Project " + project.getKey() + " : " +
                    "[id=" + outcome.getFilterId() + ", expression=" + outcome.getExpression() + "] " +
                    "with subject: " + outcome.getSubject();

            fReport.addMessage("Filter", msg);

            // The audit event is updated before throwing so the IGNORED outcome and filter details
            // are kept. The report outcome is not changed here.
            fAuditEvent.setProcessOutcomeId(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.IGNORED.id());
            fAuditEvent.setProcessOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.IGNORED.name());

            //Record the filter details on the audit event
            fAuditEvent.setFilterName("Late running subject blacklist");
            fAuditEvent.setFilterAction(outcome.getOutcome().name());
            fAuditEvent.setFilterReason(outcome.getReason());

            LOG.debug("Not able to create an issue, late running subject filter: outcome=" + outcome.getOutcome().name()
                    + ", reason=" + outcome.getReason() + "] : " + msg);

            // Passes up through getIssue, which holds it until the logged-in user is restored and
            // then rethrows it.
            throw new LateRunningIssueFilteredException(outcome.getOutcome(), outcome.getReason(), msg);
        }

        // Assignee
        fIssueUtil.setupAssignee(project, iip);

        // DueDate
        fIssueUtil.setupDueDate(iip);

        // Description
        fIssueUtil.setupDescription(iip, fVelocityManager);

        // Environment
        fIssueUtil.setupEnvironment(iip);

        // Custom Field
        fIssueUtil.setupCustomFields(project, iip);

        // Affects and Fix Versions
        fIssueUtil.setupAffectsAndFixVersions(project, iip);

        //Security level
        fIssueUtil.setupSecurityLevel(project, iip);

        //Email Channel as Reporter for JSD
        fIssueUtil.setupJsdEmailChannel(project, iip);

        //Issue Labels
        fIssueUtil.setupLabels(iip);

        //Time Tracking work estimation
        fIssueUtil.setupWorkEstimate(iip);

        //Filter attachments that are blacklisted by the Project
        filterProjectBlacklistedFiles(project, iip);

        // Report the resulting action parameters
        Map<String, String[]> params = iip.getActionParameters();
        // Logs and reports every action parameter as CSV, once the blacklist filter has removed
        // attachments and may have rewritten the description.
        Iterator<String> iterator = params.keySet().iterator();
        while (iterator.hasNext()) {
            String type = iterator.next();

            LOG.debug("On create IIP: " + type + " = " + EMHStringUtils.toCSV(params.get(type)));
            fReport.addMessage("Issue Parameters", type + " = " + EMHStringUtils.toCSV(params.get(type)));
        }

        return iip;
    }

    private void filterProjectBlacklistedFiles(Project project, IssueInputParameters iip) {
        // Nothing happens when there are no extracted attachments.
        MailUtils.Attachment[] attsIn = (MailUtils.Attachment[]) fExtractedFieldMap.get("_param_attachments");

        if (attsIn != null && attsIn.length > 0) {
            ProjectAttachmentBlacklistFilter projectFilter = new ProjectAttachmentBlacklistFilter(fAos, fReport);

            // The values of the content-id map are the inline attachment file names, passed so the
            // filter can tell inline parts from real attachments.
            Map<String, String> contentIdFilenameMap = (Map<String, String>) fExtractedFieldMap.get("_jemh_ContentIdFilenameMap");
            Collection<String> inlinedFilenames = null;
            if (contentIdFilenameMap != null && contentIdFilenameMap.size() > 0) {
                inlinedFilenames = contentIdFilenameMap.values();
            }

            // The filter may change the description through this holder, for example when it
            // removes a reference to a blocked inline file.
            CommentDto commentDto = new CommentDto(iip.getDescription()); //the filter may modify this
            MailUtils.Attachment[] attsAfterFiltering = projectFilter.filter(project, commentDto, attsIn, inlinedFilenames);

            // The shared map is rewritten in place. An empty result removes the key, so later
            // steps see no attachments at all.
            if (attsAfterFiltering != null && attsAfterFiltering.length > 0) {
                this.fExtractedFieldMap.put("_param_attachments", attsAfterFiltering);
            } else {
                this.fExtractedFieldMap.remove("_param_attachments");
            }

            // The description is replaced only when its length changed. For example, a
            // 120-character description that loses an 18-character inline reference becomes 102
            // characters and is replaced; an edit that keeps the same length is not applied.
            if (iip.getDescription() != null && commentDto.getCurrentComment() != null && commentDto.getCurrentComment().length() != iip.getDescription().length()) {
                iip.setDescription(commentDto.getCurrentComment());
            }
        }
    }

    /**
     * setupReporter writes the reporter name into the parameters. This method resolves that name
     * to a user, giving null when no name was set or no user has that name.
     */
    private ApplicationUser getReporter(Project p, IssueInputParameters iip) {
        fIssueUtil.setupReporter(p, iip);

        ApplicationUser user = null;
        if (iip.getReporterId() != null) {
            String name = iip.getReporterId();
            if (name != null) {
                // Looked up by username, matching how setupReporter stores the reporter id. A miss
                // is only warned about, and setupCreatingUser then receives a null reporter, which
                // disables its fallback.
                user = ComponentAccessor.getUserManager().getUserByName(name);
                if (user == null) {
                    LOG.warn("IIP: No reporter found for [name=" + name + "], issues will be created anonymously");
                }
            } else {
                LOG.warn("IIP: No reporter defined, issues will be created anonymously");
            }
        }

        return user;
    }
}
