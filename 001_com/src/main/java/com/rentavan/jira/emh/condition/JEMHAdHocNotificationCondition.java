/*
 * Web condition that decides whether the ad hoc notification item appears, by finding the issue in
 * context and passing it to the accessor. An issue in the helper's context is used as is.
 * Otherwise the request's issueKey parameter is looked up, and a new helper carrying the issue,
 * project and adhocInvocationType is built. A request with no issueKey shows the item without
 * asking the accessor, while an unknown key or a missing request hides it.
 */
package com.rentavan.jira.emh.condition;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.condition.IJEMHAdHocNotificationAccessorMarker;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

import webwork.action.ServletActionContext;

@Component
public class JEMHAdHocNotificationCondition extends AbstractWebCondition {

    private static final Logger LOG = Logger.getLogger(JEMHAdHocNotificationCondition.class);
    private IJEMHAdHocNotificationAccessorMarker fAccessor;
    private IssueManager fIssueManager;

    public JEMHAdHocNotificationCondition(IJEMHAdHocNotificationAccessorMarker accessorMarker) {
        fAccessor = accessorMarker;
        // The issue manager is taken from the component accessor rather than injected and is used
        // only to resolve issueKey.
        fIssueManager = ComponentAccessor.getIssueManager();
        if (fAccessor == null) {
            LOG.error("No adhoc notification accessor found");
        }
    }

    @Override
    public void init(Map<String, String> params) {
        fAccessor.init(params);
    }

    public void reset() {
        fAccessor.reset();
    }

    //When the jiraHelper's context contains an 'issue' parameter it is used directly, otherwise
    //the issue is looked up from the request's 'issueKey' parameter.
    //Finally, there is a usecase where there is neither which we will just allow
    @Override
    public boolean shouldDisplay(ApplicationUser sender, JiraHelper jiraHelper) {
        boolean show = false;
        JiraHelper effectiveJiraHelper = null;

        Issue currentIssue = (Issue) jiraHelper.getContextParams().get("issue");
        if (currentIssue != null) {
            effectiveJiraHelper = jiraHelper;
        }
        else {
            // The webwork request is preferred; the helper's own request is used only when webwork
            // has none.
            final HttpServletRequest request = ServletActionContext.getRequest() != null ? ServletActionContext.getRequest() : jiraHelper.getRequest();
            if (request != null) {
                final Map<String,String[]> reqParamMap = request.getParameterMap();
                if (reqParamMap != null) { 
                    String adhocInvocationType = request.getParameter("adhocInvocationType");
                    String[] issueKeyArr = reqParamMap.get("issueKey");
                    // Only the first issueKey value is used, and the lookup ignores case.
                    if (issueKeyArr != null && issueKeyArr.length > 0) {
                        String issueKey = issueKeyArr[0];
                        Issue issue = fIssueManager.getIssueByKeyIgnoreCase(issueKey);
                        // An unknown key leaves the effective helper null, so show stays false.
                        if (issue != null) {
                            Project project = issue.getProjectObject();
                            Map<String, Object> params = new HashMap<>();
                            params.put("issue", issue);
                            params.put("project", project);
                            params.put("adhocInvocationType", adhocInvocationType);
                            // The new helper carries the issue's project, which the accessor needs
                            // to choose project or global settings.
                            effectiveJiraHelper = new JiraHelper(request, project, params); 
                        }
                    }
                    else {
                        // This path returns true without the accessor, so no feature, support or
                        // permission check is made.
                        show = true;
                    }
                }
                else {
                    LOG.debug("Cannot show, no request param map");
                }
            }
            else {
                LOG.debug("Cannot show, no request");
            }
        }
        if (effectiveJiraHelper != null) {
            show = fAccessor.shouldDisplay(sender, effectiveJiraHelper);
        }
        return show;
    }
}
