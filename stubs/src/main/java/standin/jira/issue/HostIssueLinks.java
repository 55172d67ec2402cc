/* Stand-in host (stubs/): Jira's issue link types (Blocks, Cloners, Duplicate, Relates and the system sub-task link) and the links between issues, in memory. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.link.DefaultIssueLinkTypeManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.user.ApplicationUser;

public class HostIssueLinks implements IssueLinkManager, DefaultIssueLinkTypeManager
{
	static final Long SUBTASK_LINK_TYPE_ID = 10100L;

	private final IssueServices fServices;
	private final List<IssueLinkType> fTypes = List.of(new HostLinkType(10000L, "Blocks", "is blocked by", "blocks", null),
			new HostLinkType(10001L, "Cloners", "is cloned by", "clones", null), new HostLinkType(10002L, "Duplicate", "is duplicated by", "duplicates", null),
			new HostLinkType(10003L, "Relates", "relates to", "relates to", null),
			new HostLinkType(SUBTASK_LINK_TYPE_ID, "jira_subtask_link", "jira_subtask_inward", "jira_subtask_outward", "jira_subtask"));
	/** The links: source issue id, destination issue id, link type id. */
	private final List<Long[]> fLinks = new CopyOnWriteArrayList<>();

	HostIssueLinks(IssueServices services)
	{
		fServices = services;
	}

	/** A kind of link, read outward from the source issue and inward from the destination; system types have a style. */
	static final class HostLinkType implements IssueLinkType
	{
		private final Long fId;
		private final String fName;
		private final String fInward;
		private final String fOutward;
		private final String fStyle;

		HostLinkType(Long id, String name, String inward, String outward, String style)
		{
			fId = id;
			fName = name;
			fInward = inward;
			fOutward = outward;
			fStyle = style;
		}

		@Override
		public Long getId()
		{
			return fId;
		}

		@Override
		public String getName()
		{
			return fName;
		}

		@Override
		public String getInward()
		{
			return fInward;
		}

		@Override
		public String getOutward()
		{
			return fOutward;
		}

		public boolean isSystemLinkType()
		{
			return fStyle != null;
		}

		@Override
		public String toString()
		{
			return fName;
		}
	}

	/** Links the two issues with the type; a link they have already is kept as it is. */
	@Override
	public void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, ApplicationUser remoteUser)
			throws CreateException
	{
		if (fServices.getIssueManager().getHostIssue(sourceIssueId) == null || fServices.getIssueManager().getHostIssue(destinationIssueId) == null)
		{
			throw new CreateException("Both linked issues must exist");
		}
		boolean known = false;
		for (IssueLinkType type : fTypes)
		{
			known |= type.getId().equals(issueLinkTypeId);
		}
		if (!known)
		{
			throw new CreateException("No issue link type " + issueLinkTypeId);
		}
		for (Long[] link : fLinks)
		{
			if (link[0].equals(sourceIssueId) && link[1].equals(destinationIssueId) && link[2].equals(issueLinkTypeId))
			{
				return;
			}
		}
		fLinks.add(new Long[] { sourceIssueId, destinationIssueId, issueLinkTypeId });
	}

	@Override
	public List<IssueLink> getOutwardLinks(Long sourceIssueId)
	{
		List<IssueLink> ret = new ArrayList<>();
		for (Long[] link : fLinks)
		{
			if (link[0].equals(sourceIssueId))
			{
				IssueLinkType type = fTypes.stream().filter(aType -> aType.getId().equals(link[2])).findFirst().get();
				ret.add(new IssueLink()
				{
					@Override
					public Long getSourceId()
					{
						return link[0];
					}

					@Override
					public Long getDestinationId()
					{
						return link[1];
					}

					@Override
					public IssueLinkType getIssueLinkType()
					{
						return type;
					}
				});
			}
		}
		return ret;
	}

	@Override
	public boolean isLinkingEnabled()
	{
		return true;
	}

	/** The link types users choose from: the system ones left out. */
	@Override
	public Collection<IssueLinkType> getIssueLinkTypes()
	{
		return getIssueLinkTypes(true);
	}

	@Override
	public Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks)
	{
		List<IssueLinkType> ret = new ArrayList<>();
		for (IssueLinkType type : fTypes)
		{
			if (!excludeSystemLinks || !((HostLinkType) type).isSystemLinkType())
			{
				ret.add(type);
			}
		}
		return ret;
	}
}
