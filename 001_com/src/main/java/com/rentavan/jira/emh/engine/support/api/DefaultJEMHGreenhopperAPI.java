/*
 * Adapts the board (rapid view) and sprint services to IJEMHGreenhopperAPI. The constructor looks
 * up both services from OSGi once and stores them in fields. Each method then forwards to one of
 * those services. Where filtering is needed, a method first builds a query and asks for all pages.
 * A failed lookup becomes an IllegalStateException, so no instance exists without the lookups
 * having been attempted.
 */
package com.rentavan.jira.emh.engine.support.api;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.view.RapidViewQuery;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintQuery;
import com.atlassian.greenhopper.service.sprint.SprintService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultJEMHGreenhopperAPI implements IJEMHGreenhopperAPI {

    private RapidViewService fRapidViewService;
    private SprintService fSprintService;

    /**
     * This is the only, no-arg constructor, so APIAccessor can call
     * getDeclaredConstructors()[0].newInstance() on this class without arguments.
     */
    public DefaultJEMHGreenhopperAPI(){
        try{
            // Get the GH Service for RapidViews
            fRapidViewService = ComponentAccessor.getOSGiComponentInstanceOfType(RapidViewService.class);
            fSprintService = ComponentAccessor.getOSGiComponentInstanceOfType(SprintService.class);
        }catch (final Exception e){
            throw new IllegalStateException("Exception initialising Greenhopper API: " + e.getLocalizedMessage());
        }catch(final NoClassDefFoundError e){
            throw new IllegalStateException("Greenhopper not installed: " + e.getLocalizedMessage());
        }
    }


    @Override
    public ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser contextUser) {
        return fRapidViewService.getRapidViews(contextUser);
    }


    @Override
    public ServiceOutcome<RapidView> getRapidViewById(ApplicationUser contextUser, Long rapidViewId) {
        return fRapidViewService.getRapidView(contextUser, rapidViewId);
    }


    @Override
    public ServiceOutcome<Page<RapidView>> findRapidViewsByName(ApplicationUser contextUser, String nameQuery) {
        // Only partialName is set, so the name filter is the sole restriction on the boards
        // returned.
        RapidViewQuery query = RapidViewQuery.builder().partialName(nameQuery).build();

        // PageRequests.all() requests every match instead of a single page of results.
        return fRapidViewService.getRapidViews(contextUser,
                com.atlassian.greenhopper.service.PageRequests.all(),
                query);
    }


    @Override
    public ServiceOutcome<Page<RapidView>> findRapidViewsByName(ApplicationUser contextUser, String nameQuery, Project project) {
        // Adding project narrows the partial-name match to boards tied to that project.
        RapidViewQuery query = RapidViewQuery.builder()
                .partialName(nameQuery)
                .project(project)
                .build();


        return fRapidViewService.getRapidViews(contextUser,
                com.atlassian.greenhopper.service.PageRequests.all(),
                query);
    }


    @Override
    public ServiceOutcome<Page<Sprint>> getActiveSprintsForRapidView(ApplicationUser contextUser, RapidView rapidView) {
        // The state set holds only ACTIVE, so future and other sprint states are excluded from the
        // query.
        Set<Sprint.State> sprintStates = new HashSet<Sprint.State>();
        sprintStates.add(Sprint.State.ACTIVE);
        SprintQuery query = SprintQuery.builder()
                .states(sprintStates)
                .build();

        return fSprintService.getSprints(contextUser,
                rapidView,
                com.atlassian.greenhopper.service.PageRequests.all(),
                query);
    }


    @Override
    public ServiceOutcome<Page<Sprint>> getAllSprintsForRapidView(ApplicationUser contextUser, RapidView rapidView) {
        // Despite the method name, only ACTIVE and FUTURE are added, so sprints in any other state
        // are not requested.
        Set<Sprint.State> sprintStates = new HashSet<Sprint.State>();
        sprintStates.add(Sprint.State.ACTIVE);
        sprintStates.add(Sprint.State.FUTURE);
        SprintQuery query = SprintQuery.builder()
                .states(sprintStates)
                .build();

        return fSprintService.getSprints(contextUser,
                rapidView,
                com.atlassian.greenhopper.service.PageRequests.all(),
                query);
    }

}
