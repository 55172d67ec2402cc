/* Stand-in host (stubs/): a project of the stand-in Jira, with its components and versions. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.core.ofbiz.util.OFBizPropertyUtils;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

public class HostProject implements Project
{
	/** Assignee types of projects and components, as Jira numbers them. */
	public static final long PROJECT_DEFAULT = 0, COMPONENT_LEAD = 1, PROJECT_LEAD = 2, UNASSIGNED = 3;

	private final HostProjects fProjects;
	private final Long fId;
	private final String fKey;
	private final String fName;
	private final String fDescription;
	private final String fLeadUserName;
	private final Long fAssigneeType;
	private final String fTypeKey;
	private final HostGenericValue fGenericValue;

	HostProject(HostProjects projects, Long id, String key, String name, String description, String leadUserName, Long assigneeType, String typeKey)
	{
		fProjects = projects;
		fId = id;
		fKey = key;
		fName = name;
		fDescription = description;
		fLeadUserName = leadUserName;
		fAssigneeType = assigneeType != null ? assigneeType : PROJECT_LEAD;
		fTypeKey = typeKey;
		fGenericValue = new HostGenericValue("Project").set("id", id).set("key", key).set("pname", name).set("lead", leadUserName)
				.set("description", description).set("assigneetype", fAssigneeType);
	}

	@Override
	public Long getId()
	{
		return fId;
	}

	@Override
	public String getKey()
	{
		return fKey;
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

	/** The project's sender address, a property of the project; null when unset. */
	@Override
	public String getEmail()
	{
		return OFBizPropertyUtils.getPropertySet(fGenericValue).getString("jira.project.email.sender");
	}

	@Override
	public String getLeadUserName()
	{
		return fLeadUserName;
	}

	@Override
	public ApplicationUser getProjectLead()
	{
		return fLeadUserName != null ? ComponentAccessor.getUserManager().getUserByName(fLeadUserName) : null;
	}

	@Override
	public Long getAssigneeType()
	{
		return fAssigneeType;
	}

	@Override
	public ProjectTypeKey getProjectTypeKey()
	{
		return new ProjectTypeKey(fTypeKey);
	}

	@Override
	public Collection<IssueType> getIssueTypes()
	{
		return fProjects.getIssueTypes(this);
	}

	@Override
	public Collection<ProjectComponent> getProjectComponents()
	{
		return fProjects.getComponentsOf(fId);
	}

	@Override
	public Collection<ProjectComponent> getComponents()
	{
		return getProjectComponents();
	}

	@Override
	public Collection<Version> getVersions()
	{
		return fProjects.getVersions(this);
	}

	/**
	 * Always false in this stub, so no project here is ever archived; Jira answers whether the
	 * project has actually been archived.
	 */
	@Override
	public boolean isArchived()
	{
		return false;
	}

	@Override
	public GenericValue getGenericValue()
	{
		return fGenericValue;
	}

	@Override
	public String toString()
	{
		return "Project: " + fKey;
	}

	/** A component of a project: its lead and how it assigns issues. */
	public static class HostComponent implements ProjectComponent
	{
		private final Long fId;
		private final Long fProjectId;
		private final String fName;
		private final String fDescription;
		private final String fLead;
		private final long fAssigneeType;

		HostComponent(Long id, Long projectId, String name, String description, String lead, long assigneeType)
		{
			fId = id;
			fProjectId = projectId;
			fName = name;
			fDescription = description;
			fLead = lead;
			fAssigneeType = assigneeType;
		}

		@Override
		public Long getId()
		{
			return fId;
		}

		public Long getProjectId()
		{
			return fProjectId;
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

		@Override
		public String getLead()
		{
			return fLead;
		}

		@Override
		public ApplicationUser getComponentLead()
		{
			return fLead != null ? ComponentAccessor.getUserManager().getUserByKey(fLead) : null;
		}

		@Override
		public long getAssigneeType()
		{
			return fAssigneeType;
		}

		@Override
		public String toString()
		{
			return fName;
		}
	}

	/** A version of a project. */
	public static class HostVersion implements Version
	{
		private final Long fId;
		private final Long fProjectId;
		private final String fName;

		HostVersion(Long id, Long projectId, String name)
		{
			fId = id;
			fProjectId = projectId;
			fName = name;
		}

		@Override
		public Long getId()
		{
			return fId;
		}

		public Long getProjectId()
		{
			return fProjectId;
		}

		@Override
		public String getName()
		{
			return fName;
		}

		@Override
		public String toString()
		{
			return fName;
		}
	}

	static <T> List<T> copy(Collection<T> values)
	{
		synchronized (values)
		{
			return new ArrayList<>(values);
		}
	}
}
