/* Stand-in host (stubs/): the schemes of Jira's projects, one of each for every project: the default notification scheme (each event to the assignee, reporter and watchers) and its kinds of recipients, the default permission and workflow schemes, and no issue security. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelPermission;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.notification.NotificationType;
import com.atlassian.jira.notification.NotificationTypeManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;

public final class HostSchemes
{
	private HostSchemes()
	{
	}

	/** A scheme: its entities, each for an event type or a permission. */
	static final class HostScheme implements Scheme
	{
		private final Long fId;
		private final String fName;
		private final List<SchemeEntity> fEntities = new CopyOnWriteArrayList<>();

		HostScheme(Long id, String name)
		{
			fId = id;
			fName = name;
		}

		void add(SchemeEntity entity)
		{
			fEntities.add(entity);
		}

		@Override
		public String getName()
		{
			return fName;
		}

		@Override
		public Long getId()
		{
			return fId;
		}

		@Override
		public Collection<SchemeEntity> getEntities()
		{
			return new ArrayList<>(fEntities);
		}

		/** The entities for the event type or permission (compared as text). */
		@Override
		public List<SchemeEntity> getEntitiesByType(Object entityTypeId)
		{
			List<SchemeEntity> ret = new ArrayList<>();
			for (SchemeEntity entity : fEntities)
			{
				if (Objects.equals(String.valueOf(entity.getEntityTypeId()), String.valueOf(entityTypeId)))
				{
					ret.add(entity);
				}
			}
			return ret;
		}

		GenericValue toGenericValue(String entityName)
		{
			return new HostGenericValue(entityName).set("id", fId).set("name", fName);
		}
	}

	private static GenericValue toGenericValue(SchemeEntity entity, Long schemeId)
	{
		return new HostGenericValue("Notification").set("id", entity.getId()).set("scheme", schemeId).set("eventTypeId", entity.getEntityTypeId())
				.set("type", entity.getType()).set("parameter", entity.getParameter());
	}

	/** The notification schemes: the default one, which every project has unless it is taken away. */
	public static class NotificationSchemes implements NotificationSchemeManager
	{
		private final HostScheme fNotificationScheme = new HostScheme(10000L, "Default Notification Scheme");
		/** The projects whose notification scheme was taken away. */
		private final Set<Long> fWithoutNotificationScheme = ConcurrentHashMap.newKeySet();
		private final AtomicLong fNextEntityId = new AtomicLong(10000);

		NotificationSchemes()
		{
			for (long eventTypeId = HostEvents.ISSUE_CREATED; eventTypeId <= HostEvents.ISSUE_COMMENT_DELETED; eventTypeId++)
			{
				for (String type : new String[] { "Current_Assignee", "Current_Reporter", "All_Watchers" })
				{
					fNotificationScheme.add(new SchemeEntity(fNextEntityId.getAndIncrement(), type, null, eventTypeId));
				}
			}
		}

		@Override
		public Scheme getSchemeObject(Long id)
		{
			// Only the default scheme exists in this stub, so any other id gives null; Jira can
			// hold many notification schemes.
			return fNotificationScheme.getId().equals(id) ? fNotificationScheme : null;
		}

		@Override
		public List<Scheme> getSchemeObjects()
		{
			return List.of(fNotificationScheme);
		}

		/** The notification scheme of the project: the default one, unless it was taken away. */
		@Override
		public Scheme getSchemeFor(Project project)
		{
			return project == null || fWithoutNotificationScheme.contains(project.getId()) ? null : fNotificationScheme;
		}

		@Override
		public Scheme getDefaultSchemeObject()
		{
			return fNotificationScheme;
		}

		@Override
		public GenericValue getScheme(Long id) throws GenericEntityException
		{
			return getSchemeObject(id) != null ? fNotificationScheme.toGenericValue("NotificationScheme") : null;
		}

		@Override
		public List<GenericValue> getEntities(GenericValue scheme, Long entityTypeId) throws GenericEntityException
		{
			List<GenericValue> ret = new ArrayList<>();
			for (SchemeEntity entity : schemeOf(scheme).getEntitiesByType(entityTypeId))
			{
				ret.add(toGenericValue(entity, scheme.getLong("id")));
			}
			return ret;
		}

		private HostScheme schemeOf(GenericValue scheme) throws GenericEntityException
		{
			if (scheme == null || !fNotificationScheme.getId().equals(scheme.getLong("id")))
			{
				throw new GenericEntityException("No notification scheme " + scheme);
			}
			return fNotificationScheme;
		}

		@Override
		public boolean hasEntities(GenericValue scheme, Long entityTypeId, String type, String parameter, Long templateId) throws GenericEntityException
		{
			for (SchemeEntity entity : schemeOf(scheme).getEntitiesByType(entityTypeId))
			{
				if (Objects.equals(entity.getType(), type) && Objects.equals(entity.getParameter(), parameter))
				{
					return true;
				}
			}
			return false;
		}

		@Override
		public GenericValue createSchemeEntity(GenericValue scheme, SchemeEntity schemeEntity) throws GenericEntityException
		{
			SchemeEntity entity = new SchemeEntity(fNextEntityId.getAndIncrement(), schemeEntity.getType(), schemeEntity.getParameter(),
					schemeEntity.getEntityTypeId());
			schemeOf(scheme).add(entity);
			return toGenericValue(entity, scheme.getLong("id"));
		}

		@Override
		public void removeSchemesFromProject(Project project)
		{
			fWithoutNotificationScheme.add(project.getId());
		}
	}

	/** The permission scheme every project has; its grants are the permission manager's. */
	public static class PermissionSchemes implements PermissionSchemeManager
	{
		private final HostScheme fPermissionScheme = new HostScheme(0L, "Default Permission Scheme");

		@Override
		public Scheme getSchemeFor(Project project)
		{
			// The same scheme, with no entities, for any project, null included; Jira gives the
			// permission scheme associated with that project, with its grants as entities.
			return fPermissionScheme;
		}
	}

	/** The workflow scheme every project has: the one workflow for every issue type. */
	public static class WorkflowSchemes implements WorkflowSchemeManager
	{
		private final HostScheme fWorkflowScheme = new HostScheme(10000L, "Default Workflow Scheme");

		@Override
		public Scheme getSchemeFor(Project project)
		{
			return fWorkflowScheme;
		}

		@Override
		public AssignableWorkflowScheme getWorkflowSchemeObj(Project project)
		{
			Map<String, String> mappings = new HashMap<>();
			mappings.put(null, HostWorkflows.WORKFLOW_NAME);
			return new AssignableWorkflowScheme()
			{
				@Override
				public Long getId()
				{
					return fWorkflowScheme.getId();
				}

				@Override
				public Map<String, String> getMappings()
				{
					return mappings;
				}
			};
		}

		@Override
		public String getWorkflowName(Project project, String issueTypeId)
		{
			// The project and issue type are ignored, so every issue type of every project gets
			// the one workflow; Jira looks the name up in the project's workflow scheme mappings.
			return HostWorkflows.WORKFLOW_NAME;
		}
	}

	/** Issue security: there are no security schemes or levels. */
	public static class IssueSecurity implements IssueSecurityLevelManager, IssueSecuritySchemeManager
	{
		@Override
		public Collection<IssueSecurityLevel> getAllIssueSecurityLevels()
		{
			return new ArrayList<>();
		}

		@Override
		public Collection<IssueSecurityLevel> getIssueSecurityLevelsByName(String name)
		{
			return new ArrayList<>();
		}

		@Override
		public List<IssueSecurityLevel> getUsersSecurityLevels(Issue issue, ApplicationUser user)
		{
			// Always empty here, as no levels exist; Jira lists the levels of the issue's security
			// scheme that the user is granted.
			return new ArrayList<>();
		}

		@Override
		public List<IssueSecurityLevel> getUsersSecurityLevels(Project project, ApplicationUser user)
		{
			return new ArrayList<>();
		}

		@Override
		public Long getDefaultSecurityLevel(Project project)
		{
			// No project has a default security level here; Jira gives the default level of the
			// project's issue security scheme.
			return null;
		}

		@Override
		public IssueSecurityLevel getSecurityLevel(long id)
		{
			return null;
		}

		@Override
		public List<Project> getProjects(Scheme scheme)
		{
			return new ArrayList<>();
		}

		@Override
		public List<IssueSecurityLevelPermission> getPermissionsBySecurityLevel(Long securityLevelId)
		{
			return new ArrayList<>();
		}

		@Override
		public List<Scheme> getSchemeObjects()
		{
			return new ArrayList<>();
		}

		@Override
		public Scheme getSchemeObject(Long id)
		{
			return null;
		}

		@Override
		public Scheme getSchemeFor(Project project)
		{
			// No project ever has an issue security scheme here; Jira returns the scheme
			// associated with the project.
			return null;
		}
	}

	/** The kinds of recipients a notification scheme entity names, each with the users (or address) it gives for an event. */
	public static class NotificationTypes implements NotificationTypeManager
	{
		private final IssueServices fServices;
		private final Map<String, NotificationType> fTypes = new HashMap<>();

		NotificationTypes(IssueServices services)
		{
			fServices = services;
			fTypes.put("Current_Assignee", (event, argument) -> recipients(event.getIssue().getAssignee()));
			fTypes.put("Current_Reporter", (event, argument) -> recipients(event.getIssue().getReporter()));
			fTypes.put("Current_User", (event, argument) -> recipients(event.getUser()));
			fTypes.put("Project_Lead", (event, argument) -> recipients(event.getIssue().getProjectObject().getProjectLead()));
			fTypes.put("Component_Lead", (event, argument) -> recipients(
					event.getIssue().getComponents().stream().map(ProjectComponent::getComponentLead).toArray(ApplicationUser[]::new)));
			fTypes.put("All_Watchers", (event, argument) -> recipients(
					fServices.getWatchers().getWatchers(event.getIssue(), Locale.ENGLISH).toArray(new ApplicationUser[0])));
			fTypes.put("Single_User", (event, argument) -> recipients(ComponentAccessor.getUserManager().getUserByKey(argument)));
			fTypes.put("Group_Dropdown", (event, argument) -> recipients(
					ComponentAccessor.getGroupManager().getUsersInGroup(argument).toArray(new ApplicationUser[0])));
			fTypes.put("Single_Email_Address", (event, argument) -> new ArrayList<>(List.of(new NotificationRecipient(argument))));
			fTypes.put("User_Custom_Field_Value", (event, argument) -> {
				CustomField field = fServices.getCustomFields().getCustomFieldObject(argument);
				Object value = field != null ? event.getIssue().getCustomFieldValue(field) : null;
				Collection<?> values = value instanceof Collection ? (Collection<?>) value : value != null ? List.of(value) : List.of();
				return recipients(values.stream().filter(ApplicationUser.class::isInstance).toArray(ApplicationUser[]::new));
			});
		}

		/** The users as recipients, each once, those there are not left out. */
		private static List<NotificationRecipient> recipients(ApplicationUser... users)
		{
			List<NotificationRecipient> ret = new ArrayList<>();
			Set<String> keys = new java.util.HashSet<>();
			for (ApplicationUser user : users)
			{
				if (user != null && keys.add(user.getKey()))
				{
					ret.add(new NotificationRecipient(user));
				}
			}
			return ret;
		}

		@Override
		public NotificationType getNotificationType(String id)
		{
			// Ids other than the ten put in the constructor give null, among them Jira's
			// Group_Custom_Field_Value type, which Jira's manager does provide.
			return fTypes.get(id);
		}
	}
}
