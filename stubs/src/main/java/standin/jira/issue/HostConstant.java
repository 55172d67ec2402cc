/* Stand-in host (stubs/): Jira's issue constants as the stand-in holds them: an issue type, priority, status or resolution with its id, name, order and icon. */
package standin.jira.issue;

import java.util.function.Supplier;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

public abstract class HostConstant implements IssueConstant
{
	private final String fId;
	private final String fName;
	private final String fDescription;
	private final Long fSequence;
	private final String fIconUrl;
	private final Supplier<String> fBaseUrl;

	HostConstant(String id, String name, String description, Long sequence, String iconUrl, Supplier<String> baseUrl)
	{
		fId = id;
		fName = name;
		fDescription = description;
		fSequence = sequence;
		fIconUrl = iconUrl;
		fBaseUrl = baseUrl;
	}

	@Override
	public String getId()
	{
		return fId;
	}

	@Override
	public String getName()
	{
		return fName;
	}

	public String getDescription()
	{
		return fDescription;
	}

	public Long getSequence()
	{
		return fSequence;
	}

	public String getIconUrl()
	{
		return fIconUrl;
	}

	/** The icon's address with the host's base address before it. */
	public String getCompleteIconUrl()
	{
		return fIconUrl == null || fIconUrl.startsWith("http") ? fIconUrl : fBaseUrl.get() + fIconUrl;
	}

	/** The stand-in has no translations: every user reads the name itself. */
	public String getNameTranslation()
	{
		return fName;
	}

	@Override
	public String toString()
	{
		return fName;
	}

	public static class HostIssueType extends HostConstant implements IssueType
	{
		private final boolean fSubTask;

		HostIssueType(String id, String name, String description, Long sequence, boolean subTask, Supplier<String> baseUrl)
		{
			super(id, name, description, sequence, "/images/icons/issuetypes/" + (subTask ? "subtask" : name.toLowerCase().replaceAll("[^a-z0-9]", "")) + ".png", baseUrl);
			fSubTask = subTask;
		}

		@Override
		public boolean isSubTask()
		{
			return fSubTask;
		}
	}

	public static class HostPriority extends HostConstant implements Priority
	{
		private final String fColor;

		HostPriority(String id, String name, String description, Long sequence, String iconUrl, String color, Supplier<String> baseUrl)
		{
			super(id, name, description, sequence, iconUrl, baseUrl);
			fColor = color;
		}

		@Override
		public String getStatusColor()
		{
			return fColor;
		}
	}

	public static class HostStatus extends HostConstant implements Status
	{
		HostStatus(String id, String name, Long sequence, Supplier<String> baseUrl)
		{
			// Every status gets this same icon and a null description, whereas Jira keeps each
			// status's own icon and description.
			super(id, name, null, sequence, "/images/icons/statuses/generic.png", baseUrl);
		}
	}

	public static class HostResolution extends HostConstant implements Resolution
	{
		HostResolution(String id, String name, Long sequence, Supplier<String> baseUrl)
		{
			// Resolutions get no icon and a null description here, whereas Jira keeps the
			// description each resolution was given.
			super(id, name, null, sequence, null, baseUrl);
		}
	}
}
