/* Host stand-in (stubs/): Jira's NodeStatus; only the members this plug-in calls. */
package com.atlassian.jira.cluster;

public interface NodeStatus
{
	String getNodeId();

	boolean isAlive();
}
