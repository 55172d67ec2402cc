/*
 * Declares boolean checks on installed products and on a Project's type, token reads through an
 * Apache CloseableHttpClient, String system-property get and set, and a Set of available Locales.
 * It also declares a settable home-directory flag and Timestamp formatting.
 */
package com.rentavan.jira.emh.api.integration;

import com.atlassian.jira.project.Project;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.Set;

import org.apache.http.impl.client.CloseableHttpClient;

public interface ITJiraUtil {
    boolean isJsdInstalled();

    boolean isSoftwareInstalled();

    boolean isCoreInstalled();

    boolean isTrustedRequestFactoryAvailable();

    boolean isProjectJsdType(Project project);

    boolean isProjectSoftwareType(Project project);

    boolean isProjectBusinessType(Project project);

    String getCurrentAtlassianTokenForClient(CloseableHttpClient httpClient);

    /**
     * Overload of the single-argument form that also passes a username and a password along with
     * the client.
     */
    String getCurrentAtlassianTokenForClient(CloseableHttpClient httpClient, String username, String password);

    void setSystemProperty(String name, String value);

    String getSystemProperty(String name);

    Set<Locale> getAvailableDefaultLanguages();

    /**
     * Pairs with isJEMHHomeDirectoryUsable. An interface holds no field, so keeping the flag
     * between the two calls is left to the implementation.
     */
    void setJEMHHomeDirectoryUsable(boolean homeDirUsable);

    boolean isJEMHHomeDirectoryUsable();

    String formatForCurrentUserLocale(java.sql.Timestamp startTimestamp);

}
