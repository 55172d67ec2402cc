/* Stand-in host (stubs/): Jira's issue constants (issue types, priorities, statuses, resolutions) and their schemes, seeded from the host settings and held in memory. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;

import standin.HostSettings;
import standin.jira.issue.HostConstant.HostIssueType;
import standin.jira.issue.HostConstant.HostPriority;
import standin.jira.issue.HostConstant.HostResolution;
import standin.jira.issue.HostConstant.HostStatus;

public class HostConstants implements ConstantsManager, IssueTypeManager, PriorityManager, StatusManager, ResolutionManager, IssueTypeSchemeManager,
		PrioritySchemeManager
{
	private static final String[] PRIORITY_COLORS = { "#d04437", "#f15C75", "#f79232", "#707070", "#999999" };

	private final Supplier<String> fBaseUrl;
	private final Map<String, HostIssueType> fIssueTypes = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
	private final Map<String, HostPriority> fPriorities = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
	private final Map<String, HostStatus> fStatuses = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
	private final Map<String, HostResolution> fResolutions = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
	/** The issue types of the default issue type scheme, which every project uses. */
	private final List<String> fSchemeIssueTypeIds = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Object> fDefaultPriorityId = new ConcurrentHashMap<>();
	private final HostFieldConfigScheme fPriorityScheme = new HostFieldConfigScheme("Default priority scheme",
			List.of((JiraContextNode) GlobalIssueContext.getInstance()));

	public HostConstants(HostSettings settings, Supplier<String> baseUrl)
	{
		fBaseUrl = baseUrl;
		List<String> subTaskTypes = settings.getList("subTaskTypes");
		for (String name : settings.getList("issueTypes"))
		{
			String id = String.valueOf(fIssueTypes.size() + 1);
			fIssueTypes.put(id, new HostIssueType(id, name, null, (long) fIssueTypes.size(), subTaskTypes.contains(name), baseUrl));
			fSchemeIssueTypeIds.add(id);
		}
		for (String name : settings.getList("priorities"))
		{
			String id = String.valueOf(fPriorities.size() + 1);
			fPriorities.put(id, new HostPriority(id, name, null, (long) fPriorities.size() + 1,
					"/images/icons/priorities/" + name.toLowerCase() + ".svg", PRIORITY_COLORS[Math.min(fPriorities.size(), PRIORITY_COLORS.length - 1)], baseUrl));
			if (name.equals(settings.get("priority.default")))
			{
				fDefaultPriorityId.put("id", id);
			}
		}
		for (String name : settings.getList("statuses"))
		{
			String id = String.valueOf(fStatuses.size() + 1);
			fStatuses.put(id, new HostStatus(id, name, (long) fStatuses.size() + 1, baseUrl));
		}
		for (String name : settings.getList("resolutions"))
		{
			String id = String.valueOf(fResolutions.size() + 1);
			fResolutions.put(id, new HostResolution(id, name, (long) fResolutions.size() + 1, baseUrl));
		}
	}

	private static <T> List<T> values(Map<String, ? extends T> map)
	{
		synchronized (map)
		{
			return new ArrayList<T>(map.values());
		}
	}

	private static <T extends IssueConstant> T byName(Map<String, T> map, String name)
	{
		for (T constant : HostConstants.<T> values(map))
		{
			if (constant.getName().equalsIgnoreCase(name))
			{
				return constant;
			}
		}
		return null;
	}

	/** The status of this name, ignoring case; null when there is none. */
	public Status getStatusByName(String name)
	{
		return byName(fStatuses, name);
	}

	// ConstantsManager

	@Override
	public Collection<Priority> getPriorities()
	{
		return values(fPriorities);
	}

	@Override
	public Collection<IssueType> getAllIssueTypeObjects()
	{
		return values(fIssueTypes);
	}

	@Override
	public Priority getDefaultPriority()
	{
		Object id = fDefaultPriorityId.get("id");
		return id != null ? fPriorities.get(id) : null;
	}

	@Override
	public Priority getPriorityObject(String id)
	{
		return id != null ? fPriorities.get(id) : null;
	}

	@Override
	public IssueType getIssueType(String id)
	{
		return id != null ? fIssueTypes.get(id) : null;
	}

	@Override
	public List<Resolution> getResolutions()
	{
		return values(fResolutions);
	}

	@Override
	public Status getStatus(String id)
	{
		return id != null ? fStatuses.get(id) : null;
	}

	@Override
	public Status getStatusByTranslatedName(String name)
	{
		return getStatusByName(name);
	}

	@Override
	public Collection<Status> getStatuses()
	{
		return values(fStatuses);
	}

	@Override
	public IssueConstant getConstantByNameIgnoreCase(String constantType, String name)
	{
		switch (constantType)
		{
		case "IssueType":
			return byName(fIssueTypes, name);
		case "Status":
			return byName(fStatuses, name);
		case "Priority":
			return byName(fPriorities, name);
		case "Resolution":
			return byName(fResolutions, name);
		default:
			return null;
		}
	}

	/** Adds an issue type; the style "jira_subtask" makes it a sub-task type. It joins no scheme until addOptionToDefault. */
	@Override
	public IssueType insertIssueType(String name, Long sequence, String style, String description, Long avatarId) throws CreateException
	{
		synchronized (fIssueTypes)
		{
			if (byName(fIssueTypes, name) != null)
			{
				throw new CreateException("An issue type with the name '" + name + "' exists already.");
			}
			String id = String.valueOf(10000 + fIssueTypes.size());
			// avatarId is never read here, and the icon path is built from the name by
			// HostIssueType, whereas Jira gives the new type that avatar.
			HostIssueType type = new HostIssueType(id, name, description, sequence, "jira_subtask".equals(style), fBaseUrl);
			fIssueTypes.put(id, type);
			return type;
		}
	}

	// IssueTypeManager

	@Override
	public Collection<IssueType> getIssueTypes()
	{
		return getAllIssueTypeObjects();
	}

	// PriorityManager

	@Override
	public Priority createPriority(String name, String description, String iconUrl, String color)
	{
		synchronized (fPriorities)
		{
			if (byName(fPriorities, name) != null)
			{
				throw new IllegalStateException("A priority with the name '" + name + "' exists already.");
			}
			String id = String.valueOf(10000 + fPriorities.size());
			HostPriority priority = new HostPriority(id, name, description, (long) fPriorities.size() + 1, iconUrl, color, fBaseUrl);
			fPriorities.put(id, priority);
			return priority;
		}
	}

	// ResolutionManager

	@Override
	public Resolution getResolution(String id)
	{
		return id != null ? fResolutions.get(id) : null;
	}

	@Override
	public Resolution getResolutionByName(String name)
	{
		return byName(fResolutions, name);
	}

	// IssueTypeSchemeManager

	@Override
	public void addOptionToDefault(String issueTypeId)
	{
		if (fIssueTypes.containsKey(issueTypeId) && !fSchemeIssueTypeIds.contains(issueTypeId))
		{
			fSchemeIssueTypeIds.add(issueTypeId);
		}
	}

	/** The default issue type scheme names no default type. */
	@Override
	public IssueType getDefaultIssueType(Project project)
	{
		return null;
	}

	@Override
	public Collection<IssueType> getIssueTypesForProject(Project project)
	{
		List<IssueType> ret = new ArrayList<>();
		synchronized (fSchemeIssueTypeIds)
		{
			for (String id : fSchemeIssueTypeIds)
			{
				ret.add(fIssueTypes.get(id));
			}
		}
		return ret;
	}

	@Override
	public Collection<IssueType> getSubTaskIssueTypesForProject(Project project)
	{
		List<IssueType> ret = new ArrayList<>();
		for (IssueType type : getIssueTypesForProject(project))
		{
			if (type.isSubTask())
			{
				ret.add(type);
			}
		}
		return ret;
	}

	// PrioritySchemeManager: one default scheme of every priority, for all projects

	@Override
	public FieldConfigScheme getScheme(Project project)
	{
		return fPriorityScheme;
	}

	@Override
	public FieldConfig getFieldConfigForDefaultMapping(FieldConfigScheme scheme)
	{
		return scheme instanceof HostFieldConfigScheme ? ((HostFieldConfigScheme) scheme).getOneAndOnlyConfig() : null;
	}

	@Override
	public List<String> getOptions(FieldConfig fieldConfig)
	{
		// fieldConfig is ignored here, so every call lists the id of every priority in the order
		// they were added, whereas Jira lists the options of the given config.
		List<String> ret = new ArrayList<>();
		for (Priority priority : getPriorities())
		{
			ret.add(priority.getId());
		}
		return ret;
	}

	@Override
	public Collection<Priority> getPrioritiesFromIds(Collection<String> priorityIds)
	{
		List<Priority> ret = new ArrayList<>();
		for (String id : priorityIds)
		{
			Priority priority = getPriorityObject(id);
			if (priority != null)
			{
				ret.add(priority);
			}
		}
		return ret;
	}

	@Override
	public String getDefaultOption(JiraContextNode context)
	{
		// The context is ignored here, so every context gets the priority whose name matched the
		// setting priority.default, or null when none matched, whereas Jira takes the default of
		// the scheme that applies to the context.
		Priority priority = getDefaultPriority();
		return priority != null ? priority.getId() : null;
	}

	@Override
	public Priority getPriority(String id)
	{
		return getPriorityObject(id);
	}
}
