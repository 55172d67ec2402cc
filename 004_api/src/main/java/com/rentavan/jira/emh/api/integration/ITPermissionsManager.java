/*
 * Declares setup, restore and per-project removal of permission-scheme entries, each acting as a
 * given ApplicationUser and returning nothing. getErrors is the only method returning data, as a
 * List of Strings.
 */
package com.rentavan.jira.emh.api.integration;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface ITPermissionsManager {

    void setupDefaultPermissionsSchemeConfiguration(ApplicationUser appUser);

    void removePermissionFromProjectScheme(Project project, String permissionType, final String permissionParameter, ApplicationUser appUser);

    void restoreDefaultPermissionsSchemeConfiguration(ApplicationUser appUser);

    List<String> getErrors();
}
