package com.rentavan.jira.emh.engine.support.api;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/**
 * Instances come from APIAccessor.getGreenhopperApi, which returns null when Greenhopper cannot be
 * loaded, so callers must check for null. Each call runs against the services as the given context
 * user.
 */
public interface IJEMHGreenhopperAPI {

    /**
     * Get all available rapid views (i.e. all boards with flag "can view" for the user)
     *
     * @param contextUser
     */
    ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser contextUser);

    /**
     * Get a specific rapid view (i.e. boardid)
     *
     * @param contextUser
     * @param rapidViewId
     */
    ServiceOutcome<RapidView> getRapidViewById(ApplicationUser contextUser, Long rapidViewId);


    /**
     * Find rapid views that match a certain search name
     *
     * @param contextUser
     * @param nameQuery
     */
    ServiceOutcome<Page<RapidView>> findRapidViewsByName(ApplicationUser contextUser, String nameQuery);


    /**
     * Find rapid views that are within a certain project and match a certain search name
     *
     * @param contextUser
     * @param nameQuery
     * @param project
     */
    ServiceOutcome<Page<RapidView>> findRapidViewsByName(ApplicationUser contextUser, String nameQuery, Project project);


    /**
     * Get all currently active sprints within a rapid view
     *
     * @param contextUser
     * @param rapidView
     */
    ServiceOutcome<Page<Sprint>> getActiveSprintsForRapidView(ApplicationUser contextUser, RapidView rapidView);


    /**
     * Get all active and future sprints for a rapid view
     *
     * @param contextUser
     * @param rapidView
     */
    ServiceOutcome<Page<Sprint>> getAllSprintsForRapidView(ApplicationUser contextUser, RapidView rapidView);
}
