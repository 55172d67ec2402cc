/* Host stand-in (stubs/): Jira's IssueLinkTypeManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager
{
	Collection<IssueLinkType> getIssueLinkTypes();

	Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks);
}
