package com.rentavan.jira.emh.api.integration.beans;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/**
 * Model object to hold Handling group, role and user settings for ad-hoc notifications on a project,
 * including CC recipient handling.
 *
 */
public class ProjectAdHocSecurityBean
{
    /**
     * Determines whether the model viewed is from the project configuration or the global default settings.
     */
    public enum ConfigurationSource
    {
        /**
         * model aggregated from project configuration.
         */
        project,
        /**
         * default model viewed from global settings.
         */
        global
    };

    /**
     * Starts as global. Neither constructor changes it, so a bean reports global until
     * setConfigurationSource is called with project.
     */
    private ConfigurationSource source = ConfigurationSource.global;

    /**
     * Groups available/configured for Ad-Hoc notifications.
     */
    private Collection<Group> groups;

    /**
     * Project roles available/configured for Ad-Hoc notifications.
     */
    private Collection<ProjectRole> roles;

    /**
     * Project users available/configured for Ad-Hoc notifications.
     */
    private Collection<ApplicationUser> users;

    /**
     * Collection of handling options for CC recipients in ad-hoc notifications
     */
    private Collection<String> ccHandling;

    /**
     * The configured handling custom field for Jira User CCs
     */
    private CustomField handlingJiraUsersCF;

    /**
     * The configured handling custom field for non Jira User CCs
     */
    private CustomField handlingNonJiraUsersCF;

    /**
     * Leaves every collection and both custom fields null, so code reading a bean built this way
     * must handle null values.
     */
    public ProjectAdHocSecurityBean()
    {
    }

    /**
     * Roles come before groups here, unlike the field order. The element types differ, so the
     * compiler rejects a swapped pair.
     */
    public ProjectAdHocSecurityBean(final Collection<ProjectRole> roles, final Collection<Group> groups,
        final Collection<ApplicationUser> users, final Collection<String> ccHandlingOptions,
        final CustomField jiraUserCF, final CustomField nonJiraUserCF)
    {
        // The collections are kept by reference, not copied, so later changes to the caller's
        // collections show through the getters.
        this.roles = roles;
        this.groups = groups;
        this.users = users;
        this.ccHandling = ccHandlingOptions;
        this.handlingJiraUsersCF = jiraUserCF;
        this.handlingNonJiraUsersCF = nonJiraUserCF;
    }

    public Collection<Group> getGroups()
    {
        return groups;
    }

    public void setGroups(final Collection<Group> groups)
    {
        this.groups = groups;
    }

    public Collection<ProjectRole> getRoles()
    {
        return roles;
    }

    public void setRoles(final Collection<ProjectRole> roles)
    {
        this.roles = roles;
    }

    public Collection<ApplicationUser> getUsers()
    {
        return users;
    }

    public void setUsers(final Collection<ApplicationUser> users)
    {
        this.users = users;
    }

    /**
     * The matching getter is getSource, so JavaBeans introspection sees a read-only source
     * property and a separate write-only configurationSource property.
     */
    public void setConfigurationSource(final ConfigurationSource source)
    {
        this.source = source;
    }

    public ConfigurationSource getSource()
    {
        return source;
    }

    /**
     * @return list of handling choices for CC recipients
     */
    public Collection<String> getCcHandling()
    {
        return ccHandling;
    }

    /**
     * @param ccHandlingOptions - list of CcHandling options to set
     */
    public void setCcHandling(final Collection<String> ccHandlingOptions)
    {
        this.ccHandling = ccHandlingOptions;
    }

    /**
     * @return the CustomField configured for handling Jira User CCs
     */
    public CustomField getHandlingJiraUsersCF()
    {
        return handlingJiraUsersCF;
    }

    /**
     * @param handlingJiraUsersCF - the configured recipient CustomField for Jira User CCs
     */
    public void setHandlingJiraUsersCF(final CustomField handlingJiraUsersCF)
    {
        this.handlingJiraUsersCF = handlingJiraUsersCF;
    }

    /**
     * @return the CustomField configured for handling non Jira User CCs
     */
    public CustomField getHandlingNonJiraUsersCF()
    {
        return handlingNonJiraUsersCF;
    }

    /**
     * @param handlingNonJiraUsersCF - the configured recipient CustomField for non Jira User CCs
     */
    public void setHandlingNonJiraUsersCF(final CustomField handlingNonJiraUsersCF)
    {
        this.handlingNonJiraUsersCF = handlingNonJiraUsersCF;
    }
}
