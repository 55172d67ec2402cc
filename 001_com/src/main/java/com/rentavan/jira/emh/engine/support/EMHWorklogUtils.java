/*
 * Creates worklogs and answers worklog permission questions for one issue through Jira's
 * WorklogService, using the service context and "wl.*" parameters supplied at construction.
 * Creating a worklog is a two-step sequence: validateCreateWorklog builds and validates the input,
 * and its result must then be passed to createWorklog. Both steps read the same parameter keys to
 * choose between keeping the estimate, setting a new one or adjusting it automatically. After each
 * service call every method checks the shared context's error collection, and the validation step
 * also writes hints and a rejected outcome to the inbound report.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.issue.visibility.Visibilities;
import com.atlassian.jira.bc.issue.visibility.Visibility;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateResult;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.engine.IssueProcessingException;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class EMHWorklogUtils {
    
    private final WorklogService fWorklogService;
    
    /**
     * Shared by every service call; its error collection is where the service reports failures
     * that these methods then inspect.
     */
    private final JiraServiceContext fServiceContext;
    
    private final Issue fIssue;
    
    /**
     * Holds the "wl.*" keys: timeSpent, startDate, newEstimate and keepEstimate.
     */
    private Map<String, String> fParams;
    
    private String fComment;
    
    /**
     * Receives the hint messages and rejected outcome when validation fails.
     */
    private IJEMHInboundReport fReport;

    /**
     * Supports the creation of a Worklog via a return object (via validate), then separately creating the new one.
     */
    public EMHWorklogUtils(final JiraServiceContext jsc, final Issue issue, final WorklogService wls,
            final Map<String, String> params, final String comment, final IJEMHInboundReport report) {
        
        fServiceContext = jsc;
        fIssue = issue;
        fWorklogService = wls;
        fParams = params;// worklog properties for viewable and other things
        fComment = comment;// comment of the worklog
        fReport = report;
    }

    /**
     * populate the builder with all the properties, delegates to the validateCreateWithNewEstimate if that parameter was
     * specified, or just validate if straight.
     * 
     * @param visibility
     * @return
     * @throws IssueProcessingException
     */
    public WorklogResult validateCreateWorklog(final Visibility visibility) throws IssueProcessingException {
        final Object o;
        // Time spent is passed as the raw "wl.timeSpent" string; the start date falls back to now
        // when absent.
        WorklogInputParametersImpl.Builder builder =
                WorklogInputParametersImpl.issue(fIssue).timeSpent(getTimeSpent()).startDate(getStartDate()).comment(fComment)
                        .visibility(visibility);
        // Having the "wl.newEstimate" key chooses the new-estimate validation, whose result
        // createWorklog later casts to WorklogNewEstimateResult on the same key.
        if (fParams.containsKey("wl.newEstimate")) {
            WorklogNewEstimateInputParameters params = builder.newEstimate(fParams.get("wl.newEstimate")).buildNewEstimate();
            o = fWorklogService.validateCreateWithNewEstimate(fServiceContext, params);
        } else {
            WorklogInputParameters params = builder.build();
            o = fWorklogService.validateCreate(fServiceContext, params);
        }
        // A null result with no recorded errors adds only the generic hint and leaves the outcome
        // unchanged.
        if (o == null || fServiceContext.getErrorCollection().hasAnyErrors()) {
            fReport.addMessage("Hints", "Worklog was invalid so it could not be created");
            final Map<String, String> errors = fServiceContext.getErrorCollection().getErrors();
            if (!errors.isEmpty()) {
                // Field errors become "key: value" pairs joined by commas, e.g. "timeLogged:
                // Invalid time".
                String msg = errors.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()).collect(Collectors.joining(","));
                fReport.addMessage("Hints", msg);
                fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
            }
            Collection<String> errorMsgs = fServiceContext.getErrorCollection().getErrorMessages();
            if (!errorMsgs.isEmpty()) {
                fReport.addMessage("Hints", String.join(",", errorMsgs));
                fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
            }
        }

        // May return null, which createWorklog rejects through its requireNonNull check.
        return (WorklogResult) o;
    }

    public Worklog createWorklog(final WorklogResult worklogResult) throws IssueProcessingException {
        Objects.requireNonNull(worklogResult, "Must get a valid worklog result object before creating");

        Worklog wl;

        // "wl.keepEstimate" wins over "wl.newEstimate"; with both keys present, validation took
        // the new-estimate path but creation still keeps the existing estimate.
        if (fParams.containsKey("wl.keepEstimate")) {
            wl =
                    fWorklogService.createAndRetainRemainingEstimate(fServiceContext, worklogResult, true/*
                                                                                                         * dispatch events
                                                                                                         */);
        } else if (fParams.containsKey("wl.newEstimate")) {
            wl =
                    fWorklogService.createWithNewRemainingEstimate(fServiceContext, (WorklogNewEstimateResult) worklogResult,
                            true/* dispatch events */);
        } else {
            // With neither key set, the remaining estimate is reduced automatically by the time
            // logged.
            wl =
                    fWorklogService.createAndAutoAdjustRemainingEstimate(fServiceContext, worklogResult, true/* dispatch events */);
        }
        // Errors are checked before the null result so that service messages appear in the
        // exception when both occur.
        if (fServiceContext.getErrorCollection().hasAnyErrors()) {
            throw new IssueProcessingException("Error(s) while attempting to create worklog: "
                    + EMHStringUtils.toCSV(fServiceContext.getErrorCollection().getErrorMessages()));
        }
        if (wl == null) {
            throw new IssueProcessingException("No worklog could be created");
        }

        return wl;
    }

    /**
     * Reads the params argument rather than the stored map, and returns the first rule that
     * applies: explicit "wl.viewable" true, a resolvable role, the default role, the group
     * parameter, the default group, and otherwise public.
     */
    public Visibility getWorklogCommentVisibility(final Map<String, String> params, final boolean isGroupVisEnabled, final String defRole,
            final String defGroup) {
        // parseBoolean accepts "true" in any case; a missing key counts as false and moves on to
        // the restriction checks.
        if (Boolean.parseBoolean(params.get("wl.viewable"))) {
            return Visibilities.publicVisibility();
        } else {// might be restricted...or default
            final Long roleId = getRoleIdFromString(params.get("wl.viewable.role"));
            if (roleId != null) {
                return Visibilities.roleVisibility(roleId);
            }
            // A non-empty default role is used before any group, so a "wl.viewable.group" value is
            // then ignored.
            if (defRole != null && !defRole.isEmpty()) {
                return Visibilities.fromGroupAndStrRoleId(null, defRole);
            }
            // The group parameter is read only when group visibility is enabled.
            final String group = isGroupVisEnabled ? params.get("wl.viewable.group") : null;
            if (group != null && !group.isEmpty()) {// might use yet another default
                return Visibilities.groupVisibility(group);
            }
            if (defGroup != null && !defGroup.isEmpty()) {
                return Visibilities.groupVisibility(defGroup);
            }
            return Visibilities.publicVisibility();// however, the default is public
        }
    }

    /**
     * Looks a role up first by numeric id and then by name; "10002" is tried only as an id, while
     * "developers" is tried by exact name and then case-insensitively.
     */
    private Long getRoleIdFromString(final String roleStr) {
        final ProjectRoleManager prm = ComponentAccessor.getComponentOfType(ProjectRoleManager.class);
        try {
            if (roleStr == null) {
                return null;
            }
            // When the string parses as a number but no role has that id, null is returned without
            // trying a name lookup.
            final ProjectRole projectRole = prm.getProjectRole(Long.valueOf(Long.parseLong(roleStr)));// assume roleStr is at first
                                                                                                        // the ROLE_ID
            if (projectRole == null) {
                return null;
            }
            return projectRole.getId();
        } catch (NumberFormatException e) {
            // if we couldn't parse it to long then presumably it's a name
            ProjectRole projectRole = prm.getProjectRole(roleStr);
            if (projectRole != null) {
                return projectRole.getId();
            }
            // else
            for (final ProjectRole role : prm.getProjectRoles()) {
                if (role.getName().equalsIgnoreCase(roleStr)) {
                    return role.getId();
                }
            }
        }

        return null;
    }

    private String getTimeSpent() {

        // Returns null when the key is absent; the value is passed to the builder unchanged.
        return fParams.get("wl.timeSpent");
    }

    private Date getStartDate() {
        final String start = fParams.get("wl.startDate");
        if (start == null) {
            return new Date();// default as now
        }
        try {
            final DateTimeFormatterFactory dtff = ComponentAccessor.getComponentOfType(DateTimeFormatterFactory.class);
            // The text is parsed with the logged-in user's date-picker format and time zone.
            return dtff.formatter().forLoggedInUser().withStyle(DateTimeStyle.DATE_TIME_PICKER).parse(start);
        } catch (IllegalArgumentException e) {
            // couldn't parse it
            return null;
        }
    }

    public List<Worklog> getWorklogs() {
        return fWorklogService.getByIssueVisibleToUser(fServiceContext, fIssue);
    }

    public boolean hasPermissionToCreateWorklog() {
        // Passes true to request the strict permission check.
        return fWorklogService.hasPermissionToCreate(fServiceContext, fIssue, true /* strict control of worklog */);
    }

    public boolean hasPermissionToDeleteWorklog(final Long worklogId) throws IssueProcessingException {
        final Worklog worklog = fWorklogService.getById(fServiceContext, worklogId);
        // A failed lookup is reported as an exception, whereas a lookup that returns no worklog
        // simply gives false.
        if (fServiceContext.getErrorCollection().hasAnyErrors()) {
            throw new IssueProcessingException("broke in hasPermissionToDeleteWorklog() : "
                    + EMHStringUtils.toCSV(fServiceContext.getErrorCollection().getErrorMessages()));
        }
        return worklog != null && fWorklogService.hasPermissionToDelete(fServiceContext, worklog);
    }

    public boolean hasPermissionToUpdateWorklog(final Long worklogId) throws IssueProcessingException {
        final Worklog worklog = fWorklogService.getById(fServiceContext, worklogId);
        // Same lookup and error handling as the delete check, but for update permission.
        if (fServiceContext.getErrorCollection().hasAnyErrors()) {
            throw new IssueProcessingException("broke in hasPermissionToUpdateWorklog() : "
                    + EMHStringUtils.toCSV(fServiceContext.getErrorCollection().getErrorMessages()));
        }
        return worklog != null && fWorklogService.hasPermissionToUpdate(fServiceContext, worklog);
    }

}
