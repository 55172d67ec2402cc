package com.rentavan.jira.emh.api.condition;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/**
 * This condition guard marker interface is used to mark ad-hoc notification
 * property accessor so that web fragments can be choose to be rendered or not.
 * 
 */
public interface IJEMHAdHocNotificationAccessorMarker {

	/**
	 * Returns the marker to its starting state.
	 */
	public void reset();

	public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);

	/**
	 * Receives the condition's parameters as string key-value pairs.
	 */
	public void init(Map<String, String> params);

}
