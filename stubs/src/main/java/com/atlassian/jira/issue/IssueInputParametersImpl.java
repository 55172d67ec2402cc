/* Host stand-in (stubs/): Jira's IssueInputParametersImpl; only the members this plug-in calls. */
package com.atlassian.jira.issue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.node.ObjectNode;

/**
 * The parameters of an issue create, update or transition, held as Jira holds them: field id to
 * the string values given for it.
 */
public class IssueInputParametersImpl implements IssueInputParameters
{
	private final Map<String, String[]> actionParameters;
	private final Map<String, Object> fieldValuesHolder = new HashMap<>();
	private final Map<String, ObjectNode> properties = new LinkedHashMap<>();
	/**
	 * These five option flags are only stored in this stub, and no getter reads them back, so
	 * setting them has no effect here; Jira's class exposes them so that its issue service can
	 * read them while it validates the parameters.
	 */
	private boolean retainExistingValues;
	private boolean onlyValidatePresentFields;
	private boolean applyDefaultValues;
	private boolean skipScreenCheck;
	private boolean skipLicenceCheck;

	public IssueInputParametersImpl()
	{
		this(new LinkedHashMap<String, String[]>());
	}

	public IssueInputParametersImpl(Map<String, String[]> actionParameters)
	{
		this.actionParameters = actionParameters;
	}

	private IssueInputParameters set(String fieldId, String value)
	{
		if (value == null)
		{
			actionParameters.remove(fieldId);
		}
		else
		{
			actionParameters.put(fieldId, new String[] { value });
		}
		return this;
	}

	private IssueInputParameters set(String fieldId, Long value)
	{
		return set(fieldId, value != null ? value.toString() : null);
	}

	private IssueInputParameters setIds(String fieldId, Long... ids)
	{
		if (ids == null)
		{
			actionParameters.remove(fieldId);
		}
		else
		{
			String[] values = new String[ids.length];
			for (int i = 0; i < ids.length; i++)
			{
				values[i] = String.valueOf(ids[i]);
			}
			actionParameters.put(fieldId, values);
		}
		return this;
	}

	private String get(String fieldId)
	{
		String[] values = actionParameters.get(fieldId);
		return values != null && values.length > 0 ? values[0] : null;
	}

	public IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retain)
	{
		this.retainExistingValues = retain;
		return this;
	}

	public IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retainExistingValue, boolean onlyValidatePresentFields)
	{
		this.retainExistingValues = retainExistingValue;
		this.onlyValidatePresentFields = onlyValidatePresentFields;
		return this;
	}

	public IssueInputParameters setApplyDefaultValuesWhenParameterNotProvided(boolean applyDefaultValue)
	{
		this.applyDefaultValues = applyDefaultValue;
		return this;
	}

	public IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck)
	{
		this.skipScreenCheck = skipScreenCheck;
		return this;
	}

	public IssueInputParameters setSkipLicenceCheck(boolean skipLicenceCheck)
	{
		this.skipLicenceCheck = skipLicenceCheck;
		return this;
	}

	public Map<String, String[]> getActionParameters()
	{
		return actionParameters;
	}

	public Map<String, Object> getFieldValuesHolder()
	{
		return fieldValuesHolder;
	}

	public Set<String> getProvidedFields()
	{
		return actionParameters.keySet();
	}

	public IssueInputParameters setProjectId(Long projectId)
	{
		return set("pid", projectId);
	}

	public Long getProjectId()
	{
		String value = get("pid");
		return value != null ? Long.valueOf(value) : null;
	}

	public IssueInputParameters setIssueTypeId(String issueTypeId)
	{
		return set("issuetype", issueTypeId);
	}

	public String getIssueTypeId()
	{
		return get("issuetype");
	}

	public IssueInputParameters setSummary(String summary)
	{
		return set("summary", summary);
	}

	public IssueInputParameters setDescription(String description)
	{
		return set("description", description);
	}

	public String getDescription()
	{
		return get("description");
	}

	public IssueInputParameters setEnvironment(String environment)
	{
		return set("environment", environment);
	}

	public IssueInputParameters setReporterId(String reporterId)
	{
		return set("reporter", reporterId);
	}

	public String getReporterId()
	{
		return get("reporter");
	}

	public IssueInputParameters setAssigneeId(String assigneeId)
	{
		return set("assignee", assigneeId);
	}

	public String getAssigneeId()
	{
		return get("assignee");
	}

	public IssueInputParameters setPriorityId(String priorityId)
	{
		return set("priority", priorityId);
	}

	public IssueInputParameters setComponentIds(Long... componentIds)
	{
		return setIds("components", componentIds);
	}

	public Long[] getComponentIds()
	{
		String[] values = actionParameters.get("components");
		if (values == null)
		{
			return null;
		}
		Long[] ids = new Long[values.length];
		for (int i = 0; i < values.length; i++)
		{
			ids[i] = Long.valueOf(values[i]);
		}
		return ids;
	}

	public IssueInputParameters setAffectedVersionIds(Long... affectedVersionIds)
	{
		return setIds("versions", affectedVersionIds);
	}

	public IssueInputParameters setFixVersionIds(Long... fixVersionIds)
	{
		return setIds("fixVersions", fixVersionIds);
	}

	public IssueInputParameters setDueDate(String dueDate)
	{
		return set("duedate", dueDate);
	}

	public IssueInputParameters setSecurityLevelId(Long securityLevelId)
	{
		return set("security", securityLevelId);
	}

	public IssueInputParameters setOriginalEstimate(String originalEstimate)
	{
		return set("timetracking_originalestimate", originalEstimate);
	}

	public IssueInputParameters addCustomFieldValue(Long customFieldId, String... values)
	{
		return addCustomFieldValue("customfield_" + customFieldId, values);
	}

	public IssueInputParameters addCustomFieldValue(String fullCustomFieldKey, String... values)
	{
		actionParameters.put(fullCustomFieldKey, values);
		return this;
	}

	public IssueInputParameters addProperty(String propertyKey, ObjectNode propertyValue)
	{
		properties.put(propertyKey, propertyValue);
		return this;
	}
}
