/*
 * Answers one question, whether a user is an agent for a project, by handing both arguments to the
 * IJemhJsdApi given at construction and returning its answer unchanged.
 */
package com.rentavan.jira.emh.service.contextutil;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHJsdApiUtils;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;

/**
 * JSD Utilities
 */
public class JEMHJsdApiUtils implements IJEMHJsdApiUtils {

    // ########################################################################
    // Private Members
    // ########################################################################
    private final IJemhJsdApi fJsdApi;

    // ########################################################################
    // Constructors
    // ########################################################################

    public JEMHJsdApiUtils(IJemhJsdApi jsdApi) {
        this.fJsdApi = jsdApi;
    }

    // ########################################################################
    // Public Methods
    // ########################################################################

    @Override
    public boolean isAgentForProject(Project project, ApplicationUser userToCheck) {
        // No null checks are made here, so what a null project or user yields is decided entirely
        // by fJsdApi.
        return fJsdApi.isAgentForProject(project, userToCheck);
    }

}
