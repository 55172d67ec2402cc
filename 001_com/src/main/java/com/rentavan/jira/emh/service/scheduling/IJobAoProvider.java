/*
 * Declares no members; DefaultJobAoProvider implements it.
 */
package com.rentavan.jira.emh.service.scheduling;

public interface IJobAoProvider {

}
