/* Host stand-in (stubs/): Jira's IssueInputParameters; only the members this plug-in calls. */
package com.atlassian.jira.issue;

import java.util.Map;
import java.util.Set;
import org.codehaus.jackson.node.ObjectNode;

public interface IssueInputParameters
{

	IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retain);

	IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retainExistingValue, boolean onlyValidatePresentFields);

	IssueInputParameters setApplyDefaultValuesWhenParameterNotProvided(boolean applyDefaultValue);

	IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck);

	IssueInputParameters setSkipLicenceCheck(boolean skipLicenceCheck);

	/** Field id to the values given for it. */
	Map<String, String[]> getActionParameters();

	/** Field id to the value the field takes from the parameters, filled in when the parameters are validated. */
	Map<String, Object> getFieldValuesHolder();

	Set<String> getProvidedFields();

	IssueInputParameters setProjectId(Long projectId);

	Long getProjectId();

	IssueInputParameters setIssueTypeId(String issueTypeId);

	String getIssueTypeId();

	IssueInputParameters setSummary(String summary);

	IssueInputParameters setDescription(String description);

	String getDescription();

	IssueInputParameters setEnvironment(String environment);

	IssueInputParameters setReporterId(String reporterId);

	String getReporterId();

	IssueInputParameters setAssigneeId(String assigneeId);

	String getAssigneeId();

	IssueInputParameters setPriorityId(String priorityId);

	IssueInputParameters setComponentIds(Long... componentIds);

	Long[] getComponentIds();

	IssueInputParameters setAffectedVersionIds(Long... affectedVersionIds);

	IssueInputParameters setFixVersionIds(Long... fixVersionIds);

	IssueInputParameters setDueDate(String dueDate);

	IssueInputParameters setSecurityLevelId(Long securityLevelId);

	IssueInputParameters setOriginalEstimate(String originalEstimate);

	IssueInputParameters addCustomFieldValue(Long customFieldId, String... values);

	IssueInputParameters addCustomFieldValue(String fullCustomFieldKey, String... values);

	IssueInputParameters addProperty(String propertyKey, ObjectNode propertyValue);
}
