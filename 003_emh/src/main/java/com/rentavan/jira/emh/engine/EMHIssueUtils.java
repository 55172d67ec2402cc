/*
 * Applies the directives pulled from one incoming email to a Jira issue that is being created or
 * updated. The directives cover the reporter, assignee, priority, issue type, components,
 * versions, due date, security level, custom fields, worklog, workflow transition, comment, vote,
 * watchers, links and attachments. The constructor copies configuration defaults and resolves the
 * applicable reporter once. Each public setup method then reads its own key from the shared
 * directive map, checks a permission for that reporter, changes the MutableIssue or calls a Jira
 * manager, and returns ChangeItemBean records of what changed. A null related-issue GenericValue
 * marks a creation and a non-null one an update, which steers permissions, defaults and events
 * throughout. Problems are not thrown to callers but recorded as DirectiveHint objects through the
 * field processor, some flagged as causing rejection, while events to fire later are queued in the
 * event sink.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.core.user.GroupUtils;
import com.atlassian.core.user.UserUtils;
import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.core.util.collection.EasyList;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutStorageException;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.DefaultIssueLinkTypeManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.security.IssueLevelSecurities;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.plugin.assignee.AssigneeResolver;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.SecurityTypeManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.license.LicenseType;
import com.atlassian.license.applications.jira.JiraLicenseTypeStore;
import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.rentavan.jira.emh.service.IEmailEventTypeSink;
import com.opensymphony.user.EntityNotFoundException;
import com.opensymphony.user.Group;
import com.opensymphony.user.User;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jfree.util.Log;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * One instance serves a single email: the directive map, issue, related issue and the reporter and
 * sender it caches all belong to that email.
 */
public class EMHIssueUtils
{

    private final static Logger LOG = Logger.getLogger(EMHIssueUtils.class);
    

    /**
     * Renderer keys compared case-insensitively with the description field's renderer type in
     * fixupBodyforIssueRenderer; the wysiwyg and text keys trigger line-ending normalisation, the
     * wiki key only a log line.
     */
    private static final String WYSIWYG_RENDERER = "jira-wysiwyg-renderer";
    private static final String WIKI_RENDERER = "wiki-renderer";
    private static final String TEXT_RENDERER = "jira-text-renderer";

    /**
     * Entity field names read from the related issue's GenericValue; they are also the field names
     * of the worklog change items, so history entries name timespent or timeestimate.
     */
    private static final String TIMESPENT_FIELD_KEY = "timespent";
    private static final String ESTIMATE_FIELD_KEY = "timeestimate";
    
    /**
     * Built from the same configuration; used to create a missing reporter in
     * getApplicableReporter and to find a Jira user id by sender address in setupCustomFields.
     */
    private final EMHUserUtils fUserUtils;
    private final CustomFieldManager fCustomFieldManager;

    /**
     * The issue every setter writes to; several methods instead re-read persisted state through
     * fRelatedIssue's id, so the two can differ within one run.
     */
    private final MutableIssue fIssue;
    /**
     * Directive values keyed by names such as "reporter", "priority" or "wl.params", plus system
     * entries such as the raw Message; setupPriority also writes a default back into it, so later
     * readers see that value.
     */
    private final Map<String, Object> fMap;
    /**
     * Collects every DirectiveHint raised here and supplies the user lookup used for multi-user
     * custom field values.
     */
    private final AbstractFieldProcessor fHelper;
    private final EMHConfiguration fConfig;
    /**
     * Null while an issue is being created and the stored issue row on updates; most methods
     * branch on it to choose creation rules (defaults, project-level checks) or update rules
     * (issue-level EDIT checks, change events).
     */
    private final GenericValue fRelatedIssue;
    /**
     * Defaults for project, component, priority and issue type, copied once from the configuration
     * when the instance is built.
     */
    private final String fDefaultProject;
    private final String fDefaultComponent;
    private final String fDefaultPriority;
    private final String fGlobalDefaultIssueType;

    /**
     * Cached result of getApplicableReporter; while null, hasPermission and hasProjectPermission
     * answer false for every check, so most directives are refused.
     */
    private User fApplicableReporter = null;
    private final ProjectManager fProjectManager;
    private final ConstantsManager fConstantsManager;
    private String fDefaultReporterUserName = null;

    /**
     * Jira user whose id came under "emailSenderAsUser"; stays null when the lookup fails and is
     * read only by userHasPermission.
     */
    private User fIdentifiedEmailSender = null;
    /**
     * When true and a sender was identified, userHasPermission checks that sender instead of the
     * user passed to it.
     */
    private final boolean fIsUseEmailSenderForSecurirtyChecks;
    /**
     * Queue of events raised by the setup methods; nothing here fires them, it only adds
     * EMHEventWrapper entries, usually one per change.
     */
    private final IEmailEventTypeSink fRelatedIssueEvents;

    /**
     * Copies configuration and managers, then resolves the reporter, so any reporter failure is
     * already recorded as a hint when construction returns.
     */
    public EMHIssueUtils(final EMHConfiguration config, final AbstractFieldProcessor helper, final MutableIssue issueObject,
            final GenericValue relatedIssue, final Map<String, Object> extractedFieldMap,
            final IEmailEventTypeSink relatedEvents)
    {
        fUserUtils = new EMHUserUtils(config);
        fConfig = config;
        fHelper = helper;
        fIssue = issueObject;
        fRelatedIssue = relatedIssue;
        fMap = extractedFieldMap;
        fRelatedIssueEvents = relatedEvents;
        fDefaultReporterUserName = config.getDefaultReporterUserName();
        fDefaultProject = config.getDefaultProject();
        fDefaultComponent = config.getDefaultComponent();
        fDefaultPriority = config.getDefaultPriority();
        fGlobalDefaultIssueType = config.getDefaultIssueType();

        // Managers come from the component container at construction; only the custom field,
        // project and constants managers are kept, other methods fetch theirs per call.
        final ComponentManager cm = ComponentManager.getInstance();
        fCustomFieldManager = cm.getCustomFieldManager();
        fProjectManager = cm.getProjectManager();
        fConstantsManager = cm.getConstantsManager();

        // Must stay after the assignments of fMap, fRelatedIssue, fConfig, fHelper, fUserUtils and
        // fDefaultReporterUserName, because getApplicableReporter reads every one of them.
        fApplicableReporter = this.getApplicableReporter();
        try
        {
            // A sender id that matches no user only logs a warning; fIdentifiedEmailSender then
            // stays null and sender-based security substitution is not applied.
            fIdentifiedEmailSender = UserUtils.getUser((String) extractedFieldMap.get("emailSenderAsUser"));
        } catch (EntityNotFoundException enfe)
        {
            LOG.warn("The email sender could not be found by ID: " + (String) extractedFieldMap.get("emailSenderAsUser"));
        }
        
        fIsUseEmailSenderForSecurirtyChecks = fConfig.isUseEmailSenderForSecurityChecks();

    }

    /**
     * Returns null rather than an empty collection when there are no attachments or the entry has
     * an unexpected type, so callers must check for null; otherwise the change items come from
     * AttachmentUtils.
     */
    public Collection<ChangeItemBean> setupAttachments()
    {
        LOG.info("setupAttachments");
        Collection<ChangeItemBean> attachCIB = null;

        Object o = fMap.get("attachments");

        if (o != null)
        { // so we did find some attachments
            // The "attachments" entry must be a MailUtils.Attachment array; any other type is only
            // logged as an error and nothing is attached.
            if (o instanceof MailUtils.Attachment[])
            {
                MailUtils.Attachment[] atts = (MailUtils.Attachment[]) o;
                LOG.debug("have " + atts.length + " attachments stored against key: attachments");
                if (atts != null && atts.length > 0)
                {

                    // AttachmentUtils receives the issue, helper, cached reporter, configuration
                    // and map, and queues its own events through the sink passed to it.
                    AttachmentUtils au = new AttachmentUtils(fIssue, fHelper, fApplicableReporter, fConfig, fMap);

                    attachCIB = au.setupAttachments(fRelatedIssueEvents);
                }
            } else
            { // not part of expected logic
                LOG.error("Unexpected object type stored under attachment key: attachments = " + o.getClass());
            }
        } else
        {
            LOG.debug("No attachments stored against key: attachments");
        }

        return attachCIB;
    }

    /**
     * Splits a String on commas without trimming and returns a String array unchanged; any other
     * type, null included, gives null. Example: "alice, bob" yields "alice" and " bob", leading
     * space kept.
     */
    private String[] extractMultipleValuesFrom(final Object componentVal)
    {
        String[] values = null;
        if (componentVal instanceof String)
        {
            values = ((String) componentVal).split(",");
        } else if (componentVal instanceof String[])
        {
            values = (String[]) componentVal;
        }
        return values;
    }

    /**
     * Builds a new license store and returns true as soon as its collection of all license types
     * contains the enterprise full license constant, false otherwise; setupSecurityLevel calls it
     * before doing anything.
     */
    public static boolean isEnterprise()
    {
        final Collection<LicenseType> allLicenses = new JiraLicenseTypeStore().getAllLicenses();
        for (final Iterator<LicenseType> i = allLicenses.iterator(); i.hasNext();)
        {
            final LicenseType licenseType = (LicenseType) i.next();
            if (licenseType.equals(JiraLicenseTypeStore.JIRA_ENTERPRISE_FULL_LICENSE))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-aware, case-sensitive inequality used to skip no-op changes. Examples: null and null
     * give false; "Bug" and null give true; "Bug" and "bug" also give true because equals is
     * case-sensitive.
     */
    private boolean valuesAreDifferent(final String from, final String to)
    {
        boolean same = false;

        if (from == null && to == null)
        { // yes thats the same
            same = true;
        } else if ((from != null && to == null) || (from == null && to != null))
        { // one is null so theyre not the same
            same = false;
        } else
        { // neither are null, so do equals()
            same = from.equals(to);
        }

        return !same;
    }

    /**
     * Return a JiraServiceContext, for the reporter
     */
    private JiraServiceContext getJiraServiceContext()
    {
        // A fresh SimpleErrorCollection on every call, bound to the cached reporter, which may be
        // null when no reporter was resolved.
        final ErrorCollection errorCollection = new SimpleErrorCollection();
        return new JiraServiceContextImpl(fApplicableReporter, errorCollection);
    }

    /**
     * Process the worklog from the email.
     * 
     * @return the change items for the worklog
     */
    public List<ChangeItemBean> setupWorklog()
    {
        // Pipeline: check the feature and permission, read the "wl.*" parameters, apply visibility
        // defaults, parse durations, call one of three EMHWorklogUtils methods, then copy the
        // stored time values back into fIssue. Each failure adds a hint and returns the items
        // gathered so far, in practice the empty list.
        LOG.info("setupWorklog");
        List<ChangeItemBean> changedWorklog = new ArrayList<ChangeItemBean>();

        // Unchecked cast: the entry is assumed to be a Map of String to String. When it, the
        // WorklogService or the reporter is missing, the method does nothing and returns an empty
        // list without any hint.
        final Map<String, String> worklogParams = (Map<String, String>) fMap.get("wl.params");
        final WorklogService worklogService = (WorklogService) ComponentManager.getComponentInstanceOfType(WorklogService.class);
        if (worklogParams != null && worklogService != null && fApplicableReporter != null)
        {
            // Reads the issue by the related issue's id, so a worklog needs fRelatedIssue to be
            // set, meaning an existing issue being updated.
            IssueManager im = ManagerFactory.getIssueManager();
            Issue issue = im.getIssueObject(fRelatedIssue.getLong("id"));

            JiraServiceContext jsc = this.getJiraServiceContext();
            JiraAuthenticationContext jac = ComponentManager.getInstance().getJiraAuthenticationContext();
            // The authentication context user is switched to the reporter before the duration
            // utilities are built from it, and it stays set after this method returns.
            jac.setUser(fApplicableReporter);
            TimeTrackingConfiguration ttf = (TimeTrackingConfiguration) ComponentManager
                    .getComponentInstanceOfType(TimeTrackingConfiguration.class);

            // Wraps the service context, stored issue, service and configured duration utilities;
            // all three worklog calls below go through this object.
            final EMHWorklogUtils wlu = new EMHWorklogUtils(jsc, issue, worklogService, fConfig.getJiraDurationUtils(jac, ttf));

            // Filled by the parameter loop; null means "wl.timeSpent" was absent, which later
            // decides between logging time and only changing the estimate.
            String timeSpent = null;
            Date startDate = null;
            final String comment = (String) fMap.get("description");

            // permissions
            String groupLevel = null;
            // Visibility holds a role id string and/or a group name from the email or the
            // configured defaults; both null leaves the worklog visible to everyone who can see
            // the issue.
            String roleLevel = null;

            // estimate and keep estimate
            String newRemainingEstimate = null;
            // Tri-state: null when "wl.keepEstimate" is absent, otherwise the parsed text.
            Boolean keepRemainingEstimate = null;

            // the worklog
            Worklog worklog = null;

            // A disabled time-tracking feature rejects the email outright rather than skipping
            // only the worklog.
            if (!worklogService.isTimeTrackingEnabled())
            {
                // ignoring request, the time tracking feature is disabled
                final IssueProcessingException ex = new IssueProcessingException("setupWorklog");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint(
                        "Unable to set worklog, Time Tracking is not enabled in this Jira.", null, null, ex);
                hint.setCausedRejection(true);
                fHelper.addFailureHint(hint);
                return changedWorklog;
            }

            // Checked on the in-memory issue for the cached reporter; with no reporter
            // hasPermission returns false, so this also rejects a reporter-less email.
            if (!this.hasPermission(Permissions.WORK_ISSUE, fIssue, fApplicableReporter))
            {
                final IssueProcessingException ex = new IssueProcessingException("setupWorklog");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("Unable to set worklog, reporter ["
                        + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                        + "] does note have the WORK_ISSUE permission", null, null, ex);
                fHelper.addFailureHint(hint);
                hint.setCausedRejection(true);
                return changedWorklog;
            }

            // Set from the "wl" key; when true the configured default role and group are not
            // applied further down.
            boolean worklogViewableOverride = false;
            if (worklogParams != null)
            {
                // Keys are compared case-insensitively, so "WL.TimeSpent" is accepted; unknown
                // keys are ignored. Returns inside the role and keep-estimate branches stop
                // processing part-way, so which keys were already handled depends on the map's
                // iteration order.
                for (final Iterator<String> iterator = worklogParams.keySet().iterator(); iterator.hasNext();)
                {
                    final String aKey = iterator.next();
                    if (aKey.equalsIgnoreCase("wl.timeSpent"))
                    {
                        timeSpent = worklogParams.get(aKey);
                    } else if (aKey.equalsIgnoreCase("wl.startDate"))
                    {

                        // Start dates try the configured due-date format first and then the
                        // "jira.lf.date.dmy" application property, both with the JVM default
                        // locale.
                        final String defaultDateFormat = fConfig.getDefaultDueDateFormat();
                        final Locale defaultLocale = Locale.getDefault();

                        // check that we can parse the Date, and do it here as a sanity check
                        DateFormat formatter;
                        formatter = new SimpleDateFormat(defaultDateFormat, defaultLocale);

                        final String startDateStr = worklogParams.get(aKey);

                        try
                        {
                            startDate = formatter.parse(startDateStr);
                        } catch (ParseException e)
                        {
                            LOG.info("Worklog start date [" + startDateStr
                                    + "] was not a match for the defaultDueDateFormat [" + defaultDateFormat
                                    + "] checking system default under 'jira.lf.date.dmy'");

                            // If the second format fails as well, a rejection hint is added but
                            // the loop continues; startDate stays null and is replaced by the
                            // current time after the loop.
                            final String systemDefaultFormatValue = fConfig.getApplicationProperty("jira.lf.date.dmy");
                            formatter = new SimpleDateFormat(systemDefaultFormatValue, defaultLocale);

                            try
                            {
                                startDate = formatter.parse(startDateStr);
                                LOG.info("Parse success for date [" + startDateStr + "] with system date format ["
                                        + systemDefaultFormatValue + "]");
                            } catch (ParseException parseEx)
                            {
                                DirectiveHint hint = null;
                                parseEx.printStackTrace();
                                final IssueProcessingException ex = new IssueProcessingException("setupWorklog");
                                ex.fillInStackTrace();

                                hint = new DirectiveHint(
                                        "Unable to process worklog start date with either the default format ["
                                                + defaultDateFormat + "] or system format [" + systemDefaultFormatValue + "]",
                                        startDateStr, null, ex);
                                hint.setCausedRejection(true);
                                fHelper.addFailureHint(hint);
                            }

                        }
                    } else if (aKey.equalsIgnoreCase("wl"))
                    {
                        // Boolean.parseBoolean gives true only for "true" in any case; "yes" or
                        // "1" give false.
                        worklogViewableOverride = Boolean.parseBoolean(worklogParams.get(aKey));
                    } else if (aKey.equalsIgnoreCase("wl.viewable.group"))
                    {

                        // A group is accepted only when group-level comment visibility is enabled
                        // in the configuration; otherwise a rejection hint is added and the group
                        // stays unset, but the loop goes on.
                        if (fConfig.isCommentLevelVisibilityForGroupsEnabled())
                        {
                            groupLevel = worklogParams.get(aKey);
                        } else
                        {
                            final IssueProcessingException ex = new IssueProcessingException("setupWorklog");
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint(
                                    "Unable to process worklog viewable group as the application setting 'jira.comment.level.visibility.groups' is not 'true'",
                                    worklogParams.get(aKey), null, ex);
                            hint.setCausedRejection(true);
                            fHelper.addFailureHint(hint);
                        }
                    } else if (aKey.equalsIgnoreCase("wl.viewable.role"))
                    {
                        // as configured, check against role
                        final ProjectRoleManager prm = (ProjectRoleManager) ComponentManager
                                .getComponentInstanceOfType(ProjectRoleManager.class);

                        // A numeric value is taken as a role id without looking it up; any other
                        // text must name a project role, searched across every role defined in
                        // Jira rather than those of the issue's project.
                        final String str = worklogParams.get(aKey);
                        try
                        {
                            Integer.parseInt(str);
                            roleLevel = str;
                        } catch (NumberFormatException nfe)
                        {
                            // maybe its a role name ?
                            final Collection<ProjectRole> projectRoles = prm.getProjectRoles(); // all roles, not only those
                                                                                                // of the issue's project
                            ProjectRole matchingRole = null;
                            for (final Iterator<ProjectRole> iterator2 = projectRoles.iterator(); iterator2.hasNext();)
                            {
                                final ProjectRole projectRole = (ProjectRole) iterator2.next();
                                if (projectRole.getName().equalsIgnoreCase(str))
                                {
                                    matchingRole = projectRole;
                                    break;
                                }
                            }
                            // An unknown role name rejects and returns at once, so no worklog is
                            // created.
                            if (matchingRole == null)
                            {
                                final IssueProcessingException ex = new IssueProcessingException("setupWorklog");
                                ex.fillInStackTrace();
                                final DirectiveHint hint = new DirectiveHint(
                                        "Unable to process worklog security.role value, the role was not a valid ID and could not be found as a role name.",
                                        str, null, ex);
                                hint.setCausedRejection(true);
                                fHelper.addFailureHint(hint);
                                return changedWorklog;
                            }
                        }

                        // Whatever form the value took, the reporter must hold the role in the
                        // issue's project, matched by name ignoring case or by exact id text.
                        // Example: "Developers" resolves to that role's id, say "10", and
                        // roleLevel becomes "10"; a given "10" is kept only if the reporter holds
                        // role 10.
                        Collection<ProjectRole> userRoles = null;
                        final Project project = issue.getProjectObject();
                        final String projectName = project.getName();
                        userRoles = prm.getProjectRoles(fApplicableReporter, project);

                        // the role that came from the email, does the reporter have that role ?
                        ProjectRole foundRole = null;
                        for (final Iterator<ProjectRole> iterator2 = userRoles.iterator(); iterator2.hasNext();)
                        {
                            final ProjectRole projectRole = (ProjectRole) iterator2.next();
                            if (projectRole.getName().equalsIgnoreCase(str) || projectRole.getId().toString().equals(str))
                            {
                                foundRole = projectRole;
                                break;
                            }
                        }
                        // The reporter not being in the role rejects and returns, even when the
                        // role itself exists.
                        if (foundRole == null)
                        {
                            final IssueProcessingException ex = new IssueProcessingException("setupWorklog");
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint(
                                    "Unable to process worklog security.role value, the role was a valid ID or name, but the applicable reporter ["
                                            + ((fApplicableReporter != null) ? fApplicableReporter.getName()
                                                    : "no user found") + "] was not int that role for the project [" + projectName
                                            + "] ", str, null, ex);
                            hint.setCausedRejection(true);
                            fHelper.addFailureHint(hint);
                            return changedWorklog;
                        }
                        // role represented by the value that came from the email was viable for the reporter
                        roleLevel = foundRole.getId().toString();

                    } else if (aKey.equalsIgnoreCase("wl.newEstimate"))
                    {
                        // Kept as text for the worklog service; it is converted to a number after
                        // the loop only to fill the estimate change item.
                        newRemainingEstimate = worklogParams.get(aKey);
                    } else if (aKey.equalsIgnoreCase("wl.keepEstimate"))
                    {
                        try
                        {
                            // new Boolean(String) gives true only for "true" ignoring case; every
                            // other value, "yes" included, gives false, which then selects the
                            // auto-adjust or new-estimate branch.
                            keepRemainingEstimate = new Boolean(worklogParams.get(aKey));
                        } catch (NumberFormatException nfe)
                        {
                            nfe.printStackTrace();
                            final IssueProcessingException ex = new IssueProcessingException("setupWorklog", nfe);
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint(
                                    "Unable to process worklog security.role value as an Boolean true/false",
                                    worklogParams.get(aKey), null, ex);
                            hint.setCausedRejection(true);
                            fHelper.addFailureHint(hint);
                            return changedWorklog;
                        }
                    }
                }
                // check the overriding defaults if need be. If there's a role / group fallback then it will need to be
                // used, if not given from the wl params or otherwise
                if (worklogViewableOverride)
                {
                    LOG.info("Worklog visibility override, worklog will be publicly visible");
                } else
                {
                    // The else-if means a default group is considered only when the default role
                    // is not applied: with no role from the email and a default role configured,
                    // only the role is set; with a role from the email and no group, the default
                    // group can be added alongside it.
                    final String defaultRole = fConfig.getDefaultWorklogSecurityRole();
                    final String defaultGroup = fConfig.getDefaultWorklogSecurityGroup();
                    if (roleLevel == null && defaultRole != null)
                    {
                        LOG.info("no role set, using default: " + defaultRole);
                        roleLevel = defaultRole;
                    } else if (groupLevel == null && defaultGroup != null)
                    {
                        LOG.info("no group set, using default: " + defaultGroup);
                        groupLevel = defaultGroup;
                    }
                }

                // An absent or unparseable start date becomes the current time.
                if (startDate == null)
                {
                    startDate = new Date();
                }

                // create the worklog entry
                LOG.info("creating worklog entry");

                // Read from the stored row, so it reflects persisted values rather than edits made
                // to fIssue earlier in this run; a null estimate counts as 0 in the change item.
                final Long currentRemainingEstimate = fRelatedIssue.getLong(ESTIMATE_FIELD_KEY);

                final long currentRemainingEstimateAsLong = (currentRemainingEstimate != null) ? currentRemainingEstimate : 0;
                String currentRemainingEstimateStr = null;
                if (currentRemainingEstimate != null)
                {
                    currentRemainingEstimateStr = DateUtils.getDurationString(currentRemainingEstimate).replaceAll(" ", "");
                }

                // Parsed only for the estimate change item; an invalid duration rejects the
                // worklog before anything is written.
                long newRemainingEstimateAsLong = 0l;
                if (newRemainingEstimate != null)
                {
                    // convert this remaining estimate to a long as well
                    try
                    {
                        newRemainingEstimateAsLong = DateUtils.getDuration(newRemainingEstimate);
                    } catch (InvalidDurationException ide)
                    {
                        final IssueProcessingException ex = new IssueProcessingException("setupWorklog", ide);
                        ex.fillInStackTrace();
                        final DirectiveHint hint = new DirectiveHint(
                                "Unable to process worklog as the duration [newEstimate] value was invalid", timeSpent, null, ex);
                        hint.setCausedRejection(true);
                        fHelper.addFailureHint(hint);
                        return changedWorklog;
                    }
                }

                if (timeSpent != null)
                {
                    // adding to the time spent
                    long timeSpentAsLong;
                    try
                    {
                        // timeSpent must parse as a duration; a failure rejects before any worklog
                        // is written.
                        timeSpentAsLong = DateUtils.getDuration(timeSpent);
                    } catch (InvalidDurationException ide)
                    {
                        final IssueProcessingException ex = new IssueProcessingException("setupWorklog", ide);
                        ex.fillInStackTrace();
                        final DirectiveHint hint = new DirectiveHint(
                                "Unable to process worklog as the duration [timeSpent] value was invalid", timeSpent, null, ex);
                        hint.setCausedRejection(true);
                        fHelper.addFailureHint(hint);
                        return changedWorklog;
                    }

                    // get the current timeSpent
                    final Long currentTimeSpent = fRelatedIssue.getLong(TIMESPENT_FIELD_KEY);

                    // add them together

                    final long currentTimeSpentAsLong = (currentTimeSpent != null) ? currentTimeSpent : 0;
                    // The change items below record totals, not the increment: with 100 stored and
                    // a parsed timeSpent of 50, the item reads from 100 to 150 for both the value
                    // and its string form.
                    final String currentTimeSpentStr = DateUtils.getDurationString(currentTimeSpentAsLong).replaceAll(" ", "");

                    final String updatedTimeSpentStr = DateUtils.getDurationString(currentTimeSpentAsLong + timeSpentAsLong)
                            .replaceAll(" ", "");

                    // establish if this needs to adjust the estimate or not
                    if (keepRemainingEstimate != null && keepRemainingEstimate != null && keepRemainingEstimate)
                    {
                        // then just update the timspent and leave the estimate alone
                        try
                        {
                            // Reached only when keepEstimate parsed to true; the worklog is added
                            // and the remaining estimate left untouched.
                            LOG.debug("Updating timespent, leaving estimate as is");
                            worklog = wlu.addWorklogAndRetainRemainingEstimate(timeSpent, startDate, comment, groupLevel, roleLevel);
                            changedWorklog.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, TIMESPENT_FIELD_KEY, ""
                                    + currentTimeSpentAsLong, "" + currentTimeSpentAsLong, ""
                                    + (currentTimeSpentAsLong + timeSpentAsLong), "" + (currentTimeSpentAsLong + timeSpentAsLong)));

                            // Each successful worklog queues an ISSUE_WORKLOGGED event carrying
                            // the created Worklog under "worklog".
                            final EMHEventWrapper ev = new EMHEventWrapper(EventType.ISSUE_WORKLOGGED_ID);
                            ev.addToMap("worklog", worklog);
                            fRelatedIssueEvents.addEvent(ev);
                        } catch (IssueProcessingException e)
                        {
                            final IssueProcessingException ex = new IssueProcessingException("setupWorklog", e);
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint(
                                    "Unable to process worklog addWorklogAndAutoAdjustRemainingEstimate() something went wrong", null,
                                    null, ex);
                            hint.setCausedRejection(true);
                            fHelper.addFailureHint(hint);
                            return changedWorklog;
                        }
                    } else if (newRemainingEstimate == null)
                    {
                        // then just update the timspent and set the remaining estimate as an automated adjustment (the
                        // JIRA default)
                        try
                        {
                            // Taken when no new estimate was given and keepEstimate is absent or
                            // false; the service adjusts the remaining estimate itself.
                            LOG.debug("Updating timespent and auto-updating remaining estimate");
                            worklog = wlu.addWorklogAndAutoAdjustRemainingEstimate(timeSpent, startDate, comment, groupLevel,
                                    roleLevel);
                            changedWorklog.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, TIMESPENT_FIELD_KEY, ""
                                    + currentTimeSpentAsLong, "" + currentTimeSpentAsLong, ""
                                    + (currentTimeSpentAsLong + timeSpentAsLong), "" + (currentTimeSpentAsLong + timeSpentAsLong)));

                            final EMHEventWrapper ev = new EMHEventWrapper(EventType.ISSUE_WORKLOGGED_ID);
                            ev.addToMap("worklog", worklog);
                            fRelatedIssueEvents.addEvent(ev);

                        } catch (IssueProcessingException e)
                        {
                            final IssueProcessingException ex = new IssueProcessingException("setupWorklog", e);
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint(
                                    "Unable to process worklog addWorklogAndAutoAdjustRemainingEstimate() something went wrong", null,
                                    null, ex);
                            hint.setCausedRejection(true);
                            fHelper.addFailureHint(hint);
                            return changedWorklog;
                        }
                    } else
                    {
                        // then just update the timespent and set the remaining estimate to the value that came from the
                        // email
                        try
                        {
                            // Taken when a new estimate was given and keepEstimate is not true;
                            // the estimate from the email replaces the remaining estimate after
                            // the time is logged.
                            LOG.debug("Updating timespent and applying given remaining estimate");
                            worklog = wlu.addWorklogWithNewRemainingEstimate(timeSpent, startDate, comment, groupLevel, roleLevel,
                                    newRemainingEstimate);
                            changedWorklog.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, TIMESPENT_FIELD_KEY, ""
                                    + currentTimeSpentAsLong, "" + currentTimeSpentAsLong, ""
                                    + (currentTimeSpentAsLong + timeSpentAsLong), "" + (currentTimeSpentAsLong + timeSpentAsLong)));

                            final EMHEventWrapper ev = new EMHEventWrapper(EventType.ISSUE_WORKLOGGED_ID);
                            ev.addToMap("worklog", worklog);
                            fRelatedIssueEvents.addEvent(ev);
                        } catch (IssueProcessingException e)
                        {
                            final IssueProcessingException ex = new IssueProcessingException("setupWorklog", e);
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint(
                                    "Unable to process worklog addWorklogAndAutoAdjustRemainingEstimate() something went wrong", null,
                                    null, ex);
                            hint.setCausedRejection(true);
                            fHelper.addFailureHint(hint);
                            return changedWorklog;
                        }
                    }
                } else
                { // no timespent, so only a new remaining estimate can be applied

                    // Neither timeSpent nor a new estimate leaves nothing to record, so the email
                    // is rejected.
                    if (newRemainingEstimate == null)
                    {
                        // nothing to update with then, this combo is not allowed.
                        final IssueProcessingException ex = new IssueProcessingException("setupWorklog");
                        ex.fillInStackTrace();
                        final DirectiveHint hint = new DirectiveHint(
                                "Unable to process worklog as the timeSpent field was not given and no remaining estimate was given",
                                timeSpent, null, ex);
                        hint.setCausedRejection(true);
                        fHelper.addFailureHint(hint);
                        return changedWorklog;
                    } else
                    {
                        // log a small chunk of time spent and set the estimate to the new given remaining estimate
                        try
                        {
                            LOG.debug("Updating remaining estimate only");

                            // The new estimate is applied through
                            // addWorklogWithNewRemainingEstimate, which also logs time, so a fixed
                            // "1m" entry is recorded with it; the change item then describes the
                            // estimate field instead of timespent.
                            final String timeSpentStr = "1m";
                            worklog = wlu.addWorklogWithNewRemainingEstimate(timeSpentStr, startDate, comment, groupLevel,
                                    roleLevel, newRemainingEstimate);

                            changedWorklog.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, ESTIMATE_FIELD_KEY, ""
                                    + currentRemainingEstimateAsLong, "" + currentRemainingEstimateAsLong, ""
                                    + newRemainingEstimateAsLong, "" + newRemainingEstimateAsLong));

                            // This branch queues ISSUE_UPDATED rather than ISSUE_WORKLOGGED,
                            // although the created worklog is still attached to the event.
                            final EMHEventWrapper ev = new EMHEventWrapper(EventType.ISSUE_UPDATED_ID);
                            ev.addToMap("worklog", worklog);
                            fRelatedIssueEvents.addEvent(ev);

                        } catch (IssueProcessingException e)
                        {
                            final IssueProcessingException ex = new IssueProcessingException("setupWorklog", e);
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint(
                                    "Unable to process worklog addWorklogAndAutoAdjustRemainingEstimate() something went wrong", null,
                                    null, ex);
                            hint.setCausedRejection(true);
                            fHelper.addFailureHint(hint);
                            return changedWorklog;
                        }
                    }
                }
            }

            // reload the issue to pick up the updated time values
            Long id = fRelatedIssue.getLong("id");
            // Runs after every path that did not return early, including ones that only raised
            // non-returning hints: the issue is re-read by id and its timespent and estimate
            // copied into fIssue so the in-memory issue matches what the worklog service stored;
            // null stored values leave fIssue's fields as they were.
            GenericValue updatedGV = null;
            final MutableIssue anIssue = ManagerFactory.getIssueManager().getIssueObject(id);
            updatedGV = anIssue.getGenericValue();

            if (updatedGV.getLong(TIMESPENT_FIELD_KEY) != null)
            {
                fIssue.setTimeSpent(updatedGV.getLong(TIMESPENT_FIELD_KEY));
            }
            if (updatedGV.getLong(ESTIMATE_FIELD_KEY) != null)
            {
                fIssue.setEstimate(updatedGV.getLong(ESTIMATE_FIELD_KEY));
            }
        }
        return changedWorklog;
    }

    /**
     * Processes the provided workflow transition, given either as an id or as a name.
     */
    public List<ChangeItemBean> setupWorkflow()
    {
        // Acts only on updates that carry a "workflow" value; otherwise the empty list is
        // returned.
        LOG.info("setupWorkflow");
        List<ChangeItemBean> changedWorkflow = new ArrayList<ChangeItemBean>();
        // first i need to get the workflow ID
        final String workflowArg = (String) fMap.get("workflow");
        if (fRelatedIssue != null && workflowArg != null)
        {

            // A numeric value selects the transition by id and any other text selects it by name;
            // the transition call sits in the finally block so it runs after either constructor.
            Integer workflowArgAsInt = null;
            EMHWorkflowUtils wflu = null;
            try
            {
                // from the passed argument, I need to establish if its an int or a string
                workflowArgAsInt = new Integer(workflowArg);
                wflu = new EMHWorkflowUtils(workflowArgAsInt);
            } catch (NumberFormatException nfe)
            {
                wflu = new EMHWorkflowUtils(workflowArg);
            } finally
            {
                try
                {
                    // then do the workflow transition
                    wflu.transition(fIssue, fMap, fApplicableReporter, fHelper, fConfig, changedWorkflow, fRelatedIssueEvents);
                } catch (final Exception e)
                {
                    // Any exception from the transition becomes a rejection hint carrying the
                    // exception and the raw "workflow" value; items already appended to
                    // changedWorkflow before the failure are still returned.
                    LOG.error("Unandled exception during transition. " + e.getLocalizedMessage());
                    e.fillInStackTrace();
                    final DirectiveHint hint = new DirectiveHint("Workflow Transition failed (bug) ", (String) fMap.get("workflow"),
                            null, e);
                    hint.setCausedRejection(true);
                    fHelper.addFailureHint(hint);
                }

            }
        }
        return changedWorkflow;
    }

    /**
     * Handles only multi-user and cascading-select custom fields, which setupCustomFields skips.
     * Fields are matched to map keys by name ignoring case, and on creation a configured default
     * may stand in. A matched multi-user field, or a cascading field whose parent option resolves,
     * ends the method, so at most one such field is applied per call.
     */
    public List<ChangeItemBean> setupComplexCustomFields()
    {
        LOG.debug("Setting up Complex Custom Fields");
        List<ChangeItemBean> changedCustomFields = new ArrayList<ChangeItemBean>();

        // get a list of customFields for the project
        final ComponentManager cm = ComponentManager.getInstance();
        final CustomFieldManager mgr = cm.getCustomFieldManager();
        // The fields that apply to fIssue's project and type, as reported by the custom field
        // manager.
        final List issueCustomFields = mgr.getCustomFieldObjects(fIssue);
        final ProjectManager projectManager = cm.getProjectManager();
        final ConstantsManager constantsManager = cm.getConstantsManager();

        Option parentOption = null;
        Option childOption = null;
        // each field
        Long aParentId = null;
        Long aChildId = null;

        for (final Iterator iter = issueCustomFields.iterator(); iter.hasNext();)
        {
            final CustomField aCustomField = (CustomField) iter.next();
            final CustomFieldType aCustomFieldType = aCustomField.getCustomFieldType();

            // lets be fuzzy about it.. IF we can find the matching directive in the email, use it.
            // BUT if not, we still need to do some checks, especially of the CB field has a configured default.
            final Set<String> keys = fMap.keySet();
            // The first map key equal to the field name ignoring case wins; that key's own
            // spelling is then used to read the value.
            String emailProvidedKey = null;
            for (final Iterator<String> iterator = keys.iterator(); iterator.hasNext();)
            {
                final String aKey = iterator.next();
                if (aCustomField.getName().equalsIgnoreCase(aKey))
                { // got a match
                    emailProvidedKey = aKey;
                    break;
                }
            }

            Object cfValueToApply = null;
            if (emailProvidedKey != null)
            { // then the email HAS a directive that would relate to the custom field name
                cfValueToApply = fMap.get(emailProvidedKey);
            } else if (fRelatedIssue == null)
            { // we got nothing so if this is a CREATE and we have a configured default, set that in place

                LOG.info("Checking for configured default custom field value from key: defaultCF." + aCustomField.getName());
                // Defaults are looked up only on creation; updates never fill a field the email
                // did not name.
                cfValueToApply = fConfig.getDefaultCustomFieldValue(aCustomField.getName());
                if (cfValueToApply != null)
                {
                    LOG.debug("Using configured default value for Custom Field [" + aCustomField.getName() + "] = "
                            + cfValueToApply);
                }
            }

            if (emailProvidedKey != null || cfValueToApply != null)
            { // we found the matching directive

                // check permission
                if (fRelatedIssue != null && !this.hasPermission(Permissions.EDIT_ISSUE, fIssue, fApplicableReporter))
                { // can't edit
                    // On updates the reporter needs EDIT_ISSUE; a denial adds a non-rejecting hint
                    // whose hint id is the permission and skips every remaining complex field.
                    final IssueProcessingException ex = new IssueProcessingException("setupComplexCustomFields");
                    ex.fillInStackTrace();
                    final DirectiveHint hint = new DirectiveHint("Unable to process custom field ["
                            + aCustomField.getName()
                            + "] value(s), user ["
                            + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                            + "] does not have the EDIT permission on issue: " + fIssue.getKey(), null, null, ex);
                    hint.setHintID(Permissions.EDIT_ISSUE);
                    fHelper.addFailureHint(hint);
                    return changedCustomFields;
                }

                LOG.debug("Setting up complex custom field [" + aCustomField.toString() + "/"
                        + aCustomFieldType.getClass().getName() + "], emailProvidedValue: " + cfValueToApply);

                // A List value is taken to hold User objects already resolved; a String value is a
                // comma-separated list of user references.
                if (aCustomFieldType instanceof MultiUserCFType)
                {
                    if (cfValueToApply instanceof List)
                    {
                        updateMultiUserCF(aCustomField, (List<User>) cfValueToApply, changedCustomFields);
                        return changedCustomFields;
                    } else if (cfValueToApply instanceof String)
                    {
                        // user provided value comes as a CSV at this time...
                        final String[] splitValues = this.extractMultipleValuesFrom(cfValueToApply);
                        final List<User> cfUserList = new ArrayList<User>();
                        for (int i = 0; i < splitValues.length; i++)
                        { // if one cant be found, then that user wont be included
                            // Each reference is resolved by the helper's user utilities;
                            // unresolved ones get a non-rejecting hint and are left out, so the
                            // field may be set to a partial or even empty list.
                            final User u = fHelper.getUserUtils().getUserByValue(splitValues[i]);
                            if (u != null)
                            { // we found a user
                                cfUserList.add(u);
                            } else
                            { // the user string couldnt be resolved to a user
                                final IssueProcessingException ex = new IssueProcessingException("setupComplexCustomFields",
                                        null);
                                ex.fillInStackTrace();
                                final DirectiveHint hint = new DirectiveHint(
                                        " Unable to process MultiUserCFType value from input [" + cfValueToApply + "]",
                                        splitValues[i], EasyList.build(splitValues), ex);
                                fHelper.addFailureHint(hint);
                            }
                        }

                        // The list built here replaces the field value as a whole, and another
                        // ISSUE_UPDATED event is queued in addition to the one updateMultiUserCF
                        // adds.
                        updateMultiUserCF(aCustomField, cfUserList, changedCustomFields);
                        fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
                        return changedCustomFields;
                    } else
                    {
                        // Any value type other than List or String is only logged, and the method
                        // returns without changing the field.
                        LOG.error("Expected List, instead got: " + cfValueToApply.getClass());
                        return changedCustomFields;
                    }
                } else if (aCustomFieldType instanceof CascadingSelectCFType)
                {
                    // The value splits into a parent and an optional child, for example
                    // "Hardware,Disk", or into option ids such as "10,11".
                    final CascadingSelectCFType cscft = (CascadingSelectCFType) aCustomFieldType;
                    final String[] values = this.extractMultipleValuesFrom(cfValueToApply);

                    // Options are read through a project context built from fIssue's project and
                    // the field config relevant to fIssue, so only options available in that
                    // context can match.
                    final JiraContextNode jcn = new ProjectContext(fIssue.getProject(), new JiraContextTreeManager(projectManager,
                            constantsManager));

                    final FieldConfig fldConf = aCustomField.getRelevantConfig(fIssue);
                    // --------------- CC Options ---------------
                    final Options options = cscft.getOptions(fldConf, jcn);

                    // yep, only 2 values cascade fromn parent and child
                    if (values.length <= 2)
                    {
                        // Each top-level option is tried as the parent, by value ignoring case or
                        // by numeric id; non-numeric text just skips the id comparison. The method
                        // returns once a parent matches, so later options are not examined.
                        for (final Iterator iterator = options.iterator(); iterator.hasNext();)
                        { // gets parents
                            if (values.length < 1)
                            { // there wasn't even a parent given, this one is not worth processing.
                                break;
                            }
                            final Option aParentOption = (Option) iterator.next();
                            aParentId = aParentOption.getOptionId();
                            LOG.info("checking CascadingSelectCFType option (id=" + aParentId + "), value: "
                                    + aParentOption.getValue());

                            // does the value (String / Long) from the user match this entry?
                            if (aParentOption.getValue().equalsIgnoreCase(values[0]))
                            { // parent matched by name
                                parentOption = aParentOption;
                            } else
                            { // try a long match
                                try
                                {
                                    final Long l = new Long(values[0]);
                                    if (aParentId.equals(l))
                                    { // parent matched by ID
                                        parentOption = aParentOption;
                                    }
                                } catch (NumberFormatException nfe)
                                {
                                    // no action
                                }
                            }

                            if (parentOption != null)
                            { // found the parent
                                // The child is searched only among the matched parent's children,
                                // again by value or id; no child match leaves childOption null,
                                // which clears the child level.
                                if (values.length == 2)
                                { // a child option was given, try and match against that too
                                    final List childOpts = aParentOption.getChildOptions();
                                    for (final Iterator childIt = childOpts.iterator(); childIt.hasNext();)
                                    {
                                        final Option aChildOption = (Option) childIt.next();
                                        aChildId = aChildOption.getOptionId();
                                        LOG.info("checking child option (id=" + aChildId + "), value:" + aChildOption.getValue());

                                        // does the value (String / Long) from the user match this entry?
                                        if (aChildOption.getValue().equalsIgnoreCase(values[1]))
                                        { // found
                                            childOption = aChildOption;
                                            break;
                                        } else
                                        {
                                            try
                                            {
                                                final Long l = new Long(values[1]);
                                                if (aChildId.equals(l))
                                                { // child matched by ID
                                                    childOption = aChildOption;
                                                    break;
                                                }
                                            } catch (NumberFormatException nfe)
                                            {
                                                // no action
                                            }
                                        }
                                    }
                                }

                                if (parentOption != null)
                                { // final check and process
                                    LOG.debug("Settig user provided value for CascadingSelectCF '" + aCustomField.getName()
                                            + ", parent (" + aParentId + ")=" + parentOption.getValue() + " child ("
                                            + ((aChildId != null) ? aChildId : "null") + ")="
                                            + ((childOption != null) ? childOption.getValue() : "null"));

                                }

                                // setup pre update ChangeItem
                                final Object previousVal = fIssue.getCustomFieldValue(aCustomField);
                                // do the change
                                this.updateCascadingSelectCF(aCustomField, parentOption, childOption);
                                // setup post changeItem
                                changedCustomFields.add(new ChangeItemBean(ChangeItemBean.CUSTOM_FIELD, aCustomField.getName(),
                                        ToStringBuilder.reflectionToString(previousVal), parentOption + ", " + childOption));
                                // The previous value was captured before the update; the change
                                // item's new value is the two options' string forms joined with ",
                                // ".
                                fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
                                return changedCustomFields;

                            }

                        }

                    } else
                    {
                        // Three or more values add a non-rejecting hint listing them and leave
                        // this field unchanged; the loop moves on to the next field.
                        final IssueProcessingException ex = new IssueProcessingException("setupComplexCustomFields");
                        ex.fillInStackTrace();
                        final DirectiveHint hint = new DirectiveHint("Unable to process custom field value, too many values supplied",
                                convertStringsToCSV(values), null, ex);
                        fHelper.addFailureHint(hint);
                    }
                }
            }
        }

        return changedCustomFields;
    }

    /**
     * do the MultiUserCF update, write a ChangeItemBean to the list for the activity stream
     * 
     * @param multiUserCF
     * @param valueFromEmail
     * @param cibs
     */
    @SuppressWarnings(
    { "rawtypes", "unchecked" })
    private void updateMultiUserCF(final CustomField multiUserCF, final List<User> valueFromEmail, final List<ChangeItemBean> cibs)
    {
        // The type guard routes a wrong-typed or missing field to the hint in the else branch
        // instead of writing it.
        if (multiUserCF != null && multiUserCF.getCustomFieldType() instanceof MultiUserCFType)
        {
            FieldLayoutItem fieldLayoutItem = null;
            try
            {
                // updateValue needs this field's layout item for fIssue; a storage failure adds a
                // hint and nothing is written.
                fieldLayoutItem = ComponentManager.getInstance().getFieldLayoutManager().getFieldLayout(fIssue)
                        .getFieldLayoutItem(multiUserCF);
            } catch (FieldLayoutStorageException e)
            {
                final IssueProcessingException ex = new IssueProcessingException("updateCascadingSelectCF", e);
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("Couldnt get the FieldLayout related to issue [" + fIssue.getKey()
                        + "] and CF [" + multiUserCF.getName() + "]", null, null, ex);
                fHelper.addFailureHint(hint);
                return;
            }

            String oldValStr = null;
            String newValStr = null;
            List<User> oldValAsList = null;

            final CustomFieldType cfType = multiUserCF.getCustomFieldType();

            // get the previous value
            if (fRelatedIssue != null)
            {
                // The old value comes from an Issue built from the stored row, not from fIssue, so
                // in-memory edits made earlier in this run are not part of the from-value; on
                // creation it stays null.
                final Issue rawIssue = ComponentManager.getInstance().getIssueFactory().getIssue(fRelatedIssue);
                oldValAsList = (List<User>) rawIssue.getCustomFieldValue(multiUserCF);
                oldValStr = getStringifiedVal(oldValAsList, cfType);
            }

            // getStringifiedVal sorts its list argument in place, so valueFromEmail reaches
            // updateValue ordered by user name.
            newValStr = getStringifiedVal(valueFromEmail, cfType);

            final ModifiedValue modifiedValue = new ModifiedValue(oldValAsList, valueFromEmail);
            // updateValue gets the old and new lists as a ModifiedValue and a throwaway change
            // holder; the history entry comes from the ChangeItemBean added next, which uses the
            // same strings for both raw and display values.
            multiUserCF.updateValue(fieldLayoutItem, fIssue, modifiedValue, new DefaultIssueChangeHolder());
            final ChangeItemBean cib = new ChangeItemBean(ChangeItemBean.CUSTOM_FIELD, multiUserCF.getName(), oldValStr,
                    oldValStr, newValStr, newValStr);
            cibs.add(cib);
            fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));

        } else
        {
            final IssueProcessingException ex = new IssueProcessingException("updateMultiUserCF");
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint("Expected customfield [" + multiUserCF.getName()
                    + "] doesn't exist or doesn't have the expected type of MultiUserCF.", multiUserCF.getClass()
                    .getCanonicalName(), null, ex);
            fHelper.addFailureHint(hint);
        }

    }

    /**
     * Returns null for a null list and an empty string for an empty one; otherwise the users
     * sorted by name, each rendered by the field type and joined with commas. Example: bob and
     * alice give "alice,bob" when the type renders users by name.
     */
    private String getStringifiedVal(final List<User> oldValAsList, final CustomFieldType cfType)
    {
        String ret = null;
        if (oldValAsList != null)
        {
            // Sorting makes the text independent of stored order, so the same users always produce
            // the same string.
            Collections.sort(oldValAsList, new Comparator<User>()
            { // then we have to sort the list
                @Override
                public int compare(final User o1, final User o2)
                {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            final StringBuilder sb = new StringBuilder();
            for (final Iterator<User> iterator = oldValAsList.iterator(); iterator.hasNext();)
            {
                final User user = iterator.next();
                sb.append(cfType.getStringFromSingularObject(user));
                if (iterator.hasNext())
                {
                    sb.append(",");
                }
            }
            ret = sb.toString();
        }

        return ret;
    }

    @SuppressWarnings("deprecation")
    private void updateCascadingSelectCF(final CustomField categoryCF, final Option parentOption, final Option childOption)
    {
        // cIssue is the same object as fIssue, so the update lands on the in-memory issue.
        final MutableIssue cIssue = fIssue;
        if (categoryCF != null && categoryCF.getCustomFieldType() instanceof CascadingSelectCFType)
        {
            FieldLayoutItem fieldLayoutItem = null;
            try
            {
                fieldLayoutItem = ComponentManager.getInstance().getFieldLayoutManager().getFieldLayout(cIssue)
                        .getFieldLayoutItem(categoryCF);
            } catch (FieldLayoutStorageException e)
            {
                final IssueProcessingException ex = new IssueProcessingException("updateCascadingSelectCF", e);
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("Couldnt get the FieldLayout related to issue [" + cIssue.getKey()
                        + "] and category [" + categoryCF.getName() + "]", null, null, ex);
                fHelper.addFailureHint(hint);
                return;
            }
            // The current value is read from fIssue before the replacement is built.
            final Object cValue = categoryCF.getValue(cIssue);

            // Values are keyed by level: the null key holds the parent option list and the key "1"
            // the child list, and a null list clears that level. Example: parent Hardware with no
            // child gives {null: [Hardware], "1": null}.
            final CustomFieldParams newValues = new CustomFieldParamsImpl();
            if (parentOption == null)
            { // remove the value
                newValues.put(null, null);
            } else
            {
                final List<Object> parentList = new ArrayList<Object>();
                parentList.add(parentOption);
                LOG.info("added Parent option: " + parentOption.getValue());
                newValues.put(null, parentList);
            }
            if (childOption == null)
            { // remove the value
                newValues.put("1", null);
            } else
            {
                final List<Object> childList = new ArrayList<Object>();
                childList.add(childOption);
                LOG.info("added Child option: " + childOption.getValue());
                newValues.put("1", childList);
            }

            // Writes the new parent/child pair and queues ISSUE_UPDATED; setupComplexCustomFields
            // queues another one after calling this.
            final ModifiedValue modifiedValue = new ModifiedValue(cValue, newValues);
            categoryCF.updateValue(fieldLayoutItem, cIssue, modifiedValue, new DefaultIssueChangeHolder());
            fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));

        } else
        {
            final IssueProcessingException ex = new IssueProcessingException("updateCascadingSelectCF");
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint("Expected customfield [" + categoryCF.getName()
                    + "] doesn't exist or doesn't have the expected type of CascadingSelectCFType.", categoryCF.getClass()
                    .getCanonicalName(), null, ex);
            fHelper.addFailureHint(hint);
        }

    }

    /**
     * Adds or removes the reporter's vote only when the request changes the current state; every
     * refused request adds a non-rejecting hint and produces no change item.
     */
    public Collection<ChangeItemBean> setupVote()
    {
        final Collection<ChangeItemBean> voteCIB = new ArrayList<ChangeItemBean>();
        final String voteStr = (String) fMap.get("vote");
        if (voteStr != null)
        {
            // Checks run in order: voting enabled, then BROWSE for the reporter, which fails when
            // no reporter was resolved.
            if (!fConfig.isIssueVotingEnabled())
            {
                // ignoring request, voting feature is disabled
                final IssueProcessingException ex = new IssueProcessingException("setupVote");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("Issue voting is not enabled from the Jira Admin console", null, null,
                        ex);
                fHelper.addFailureHint(hint);
                return voteCIB;
            }

            if (!this.hasPermission(Permissions.BROWSE, fIssue, fApplicableReporter))
            {
                final IssueProcessingException ex = new IssueProcessingException("setupVote");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("Unable to vote on issue, reporter ["
                        + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                        + "] doesn't have the BROWSE permission", null, null, ex);
                fHelper.addFailureHint(hint);
                return voteCIB;
            }

            LOG.debug("Setting up Vote");
            final ComponentManager cm = ComponentManager.getInstance();

            final User emailUserObj = this.getApplicableReporter();
            if (emailUserObj != null)
            {
                // Queried before the creation check, against fIssue's GenericValue.
                final boolean hasAlreadyVoted = cm.getVoteManager().hasVoted(emailUserObj, fIssue.getGenericValue());

                // parseBoolean: only "true" ignoring case asks to vote; any other text asks to
                // remove the vote.
                final boolean votedVal = Boolean.parseBoolean(voteStr);

                // Outcome table: creation refuses; the issue's own reporter refuses; removing a
                // vote never cast refuses; voting twice refuses; otherwise the vote is added or
                // removed. Example: not yet voted plus "true" adds the vote and records a change
                // from "false" to "true".
                if (fRelatedIssue == null)
                {
                    // upps, this is during insertion
                    final IssueProcessingException ex = new IssueProcessingException("setupVote");
                    ex.fillInStackTrace();
                    final DirectiveHint hint = new DirectiveHint("You cannot vote for an issue during creation.",
                            emailUserObj.getName(), null, ex);
                    fHelper.addFailureHint(hint);

                } else if (emailUserObj.getName().equals(fRelatedIssue.getString("reporter")))
                {
                    // cant vote for own issues
                    final IssueProcessingException ex = new IssueProcessingException("setupVote");
                    ex.fillInStackTrace();
                    final DirectiveHint hint = new DirectiveHint("You cannot vote for an issue [" + fRelatedIssue.getString("key")
                            + "], you have reported.", emailUserObj.getName(), null, ex);
                    fHelper.addFailureHint(hint);

                } else if (!hasAlreadyVoted && !votedVal)
                {
                    // not voted yet and asked to remove a vote
                    final IssueProcessingException ex = new IssueProcessingException("setupVote");
                    ex.fillInStackTrace();
                    final DirectiveHint hint = new DirectiveHint("During vote on [" + fRelatedIssue.getString("key")
                            + "], the updater was found not have already voted, and tried to set value that evaluated to false.",
                            voteStr, null, ex);
                    fHelper.addFailureHint(hint);
                } else if (hasAlreadyVoted && votedVal)
                {
                    // already voted and asked to vote again
                    final IssueProcessingException ex = new IssueProcessingException("setupVote");
                    ex.fillInStackTrace();
                    final DirectiveHint hint = new DirectiveHint("During vote on [" + fRelatedIssue.getString("key")
                            + "], the updater was found not have already voted, and tried to vote again, which is not allowed",
                            voteStr, null, ex);
                    fHelper.addFailureHint(hint);

                } else
                {
                    // if its OK, set or remove the vote
                    if (votedVal)
                    {
                        // The vote is written through the vote manager immediately, not through
                        // fIssue.
                        cm.getVoteManager().addVote(emailUserObj, fIssue.getGenericValue());
                    } else
                    {
                        cm.getVoteManager().removeVote(emailUserObj, fIssue.getGenericValue());
                    }
                    final ChangeItemBean votedCIB = new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Vote", "" + hasAlreadyVoted,
                            "" + votedVal);
                    voteCIB.add(votedCIB);
                    fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
                }

            } else if (emailUserObj == null)
            {
                // the updater is not a known user
                final IssueProcessingException ex = new IssueProcessingException("setupVote");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("During vote on [" + fRelatedIssue.getString("key")
                        + "], the updater was found to not exist in Jira.", null, null, ex);
                fHelper.addFailureHint(hint);
            }
        }
        return voteCIB;

    }

    /**
     * Resolves and caches the reporter with this precedence: the "reporter" directive, then
     * "emailSenderAsUser", then the configured default reporter name. A failed resolution leaves
     * the cache null, so each later call repeats the lookup and adds its hints again.
     */
    public User getApplicableReporter()
    {
        if (fApplicableReporter == null)
        { // only do this once

            String userStr = null;
            final String givenReporterIDStr = (String) fMap.get("reporter");
            final String userIDFromEmailStr = (String) fMap.get("emailSenderAsUser");
            if (givenReporterIDStr != null)
            {
                userStr = givenReporterIDStr;
            } else
            {
                userStr = userIDFromEmailStr;
            }

            // The default reporter name is used only when neither the directive nor the sender id
            // is present.
            if (userStr == null && fDefaultReporterUserName != null)
            {
                userStr = fDefaultReporterUserName;
            }

            // No candidate name at all rejects the email.
            if (userStr == null)
            {
                final IssueProcessingException ex = new IssueProcessingException("getApplicableReporter");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint(
                        "No valid Jira  nominated reporter specified through the field [reporter]", userStr, null, ex);
                hint.setCausedRejection(true);
                fHelper.addFailureHint(hint);

            } else if (fRelatedIssue != null
                    && (givenReporterIDStr != null && userIDFromEmailStr != null && !givenReporterIDStr
                            .equalsIgnoreCase(userIDFromEmailStr))
                    && !fMap.containsKey("_jemh_defeatReporterOverrideCheck"))
            {
                // On updates a "reporter" directive that differs from the sender id ignoring case
                // is rejected, unless the map holds the override-defeating key named in the
                // condition. Example: "userA" sent by "userB" is refused, "UserA" sent by "usera"
                // passes. This hint carries no exception.
                final IssueProcessingException ex = new IssueProcessingException("getApplicableReporter");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("A user was specified through the field [reporter] in a comment "
                        + "that differs from the sender [" + userIDFromEmailStr + "] and isn't used or allowed during commenting.",
                        userIDFromEmailStr, null, null);
                hint.setCausedRejection(true);
                fHelper.addFailureHint(hint);

            } else
            {
                try
                {
                    // A missing user can be created from the first From address of the raw Message
                    // when user creation is configured; the lookup is then repeated with the same
                    // userStr, so it succeeds only if the created user has that name.
                    fApplicableReporter = UserUtils.getUser(userStr);
                } catch (EntityNotFoundException e)
                {
                    // get the rawMessage so we can see if we auto create the user
                    if (fConfig.isCreateUsers())
                    {
                        LOG.info("Detected the reporter doesnt yet exist, auto creating");
                        final Message rawMessage = (Message) fMap.get("_jemhRawMessage");
                        InternetAddress addr = null;
                        try
                        {
                            addr = (InternetAddress) rawMessage.getFrom()[0];
                            fUserUtils.createUserFromEmailAddress(addr);
                            fApplicableReporter = UserUtils.getUser(userStr);
                        } catch (EntityNotFoundException nfe)
                        {
                            nfe.printStackTrace();
                            final IssueProcessingException ex = new IssueProcessingException("getApplicableReporter");
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint(
                                    "EMHIssueUtils tried to create the reporter based derived from the senders email address, but something went wrong and the user couldn't be found",
                                    userStr, null, e);
                            hint.setCausedRejection(true);
                            fHelper.addFailureHint(hint);
                        } catch (MessagingException e1)
                        {
                            e1.printStackTrace();
                            final IssueProcessingException ex = new IssueProcessingException("getApplicableReporter");
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint(
                                    "EMHIssueUtils tried to create the reporter based derived from the senders email address, but something went wrong accessing the raw message",
                                    addr != null ? addr.getAddress() : null, null, e);
                            hint.setCausedRejection(true);
                            fHelper.addFailureHint(hint);
                        }

                    } else
                    { // not allowed to create the user
                        // With user creation disabled, an unknown reporter rejects the email.
                        e.printStackTrace();
                        final IssueProcessingException ex = new IssueProcessingException("getApplicableReporter");
                        ex.fillInStackTrace();
                        final DirectiveHint hint = new DirectiveHint(
                                "EMHIssueUtils Couldn't find nominated reporter specified through the field [reporter]", userStr, null,
                                e);
                        hint.setCausedRejection(true);
                        fHelper.addFailureHint(hint);
                    }
                }
            }
        }
        return fApplicableReporter;

    }

    /**
     * Adds each listed user as a watcher once watching is enabled and the reporter may manage the
     * watcher list; one change item and one ISSUE_UPDATED event per added watcher.
     */
    public List<ChangeItemBean> setupWatchers()
    {

        // Expects User objects resolved earlier; an absent or empty list returns an empty list
        // without any checks.
        final List<User> userlist = (List<User>) fMap.get("watchers");
        final List<ChangeItemBean> changedWatchers = new ArrayList<ChangeItemBean>();

        // fetching the user should be done during the Identification stage, not done here.
        LOG.debug("setupWatchers");
        if (userlist != null && userlist.size() > 0)
        {
            if (!fConfig.isIssueWatchingEnabled())
            {
                // ignoring request, watching is not enabled via the Jira console
                final IssueProcessingException ex = new IssueProcessingException("setupWatchers");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("Can't add watchers, watching is not enabled via the Jira Console",
                        null, null, ex);
                fHelper.addFailureHint(hint);
                return changedWatchers;
            }

            if (!this.hasPermission(Permissions.MANAGE_WATCHER_LIST, fIssue, fApplicableReporter))
            {
                // ignoring request, reporter doesn't have permission
                final IssueProcessingException ex = new IssueProcessingException("setupWatchers");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("Can't add watchers, the reporter ["
                        + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                        + "] does not have the MANAGE_WATCHER_LIST permission for the issue: " + fIssue.getKey(), null, null, ex);
                fHelper.addFailureHint(hint);
                return changedWatchers;
            }

            final ComponentManager cm = ComponentManager.getInstance();
            final WatcherManager wm = cm.getWatcherManager();
            // Each watcher must pass a project-level BROWSE check through userHasPermission; when
            // sender-based checks are on, the sender is checked instead, so every watcher then
            // passes or fails together.
            for (final Iterator<User> iterator = userlist.iterator(); iterator.hasNext();)
            {
                final User aUser = iterator.next();

                // can they see the issue, if not, forget watching
                if (this.userHasPermission(aUser, Permissions.BROWSE))
                { // then add as a watcher
                    LOG.debug("Adding user [" + aUser + "] as a watcher to: " + fIssue.getKey());
                    changedWatchers.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Watchers", "", aUser.getName()));
                    wm.startWatching(aUser, fIssue.getGenericValue());
                    fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));

                } else
                {
                    // they can't see the issue, forget being a watcher.
                    final IssueProcessingException ex = new IssueProcessingException("setupWatchers");
                    // A watcher who cannot browse gets a non-rejecting hint and the remaining
                    // watchers are still processed.
                    ex.fillInStackTrace();
                    final DirectiveHint hint = new DirectiveHint("User is not able to BROWSE the issue: " + fIssue.getKey()
                            + ", ignoring as a watcher.", aUser.getName(), null, ex);
                    fHelper.addFailureHint(hint);
                }
            }
        }
        return changedWatchers;
    }

    /**
     * Checks the requested project permission, but where the email sender should be used for the security check
     */
    private boolean userHasPermission(User user, final int permission)
    {
        // Project-level check with the issue-creation flag set, against fIssue's project rather
        // than the issue itself.
        boolean hasPermission = false;

        // The substitution happens only when configured and a sender was identified at
        // construction; otherwise the passed user is checked.
        if (fIsUseEmailSenderForSecurirtyChecks && fIdentifiedEmailSender != null)
        { // then overwrite the passed user obj with the identified email sender.
            user = fIdentifiedEmailSender;
        }
        hasPermission = ManagerFactory.getPermissionManager().hasPermission(permission, fIssue.getProjectObject(), user, true);

        return hasPermission;
    }

    /**
     * Creates links to the given issue.
     */
    public List<ChangeItemBean> setupLinkedIssues()
    {
        // Links fIssue to the issues named in "linkto". Both the configuration and the link
        // manager must allow linking, and the reporter needs LINK_ISSUE on fIssue and on each
        // target; refusals add non-rejecting hints.
        LOG.info("setupLinkedIssues");
        final List<ChangeItemBean> changedLinks = new ArrayList<ChangeItemBean>();
        if (fMap.get("linkto") == null)
        {
            return changedLinks;
        }

        final ComponentManager cm = ComponentManager.getInstance();
        final IssueLinkManager ilm = cm.getIssueLinkManager();
        if (!fConfig.isIssueLinkingEnabled() || !ilm.isLinkingEnabled())
        {
            // ignoring request, linking is not enabled via the Jira console
            final IssueProcessingException ex = new IssueProcessingException("setupLinkedIssues");
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint("Issue Linking is not enabled from the Jira Admin console", null, null, ex);
            fHelper.addFailureHint(hint);
            return changedLinks;
        }

        if (!this.hasPermission(Permissions.LINK_ISSUE, fIssue, fApplicableReporter))
        {
            // ignoring request, the reporter cant link this issue
            final IssueProcessingException ex = new IssueProcessingException("setupLinkedIssues");
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint("Unable to link Issue [" + fIssue.getKey() + "]", null, null, ex);
            fHelper.addFailureHint(hint);

            return changedLinks;
        }

        // Used by linkIssues when an entry names no link type or an unknown one.
        final String defaultLinkType = fConfig.getDefaultIssueLinkType();

        final IssueManager im = cm.getIssueManager();

        // The link type manager is fetched by its implementation class; if the container has none,
        // only an error is logged and the list stays empty.
        final DefaultIssueLinkTypeManager iltm = (DefaultIssueLinkTypeManager) ComponentManager
                .getComponentInstanceOfType(DefaultIssueLinkTypeManager.class);
        if (iltm != null)
        {

            // processing of links from the email
            final String val = (String) fMap.get("linkto");
            if (val != null && val.trim().length() > 0)
            {
                // Entries are comma-separated and trimmed. Example: "to:NET-100/Duplicate,
                // from:NET-7" gives two entries; the first links fIssue to NET-100 with type
                // Duplicate, the second links NET-7 to fIssue with the default type.
                final String links[] = val.split(",");

                for (int i = 0; i < links.length; i++)
                {
                    // expecting 1 of the following
                    // either: to:NET-100/Duplicate
                    // or : to:NET-100
                    // or : NET-100

                    links[i] = links[i].trim();
                    final String[] encodedData = links[i].split("/");
                    String issueID = null;
                    String issueDirection = "to";
                    String linkType = null;

                    if (encodedData.length >= 1)
                    {
                        // Without a colon the whole text is the key and the direction stays "to";
                        // with one, the first part lowercased is the direction. An entry
                        // containing more than one "/" keeps no link type.
                        final String[] issueAndDirection = encodedData[0].split(":");
                        if (issueAndDirection.length == 1)
                        {
                            issueID = issueAndDirection[0].trim();
                        } else if (issueAndDirection.length >= 2)
                        {
                            issueDirection = issueAndDirection[0].toLowerCase();
                            issueID = issueAndDirection[1].trim();
                        }
                        if (encodedData.length == 2)
                        {
                            linkType = encodedData[1].trim();
                        }

                        // now get the related issue from the ID given.
                        final MutableIssue relatedIssue = im.getIssueObject(issueID);
                        // Keys that resolve to no issue are skipped without a hint.
                        if (relatedIssue != null)
                        {
                            // we have a target
                            if (!this.hasPermission(Permissions.LINK_ISSUE, relatedIssue, fApplicableReporter))
                            {
                                // ignoring request, the reporter cant link this related issue
                                final IssueProcessingException ex = new IssueProcessingException("setupLinkedIssues");
                                ex.fillInStackTrace();
                                final DirectiveHint hint = new DirectiveHint("Unable to link to linked Issue ["
                                        + relatedIssue.getKey() + "]", null, null, ex);
                                fHelper.addFailureHint(hint);
                            } else
                            {
                                this.linkIssues(defaultLinkType, ilm, iltm, issueID, issueDirection, linkType, relatedIssue);
                                // The change item is recorded once linkIssues returns, even if it
                                // could only raise a hint, and shows "linktype:null" when no type
                                // was given.
                                changedLinks.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Issue Link", null, "direction:"
                                        + issueDirection + ", linktype:" + linkType + ", relatedIssue:" + relatedIssue.getKey()));
                            }
                        }
                    }
                }
            }
        } else
        {
            LOG.error("Unable to get hold of the DefaultIssueLinkTypeManager, unable to process linkto field");
        }
        return changedLinks;
    }

    /**
     * Resolves the link type and creates one link oriented by the direction; failures add
     * non-rejecting hints.
     */
    private void linkIssues(final String defaultLinkType, final IssueLinkManager ilm, final DefaultIssueLinkTypeManager iltm,
            final String issueID, final String issueDirection, final String linkType, final MutableIssue relatedIssue)
    {
        // Both ids come from GenericValues, so fIssue must already be stored for the link to have
        // a source id.
        final Long sourceId = fIssue.getGenericValue().getLong("id");
        final Long destinationId = relatedIssue.getGenericValue().getLong("id");

        final Collection<IssueLinkType> allTypes = iltm.getIssueLinkTypes();
        IssueLinkType matchingIssueLinkType = null;
        IssueLinkType defaultIssueLinkType = null;

        // A type name matching linkType ignoring case stops the scan; the configured default is
        // only remembered on the way, so a named type found later still wins. A null linkType
        // never matches, which leaves the default.
        for (final Iterator<IssueLinkType> iterator = allTypes.iterator(); iterator.hasNext();)
        {
            final IssueLinkType issueLinkType = (IssueLinkType) iterator.next();
            LOG.debug("Looking for link type match (" + linkType + "), found: " + issueLinkType.getName());
            if (issueLinkType.getName().equalsIgnoreCase(linkType))
            {
                LOG.debug("LinkType match found");
                matchingIssueLinkType = issueLinkType;
                break;
            } else if (defaultLinkType != null && issueLinkType.getName().equalsIgnoreCase(defaultLinkType))
            {

                LOG.debug("LinkType match found for the default, setting that.");
                defaultIssueLinkType = issueLinkType;
            }
        }

        // Neither a named nor a default type exists: a hint and no link.
        if (matchingIssueLinkType == null && defaultIssueLinkType == null)
        {
            final IssueProcessingException ex = new IssueProcessingException("linkIssue");
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint("Unable to find matching link issue type", linkType, null, ex);
            fHelper.addFailureHint(hint);
        } else
        {
            final IssueLinkType ilt = ((matchingIssueLinkType != null) ? matchingIssueLinkType : defaultIssueLinkType);
            LOG.debug("IssueLinkType will be: " + ilt.getName());
            // now create the links
            if (ilt != null)
            {
                final Long issueLinkTypeId = ilt.getId();
                final Long sequence = new Long(1);
                try
                {
                    // "to" links fIssue to the related issue and any other direction text reverses
                    // the pair. The sequence is always 1 and the link is created as fIssue's
                    // reporter, not the applicable reporter.
                    if (issueDirection.equalsIgnoreCase("to"))
                    {
                        LOG.debug("Creating issue link from " + fIssue.getKey() + " to " + relatedIssue.getKey() + " of type: "
                                + ilt.getName());
                        ilm.createIssueLink(sourceId, destinationId, issueLinkTypeId, sequence, fIssue.getReporter());
                    } else
                    {
                        LOG.debug("Creating issue link from " + relatedIssue.getKey() + " to " + fIssue.getKey() + " of type: "
                                + ilt.getName());
                        ilm.createIssueLink(destinationId, sourceId, issueLinkTypeId, sequence, fIssue.getReporter());
                    }
                    fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
                } catch (CreateException e)
                {
                    final IssueProcessingException ex = new IssueProcessingException("linkIssue");
                    ex.fillInStackTrace();
                    final DirectiveHint hint = new DirectiveHint("Unable to create issue link from issue: [" + fIssue.getKey()
                            + "] to: issue=[" + relatedIssue.getKey() + "]", linkType, null, ex);
                    fHelper.addFailureHint(hint);
                }
            } else
            {
                final IssueProcessingException ex = new IssueProcessingException("linkIssue");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint(
                        "Unable to find matching issue link type and the default is invalid", linkType, null, ex);
                fHelper.addFailureHint(hint);
            }
        }
    }

    /**
     * Adds the email body as a comment to the related issue, on updates only. Null comes back when
     * there is no body, no reporter, no permission, an invalid visibility value or any exception;
     * the body is normalised for the description renderer and may first gain a sender header.
     */
    public Comment setupComment()
    {

        Comment comment = null;

        // The raw Message is used only for the sender text of the no-reporter hint.
        final Message message = (Message) fMap.get("_jemhRawMessage");
        final String subject = (String) fMap.get("summary");
        final IssueManager issueMgr = ComponentManager.getInstance().getIssueManager();
        if (fRelatedIssue != null)
        {
            User reporter = null;
            boolean hasCommentPermission = false;
            try
            {
                reporter = this.getApplicableReporter();
                final String availableBody = (String) fMap.get("description");
                String body = null;
                // A missing description is not an error: the method returns null without a hint.
                if (availableBody != null)
                {
                    body = fixupBodyforIssueRenderer(availableBody);
                }

                if (body == null)
                {
                    LOG.debug("FYI message contains no body that would be used to makeup a comment");
                    return comment;
                }

                body = body.trim();
                // recordFromAddressForAnon may throw MessagingException; the catch-all below turns
                // that into a non-rejecting hint.
                body = this.recordFromAddressForAnon(body);

                // An unresolved reporter rejects the comment.
                if (reporter == null)
                {
                    // you need to be defined in Jira.
                    final IssueProcessingException ex = new IssueProcessingException("setupComment");
                    ex.fillInStackTrace();
                    DirectiveHint hint = null;
                    if (fRelatedIssue == null)
                    {
                        // upps, this is during insertion
                        hint = new DirectiveHint("During issue creation/comment update on [" + fIssue.getString("key")
                                + "], the updater was found to not exist in Jira.", (String) fMap.get("summary"), null, ex);
                    } else
                    {
                        // during update
                        hint = new DirectiveHint("During comment update on [" + fRelatedIssue.getString("key")
                                + "], the updater was found to not exist in Jira.", message.getFrom()[0].toString(), null, ex);
                    }
                    hint.setCausedRejection(true);
                    fHelper.addFailureHint(hint);
                    return null;

                }

                final PermissionManager mgr = ManagerFactory.getPermissionManager();

                // COMMENT_ISSUE is checked against the issue re-read from storage, not against
                // fIssue.
                final MutableIssue mutableIssue = issueMgr.getIssueObject(fRelatedIssue.getLong("id"));
                hasCommentPermission = mgr.hasPermission(Permissions.COMMENT_ISSUE, mutableIssue, reporter);
                if (hasCommentPermission)
                {
                    final IssueFactory issueFactory = (IssueFactory) ComponentManager
                            .getComponentInstanceOfType(IssueFactory.class);
                    // The comment is attached to an issue built from the stored row.
                    final MutableIssue actualIssue = issueFactory.getIssue(fRelatedIssue);

                    final CommentManager commentManager = ComponentManager.getInstance().getCommentManager();

                    // now we can add a comment
                    final String viewableRoleOrGroup = (String) fMap.get("viewable");
                    boolean isViewableRoleOrGroupValid = false;
                    if (viewableRoleOrGroup != null)
                    {
                        String groupLevel = null;
                        Long roleLevelId = null;

                        final ProjectRoleManager projectRoleManager = (ProjectRoleManager) ComponentManager
                                .getComponentInstanceOfType(ProjectRoleManager.class);
                        // The "viewable" value is tried first as a project role name and then as a
                        // group name, so a role wins when both exist.
                        final ProjectRole role = projectRoleManager.getProjectRole(viewableRoleOrGroup);

                        if (role != null)
                        {
                            isViewableRoleOrGroupValid = true;
                            roleLevelId = role.getId();

                        } else
                        {
                            LOG.info("setupComment(), the given comment viewable value [" + viewableRoleOrGroup
                                    + "] was not resolvable to a project role.");
                        }

                        if (!isViewableRoleOrGroupValid)
                        {
                            // have to ensure the group is valid
                            final Group aGroup = GroupUtils.getGroup(viewableRoleOrGroup);
                            if (aGroup != null)
                            {
                                isViewableRoleOrGroupValid = true;
                                groupLevel = viewableRoleOrGroup;
                            } else
                            {
                                LOG.info("setupComment(), the given comment viewable value [" + viewableRoleOrGroup
                                        + "] was not resolvable to a group");
                            }
                        }

                        // A value that is neither role nor group adds a rejection hint and no
                        // comment is created, yet the ISSUE_COMMENTED event below is still queued
                        // and null is returned.
                        if (!isViewableRoleOrGroupValid)
                        {
                            final IssueProcessingException ex = new IssueProcessingException("setupComment");
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint("A comment viewable value was set, but it could not be"
                                    + " resolve to either a project role or a group, treating as a cause for rejection.",
                                    viewableRoleOrGroup, null, null);
                            hint.setCausedRejection(true);
                            fHelper.addFailureHint(hint);
                        } else
                        { // we have a valid viewable option and/or role
                            // Only one of groupLevel and roleLevelId is set, because the group
                            // lookup runs only when no role matched.
                            comment = commentManager.create(actualIssue, reporter.getName(), body, groupLevel, roleLevelId, false);
                        }
                    } else
                    { // no special visibility setup for the comment
                        comment = commentManager.create(actualIssue, reporter.getName(), body, null, null, false);
                    }

                    // The commented event goes to the sink for the caller to fire.
                    fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_COMMENTED_ID));
                    return comment;

                }
                // you need permission.
                final IssueProcessingException ex = new IssueProcessingException("setupComment");
                ex.fillInStackTrace();
                // Reached only when the reporter lacks COMMENT_ISSUE: a rejection with the
                // permission as hint id and the reporter's full name and email as hint value.
                final DirectiveHint hint = new DirectiveHint("During comment update on [" + fRelatedIssue.getString("key")
                        + "], the updater was found to not have COMMENT_ISSUE permission.", reporter.getFullName() + " / "
                        + reporter.getEmail(), null, ex);
                hint.setCausedRejection(true);
                hint.setHintID(Permissions.COMMENT_ISSUE);
                fHelper.addFailureHint(hint);

                return null;

            } catch (Exception e)
            {
                // log it and record a failure hint
                LOG.warn("Exception creating comment " + e.getMessage(), e);
                e.printStackTrace();
                // Any exception in the block becomes a non-rejecting hint; a comment already
                // created is still returned.
                final IssueProcessingException ex = new IssueProcessingException("setupComment");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("Unhandled Exception [" + e.getLocalizedMessage()
                        + "]  (bug) during comment on [" + fRelatedIssue.getString("key") + "], (reporter has COMMENT auth: "
                        + hasCommentPermission + ")", reporter.getFullName() + " / " + reporter.getEmail(), null, ex);
                fHelper.addFailureHint(hint);

                return comment;
            }

        } else
        {
            // no issue to comment on
            final IssueProcessingException ex = new IssueProcessingException("setupComment");
            ex.fillInStackTrace();
            // Without a related issue there is nothing to comment on, and the email is rejected.
            final DirectiveHint hint = new DirectiveHint(
                    "During comment, no related issue could be identified (issue key in subject...)", subject, null, ex);
            fHelper.addFailureHint(hint);
            hint.setCausedRejection(true);

            return comment;
        }
    }

    /**
     * Handle jira-wysiwyg and wiki format thingies
     * 
     * @param inputBody
     */
    private String fixupBodyforIssueRenderer(String inputBody)
    {

        // Normalises line breaks in the body according to the renderer configured for the
        // description field; any layout failure leaves the body as given.
        try
        {
            // we have to make the format set by the wysiwyg render something that renders "normally"

            FieldLayoutItem fieldConfig = null;
            FieldLayout fl = null;

            final FieldLayoutManager mgr = ComponentManager.getInstance().getFieldLayoutManager();
            // On creation the layout comes from fIssue's project and issue type id, on updates
            // from the stored issue.
            if (fRelatedIssue == null)
            {
                fl = mgr.getFieldLayout(fIssue.getProjectObject().getGenericValue(), fIssue.getIssueType().getString("id"));
            } else
            {
                fl = mgr.getFieldLayout(fRelatedIssue);
            }
            if (fl != null)
            {
                fieldConfig = fl.getFieldLayoutItem("description");
                if (fieldConfig != null)
                {
                    final JiraRendererPlugin renderer = ComponentManager.getInstance().getRendererManager()
                            .getRendererForField(fieldConfig);
                    final String rendererType = renderer.getRendererType();
                    if (rendererType != null)
                    {
                        // For the wysiwyg and plain text renderers the body is re-read line by
                        // line and joined with "\n", which turns "\r\n" and lone "\r" into "\n"
                        // and ends the text with a newline. Example: "a\r\nb" becomes "a\nb\n".
                        // Wiki and unknown renderers keep the body unchanged.
                        if (rendererType.equalsIgnoreCase(WYSIWYG_RENDERER))
                        {
                            LOG.info("Processing initial description for rendering with the [" + WYSIWYG_RENDERER + "] renderer.");

                            final LineNumberReader lnr = new LineNumberReader(new StringReader(inputBody));
                            String aLine = null;
                            final StringBuilder sb = new StringBuilder();
                            try
                            {
                                while ((aLine = lnr.readLine()) != null)
                                {
                                    sb.append(aLine);
                                    sb.append("\n");
                                }
                                inputBody = sb.toString();
                            } catch (IOException e)
                            {
                                LOG.error("Unable to read string, shouldnt happen");
                                e.printStackTrace();
                            }

                        } else if (rendererType.equalsIgnoreCase(TEXT_RENDERER))
                        {
                            LOG.info("Processing initial description for rendering with the [" + TEXT_RENDERER + "] renderer.");

                            final LineNumberReader lnr = new LineNumberReader(new StringReader(inputBody));
                            String aLine = null;
                            final StringBuilder sb = new StringBuilder();
                            try
                            {
                                while ((aLine = lnr.readLine()) != null)
                                {
                                    sb.append(aLine);
                                    sb.append("\n");
                                }
                                inputBody = sb.toString();
                            } catch (IOException e)
                            {
                                LOG.error("Unable to read string, shouldnt happen");
                                e.printStackTrace();
                            }

                        } else if (rendererType.equalsIgnoreCase(WIKI_RENDERER))
                        {
                            LOG.info("Processing initial description for rendering with the [" + WIKI_RENDERER + "] renderer.");
                        } else
                        {
                            LOG.info("Not Processing initial description for rendering, the renderer [" + rendererType
                                    + "] is unknown");
                        } // end of un-handled
                    }
                }
            } else
            {
                LOG.warn("Couldnt get list of FieldLayouts, no render specific format changes will be made");
            }
        } catch (FieldLayoutStorageException e)
        {
            LOG.error("Some kind of error occurred finding the FieldLayouts for a given issue, no render specific format changes will be made: "
                    + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return inputBody;
    }

    /**
     * Processes custom field values
     */
    public List<ChangeItemBean> setupCustomFields()
    {

        // Sets ordinary custom fields from matching directives, configured creation defaults or
        // the sender's address; multi-user and cascading-select fields are skipped. Values are
        // parsed by the field type, and a field is written, recorded and announced only when its
        // stringified old and new values differ.
        LOG.info("setupCustomFields ");
        final List<ChangeItemBean> changedCustomFields = new ArrayList<ChangeItemBean>();

        // get a list of customFields for the project
        final List issueCustomFields = fCustomFieldManager.getCustomFieldObjects(fIssue);
        // No custom fields for this issue: nothing to do.
        if (issueCustomFields == null || issueCustomFields.size() == 0)
        {
            // totally unexpected
            return changedCustomFields;
        }

        InternetAddress fromAddress = null;

        // Two configured custom field names receive the sender's address: one for senders who are
        // not Jira users, one for senders who are.
        final String fromAddressNonJiraUserCustomField = fConfig.getAssignNonJiraUsersOriginalEmailAddressToCustomField();
        final String fromAddressJiraUserCustomField = fConfig.getAssignJiraUsersOriginalEmailAddressToCustomField();
        if (fromAddressNonJiraUserCustomField != null || fromAddressJiraUserCustomField != null)
        {
            final Message m = (Message) fMap.get("_jemhRawMessage");
            try
            {
                // The first From address of the raw Message is used; if it cannot be read a
                // rejection hint is added, fromAddress stays null and the fields are still
                // processed.
                fromAddress = (InternetAddress) m.getFrom()[0];
            } catch (MessagingException e1)
            {
                final IssueProcessingException ex = new IssueProcessingException("setupCustomFields");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint(
                        "Unable to get from: address from email, so cannot use for customField assignment", null, null, ex);
                hint.setCausedRejection(true);
                fHelper.addFailureHint(hint);
            }
        }

        // each field
        for (final Iterator iter = issueCustomFields.iterator(); iter.hasNext();)
        {
            final CustomField aCustomField = (CustomField) iter.next();

            final CustomFieldType aCustomFieldType = aCustomField.getCustomFieldType();

            // each matching directive (can contain more than a single value)
            final Set<String> keys = fMap.keySet();
            Object newVal = null;
            Object oldVal = null;
            boolean ignore = false;

            String emailProvidedKey = null;
            for (final Iterator<String> iterator = keys.iterator(); iterator.hasNext();)
            {
                final String aKey = iterator.next();
                // Keys with the system prefix checked here are internal entries and are never
                // matched to custom fields.
                if (aKey.startsWith("_jemh"))
                {
                    // ignore sys directives in this process step
                    continue;
                }
                LOG.info("Have directive [" + aKey + "] checking for CustomField match: " + aCustomField.getName());

                if (aCustomField.getName().equalsIgnoreCase(aKey))
                { // got a match
                    emailProvidedKey = aKey;
                    break;
                }
            }

            // The old value is taken from fIssue, so it includes edits made earlier in this run.
            oldVal = fIssue.getCustomFieldValue(aCustomField);
            Object cfValueToApply = null;
            if (emailProvidedKey != null)
            {
                cfValueToApply = fMap.get(emailProvidedKey);
            } else
            {
                if (fRelatedIssue == null)
                { // we got nothing so if this is a CREATE and we have a configured default, set that in place
                    cfValueToApply = fConfig.getDefaultCustomFieldValue(aCustomField.getName());
                    if (cfValueToApply != null)
                    {
                        LOG.debug("Using configured default value for Custom Field [" + aCustomField.getName() + "] = "
                                + cfValueToApply);
                    }

                }
            }
            // The block is entered for every field whenever either address field is configured,
            // even if the email gave no value for that field.
            if (emailProvidedKey != null || cfValueToApply != null || fromAddressNonJiraUserCustomField != null
                    || fromAddressJiraUserCustomField != null)
            { // we found the matching directive

                LOG.debug("Found the custom field: " + aCustomField.getName());
                LOG.info("fIssue is null:" + (fIssue == null));
                LOG.info("fApplicableReporter is null:" + (fApplicableReporter == null));

                // check permission
                if (cfValueToApply != null && fRelatedIssue != null && !this.hasPermission(Permissions.EDIT_ISSUE, fIssue, fApplicableReporter))
                { // can't edit
                    // On updates a value needs EDIT_ISSUE; a denial adds a non-rejecting hint and
                    // abandons every remaining field.
                    final IssueProcessingException ex = new IssueProcessingException("setupCustomFields");
                    ex.fillInStackTrace();
                    final DirectiveHint hint = new DirectiveHint("Unable to process custom field values, user ["
                            + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                            + "] does not have the EDIT_ISSUE permission" + ((fIssue.getKey() != null) ? (fIssue.getKey() + "on issue: ") : ""), null,
                            null, ex);
                    fHelper.addFailureHint(hint);
                    return changedCustomFields;
                }

                // so there's either a value in the email, or we found a default value
                LOG.debug("Setting up custom field [" + aCustomField.getName() + "/" + aCustomFieldType.getClass().getName()
                        + "], " + (cfValueToApply != null ? "emailProvidedValue: [" + cfValueToApply + " ]" : ""));

                // Multi-user and cascading-select types are left for setupComplexCustomFields and
                // ignore also skips the write step below; multi-select values are split by
                // EMHStringUtils and wrapped as a list.
                if (aCustomFieldType instanceof MultiUserCFType)
                {
                    LOG.debug("CustomField type MultiUserCFType: " + aCustomFieldType.getName() + " will be processed separately");
                    ignore = true;

                } else if (aCustomFieldType instanceof MultiSelectCFType)
                {
                    // can handle a single value or a collection of values.
                    newVal = Arrays.asList(EMHStringUtils.extractMultipleValuesFrom(cfValueToApply));

                } else if (aCustomFieldType instanceof CascadingSelectCFType)
                {
                    LOG.debug("CustomField type CascadingSelectCFType: " + aCustomFieldType.getName()
                            + " will be processed separately");
                    ignore = true;

                } else
                { // standard case

                    // overwrite the email directive for the using the users email address, because its a special custom
                    // field
                    if (fromAddress != null)
                    {
                        // Only the configured field matching the sender's status gets the address:
                        // the non-user field when no user id is found for the address, the user
                        // field otherwise.
                        final String cfName = aCustomField.getName();
                        final String userid = fUserUtils.getUserByEmail(fromAddress);
                        boolean shouldApply = false;
                        if (userid == null && fromAddressNonJiraUserCustomField != null
                                && cfName.equalsIgnoreCase(fromAddressNonJiraUserCustomField))
                        {
                            shouldApply = true;
                        } else if (userid != null && fromAddressJiraUserCustomField != null
                                && cfName.equalsIgnoreCase(fromAddressJiraUserCustomField))
                        {
                            shouldApply = true;
                        }
                        if (shouldApply)
                        { // got a match
                            final String aNewUserAddress = fromAddress.getAddress();
                            // The address is appended to an existing value. Example: old value "A"
                            // and sender address "B" give "A,B"; an empty field gives just "B".
                            if (oldVal == null)
                            {
                                cfValueToApply = aNewUserAddress;
                            } else
                            {
                                cfValueToApply = oldVal + "," + aNewUserAddress;
                            }
                        }
                    }

                    // The field's default is stringified only to help the sender in the failure
                    // hint.
                    final Object defaultValue = aCustomField.getDefaultValue(fIssue);
                    String defaultValueAsString = null;
                    if (defaultValue != null)
                    { // as this is raised to the user as an exeption aid thing
                        defaultValueAsString = aCustomFieldType.getStringFromSingularObject(defaultValue);
                    }

                    try
                    {
                        // A String is parsed as one value; a String array is joined with commas
                        // and parsed as one string, so ["x","y"] becomes "x,y". Other value types
                        // leave newVal null.
                        if (cfValueToApply instanceof String)
                        { // only 1 value is allowed, no commas.
                            newVal = (aCustomField.getCustomFieldType()).getSingularObjectFromString((String) cfValueToApply);
                        } else if (cfValueToApply instanceof String[])
                        { // join the values with commas
                            final StringBuffer buff = new StringBuffer();
                            final String[] data = (String[]) cfValueToApply;
                            for (int i = 0; i < data.length; i++)
                            {
                                buff.append(data[i]);
                                if (i + 1 < data.length)
                                { // then theres more to allow a comma on the end
                                    buff.append(",");
                                }
                            }
                            final String newVals = buff.toString();
                            newVal = (aCustomField.getCustomFieldType()).getSingularObjectFromString(newVals);
                        }
                    } catch (Exception e)
                    {
                        // A parse failure adds a non-rejecting hint naming the default's format;
                        // the field then stays as it was on updates and may get its default on
                        // creation.
                        final IssueProcessingException ex = new IssueProcessingException("configureCustomFields", e);
                        ex.fillInStackTrace();
                        final DirectiveHint hint = new DirectiveHint("The custom field [" + aCustomField.getName()
                                + "] couldn't be set with the given value." + "  note: Default value is formatted as '"
                                + (defaultValueAsString != null ? defaultValueAsString : "null"), (String) cfValueToApply, null,
                                ex);
                        fHelper.addFailureHint(hint);
                    }
                }

            }

            // Fields flagged above are not written here.
            if (!ignore)
            {
                // time to set the custom field value
                if (fRelatedIssue == null && newVal == null)
                { // this situation, newval = null, means configure the default value
                    // On creation an absent or unparsed value falls back to the field's configured
                    // default; on updates a null newVal writes nothing.
                    newVal = aCustomField.getDefaultValue(fIssue);
                    LOG.debug("Using default value for CustomField '" + aCustomField.getName() + "' : "
                            + ((newVal != null) ? newVal : "null"));
                } else if (newVal != null)
                { // there's something from the email to set
                    LOG.debug("Setting user provided value for CustomField '" + aCustomField.getName() + "' : " + newVal);
                }

                if (newVal != null)
                { // setup the pre-set change item. Or the removed value :D
                    try
                    {
                        // Compared as strings via getStringifiedVal, so a List and an array with
                        // the same items in the same order count as equal.
                        final String from = this.getStringifiedVal(oldVal);
                        final String to = getStringifiedVal(newVal);
                        if (this.valuesAreDifferent(from, to))
                        {
                            FieldLayoutItem fieldLayoutItem = null;
                            try
                            {
                                // A layout failure adds a hint and ends the method, leaving later
                                // fields unprocessed.
                                fieldLayoutItem = ComponentManager.getInstance().getFieldLayoutManager().getFieldLayout(fIssue)
                                        .getFieldLayoutItem(aCustomField);
                            } catch (FieldLayoutStorageException e)
                            {
                                final IssueProcessingException ex = new IssueProcessingException("updateCascadingSelectCF", e);
                                ex.fillInStackTrace();
                                final DirectiveHint hint = new DirectiveHint("Couldnt get the FieldLayout related to issue ["
                                        + fIssue.getKey() + "] and CF [" + aCustomField.getName() + "]", null, null, ex);
                                fHelper.addFailureHint(hint);
                                return changedCustomFields;
                            }
                            final ModifiedValue mf = new ModifiedValue(oldVal, newVal);
                            final ChangeItemBean cfCIB = new ChangeItemBean(ChangeItemBean.CUSTOM_FIELD, aCustomField.getName(),
                                    from, from, to, to);
                            changedCustomFields.add(cfCIB);

                            // updateValue writes through the field layout item, and
                            // setCustomFieldValue keeps fIssue's in-memory value in step with it.
                            aCustomField.updateValue(fieldLayoutItem, fIssue, mf, new DefaultIssueChangeHolder());
                            fIssue.setCustomFieldValue(aCustomField, newVal);
                            fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));

                        } else
                        {
                            LOG.info("Not setting custom field [" + aCustomField.getName()
                                    + "] as the old and new values were the same: " + ((from != null) ? from : "null"));
                        }
                    } catch (Exception e)
                    {
                        // Errors while writing are only logged; the change item for this field was
                        // already added.
                        LOG.error("Unable to set custom field [name=" + aCustomField.getName() + ", type="
                                + aCustomField.getCustomFieldType().getName() + "] with provided value " + getStringifiedVal(newVal) + "] - " + e.getLocalizedMessage());
                    }

                }
            }
        }
        return changedCustomFields;
    }

        /**
         * Turns a value into comma-joined text for comparisons and change items: Lists, Sets and
         * arrays are joined via getStringFor in iteration order, other objects use toString, and
         * null gives null. Example: a list holding user alice and the string "x" gives "alice,x".
         */
        private String getStringifiedVal(final Object aVal)    {
        String ret = null;
        if (aVal != null)
        {
            // if the object is a List
            if (aVal instanceof List)
            {
                final List<?> l = (List<?>) aVal;
                final StringBuilder sb = new StringBuilder();

                for (final Iterator<?> iterator = l.iterator(); iterator.hasNext();)
                {
                    final Object object = iterator.next();
                    sb.append(this.getStringFor(object));
                    if (iterator.hasNext())
                    {
                        sb.append(",");
                    }
                }
                ret = sb.toString();
            } else if (aVal instanceof Set)
            {
                final Set<?> l = (Set<?>) aVal;
                final StringBuilder sb = new StringBuilder();

                for (final Iterator<?> iterator = l.iterator(); iterator.hasNext();)
                {
                    final Object object = iterator.next();
                    sb.append(this.getStringFor(object));
                    if (iterator.hasNext())
                    {
                        sb.append(",");
                    }
                }
                ret = sb.toString();

            } else if (aVal instanceof Object[])
            {
                final Object[] array = (Object[]) aVal;
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i < array.length; i++)
                {
                    sb.append(this.getStringFor(array[i]));
                    if (i + 1 < array.length)
                    {
                        sb.append(",");
                    }
                }
                ret = sb.toString();

            } else
            {
                ret = aVal.toString();
            }
        }
        return ret;
    }

    /**
     * Sets the issue type from "issueType", matched by name or id within the project's issue type
     * scheme. An unknown value rejects the email; with no value an update is left alone, while a
     * creation falls back to the project default, the global default, then id "1".
     */
    public List<ChangeItemBean> setupIssueType()
    {
        String issuetypeVal = null;
        final String parentIssueKey = null;
        if (parentIssueKey == null)
        {
            issuetypeVal = (String) fMap.get("issueType");
        } else
        {
            issuetypeVal = "subTask";
        }
        final ConstantsManager constantsManager = ComponentManager.getInstance().getConstantsManager();
        final List<ChangeItemBean> issueTypeCIBs = new ArrayList<ChangeItemBean>();

        // use a default if no match is made, if there's no default use 1
        IssueType issueType = null;

        IssueType globalDefaultIssueType = null;

        // first check the requested type, then go the default
        final IssueTypeSchemeManager itsm = ComponentManager.getInstance().getIssueTypeSchemeManager();
        final Collection<IssueType> validIssues = itsm.getIssueTypesForProject(fIssue.getProjectObject());
        // A requested type matched by name or id ignoring case stops the scan. The configured
        // global default is remembered on the way, and without a requested value the scan stops at
        // it.
        for (final Iterator<IssueType> iterator = validIssues.iterator(); iterator.hasNext();)
        {
            final IssueType aType = (IssueType) iterator.next();
            final String typeName = aType.getName();
            final String typeID = aType.getId();

            if (issuetypeVal != null && (typeName.equalsIgnoreCase(issuetypeVal) || typeID.equalsIgnoreCase(issuetypeVal)))
            {
                issueType = constantsManager.getIssueTypeObject(aType.getId());
                break;
            } else if (typeName.equalsIgnoreCase(fGlobalDefaultIssueType) || typeID.equalsIgnoreCase(fGlobalDefaultIssueType))
            {
                // got the default type, but we will hang on the loop as the user requested type may come later in the
                // array
                globalDefaultIssueType = constantsManager.getIssueTypeObject(aType.getId());
                if (issuetypeVal == null)
                {
                    break; // the default is exactly what we're after, we're done
                }
            }
        }

        // establish if the current user can edit this issue
        if (issuetypeVal != null)
        {
            // On updates a requested type needs EDIT_ISSUE; a denial adds a non-rejecting hint and
            // nothing changes.
            if (fRelatedIssue != null && !this.hasPermission(Permissions.EDIT_ISSUE, fIssue, fApplicableReporter))
            {
                final IssueProcessingException ex = new IssueProcessingException("setupIssueType");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("Unable to set the given issueType, the reporter ["
                        + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                        + "] does not have the EDIT_ISSUE permission.", issuetypeVal, null, ex);
                fHelper.addFailureHint(hint);
                return issueTypeCIBs;
            }
        }

        // establish if the given value was even a real issueType
        if (issuetypeVal != null && issueType == null)
        {
            // email was actively setting the type, but it wasn't found
            LOG.warn("The Issue Type provided [" + issuetypeVal + "], is not a known issueType.");
            final IssueProcessingException ex = new IssueProcessingException("configureIssueType");
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint("The IssueType given is not a known issueType", issuetypeVal, null, ex);
            hint.setCausedRejection(true);
            fHelper.addFailureHint(hint);
            return issueTypeCIBs;
        }

        // establish that an issueType given has the required project IssueType Scheme
        if (issueType != null)
        {
            // Confirms by id that the chosen type belongs to the project's scheme before writing
            // it.
            boolean valid = false;

            for (final Iterator<IssueType> iterator = validIssues.iterator(); iterator.hasNext();)
            {
                final IssueType aValidIssueType = (IssueType) iterator.next();
                if (aValidIssueType.getId().equals(issueType.getId()))
                {// compare IDs only here.
                    valid = true;
                    break;
                }
            }

            if (!valid)
            {
                // email was actively setting the type, but its valid in JIRA, but its not valid for the projects issue
                // type scheme
                LOG.warn("The Issue Type [" + issueType.getName()
                        + "], is not in the available issueTypes for the issues project ["
                        + fIssue.getProject().getString("name") + "]");
                final IssueProcessingException ex = new IssueProcessingException("configureIssueType");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("The IssueType given, whislt valid, is not in the available issueTypes for the issues project ["
                                + fIssue.getProject().getString("name") + "]", issueType.getName(), null, ex);
                hint.setCausedRejection(true);
                fHelper.addFailureHint(hint);
                return issueTypeCIBs;
            }
            // The type is written in any case; the change item and event are produced only when
            // the type name actually differs.
            final String oldIssueType = (fIssue.getIssueTypeObject() != null) ? fIssue.getIssueTypeObject().getName() : null;

            fIssue.setIssueType(issueType.getGenericValue());
            fIssue.setIssueTypeId(issueType.getId());
            final String newIssuetype = (fIssue.getIssueTypeObject() != null) ? fIssue.getIssueTypeObject().getName() : null;

            if (this.valuesAreDifferent(oldIssueType, newIssuetype))
            {
                final ChangeItemBean issueTypeCIB = new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Issue Type", oldIssueType,
                        oldIssueType, newIssuetype, newIssuetype);
                issueTypeCIBs.add(issueTypeCIB);
                fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
            }

            return issueTypeCIBs;
        }

        // Creation with no requested type: project scheme default first, then the global default
        // found in the scan, then id "1" with a non-rejecting hint; the change item has null as
        // its old value.
        if (fRelatedIssue == null)
        {
            // if we have no valid issue, and no valid type, then lets just give the thing a valid type based upon the
            // project or the global default.

            String issueTypeId = null;
            GenericValue issueTypeGv = null;

            // if there was no project default, use the global, then fall back to id 1
            final IssueType projectDefaultIssueType = itsm.getDefaultValue(fIssue);
            if (projectDefaultIssueType != null)
            {
                LOG.info("Setting project [" + fIssue.getProjectObject().getName() + "] default issue type: "
                        + projectDefaultIssueType.getName());
                issueTypeId = projectDefaultIssueType.getId();
                issueTypeGv = projectDefaultIssueType.getGenericValue();
            } else if (globalDefaultIssueType != null)
            {
                LOG.info("Setting global default issue type: " + globalDefaultIssueType.getName());
                issueTypeId = globalDefaultIssueType.getId();
                issueTypeGv = globalDefaultIssueType.getGenericValue();
            } else
            {
                LOG.warn("Even the Default is unknown, just choosing '1' as a last ditch.");
                final IssueProcessingException ex = new IssueProcessingException("configureIssueType");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint(
                        "The configured default issue type could not be found, defaulting to whatever"
                                + " IssueType ID '1' is associated with", fGlobalDefaultIssueType, null, ex);
                fHelper.addFailureHint(hint);
                issueTypeId = "1";
                issueTypeGv = constantsManager.getIssueTypeObject(issueTypeId).getGenericValue();
            }

            final ChangeItemBean issueTypeCIB = new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Issue Type", null, null, issueTypeGv
                    .getString("name"), issueTypeGv.getString("name"));
            issueTypeCIBs.add(issueTypeCIB);
            fIssue.setIssueType(issueTypeGv);
            fIssue.setIssueTypeId(issueTypeId);

        }

        return issueTypeCIBs;
    }

    /**
     * Strings are used as they are, Users by name, and anything else through
     * ReflectionToStringBuilder, whose output holds the class name, identity hash and field
     * values.
     */
    private String getStringFor(final Object object)
    {
        String s = null;
        if (object instanceof String)
        {
            s = (String) object;
        } else if (object instanceof User)
        {
            final User u = (User) object;
            s = u.getName();
        } else
        {
            s = ReflectionToStringBuilder.toString(object);
        }
        return s;
    }

    /**
     * Modify the due date
     */
    public List<ChangeItemBean> setupDueDate()
    {
        // Needs SCHEDULE_ISSUE for the reporter, checked even when no due date is given. The date
        // is parsed with "dueDateFormat", the configured default, or "dd/MMM/yyyy", in that order,
        // and written to fIssue with an ISSUE_UPDATED event; no change item is ever added.
        Log.info("setupDueDate");
        final List<ChangeItemBean> changedCustomFields = new ArrayList<ChangeItemBean>();

        if (!this.hasPermission(Permissions.SCHEDULE_ISSUE, fIssue, fApplicableReporter))
        {
            final IssueProcessingException ex = new IssueProcessingException("setupDueDate");
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint("Unable to set the due date, the reporter ["
                    + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                    + "] does not have the SCHEDULE_ISSUE permission.", null, null, ex);
            fHelper.addFailureHint(hint);
            return changedCustomFields;

        }

        // With no "dueDate" entry the parser receives null and throws NullPointerException, which
        // is reported through the first catch.
        final String unprocessedDate = (String) fMap.get("dueDate");
        String formatString = (String) fMap.get("dueDateFormat");
        if (formatString == null)
        {
            formatString = fConfig.getDefaultDueDateFormat();
            if (formatString == null)
            {
                formatString = "dd/MMM/yyyy";
            }
        }
        DateFormat formatter;
        Date date;
        try
        {
            // SimpleDateFormat throws IllegalArgumentException for an invalid pattern and
            // ParseException for text that does not fit it; both add non-rejecting hints with the
            // value and pattern.
            formatter = new SimpleDateFormat(formatString, Locale.getDefault());
            date = (Date) formatter.parse(unprocessedDate);

            final Timestamp timeStampDate = new Timestamp(date.getTime());
            fIssue.setDueDate(timeStampDate);
            fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));

        } catch (NullPointerException npe)
        {
            final IssueProcessingException ex = new IssueProcessingException("setupDueDate", npe);
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint(
                    "NullPointerException.  The due date set by the field [dueDate] couldn't be processed as there was no [dueDateFormat]"
                            + " SimpleDateFormat value or configured default", null, null, ex);
            fHelper.addFailureHint(hint);
            return changedCustomFields;
        } catch (IllegalArgumentException ia)
        {
            final IssueProcessingException ex = new IssueProcessingException("setupDueDate", ia);
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint(
                    "IllegalArgumentException. The due date set by the field [dueDate] couldn't be processed with the due date format set by the field [dueDateFormat]",
                    unprocessedDate + " / " + formatString, null, ex);
            fHelper.addFailureHint(hint);
            return changedCustomFields;
        } catch (ParseException e)
        {
            final IssueProcessingException ex = new IssueProcessingException("setupDueDate", e);
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint(
                    "ParseException: The due date set by the field [dueDate] couldn't be processed with the due date format set by the field [dueDateFormat]",
                    unprocessedDate + " / " + formatString, null, ex);
            fHelper.addFailureHint(hint);
            return changedCustomFields;
        }

        return changedCustomFields;
    }

    /**
     * Replaces fix and affects versions from comma-separated names matched ignoring case against
     * the project's versions. Names without a match are dropped silently, and an entry present
     * with no matches clears the field. Both change items and an ISSUE_UPDATED event are added
     * once the permission check passes, even when nothing changed.
     */
    public List<ChangeItemBean> setupAffectsAndFixVersions()
    {
        Log.info("setupAffectsAndFixVersions");
        final List<ChangeItemBean> changedAffectsAndFixVersions = new ArrayList<ChangeItemBean>();

        if (!this.hasPermission(Permissions.SCHEDULE_ISSUE, fIssue, fApplicableReporter))
        {
            final IssueProcessingException ex = new IssueProcessingException("setupAffectsAndFixVersions");
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint("Unable to set the affects and fix versions, the reporter ["
                    + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                    + "] does not have the SCHEDULE_ISSUE permission.", null, null, ex);
            fHelper.addFailureHint(hint);
            return changedAffectsAndFixVersions;

        }

        final String fixVersionsProp = (String) fMap.get("fixVersions");
        final String affectsVersionsProp = (String) fMap.get("affectsVersions");

        final Collection<Version> fixForCollection = new ArrayList<Version>();
        if (fixVersionsProp != null)
        {
            final String[] matchFixVersion = fixVersionsProp.split(",");
            final Collection applicableVersions = fIssue.getProjectObject().getVersions();
            // colapps versions against the ones given at the email. I only care about the parsable ones from the email
            for (int i = 0; i < matchFixVersion.length; i++)
            {
                matchFixVersion[i] = matchFixVersion[i].trim();
                for (final Iterator iterator = applicableVersions.iterator(); iterator.hasNext();)
                {
                    final Version aVer = (Version) iterator.next();
                    if (aVer.getName().equalsIgnoreCase(matchFixVersion[i]))
                    {
                        LOG.debug("FixVersion match found: " + aVer.getName());
                        fixForCollection.add(aVer);
                        break;
                    }
                }
            }
        }

        // The originals are read before the setters so the change items can show before and after.
        final Collection<Version> orgFixForVersions = fIssue.getFixVersions();
        if (fixVersionsProp != null)
        {
            fIssue.setFixVersions(fixForCollection);
        }

        final Collection<Version> affectsVersions = new ArrayList<Version>();
        if (affectsVersionsProp != null)
        {
            final String[] matchAffectedVersion = affectsVersionsProp.split(",");
            final Collection applicableVersions = fIssue.getProjectObject().getVersions();
            // colapps versions against the ones given at the email. I only care about the parsable ones from the email
            for (int i = 0; i < matchAffectedVersion.length; i++)
            {
                matchAffectedVersion[i] = matchAffectedVersion[i].trim();
                for (final Iterator iterator = applicableVersions.iterator(); iterator.hasNext();)
                {
                    final Version aVer = (Version) iterator.next();
                    if (aVer.getName().equalsIgnoreCase(matchAffectedVersion[i]))
                    {
                        LOG.debug("AffectedVersion match found: " + aVer.getName());
                        affectsVersions.add(aVer);
                        break;
                    }
                }
            }
        }

        final Collection<Version> origAffectedIssues = fIssue.getAffectedVersions();
        if (affectsVersionsProp != null)
        {
            fIssue.setAffectedVersions(affectsVersions);
        }

        // The after-value is the original when the directive was absent, so that field shows
        // identical before and after text.
        final String affectsBefore = EMHStringUtils.toCSV(origAffectedIssues);
        final String affectsAfter = EMHStringUtils.toCSV(affectsVersionsProp != null ? affectsVersions : origAffectedIssues);
        final String fixBefore = EMHStringUtils.toCSV(orgFixForVersions);
        final String fixAfter = EMHStringUtils.toCSV(fixVersionsProp != null ? fixForCollection : orgFixForVersions);

        changedAffectsAndFixVersions.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Affects Version", affectsBefore,
                affectsAfter));
        changedAffectsAndFixVersions.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Fix for Version", fixBefore, fixAfter));

        fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));

        return changedAffectsAndFixVersions;
    }

    /**
     * Sets up the reporter of the issue
     * 
     * @param issueProject
     */
    public Collection<ChangeItemBean> setupReporter(final Project issueProject)
    {
        // Decides the reporter: on creation without a "reporter" directive the sender id is used,
        // and the configured default takes over when no id exists or when it is configured to
        // override. A non-default reporter is accepted only if the applicable reporter has
        // CREATE_ISSUE in issueProject.
        final Collection<ChangeItemBean> reporterCIBs = new ArrayList<ChangeItemBean>();

        // setup reporter
        final boolean hasDefaultReporter = fDefaultReporterUserName != null;
        final boolean isDefaultReporterOverridesDerivedReporter = fConfig.isDefaultReporterOverridesDerivedReporter();
        String reporterIdVal = (String) fMap.get("reporter");

        User u = null;

        if (fRelatedIssue == null && reporterIdVal == null)
        {
            reporterIdVal = (String) fMap.get("emailSenderAsUser");
            LOG.info("during create, no overriding reporter set, using email sender id: " + reporterIdVal);
        }

        // && binds before ||: the default is used when (creation and still no id) or (a default
        // exists and overrides derived reporters), so the override applies on updates too. A
        // default user that cannot be found rejects with hint id 1001.
        if (fRelatedIssue == null && reporterIdVal == null || hasDefaultReporter && isDefaultReporterOverridesDerivedReporter)
        {
            // get the default username by lookoing up the uid

            LOG.info("during create, found reporterIdVal: " + reporterIdVal);
            try
            {
                u = UserUtils.getUser(fDefaultReporterUserName);
            } catch (Exception e)
            {
                final IssueProcessingException ex = new IssueProcessingException("configureReporter", e);
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint(
                        "The default reporter should have existed (is set to overrride derived reporter),"
                                + " but cannot be found", fDefaultReporterUserName, null, ex);
                hint.setHintID(1001);
                hint.setCausedRejection(true);
                fHelper.addFailureHint(hint);
                return reporterCIBs;
            }
        } else
        {
            if (reporterIdVal != null)
            { // then set the reporter to that nominated.
                LOG.info("during comment, found reporterIdVal: " + reporterIdVal);
                final String str = reporterIdVal;
                try
                {
                    // An unknown nominated reporter adds a non-rejecting hint and leaves u null.
                    u = UserUtils.getUser(str);
                } catch (EntityNotFoundException nfe)
                {
                    final IssueProcessingException ex = new IssueProcessingException("configureReporter", nfe);
                    ex.fillInStackTrace();
                    final DirectiveHint hint = new DirectiveHint("The given reporter should have existed, but cannot be found",
                            reporterIdVal, null, ex);
                    hint.setHintID(1001);
                    fHelper.addFailureHint(hint);
                }
            }
        }

        if (u != null)
        {
            boolean isDefault = false;
            boolean actualReporterHasPermission = false;

            // The default reporter skips the permission check; any other user is accepted only if
            // the applicable reporter, not necessarily u, may create issues in issueProject.
            if (fDefaultReporterUserName != null && u.getName().equalsIgnoreCase(fDefaultReporterUserName))
            {
                // is default user and allowed
                isDefault = true;
            } else
            {
                actualReporterHasPermission = this.hasProjectPermission(Permissions.CREATE_ISSUE, issueProject,
                        fApplicableReporter, true);
                LOG.info("User " + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                        + " can create issues: " + actualReporterHasPermission);
            }

            if (!isDefault && !actualReporterHasPermission)
            {
                final IssueProcessingException ex = new IssueProcessingException("configureReporter");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("The given reporter cannot create issues in the given project ["
                        + fIssue.getProjectObject().getName() + "]" + " the reporter does not have the CREATE_ISSUE permission",
                        u.getName() + " / " + u.getFullName(), null, ex);
                hint.setHintID(Permissions.CREATE_ISSUE);
                hint.setCausedRejection(true);
                fHelper.addFailureHint(hint);
            }

            else
            {
                // only change if its actually different
                final User oldReporter = fIssue.getReporter();
                final String oldReporterStr = (oldReporter != null) ? oldReporter.getName() : "unassigned";
                final String newReporterStr = u.getName();

                // Written only when the name differs ignoring case; "unassigned" stands for an
                // empty old reporter in the change item.
                if (oldReporterStr != null && newReporterStr != null && !oldReporterStr.equalsIgnoreCase(newReporterStr))
                {
                    fIssue.setReporter(u);
                    final ChangeItemBean reporterCIB = new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Reporter", oldReporterStr,
                            oldReporterStr, newReporterStr, newReporterStr);
                    reporterCIBs.add(reporterCIB);
                    fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
                }

            }
        } else
        {
            // A null user on creation adds a non-rejecting hint; on updates a missing reporter is
            // silent.
            if (fRelatedIssue == null)
            {
                final IssueProcessingException ex = new IssueProcessingException("configureReporter");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint("The given reporter cannot be found", reporterIdVal, null, ex);
                hint.setHintID(1001);
                fHelper.addFailureHint(hint);
            }
        }
        return reporterCIBs;
    }

    /**
     * Sets the assignee from "assignee" or, on creation, from defaults. With a value the reporter
     * needs ASSIGN_ISSUE and the value must name a user other than the current assignee; without
     * one an update changes nothing.
     */
    public Collection<ChangeItemBean> setupAssignee()
    {
        final List<ChangeItemBean> assCIB = new ArrayList<ChangeItemBean>();

        // first lets see what has been given
        final Object assigneeVal = fMap.get("assignee");
        final Long projectAssigneeType = fIssue.getProjectObject().getAssigneeType();

        // No value, unassigned issues allowed by the configuration and a project assignee type of
        // 3: the issue is left as it is.
        if (assigneeVal == null && fConfig.isAllowUnassignedIssues()
                && 3L == projectAssigneeType.longValue())
        {
            // unassigned, nothing given, configured to do so by admin, Project Lead says this issue can be unassigned
            return assCIB;
        }

        final ComponentManager cm = ComponentManager.getInstance();
        final AssigneeResolver ar = cm.getAssigneeResolver();

        // get the currently assigned user
        if (assigneeVal != null)
        {
            final User currentAssignee = fIssue.getAssignee();
            boolean sameAssignee = false; // first presume its different :)
            if (!this.hasPermission(Permissions.ASSIGN_ISSUE, fIssue, fApplicableReporter))
            {
                // ignoring request, the reporter cant assign the issue
                final IssueProcessingException ex = new IssueProcessingException("setupAssignee");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint(" Unable to assign the issue, the reporter ["
                        + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                        + "] does not have the ASSIGN_ISSUE permission", null, null, ex);
                fHelper.addFailureHint(hint);
                return assCIB;
            } else
            {
                // The comparison ignores case and accepts a User or a String; any other value,
                // such as an address array, always counts as different.
                if (currentAssignee != null)
                {
                    if (assigneeVal instanceof User)
                    {
                        sameAssignee = ((User) assigneeVal).getName().equalsIgnoreCase(currentAssignee.getName());
                    } else if (assigneeVal instanceof String)
                    {
                        sameAssignee = ((String) assigneeVal).equalsIgnoreCase(currentAssignee.getName());
                    }
                }
            }
            if (!sameAssignee)
            {
                setupProvidedAssignee(fIssue, assigneeVal, ar, assCIB);
            }

        } else
        { // NOT assignee val
            if (fRelatedIssue == null)
            {
                // On creation a project matching the default project by id or name uses
                // setDefaultProjectAssignee; otherwise the first component's lead or the project
                // lead is tried and checked for ASSIGNABLE_USER. No change items come from this
                // path.
                if ((fMap != null && fIssue.getProject().getString("id").equals(fDefaultProject))
                        || fIssue.getProject().getString("name").equalsIgnoreCase(fDefaultProject))
                {
                    // def project/def component assignee
                    this.setDefaultProjectAssignee(fIssue, ar);

                } else
                {
                    LOG.info("falling back to whatever applicable project/component assignee is available");

                    // just set it to what ever it can be, i.e. component/project owner.
                    User assignee = null;
                    // Only the first component is used; a lead name that matches no user leaves
                    // the issue unassigned.
                    if (fIssue.getComponents().size() > 0)
                    {
                        // just grab the first
                        final GenericValue gv = (GenericValue) fIssue.getComponents().iterator().next();
                        final String assigneeName = gv.getString("lead");
                        try
                        {
                            assignee = UserUtils.getUser(assigneeName);
                        } catch (EntityNotFoundException e)
                        {
                            // lead not found, leave unassigned
                        }

                    } else
                    { // get the project lead
                        assignee = fIssue.getProjectObject().getLead();
                    }

                    if (assignee != null)
                    {

                        // can the assignee be assigned.
                        if (this.hasPermission(Permissions.ASSIGNABLE_USER, fIssue, assignee))
                        {
                            LOG.info("setting assignee: " + assignee.getName());
                            fIssue.setAssignee(assignee);

                        } else
                        {// ignoring request, component / project lead is not valid
                            final IssueProcessingException ex = new IssueProcessingException("configureAssignee");
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint("Project/componet lead [" + assignee.getName()
                                    + "] is not assignable.", null, null, ex);
                            fHelper.addFailureHint(hint);

                        }
                    } else
                    {
                        LOG.info("No assignee available, issue will be unassigned.");
                    }
                }

                // end of no def proj or not matching proj
            }
        }
        return assCIB;
    }

    /**
     * Set the assignee based upon the directive from the email
     * 
     * @param issueObject
     * @param assigneeVal
     * @param ar
     */
    private void setupProvidedAssignee(final MutableIssue issueObject, final Object assigneeVal, final AssigneeResolver ar,
            final Collection<ChangeItemBean> cibs)
    {
        // Resolves the assignee from a username, a User or an InternetAddress array, checks
        // ASSIGNABLE_USER at project level and assigns; change items and an ISSUE_ASSIGNED event
        // are produced only on updates.
        User u = null;
        InternetAddress[] addresses = null;
        try
        {
            if (assigneeVal instanceof String)
            {
                // get as a user object
                u = UserUtils.getUser((String) assigneeVal);
            } else if (assigneeVal instanceof User)
            {
                u = (User) assigneeVal;
            } else
            {
                // otherwise expect a list of addresses, the first one resolving to an assignable user is used
                try
                {
                    // An address array uses the first address whose user is assignable and falls
                    // back to the resolver's default assignee; any other value type ends in the
                    // not-found hint.
                    addresses = (InternetAddress[]) assigneeVal;
                    u = getFirstValidAssignee(addresses, issueObject.getProjectObject());

                    if (u == null)
                    {
                        u = ar.getDefaultAssignee(issueObject, (Map) Collections.EMPTY_MAP);
                    }
                } catch (ClassCastException cce)
                {
                    // not an address list, no assignee can be derived
                }

            }

            if (u != null)
            {
                boolean isAssignable = false;
                isAssignable = ManagerFactory.getPermissionManager().hasPermission(Permissions.ASSIGNABLE_USER,
                        issueObject.getProjectObject(), u, true);

                if (isAssignable)
                {
                    final User oldUser = issueObject.getAssignee();

                    // The assignee is set on creation too; only the history entry and event depend
                    // on an existing issue.
                    issueObject.setAssignee(u);
                    if (fRelatedIssue != null)
                    { // only alert when the assignee changes on a subsequent change
                        final String oldUserName = (oldUser != null) ? oldUser.getName() : null;
                        final String newUserName = u.getName();
                        final ChangeItemBean assigneeCIB = new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Assignee",
                                oldUserName, oldUserName, newUserName, newUserName);
                        cibs.add(assigneeCIB);
                        fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_ASSIGNED_ID));
                    }

                } else
                { // not same assignee, user not assignable
                    final IssueProcessingException ex = new IssueProcessingException("configureProvidedAssignee");
                    ex.fillInStackTrace();
                    final DirectiveHint hint = new DirectiveHint("The assignee is not assignable for the project ["
                            + issueObject.getProjectObject().getName() + "]", u.getName(), null, ex);
                    fHelper.addFailureHint(hint);

                }

            } else
            {
                final IssueProcessingException ex = new IssueProcessingException("configureProvidedAssignee");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint(
                        "The assignee specified by the field [assignee] could not be found",
                        (addresses != null) ? Arrays.toString(addresses) : String.valueOf(assigneeVal), null, ex);
                fHelper.addFailureHint(hint);
            }
        } catch (EntityNotFoundException nfe)
        {
            // An unknown username lands here with a non-rejecting hint and the assignee left
            // untouched.
            final IssueProcessingException ex = new IssueProcessingException("configureProvidedAssignee", nfe);
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint("The user specified by the field [assignee]"
                    + " should have been found, but wasn't.  Will attempt to use"
                    + " default for component/project or will otherwise leave unassigned", assigneeVal.toString(), null, ex);
            fHelper.addFailureHint(hint);
        }
    }

    /**
     * Processes the config properties defaultProject / defaultComponent. Assigns the lead of the default component if
     * that is assignable, otherwise leaves the assignee as it is.
     * 
     * @param issueObject
     * @param ar
     */
    private void setDefaultProjectAssignee(final MutableIssue issueObject, final AssigneeResolver ar)
    {
        // Acts only for project assignee type 2 and only when the first component matches the
        // configured default component by id or name; type 3 returns at once and other types do
        // nothing.
        final Project proj = issueObject.getProjectObject();

        // so if its unassigned, we can just leave it
        final Long projAssigneeType = (Long) proj.getAssigneeType();
        if (projAssigneeType.longValue() == 3L) { return; }

        if (projAssigneeType.longValue() == 2L)
        {
            final Collection<GenericValue> c = issueObject.getComponents();
            if (c.size() > 0)
            {
                final GenericValue compGV = c.iterator().next(); // jsut take the first one

                // only if it matches the id or name of the configured default component
                if ((fDefaultComponent != null && compGV.getString("id").equals(fDefaultComponent))
                        || compGV.getString("name").equalsIgnoreCase(fDefaultComponent))
                {

                    // set the default component's assignee. Only the fisrt one, we dont care for the rest
                    final User compLead = ar.getDefaultAssignee(issueObject, compGV.getAllFields());
                    // The resolver's default for the component's fields must be assignable on
                    // fIssue; otherwise a non-rejecting hint is added and the assignee stays as it
                    // was.
                    if (compLead != null)
                    {
                        // ensure the comp.proj lead can actually be assigned
                        if (this.hasPermission(Permissions.ASSIGNABLE_USER, fIssue, compLead))
                        {
                            issueObject.setAssignee(compLead);
                        } else
                        {// ignoring request, component / project lead is not valid
                            final IssueProcessingException ex = new IssueProcessingException("configureDefaultProjectAssignee");
                            ex.fillInStackTrace();
                            final DirectiveHint hint = new DirectiveHint("Default project [" + fDefaultProject
                                    + "] component owner assignee [" + compLead.getName() + "] is "
                                    + "not assignable on defaultComponet: [" + fDefaultComponent + "]", null, null, ex);
                            fHelper.addFailureHint(hint);
                        }
                    }
                }
            }

        }

    }
    
    /**
     * Returns the first user, found by the given addresses, that can be assigned to the issue.
     */
    private User getFirstValidAssignee(final Address[] addresses, final Project project)
    {
        // Addresses that are not InternetAddress instances or match no user are skipped; the first
        // user assignable on fIssue is returned, otherwise null.
        User validUser = null;

        if (addresses == null || addresses.length == 0)
        {
            return null;
        } else
        {
            for (int i = 0; i < addresses.length; i++)
            {
                if (addresses[i] instanceof InternetAddress)
                {
                    final InternetAddress email = (InternetAddress) addresses[i];
                    try
                    {
                        final User aUser = UserUtils.getUserByEmail(email.getAddress());
                        if (this.hasPermission(Permissions.ASSIGNABLE_USER, fIssue, aUser))
                        {
                            // just return the first one we find
                            validUser = aUser;
                            return validUser;
                        }

                    } catch (EntityNotFoundException e)
                    {
                        // the user wasn't found, try the next address
                    }
                }
            }

            return validUser;
        }

    }

    /**
     * Sets components from "components" values matched by id or name ignoring case, or falls back
     * to the configured default component in the default project. fIssue's components are replaced
     * only when at least one was found, so otherwise they stay as they were.
     */
    public void setupComponents()
    {
        LOG.info("Configuring components.");
        final Object componentVal = fMap.get("components"); // now its possible to denote multiple component values

        final List<GenericValue> componentList = new ArrayList<GenericValue>();
        final Project project = fIssue.getProjectObject();
        final Collection<GenericValue> projectComponents = fProjectManager.getComponents(project.getGenericValue());

        // ---- explicit matchups during create and update
        if (componentVal != null)
        {

            // Each value is trimmed and compared with the project's components; the first match
            // per value is added.
            final String[] values = EMHStringUtils.extractMultipleValuesFrom(componentVal);

            for (int i = 0; i < values.length; i++)
            {
                values[i] = values[i].trim(); // just in case...
                for (final Iterator<GenericValue> iterator = projectComponents.iterator(); iterator.hasNext();)
                {
                    final GenericValue genericValue = (GenericValue) iterator.next();
                    final String id = genericValue.getString("id");
                    final String name = genericValue.getString("name");

                    LOG.debug("Checking known project component: id=" + id + ", name=" + name);
                    if (id.equalsIgnoreCase(values[i]) || name.equalsIgnoreCase(values[i]))
                    {
                        // we have a component match!
                        LOG.debug("Found match for component name/id: '" + name + "' in project '" + project.getName() + "'");
                        componentList.add(genericValue);
                        break;
                    }
                }
            }

            // record the state that there are no components, log it.
            if (componentList.size() == 0)
            {
                // Nothing matched: a non-rejecting hint, after which the default may still apply.
                final IssueProcessingException ex = new IssueProcessingException("configureProvidedAssignee");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint(
                        "The components specified by the field [components] could not be found in the project [" + project.getName()
                                + "], may use the configured default component if set.", convertStringsToCSV(values), null, ex);
                fHelper.addFailureHint(hint);
            }
        }

        // ---- establish defaults
        // if no valid components were found && defaultProject && defaultComponent ... then use that.

        // do default project / component logic
        if (componentList.size() == 0 && fDefaultComponent != null && project.getName().equalsIgnoreCase(fDefaultProject))
        {
            // find a matching default component
            for (final Iterator<GenericValue> iterator = projectComponents.iterator(); iterator.hasNext();)
            {
                // The default applies only when nothing matched, a default component is set and
                // the project name equals the default project ignoring case; unlike setupAssignee,
                // the project id is not compared here.
                final GenericValue genericValue = (GenericValue) iterator.next();
                if ((fDefaultComponent != null && genericValue.getString("id").equalsIgnoreCase(fDefaultComponent))
                        || genericValue.getString("name").equalsIgnoreCase(fDefaultComponent))
                {
                    LOG.debug("Setting default component [" + fDefaultComponent + "] for default project [" + fDefaultProject
                            + "]");
                    componentList.add(genericValue);
                    fIssue.setComponents(componentList);
                    break;
                }
            }
        }

        if (componentList.size() > 0)
        { // write the collection of components for the issue
            fIssue.setComponents(componentList);
        }
    }

    /**
     * Brackets each value and joins them with ", " for hint text. Example: ["a","b"] gives "[a],
     * [b]"; an empty array gives "".
     */
    private String convertStringsToCSV(final String[] values)
    {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            sb.append("[" + values[i] + "]");
            if (i + 1 < values.length)
            { // then theres more to allow a comma on the end
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Sets priority from "priority" by id or name. On creation without a value, the configured
     * default or else the system default is used. A matched priority needs EDIT_ISSUE on updates
     * or project-level CREATE_ISSUE on creation.
     */
    public List<ChangeItemBean> setupPriority()
    {
        LOG.info("setupPriority");
        final List<ChangeItemBean> changedPriorityFields = new ArrayList<ChangeItemBean>();
        String priorityVal = (String) fMap.get("priority");

        if (fRelatedIssue == null && priorityVal == null)
        { // looks stupid to get the default 3 times, but I want to keep it readable for devs that follow.
            // if its during creation a priority should exist, so the incomg stuff from emal is just an override
            String defPriority = fConfig.getDefaultPriority();

            if (defPriority == null)
            {
                defPriority = fConfig.getDefaultSystemPriority();
            }
            priorityVal = defPriority;
            // Written back so later readers of the map see the priority actually chosen.
            fMap.put("priority", priorityVal);

        }

        if (priorityVal != null)
        {
            Priority priority = null;
            Priority theDefaultPriority = null;
            // even during creation, a matching directive is given, be nice and process it.
            final Collection<Priority> collection = fConstantsManager.getPriorityObjects();
            // The configured default is noted while scanning, but the scan stops at the first
            // requested match, so the default is known only if it comes before that match.
            for (final Iterator<Priority> iterator = collection.iterator(); iterator.hasNext();)
            {
                final Priority aPriority = (Priority) iterator.next();

                if (fDefaultPriority != null && (aPriority.getId().equals(fDefaultPriority)
                        || aPriority.getName().equalsIgnoreCase(fDefaultPriority)))
                {
                    theDefaultPriority = aPriority;
                }

                // Ids are compared exactly, names ignoring case.
                if (aPriority.getId().equals(priorityVal) || aPriority.getName().equalsIgnoreCase(priorityVal))
                {
                    boolean canSetPriority;
                    if (fRelatedIssue != null)
                    {
                        canSetPriority = this.hasPermission(Permissions.EDIT_ISSUE, fIssue, fApplicableReporter);
                    } else
                    {
                        canSetPriority = this.hasProjectPermission(Permissions.CREATE_ISSUE, fIssue.getProjectObject(),
                                fApplicableReporter, true);
                    }
                    if (!canSetPriority)
                    {
                        final IssueProcessingException ex = new IssueProcessingException("setupPriority");
                        ex.fillInStackTrace();
                        final DirectiveHint hint = new DirectiveHint("Unable to set priority on the issue, the reporter ["
                                + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                                + "] does not have the EDIT_ISSUE permission", null, null, ex);
                        fHelper.addFailureHint(hint);
                        return changedPriorityFields;
                    }
                    priority = aPriority;
                    break;
                }
            }

            // No match and no default: a non-rejecting hint. On creation an unmatched value falls
            // back to the default; on updates it is ignored when a default exists.
            if (priority == null && theDefaultPriority == null)
            {
                final IssueProcessingException ex = new IssueProcessingException("configurePriority");
                ex.fillInStackTrace();
                final DirectiveHint hint = new DirectiveHint(
                        "The priorty set by the field [priority] wasn't a valid priority name (eg 'bug') or id", priorityVal, null, ex);
                fHelper.addFailureHint(hint);

            } else if (fRelatedIssue == null && priority == null)
            { // upps, the default didnt equal one of the priorities, but 'theDefaultPriority' did, lets use that one
              // then
                priority = theDefaultPriority;
            }

            if (priority != null)
            {
                final GenericValue priorityGV = fIssue.getPriority();
                // Old and new names are compared case-sensitively; an issue without a priority
                // counts as "", so any name differs. Events are queued only on updates.
                final String oldPriority = (priorityGV != null) ? priorityGV.getString("name") : "";

                final String newPriority = priority.getName();

                if (this.valuesAreDifferent(oldPriority, newPriority))
                {
                    fIssue.setPriority(priority.getGenericValue());
                    fIssue.setPriorityId(priority.getId());

                    final ChangeItemBean assigneeCIB = new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Priority", oldPriority,
                            oldPriority, newPriority, newPriority);
                    changedPriorityFields.add(assigneeCIB);
                    if (fRelatedIssue != null)
                    { // only alert when set on a subsequent change
                        fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
                    }
                }
            }
        }
        return changedPriorityFields;
    }

    /**
     * @param permission
     *            ID
     */
    private boolean hasPermission(final int permission, final MutableIssue issue, final User reporter)
    {

        // Issue-level check; a null reporter yields false without calling the permission manager.
        boolean hasPermission = false;
        if (reporter != null)
        {
            hasPermission = ManagerFactory.getPermissionManager().hasPermission(permission, issue, reporter);

            LOG.debug("User [" + reporter.getName() + "] has permission [" + permission + "] : " + hasPermission);

        }
        return hasPermission;
    }

    /**
     * Project-level counterpart; duringCreation is passed through to the permission manager
     * unchanged.
     */
    private boolean hasProjectPermission(final int permission, final Project proj, final User reporter, final boolean duringCreation)
    {

        boolean hasPermission = false;
        if (reporter != null)
        {
            hasPermission = ManagerFactory.getPermissionManager().hasPermission(permission, proj, reporter, duringCreation);

            LOG.debug("User [" + reporter.getName() + "] has permission [" + permission + "] : " + hasPermission);

        }
        return hasPermission;
    }

    /**
     * only works with Enterprise Edition
     */
    public void setupSecurityLevel()
    {
        // Returns at once, with no hint, when the project is missing or isEnterprise is false.
        final GenericValue projectGV = fIssue.getProject();

        if (projectGV == null || !isEnterprise()) { return; }

        final String customLevelStr = (String) fMap.get("securityLevel");

        try
        {
            final ProjectManager pm = ComponentManager.getInstance().getProjectManager();
            final Project p = pm.getProjectObjByKey(projectGV.getString("key"));

            final IssueSecurityLevelManager issueSecurityLevelManager = ManagerFactory.getIssueSecurityLevelManager();
            Long levelId;

            // The scheme's default level is read first; it is applied whenever the email gives no
            // level, on updates as well as on creation.
            final Long defaultLevelId = issueSecurityLevelManager.getSchemeDefaultSecurityLevel(p.getGenericValue());

            if (customLevelStr != null)
            {
                if (!isEnterprise() || projectGV == null)
                {
                    final IssueProcessingException ex = new IssueProcessingException("setupSecurityLevel");
                    ex.fillInStackTrace();
                    String str = null;
                    if (isEnterprise())
                    {
                        str = "this Jira is not Enterprise";
                    } else
                    {
                        if (projectGV == null)
                        {
                            str = "the issues [" + fIssue.getKey() + "] project was null";
                        }
                    }
                    final DirectiveHint hint = new DirectiveHint(
                            "Unable to set custom security on issue because: " + str, customLevelStr, null, ex);
                    fHelper.addFailureHint(hint);
                    return;
                } else
                {
                    // A requested level needs SET_ISSUE_SECURITY; a denial rejects.
                    if (!this.hasPermission(Permissions.SET_ISSUE_SECURITY, fIssue, fApplicableReporter))
                    {
                        final IssueProcessingException ex = new IssueProcessingException("setupSecurityLevel");
                        ex.fillInStackTrace();
                        final DirectiveHint hint = new DirectiveHint("Unable to set custom security on issue, the reporter ["
                                + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found")
                                + "] does not have the SET_ISSUE_SECURITY permission", customLevelStr, null, ex);
                        hint.setCausedRejection(true);
                        fHelper.addFailureHint(hint);
                        return;
                    } else
                    { // the reporter may set the security level
                        try
                        { // first try the value as a level id
                            // A numeric value is used as a level id directly, without checking it
                            // against the levels the reporter may use.
                            levelId = new Long(customLevelStr);
                            setGivenSecurityLevel(issueSecurityLevelManager, levelId);
                        }

                        catch (NumberFormatException nfe)
                        { // then the given securityLevel was likely a 'nice' name
                            // A name is matched ignoring case among the levels the reporter can
                            // use; on creation the list is taken for fIssue's GenericValue, on
                            // updates for its project.
                            final IssueSecuritySchemeManager issm = ManagerFactory.getIssueSecuritySchemeManager();
                            final PermissionManager permMgr = ManagerFactory.getPermissionManager();
                            final SecurityTypeManager stm = ManagerFactory.getIssueSecurityTypeManager();
                            final IssueLevelSecurities ils = new IssueLevelSecurities(issm, stm, pm, permMgr);
                            // so lets get the Users versio of the scheme, rather than the default
                            // then do the check from the schemes perspective
                            List<GenericValue> levels;

                            if (fRelatedIssue == null)
                            {
                                levels = ils.getUsersSecurityLevels(fIssue.getGenericValue(), fApplicableReporter);

                            } else
                            {
                                levels = ils.getUsersSecurityLevels(fIssue.getProjectObject().getGenericValue(), fApplicableReporter);
                            }

                            if (levels != null)
                            {
                                GenericValue matchedSecurityLevel = null;
                                for (final Iterator<GenericValue> iterator = levels.iterator(); iterator.hasNext();)
                                {
                                    final GenericValue gv = (GenericValue) iterator.next();
                                    LOG.info("Got level: " + gv.toString());
                                    if (customLevelStr.equalsIgnoreCase(gv.getString("name")))
                                    {
                                        matchedSecurityLevel = gv;
                                        break;
                                    }
                                }

                                // No matching name rejects, and so does a null level list.
                                if (matchedSecurityLevel != null)
                                {
                                    levelId = matchedSecurityLevel.getLong("id");
                                    setGivenSecurityLevel(issueSecurityLevelManager, levelId);
                                } else
                                {
                                    final IssueProcessingException ex = new IssueProcessingException("setupSecurityLevel", nfe);
                                    ex.fillInStackTrace();
                                    final DirectiveHint hint = new DirectiveHint(
                                            "Unable to set custom security on issue, the value provided cannot be parsed as a Long"
                                                    + " type and is not a valid security level name", customLevelStr, null, ex);
                                    hint.setCausedRejection(true);
                                    fHelper.addFailureHint(hint);
                                    return;
                                }
                            } else
                            {
                                final IssueProcessingException ex = new IssueProcessingException("setupSecurityLevel", nfe);
                                ex.fillInStackTrace();
                                final DirectiveHint hint = new DirectiveHint(
                                        "Unable to set custom security on issue, security level list could not be"
                                                + " retrieved for user ["
                                                + ((fApplicableReporter != null) ? fApplicableReporter.getName() : "no user found") + "] ",
                                        customLevelStr, null, ex);
                                hint.setCausedRejection(true);
                                fHelper.addFailureHint(hint);
                            }

                        }

                    }
                }

            } else
            {
                // setGivenSecurityLevel ignores a null id, so a scheme without a default leaves
                // the level unchanged.
                setGivenSecurityLevel(issueSecurityLevelManager, defaultLevelId);
            }
        } catch (GenericEntityException e)
        {
            // Storage errors add a non-rejecting hint.
            final IssueProcessingException ex = new IssueProcessingException("setupSecurityLevel", e);
            ex.fillInStackTrace();
            final DirectiveHint hint = new DirectiveHint("Unable to set custom security on issue", customLevelStr, null, ex);
            fHelper.addFailureHint(hint);
        }

    }

    private void setGivenSecurityLevel(final IssueSecurityLevelManager issueSecurityLevelManager, final Long level)
    {
        if (level != null)
        {
            fIssue.setSecurityLevel(issueSecurityLevelManager.getIssueSecurity(level));
        }
    }

    /**
     * Prepends the sender's address (and CC list) to the body when the applicable reporter is the default reporter.
     * 
     * @throws MessagingException
     */
    public String recordFromAddressForAnon(String body) throws MessagingException
    {

        // Only when the applicable reporter is the configured default reporter, the body gets a
        // header naming the sender and CC list, followed by a blank line. In the sender text every
        // "@" becomes " AT " and every "." becomes " DOT ", display name included; CC addresses
        // are added unchanged.
        final String defaultReporter = fConfig.getDefaultReporterUserName();

        final Message message = (Message) fMap.get("_jemhRawMessage");

        final User reporter = this.getApplicableReporter();

        if (defaultReporter != null && reporter != null && defaultReporter.equals(reporter.getName()))
        {
            String header = "[Created via e-mail";
            if (message.getFrom() != null && message.getFrom().length > 0)
            {

                final String encodedMail = ("" + message.getFrom()[0]).replaceAll("@", " AT ").replaceAll("\\.", " DOT ");
                header += ", from: " + encodedMail;
                final Address[] ccList = message.getRecipients(Message.RecipientType.CC);
                if (ccList != null && ccList.length > 0)
                {
                    header += ", CC list:";

                    for (final Address address : ccList)
                    {
                        header += " " + address;
                    }
                }
            } else
            {
                // With no From header the note says the sender could not be established, and the
                // body still follows it.
                header += " but could not establish sender's address.";
            }

            body = header + "]\n\n" + body;

        }
        return body;
    }

}
