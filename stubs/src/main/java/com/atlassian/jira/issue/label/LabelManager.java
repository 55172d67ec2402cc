/* Host stand-in (stubs/): Jira's LabelManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.label;

import java.util.Set;
import com.atlassian.jira.user.ApplicationUser;

public interface LabelManager
{
	Label addLabel(ApplicationUser remoteUser, Long issueId, String label, boolean sendNotification);

	Set<String> getSuggestedLabels(ApplicationUser user, Long issueId, String token);
}
