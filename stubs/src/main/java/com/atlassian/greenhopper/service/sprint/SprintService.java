/* Host stand-in (stubs/): the agile app's SprintService; only the members this plug-in calls. */
package com.atlassian.greenhopper.service.sprint;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequest;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

public interface SprintService
{
	ServiceOutcome<Page<Sprint>> getSprints(ApplicationUser user, RapidView rapidView, PageRequest pageRequest, SprintQuery sprintQuery);
}
