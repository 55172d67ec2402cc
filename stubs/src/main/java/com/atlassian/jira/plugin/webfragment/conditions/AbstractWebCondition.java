/* Host stand-in (stubs/): Jira's AbstractWebCondition, a web Condition decided from the current user and a JiraHelper; only the members this plug-in calls. */
package com.atlassian.jira.plugin.webfragment.conditions;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;

public abstract class AbstractWebCondition implements Condition
{
	@Override
	public void init(Map<String, String> params)
	{
	}

	/** The context's "helper", or one built from its "request" and "project"; the user is the logged-in one. */
	@Override
	public boolean shouldDisplay(Map<String, Object> context)
	{
		Object helper = context.get("helper");
		JiraHelper jiraHelper = helper instanceof JiraHelper ? (JiraHelper) helper
				: new JiraHelper((HttpServletRequest) context.get("request"), (Project) context.get("project"), context);
		return shouldDisplay(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraHelper);
	}

	public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
