/* Stand-in host (stubs/): Jira's IssueService over the stand-in's issues: validates and applies the fields of an issue input (create, sub-task create, update), workflow transitions and assignment, and raises their issue events. */
package standin.jira.issue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.SummaryField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.opensymphony.workflow.loader.ActionDescriptor;

import standin.jira.issue.HostWorkflows.HostWorkflow;

public class HostIssueService implements IssueService
{
	static final String NO_CREATE_PERMISSION_ANONYMOUS = "Anonymous users do not have permission to create issues in this project. Please try logging in first.";
	static final String INVALID_ISSUE_TYPE = "The issue type selected is invalid.";

	private final IssueServices fServices;

	HostIssueService(IssueServices services)
	{
		fServices = services;
	}

	/** The outcome of a validation or an operation: its errors, the issue as it is to be (or is), and what the operation needs. */
	static final class Result extends HostResult
			implements IssueResult, CreateValidationResult, TransitionValidationResult, AssignValidationResult, UpdateValidationResult
	{
		private final HostIssue fIssue;
		private final HostIssue fOriginal;
		private final Map<String, Object> fFieldValuesHolder;
		private ActionDescriptor fAction;
		private String fComment;

		Result(ErrorCollection errors, HostIssue issue, HostIssue original, Map<String, Object> fieldValuesHolder)
		{
			super(errors);
			fIssue = issue;
			fOriginal = original;
			fFieldValuesHolder = fieldValuesHolder;
		}

		@Override
		public MutableIssue getIssue()
		{
			return fIssue;
		}

		@Override
		public Map<String, Object> getFieldValuesHolder()
		{
			return fFieldValuesHolder;
		}
	}

	/** The values a form sent for a custom field, all under the field's own name. */
	static final class Params implements CustomFieldParams
	{
		private final Collection<String> fValues;

		Params(Collection<String> values)
		{
			fValues = values;
		}

		@Override
		public Collection<String> getValuesForNullKey()
		{
			return fValues;
		}
	}

	private static boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user)
	{
		return ComponentAccessor.getPermissionManager().hasPermission(permission, project, user);
	}

	private static ApplicationUser userByName(String name)
	{
		ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(name);
		return user != null ? user : ComponentAccessor.getUserManager().getUserByKey(name);
	}

	private static String first(String[] values)
	{
		return values != null && values.length > 0 ? values[0] : null;
	}

	private static boolean isEmpty(String value)
	{
		return value == null || value.trim().isEmpty();
	}

	@Override
	public IssueInputParameters newIssueInputParameters()
	{
		return new IssueInputParametersImpl();
	}

	// create

	@Override
	public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters)
	{
		return validateCreate(user, null, issueInputParameters);
	}

	@Override
	public CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters issueInputParameters)
	{
		return validateCreate(user, parentId != null ? parentId : -1L, issueInputParameters);
	}

	private Result validateCreate(ApplicationUser user, Long parentId, IssueInputParameters iip)
	{
		ErrorCollection errors = new SimpleErrorCollection();
		HostIssue issue = new HostIssue(fServices);
		Map<String, Object> holder = iip.getFieldValuesHolder();
		applyFields(issue, iip.getActionParameters(), errors, holder, true);
		Project project = issue.getProjectObject();
		if (project == null)
		{
			errors.addError("pid", "You must specify a valid project.");
		}
		else if (!hasPermission(ProjectPermissions.CREATE_ISSUES, project, user))
		{
			errors.addError("pid", user == null ? NO_CREATE_PERMISSION_ANONYMOUS : "You do not have permission to create issues in this project.");
		}
		IssueType type = issue.getIssueType();
		if (type == null && !errors.getErrors().containsKey("issuetype"))
		{
			errors.addError("issuetype", INVALID_ISSUE_TYPE);
		}
		if (parentId != null)
		{
			HostIssue parent = fServices.getIssueManager().getHostIssue(parentId);
			if (parent == null || parent.getParentId() != null)
			{
				errors.addError("parentId", "The parent issue does not exist or is itself a sub-task.");
			}
			else
			{
				issue.setParentId(parentId);
				if (type != null && !type.isSubTask())
				{
					errors.addError("issuetype", INVALID_ISSUE_TYPE);
				}
			}
		}
		else if (type != null && type.isSubTask())
		{
			errors.addError("issuetype", "Issue type is a sub-task but parent issue key or id not specified.");
		}
		if (isEmpty(issue.getSummary()) && !errors.getErrors().containsKey("summary"))
		{
			errors.addError("summary", "You must specify a summary of the issue.");
		}
		if (!iip.getActionParameters().containsKey("priority"))
		{
			Priority priority = fServices.getConstants().getDefaultPriority();
			issue.setPriorityId(priority != null ? priority.getId() : null);
		}
		if (!iip.getActionParameters().containsKey("reporter"))
		{
			issue.setReporter(user);
		}
		if (project != null && (!iip.getActionParameters().containsKey("assignee") || "-1".equals(first(iip.getActionParameters().get("assignee")))))
		{
			issue.setAssignee(fServices.getProjects().getDefaultAssignee(project, issue.getComponents()));
		}
		issue.setCreator(user);
		issue.setStatusId(fServices.getWorkflows().getHostWorkflow().getInitialStatus().getId());
		holder.put("reporter", issue.getReporter());
		holder.put("assignee", issue.getAssignee());
		holder.put("priority", issue.getPriority());
		return new Result(errors, issue, null, holder);
	}

	/** Stores the valid new issue: it gets its key, its reporter watches it, and the issue created event is raised. */
	@Override
	public IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult)
	{
		Result validation = (Result) createValidationResult;
		if (!validation.isValid())
		{
			return new Result(validation.getErrorCollection(), null, null, validation.getFieldValuesHolder());
		}
		HostIssue issue = fServices.getIssueManager().create(validation.fIssue.copy());
		if (issue.getReporter() != null)
		{
			fServices.getWatchers().startWatching(issue.getReporter(), issue);
		}
		fServices.getEvents().raise(HostEvents.ISSUE_CREATED, issue.copy(), user, null, null, null);
		return new Result(new SimpleErrorCollection(), issue, null, validation.getFieldValuesHolder());
	}

	// update

	@Override
	public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters)
	{
		ErrorCollection errors = new SimpleErrorCollection();
		HostIssue original = fServices.getIssueManager().getHostIssue(issueId);
		if (original == null)
		{
			errors.addErrorMessage("The issue no longer exists.");
			return new Result(errors, null, null, issueInputParameters.getFieldValuesHolder());
		}
		if (!ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.EDIT_ISSUES, original, user))
		{
			errors.addErrorMessage("You do not have permission to edit issues in this project.");
		}
		HostIssue issue = original.copy();
		applyFields(issue, issueInputParameters.getActionParameters(), errors, issueInputParameters.getFieldValuesHolder(), false);
		if (isEmpty(issue.getSummary()))
		{
			errors.addError("summary", "You must specify a summary of the issue.");
		}
		return new Result(errors, issue, original, issueInputParameters.getFieldValuesHolder());
	}

	@Override
	public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult)
	{
		return update(user, updateValidationResult, null, true);
	}

	/** Stores the valid change; when a field changed, the issue updated event is raised unless the option says not to. */
	@Override
	public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult, EventDispatchOption eventDispatchOption, boolean sendMail)
	{
		// Any dispatch option other than DO_NOT_DISPATCH raises the issue updated event in this
		// stub, because the event type the option carries is ignored; in Jira a dispatch option
		// made for another event type dispatches that type.
		return storeChange(user, (Result) updateValidationResult, eventDispatchOption == EventDispatchOption.DO_NOT_DISPATCH ? 0 : HostEvents.ISSUE_UPDATED,
				true, sendMail);
	}

	/**
	 * Stores the valid change (with the comment it carries) and raises its event: of the type given (none for 0), only when a field
	 * changed if so asked; an invalid result is handed back.
	 */
	private Result storeChange(ApplicationUser user, Result validation, long eventTypeId, boolean onlyWhenChanged, boolean sendMail)
	{
		if (!validation.isValid())
		{
			return validation;
		}
		HostIssue issue = validation.fIssue.copy();
		List<ChangeItemBean> changes = ChangeItems.between(validation.fOriginal, issue);
		issue.store();
		Comment comment = validation.fComment != null ? fServices.getComments().create(issue, user, validation.fComment, false) : null;
		if (eventTypeId > 0 && (!onlyWhenChanged || !changes.isEmpty()))
		{
			fServices.publish(new IssueEvent(issue.copy(), user, comment, null, ChangeItems.changeLog(issue, user, changes), null, eventTypeId, sendMail, false));
		}
		return new Result(new SimpleErrorCollection(), issue, validation.fOriginal, validation.getFieldValuesHolder());
	}

	// transition

	/**
	 * Checks that the action is open to the issue in its status, and applies the input's fields; the action's resolution (or one the
	 * input names) is set when it leads to a resolved status, cleared otherwise. A "comment" in the input is added with the transition.
	 */
	@Override
	public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters issueInputParameters)
	{
		ErrorCollection errors = new SimpleErrorCollection();
		HostIssue original = fServices.getIssueManager().getHostIssue(issueId);
		if (original == null)
		{
			errors.addErrorMessage("The issue no longer exists.");
			return new Result(errors, null, null, issueInputParameters.getFieldValuesHolder());
		}
		HostWorkflow workflow = fServices.getWorkflows().getHostWorkflow();
		ActionDescriptor action = null;
		for (ActionDescriptor available : workflow.getAvailableActions(original.getStatusId()))
		{
			if (available.getId() == actionId)
			{
				action = available;
			}
		}
		HostIssue issue = original.copy();
		Map<String, String[]> params = new LinkedHashMap<>(issueInputParameters.getActionParameters());
		String comment = first(params.remove("comment"));
		String resolutionId = first(params.remove("resolution"));
		applyFields(issue, params, errors, issueInputParameters.getFieldValuesHolder(), false);
		if (action == null)
		{
			errors.addErrorMessage("It seems that you have tried to perform a workflow operation (" + actionId
					+ ") that is not valid for the current state of this issue (" + original.getKey() + ").");
		}
		else
		{
			issue.setStatusId(workflow.getTargetStatus(action).getId());
			String resolutionName = workflow.getResolutionName(action);
			Resolution resolution = !isEmpty(resolutionId) ? fServices.getConstants().getResolution(resolutionId)
					: resolutionName != null ? fServices.getConstants().getResolutionByName(resolutionName) : null;
			if (!isEmpty(resolutionId) && resolution == null)
			{
				errors.addError("resolution", "The resolution selected is invalid.");
			}
			setResolution(issue, resolutionName != null || !isEmpty(resolutionId) ? resolution : null);
		}
		Result ret = new Result(errors, issue, original, issueInputParameters.getFieldValuesHolder());
		ret.fAction = action;
		ret.fComment = isEmpty(comment) ? null : comment;
		return ret;
	}

	private static void setResolution(HostIssue issue, Resolution resolution)
	{
		String before = issue.getResolutionId();
		issue.setResolutionId(resolution != null ? resolution.getId() : null);
		if (resolution == null)
		{
			issue.setResolutionDate(null);
		}
		else if (before == null || issue.getResolutionDate() == null)
		{
			issue.setResolutionDate(new Timestamp(System.currentTimeMillis()));
		}
	}

	@Override
	public IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult)
	{
		Result validation = (Result) transitionResult;
		Result ret = storeChange(user, validation, validation.isValid() ? fServices.getWorkflows().getHostWorkflow().getEventTypeId(validation.fAction) : 0,
				false, true);
		if (ret.isValid())
		{
			fServices.getWorkflows().runPostFunctions(validation.fAction, ret.getIssue(), validation.fOriginal, user, validation.fComment);
		}
		return ret;
	}

	// assign

	/** The assignee is a user name; empty for unassigned, "-1" for the project's default assignee. */
	@Override
	public AssignValidationResult validateAssign(ApplicationUser user, Long issueId, String assignee)
	{
		// The acting user is ignored here, so the stub never checks that they may assign issues in
		// the project, unlike Jira, which adds an error when the user lacks the assign issues
		// permission.
		ErrorCollection errors = new SimpleErrorCollection();
		HostIssue original = fServices.getIssueManager().getHostIssue(issueId);
		if (original == null)
		{
			errors.addErrorMessage("The issue no longer exists.");
			return new Result(errors, null, null, new HashMap<>());
		}
		HostIssue issue = original.copy();
		Map<String, String[]> params = new HashMap<>();
		params.put("assignee", new String[] { assignee });
		applyFields(issue, params, errors, new HashMap<>(), false);
		return new Result(errors, issue, original, new HashMap<>());
	}

	@Override
	public IssueResult assign(ApplicationUser user, AssignValidationResult assignResult)
	{
		return storeChange(user, (Result) assignResult, HostEvents.ISSUE_ASSIGNED, false, true);
	}

	// the fields

	/**
	 * Sets the issue's fields from the input's values (field id to values, as the issue input parameters hold them): each value is checked,
	 * an error is added under its field when it is not valid, and the resolved value goes to the holder under the field's id.
	 */
	private void applyFields(HostIssue issue, Map<String, String[]> params, ErrorCollection errors, Map<String, Object> holder, boolean create)
	{
		Map<Long, List<String>> customFieldValues = new LinkedHashMap<>();
		String pid = first(params.get("pid"));
		if (create && pid != null)
		{
			try
			{
				Project project = fServices.getProjects().getProjectObj(Long.valueOf(pid));
				issue.setProjectId(project != null ? project.getId() : null);
				holder.put("project", project);
			}
			catch (NumberFormatException e)
			{
				errors.addError("pid", "You must specify a valid project.");
			}
		}
		Project project = issue.getProjectObject();
		for (Map.Entry<String, String[]> param : params.entrySet())
		{
			String field = param.getKey();
			String value = first(param.getValue());
			switch (field)
			{
			case "pid":
				break;
			case "issuetype":
				IssueType type = fServices.getConstants().getIssueType(value);
				if (type == null || project != null && !fServices.getConstants().getIssueTypesForProject(project).contains(type))
				{
					errors.addError("issuetype", INVALID_ISSUE_TYPE);
				}
				else
				{
					issue.setIssueTypeId(type.getId());
					holder.put("issuetype", type);
				}
				break;
			case "summary":
				if (value != null && value.length() > SummaryField.MAX_LEN)
				{
					errors.addError("summary", "The summary must be less than 255 characters.");
				}
				issue.setSummary(value != null ? value.trim() : null);
				holder.put("summary", issue.getSummary());
				break;
			case "description":
				issue.setDescription(isEmpty(value) ? null : value);
				holder.put("description", issue.getDescription());
				break;
			case "environment":
				issue.setEnvironment(isEmpty(value) ? null : value);
				holder.put("environment", issue.getEnvironment());
				break;
			case "reporter":
				ApplicationUser reporter = isEmpty(value) ? null : userByName(value);
				if (!isEmpty(value) && reporter == null)
				{
					errors.addError("reporter", "The reporter specified is not a user.");
				}
				issue.setReporter(reporter);
				holder.put("reporter", reporter);
				break;
			case "assignee":
				applyAssignee(issue, value, errors, create);
				holder.put("assignee", issue.getAssignee());
				break;
			case "priority":
				Priority priority = fServices.getConstants().getPriorityObject(value);
				if (priority == null)
				{
					errors.addError("priority", "The priority selected is invalid.");
				}
				else
				{
					issue.setPriorityId(priority.getId());
					holder.put("priority", priority);
				}
				break;
			case "components":
				applyIds(issue.getComponentIds(), param.getValue(), errors, field, project, true);
				holder.put(field, issue.getComponents());
				break;
			case "versions":
				applyIds(issue.getAffectedVersionIds(), param.getValue(), errors, field, project, false);
				holder.put(field, issue.getAffectedVersions());
				break;
			case "fixVersions":
				applyIds(issue.getFixVersionIds(), param.getValue(), errors, field, project, false);
				holder.put(field, issue.getFixVersions());
				break;
			case "duedate":
				Timestamp due = Values.parseDate(value);
				if (!isEmpty(value) && due == null)
				{
					errors.addError("duedate", "You did not enter a valid date. Please enter the date in the format \"d/MMM/yy\", eg. \"24/Oct/11\"");
				}
				issue.setDueDate(due);
				holder.put("duedate", due);
				break;
			case "security":
				// the stand-in's projects have no security levels
				if (!isEmpty(value))
				{
					errors.addError("security", "Security level with id '" + value + "' does not exist.");
				}
				issue.setSecurityLevelId(null);
				break;
			case "timetracking_originalestimate":
				applyEstimate(issue, value, errors);
				break;
			case "labels":
				Set<String> labels = new LinkedHashSet<>();
				for (String label : param.getValue() != null ? param.getValue() : new String[0])
				{
					for (String part : label.trim().split("\\s+"))
					{
						if (!part.isEmpty())
						{
							labels.add(part);
						}
					}
				}
				issue.getLabelNames().clear();
				issue.getLabelNames().addAll(labels);
				holder.put("labels", issue.getLabels());
				break;
			case "resolution":
				Resolution resolution = isEmpty(value) ? null : fServices.getConstants().getResolution(value);
				if (!isEmpty(value) && resolution == null)
				{
					errors.addError("resolution", "The resolution selected is invalid.");
				}
				setResolution(issue, resolution);
				break;
			default:
				if (field.startsWith("customfield_"))
				{
					String id = field.substring("customfield_".length()).replaceFirst(":.*", "");
					try
					{
						List<String> values = customFieldValues.computeIfAbsent(Long.valueOf(id), key -> new ArrayList<>());
						if (param.getValue() != null)
						{
							values.addAll(List.of(param.getValue()));
						}
					}
					catch (NumberFormatException e)
					{
						errors.addError(field, "The custom field " + field + " does not exist.");
					}
				}
			}
		}
		for (Map.Entry<Long, List<String>> entry : customFieldValues.entrySet())
		{
			applyCustomField(issue, entry.getKey(), entry.getValue(), errors, holder);
		}
	}

	private void applyAssignee(HostIssue issue, String value, ErrorCollection errors, boolean create)
	{
		if (isEmpty(value))
		{
			issue.setAssignee(null);
			return;
		}
		if ("-1".equals(value))
		{
			// the project's default assignee: the create validation sets it once the components are known
			if (!create && issue.getProjectObject() != null)
			{
				issue.setAssignee(fServices.getProjects().getDefaultAssignee(issue.getProjectObject(), issue.getComponents()));
			}
			return;
		}
		ApplicationUser assignee = userByName(value);
		if (assignee == null)
		{
			errors.addError("assignee", "User '" + value + "' does not exist.");
		}
		else if (issue.getProjectObject() != null && !hasPermission(ProjectPermissions.ASSIGNABLE_USER, issue.getProjectObject(), assignee))
		{
			errors.addError("assignee", "User '" + value + "' cannot be assigned issues.");
		}
		else
		{
			issue.setAssignee(assignee);
		}
	}

	private void applyIds(List<Long> ids, String[] values, ErrorCollection errors, String field, Project project, boolean components)
	{
		ids.clear();
		for (String value : values != null ? values : new String[0])
		{
			if (isEmpty(value))
			{
				continue;
			}
			Long id;
			try
			{
				id = Long.valueOf(value.trim());
			}
			catch (NumberFormatException e)
			{
				id = null;
			}
			Object found = id == null ? null : components ? fServices.getProjects().getComponent(id) : fServices.getProjects().getVersion(id);
			Long projectId = found instanceof HostProject.HostComponent ? ((HostProject.HostComponent) found).getProjectId()
					: found instanceof HostProject.HostVersion ? ((HostProject.HostVersion) found).getProjectId() : null;
			if (found == null || project != null && !project.getId().equals(projectId))
			{
				errors.addError(field, (components ? "Component" : "Version") + " with id '" + value + "' does not exist.");
			}
			else
			{
				ids.add(id);
			}
		}
	}

	private void applyEstimate(HostIssue issue, String value, ErrorCollection errors)
	{
		if (isEmpty(value))
		{
			issue.setOriginalEstimate(null);
			return;
		}
		try
		{
			Long seconds = new JiraDurationUtils(null, null, fServices.getWorklogs(), null, null).parseDuration(value, java.util.Locale.ENGLISH);
			issue.setOriginalEstimate(seconds);
			if (issue.getTimeSpent() == null)
			{
				issue.setEstimate(seconds);
			}
		}
		catch (InvalidDurationException e)
		{
			errors.addError("timetracking_originalestimate", "The original estimate specified is not valid.");
		}
	}

	/** Sets the field's value from the values through the field's type; no values clear it. */
	private void applyCustomField(HostIssue issue, Long id, List<String> values, ErrorCollection errors, Map<String, Object> holder)
	{
		CustomField field = fServices.getCustomFields().getCustomFieldObject(id);
		if (field == null)
		{
			errors.addError("customfield_" + id, "The custom field customfield_" + id + " does not exist.");
			return;
		}
		if (values.isEmpty())
		{
			issue.getCustomFieldValues().remove(id);
			holder.put(field.getId(), null);
			return;
		}
		CustomFieldParams params = new Params(values);
		ErrorCollection fieldErrors = new SimpleErrorCollection();
		field.getCustomFieldType().validateFromParams(params, fieldErrors,
				field.getRelevantConfig(new IssueContextImpl(issue.getProjectId(), issue.getIssueTypeId())));
		if (fieldErrors.hasAnyErrors())
		{
			errors.addError(field.getId(), String.join(" ", fieldErrors.getErrorMessages()) + String.join(" ", fieldErrors.getErrors().values()));
			return;
		}
		Object value = field.getCustomFieldType().getValueFromCustomFieldParams(params);
		if (value == null || value instanceof Collection && ((Collection<?>) value).isEmpty())
		{
			issue.getCustomFieldValues().remove(id);
		}
		else
		{
			issue.getCustomFieldValues().put(id, value);
		}
		holder.put(field.getId(), value);
	}
}
