/* Host stand-in (stubs/): Jira's IssueTemplateContext; only the members this plug-in calls. */
package com.atlassian.jira.mail;

public class IssueTemplateContext
{
}
