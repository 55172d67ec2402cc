/* Host stand-in (stubs/): Jira's FieldScreenRenderLayoutItem; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.screen;

public interface FieldScreenRenderLayoutItem
{
}
