/* Host stand-in (stubs/): Jira's CreateValidationResult; only the members this plug-in calls. */
package com.atlassian.jira.bc.customfield;

public interface CreateValidationResult
{
}
