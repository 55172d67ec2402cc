/* Host stand-in (stubs/): Jira's RegexCommentHandler; only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

public class RegexCommentHandler
{
}
