/*
 * Read-only access to system-wide settings, as opposed to project-specific ones: Jira application
 * properties, a string parameter map, JEMH and Jira build and version details, Jira feature flags,
 * the default priority and duration utilities. IJEMHRuntimeConfig extends this interface, so every
 * runtime config also answers these system queries.
 */
package com.rentavan.jira.emh.api;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.JiraDurationUtils;

import java.util.Map;

/**
 * Provides access to system (as opposed to project specific)
 * configuration.
 */
public interface IJEMHSystemConfigHelper {

	/**
	 * Key string naming Jira's text field character limit property, usable as the argument to
	 * getApplicationProperty.
	 */
	public static final String JIRA_TEXT_FIELD_CHAR_LIMIT_KEY = "jira.text.field.character.limit";

	public String getApplicationProperty(String key);

	/**
	 * Getter half of a read/write pair; setParams supplies the string map this returns.
	 */
	public Map<String, String> getParams();

	public void setParams(Map<String, String> params);

	public String getJemhVersion();

	public String getJemhPluginKey();

	/**
	 * @return boolean indicating whether this is a Data Center build.
	 */
	public boolean isJemhBuildDc();

	public String getJemhApiVersion();

	public String getJiraApiVersion();

	public boolean isJemhSnapshot();

	public boolean isExternalUserManagementEnabled();

	/**
	 * @return whether unassignable issues are enabled
	 */
	public boolean isUnassignableIssuesEnabled();

	public boolean isIssueWatchingEnabled();

	public boolean isIssueVotingEnabled();

	public boolean isIssueAttachmentsEnabled();

	public boolean isIssueLinkingEnabled();

	public boolean isAllowUnassignedIssues();

	public ApplicationProperties getApplicationProperties();

	public String getDefaultSystemPriority();

	/**
	 * The caller supplies the authentication context on each call, rather than the helper holding
	 * one.
	 */
	public JiraDurationUtils getJiraDurationUtils(JiraAuthenticationContext jiraAuthenticationContext);

}
