/*
 * Declares rendering String content against an ApplicationUser and an Issue into an encoded String
 * body, with overloads that optionally add a profile id and a ContextType. It also declares reads
 * of context maps from String keys to Object values.
 */
package com.rentavan.jira.emh.api.integration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public interface ITVelocityManager {
    String getEncodedBodyForContentWithInjectedProfileEntity(ApplicationUser reportingUser, Issue issue, String content, Integer profileId, ContextType contextType) throws Exception;

    String getEncodedBodyForContent(ApplicationUser reportingUser, Issue issue, String content, Integer profileId, ContextType contextType) throws Exception;

    /**
     * The shortest overload, with no profile id and no ContextType. Every body method declares
     * Exception.
     */
    String getEncodedBodyForContent(final ApplicationUser reportingUser, final Issue issue, final String content) throws Exception;

    String getEncodedBodyForContent(final ApplicationUser reportingUser, final Issue issue, final String content, Integer profile) throws Exception;

    /**
     * Takes the same user, issue, profile id and ContextType as the full body overload, but
     * returns the map instead of a rendered String.
     */
    Map<String, Object> getContextTypeMap(ApplicationUser reportingUser, Issue issue, Integer profileId, ContextType contextType) throws Exception;

    Map<String, Object> getGenericScriptContextProperties();

    Map<String, Object> getGenericContextProperties();

    /**
     * Two modes, GENERIC and SCRIPT, passed to the body and context-map methods.
     */
    enum ContextType {
        GENERIC,
        SCRIPT
    }
}
