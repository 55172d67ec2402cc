/* Host stand-in (stubs/): Jira's AbstractService; only the members this plug-in calls. */
package com.atlassian.jira.service;

public class AbstractService
{
}
