/* Host stand-in (stubs/): Jira's Node; only the members this plug-in calls. */
package com.atlassian.jira.cluster;

public interface Node
{
	String getNodeId();

	String getIp();

	Long getCacheListenerPort();

	NodeState getState();

	enum NodeState
	{
		ACTIVE, OFFLINE
	}
}
