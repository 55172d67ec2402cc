/* Host stand-in (stubs/): the agile app's RapidViewService; only the members this plug-in calls. */
package com.atlassian.greenhopper.service.rapid.view;

import java.util.List;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequest;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

public interface RapidViewService
{
	ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser user);

	ServiceOutcome<RapidView> getRapidView(ApplicationUser user, Long id);

	ServiceOutcome<Page<RapidView>> getRapidViews(ApplicationUser user, PageRequest pageRequest, RapidViewQuery query);
}
