/* Stand-in host (stubs/): Jira's projects, their components and versions, in memory; the settings' project is there from the start. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.atlassian.jira.bc.project.ProjectCreationData;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.archiving.ArchivedProjectManager;
import com.atlassian.jira.project.template.ProjectTemplate;
import com.atlassian.jira.project.template.ProjectTemplateKey;
import com.atlassian.jira.project.template.ProjectTemplateManager;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import standin.HostSettings;
import standin.jira.issue.HostProject.HostComponent;
import standin.jira.issue.HostProject.HostVersion;

public class HostProjects implements ProjectManager, ProjectComponentManager, VersionManager, ProjectService, ArchivedProjectManager, ProjectTemplateManager
{
	/** The templates projects are created from: one of each project type. */
	private static final List<ProjectTemplate> TEMPLATES = List.of(template("standin:software-project", "software"),
			template("standin:business-project", "business"));

	private final HostConstants fConstants;
	private final Map<Long, HostProject> fProjects = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
	private final List<HostComponent> fComponents = Collections.synchronizedList(new ArrayList<>());
	private final List<HostVersion> fVersions = Collections.synchronizedList(new ArrayList<>());
	private final AtomicLong fNextProjectId = new AtomicLong(10000);
	private final AtomicLong fNextComponentId = new AtomicLong(10000);

	public HostProjects(HostSettings settings, HostConstants constants)
	{
		fConstants = constants;
		String key = settings.get("project.key");
		if (key != null)
		{
			addProject(key, settings.get("project.name", key), null, settings.get("project.lead"), HostProject.PROJECT_LEAD, "software");
		}
	}

	private static ProjectTemplate template(String key, String typeKey)
	{
		return new ProjectTemplate()
		{
			@Override
			public ProjectTemplateKey getKey()
			{
				return new ProjectTemplateKey(key);
			}

			@Override
			public ProjectTypeKey getProjectTypeKey()
			{
				return new ProjectTypeKey(typeKey);
			}
		};
	}

	private HostProject addProject(String key, String name, String description, String lead, Long assigneeType, String typeKey)
	{
		HostProject project = new HostProject(this, fNextProjectId.getAndIncrement(), key, name, description, lead, assigneeType, typeKey);
		fProjects.put(project.getId(), project);
		return project;
	}

	Collection<IssueType> getIssueTypes(Project project)
	{
		return fConstants.getIssueTypesForProject(project);
	}

	List<ProjectComponent> getComponentsOf(Long projectId)
	{
		List<ProjectComponent> ret = new ArrayList<>();
		for (HostComponent component : HostProject.copy(fComponents))
		{
			if (component.getProjectId().equals(projectId))
			{
				ret.add(component);
			}
		}
		return ret;
	}

	// ProjectManager

	@Override
	public Project getProjectObj(Long id)
	{
		return id != null ? fProjects.get(id) : null;
	}

	@Override
	public Project getProjectObjByKey(String key)
	{
		for (Project project : getProjects())
		{
			if (project.getKey().equals(key))
			{
				return project;
			}
		}
		return null;
	}

	@Override
	public Project getProjectObjByKeyIgnoreCase(String key)
	{
		for (Project project : getProjects())
		{
			if (project.getKey().equalsIgnoreCase(key))
			{
				return project;
			}
		}
		return null;
	}

	@Override
	public Project getProjectByCurrentKey(String key)
	{
		return getProjectObjByKey(key);
	}

	@Override
	public Project getProjectByCurrentKeyIgnoreCase(String key)
	{
		return getProjectObjByKeyIgnoreCase(key);
	}

	/** Every project, by name. */
	@Override
	public List<Project> getProjects()
	{
		List<Project> ret = new ArrayList<>(HostProject.copy(fProjects.values()));
		ret.sort(Comparator.comparing(Project::getName, String.CASE_INSENSITIVE_ORDER));
		return ret;
	}

	@Override
	public List<Project> getProjectObjects()
	{
		return getProjects();
	}

	@Override
	public Project getProjectObjByName(String name)
	{
		for (Project project : getProjects())
		{
			if (project.getName().equalsIgnoreCase(name))
			{
				return project;
			}
		}
		return null;
	}

	/**
	 * The assignee an issue of the project with these components gets: the lead of the first component that assigns to its lead,
	 * else the project lead when a component or the project assigns to it; null for unassigned.
	 */
	@Override
	public ApplicationUser getDefaultAssignee(Project project, Collection<ProjectComponent> components)
	{
		boolean projectLead = false;
		if (components != null)
		{
			for (ProjectComponent component : components)
			{
				if (component.getAssigneeType() == HostProject.COMPONENT_LEAD && component.getComponentLead() != null)
				{
					return component.getComponentLead();
				}
				projectLead |= component.getAssigneeType() == HostProject.PROJECT_LEAD;
			}
		}
		if (projectLead || project.getAssigneeType() == null || project.getAssigneeType() == HostProject.PROJECT_LEAD)
		{
			return project.getProjectLead();
		}
		return null;
	}

	// ProjectComponentManager

	@Override
	public Collection<ProjectComponent> getComponents(List<Long> ids)
	{
		List<ProjectComponent> ret = new ArrayList<>();
		for (HostComponent component : HostProject.copy(fComponents))
		{
			if (ids.contains(component.getId()))
			{
				ret.add(component);
			}
		}
		return ret;
	}

	@Override
	public ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId)
	{
		if (getProjectObj(projectId) == null)
		{
			throw new IllegalArgumentException("No project of id " + projectId);
		}
		for (ProjectComponent existing : getComponentsOf(projectId))
		{
			if (existing.getName().equalsIgnoreCase(name))
			{
				throw new IllegalArgumentException("A component with the name " + name + " exists already in this project.");
			}
		}
		HostComponent component = new HostComponent(fNextComponentId.getAndIncrement(), projectId, name, description, lead, assigneeType);
		fComponents.add(component);
		return component;
	}

	// VersionManager

	@Override
	public List<Version> getVersions(Project project)
	{
		List<Version> ret = new ArrayList<>();
		for (HostVersion version : HostProject.copy(fVersions))
		{
			if (version.getProjectId().equals(project.getId()))
			{
				ret.add(version);
			}
		}
		return ret;
	}

	/** The version of this id, or null. */
	public Version getVersion(Long id)
	{
		for (HostVersion version : HostProject.copy(fVersions))
		{
			if (version.getId().equals(id))
			{
				return version;
			}
		}
		return null;
	}

	/** The component of this id, or null. */
	public ProjectComponent getComponent(Long id)
	{
		Collection<ProjectComponent> found = getComponents(List.of(id));
		return found.isEmpty() ? null : found.iterator().next();
	}

	// ProjectService

	@Override
	public CreateProjectValidationResult validateCreateProject(ApplicationUser user, ProjectCreationData data)
	{
		// Only the name, key and lead are checked; unlike Jira, nothing checks that the user may
		// administer Jira, so any user, null included, passes.
		ErrorCollection errors = new SimpleErrorCollection();
		if (data.getName() == null || data.getName().trim().isEmpty())
		{
			errors.addError("projectName", "You must specify a valid project name.");
		}
		else if (getProjectObjByName(data.getName()) != null)
		{
			errors.addError("projectName", "A project with that name already exists.");
		}
		// The key rule is fixed here: an uppercase letter followed by one to nine uppercase
		// letters, digits or underscores, so "A", "ab" or an eleven-character key fails; in Jira
		// the key pattern and maximum length are application settings.
		if (data.getKey() == null || !data.getKey().matches("[A-Z][A-Z0-9_]{1,9}"))
		{
			errors.addError("projectKey",
					"You must specify a unique project key, at least 2 characters long, which must start with an uppercase letter and contain only uppercase letters, digits or underscores.");
		}
		else if (getProjectObjByKeyIgnoreCase(data.getKey()) != null)
		{
			errors.addError("projectKey", "Project '" + getProjectObjByKeyIgnoreCase(data.getKey()).getName() + "' uses this project key.");
		}
		if (data.getLead() == null)
		{
			errors.addError("projectLead", "You must specify a project lead.");
		}
		return new CreateProjectValidationResult(errors, user, data);
	}

	@Override
	public Project createProject(CreateProjectValidationResult result)
	{
		if (!result.isValid())
		{
			throw new IllegalStateException("The project's validation failed: " + result.getErrorCollection().getErrors());
		}
		ProjectCreationData data = result.getProjectCreationData();
		String typeKey = "business";
		for (ProjectTemplate template : TEMPLATES)
		{
			if (template.getKey().getKey().equals(data.getProjectTemplateKey()))
			{
				typeKey = template.getProjectTypeKey().getKey();
			}
		}
		return addProject(data.getKey(), data.getName(), data.getDescription(), data.getLead().getName(), data.getAssigneeType(), typeKey);
	}

	@Override
	public Project getProjectById(Long id)
	{
		return getProjectObj(id);
	}

	// ArchivedProjectManager

	/** Projects are not archived in the stand-in. */
	@Override
	public boolean isProjectArchived(Project project)
	{
		return project.isArchived();
	}

	// ProjectTemplateManager

	@Override
	public List<ProjectTemplate> getProjectTemplates()
	{
		// Only these two fixed templates; Jira lists the templates supplied by its installed
		// project-template plugins.
		return TEMPLATES;
	}
}
