/* Host stand-in (stubs/): Jira's RenderableTextCFType; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

public interface RenderableTextCFType
{
}
