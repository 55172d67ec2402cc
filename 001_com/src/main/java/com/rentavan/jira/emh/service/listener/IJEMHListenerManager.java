package com.rentavan.jira.emh.service.listener;

import com.atlassian.jira.issue.Issue;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;

/**
 * JEMH listener manager interface
 *
 */
public interface IJEMHListenerManager {

    /**
     * Obtain the corresponding listener mapping for the issue's project.
     *
     * @param issue
     * @return
     */
    JEMHLsnProjMapping getListenerMappingFor(Issue issue);


    /**
     * Get the non-JIRA user custom field content for the issue.
     *
     */
    String getNonJiraUserCustomFieldContent(Issue issue);


    /**
     * Return true if the listener is enabled
     *
     * @return
     */
    boolean isListenerEnabled();

}
