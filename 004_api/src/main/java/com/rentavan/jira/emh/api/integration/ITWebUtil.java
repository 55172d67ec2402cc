/*
 * Declares one lookup that maps a String key to a URL returned as a String.
 */
package com.rentavan.jira.emh.api.integration;

public interface ITWebUtil {
    String getUrl(String key);

}
