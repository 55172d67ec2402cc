/* Host stand-in (stubs/): Jira's ClusterManager; only the members this plug-in calls. */
package com.atlassian.jira.cluster;

import java.util.Set;

public interface ClusterManager
{
	String getNodeId();

	boolean isClustered();

	boolean isClusterLicensed();

	Set<Node> getAllNodes();

	Set<NodeStatus> getAllNodeStatuses();
}
