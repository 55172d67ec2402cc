/* Host stand-in (stubs/): Jira's DiffViewRenderer; only the members this plug-in calls. */
package com.atlassian.jira.web.action.util;

public interface DiffViewRenderer
{
}
