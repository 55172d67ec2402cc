/*
 * Implements the listener manager by passing project-mapping and enabled-flag lookups to the
 * active-object service that Spring injects. Apart from that service, it holds no state.
 */
package com.rentavan.jira.emh.service.listener;

import com.atlassian.jira.issue.Issue;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of the email handler listener management
 *
 */
@Component
public class DefaultJEMHListenerManager implements IJEMHListenerManager {

    private IJEMHActiveObjectService fAos;

    @Autowired
    public DefaultJEMHListenerManager(IJEMHActiveObjectService aos) {
        this.fAos = aos;
    }

    @Override
    public JEMHLsnProjMapping getListenerMappingFor(Issue issue) {
        // Looked up by the issue's project key, so all issues in one project share one mapping.
        return this.fAos.getListenerProjectMappingByProjectKey(issue.getProjectObject().getKey());
    }

    @Override
    public String getNonJiraUserCustomFieldContent(Issue issue) {
        // Always null, so this implementation supplies no non-Jira user content.
        return null;
    }

    @Override
    public boolean isListenerEnabled() {
        return this.fAos.getListenerConfiguration().isListenerEnabled();
    }



}
