/* Host stand-in (stubs/): Jira's TemplateUser; only the members this plug-in calls. */
package com.atlassian.jira.mail;

public class TemplateUser
{
}
