/* Host stand-in (stubs/): Jira's ManagerFactory; only the members this plug-in calls. */
package com.atlassian.jira;

public class ManagerFactory
{
}
