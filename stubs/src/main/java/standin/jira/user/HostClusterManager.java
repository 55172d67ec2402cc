/* Stand-in host (stubs/): Jira's ClusterManager: the host is one node, not clustered and without a Data Center licence, so it has no node id and no cluster nodes. */
package standin.jira.user;

import java.util.LinkedHashSet;
import java.util.Set;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.cluster.NodeStatus;

public class HostClusterManager implements ClusterManager
{
	@Override
	public String getNodeId()
	{
		return null;
	}

	@Override
	public boolean isClustered()
	{
		return false;
	}

	@Override
	public boolean isClusterLicensed()
	{
		return false;
	}

	@Override
	public Set<Node> getAllNodes()
	{
		return new LinkedHashSet<>();
	}

	@Override
	public Set<NodeStatus> getAllNodeStatuses()
	{
		return new LinkedHashSet<>();
	}
}
