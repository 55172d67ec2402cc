/*
 * Defines a single shared string key constant whose value is "issue".
 */
package com.rentavan.jira.emh.api;

public interface IJEMHVelocityKeys
{

    public final static String ISSUE = "issue";

}
