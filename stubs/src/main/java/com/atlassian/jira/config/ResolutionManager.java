/* Host stand-in (stubs/): Jira's ResolutionManager; only the members this plug-in calls. */
package com.atlassian.jira.config;

import java.util.List;
import com.atlassian.jira.issue.resolution.Resolution;

public interface ResolutionManager
{
	Resolution getResolution(String id);

	Resolution getResolutionByName(String name);

	List<Resolution> getResolutions();
}
