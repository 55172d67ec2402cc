/* Host stand-in (stubs/): Jira's ComponentManager (the legacy component container); only the members this plug-in calls. */
package com.atlassian.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchProvider;

/** The one container instance; its getters hand on to the components registered with ComponentAccessor. */
public class ComponentManager
{
	private static final ComponentManager INSTANCE = new ComponentManager();

	public static ComponentManager getInstance()
	{
		return INSTANCE;
	}

	public SearchProvider getSearchProvider()
	{
		return ComponentAccessor.getComponent(SearchProvider.class);
	}
}
