/* Host stand-in (stubs/): Jira's IssuePropertyService; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.properties;

import com.atlassian.jira.entity.property.EntityPropertyService;

public interface IssuePropertyService extends EntityPropertyService
{
}
