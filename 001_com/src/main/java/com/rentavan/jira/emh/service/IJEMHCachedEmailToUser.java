/*
 * Exposes a single accessor that returns a user key as a String.
 */
package com.rentavan.jira.emh.service;

public interface IJEMHCachedEmailToUser {

    String getUserKey();

}
