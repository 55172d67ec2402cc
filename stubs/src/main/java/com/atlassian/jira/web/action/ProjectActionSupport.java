/* Host stand-in (stubs/): Jira's ProjectActionSupport; only the members this plug-in calls. */
package com.atlassian.jira.web.action;

public class ProjectActionSupport extends JiraWebActionSupport
{
}
