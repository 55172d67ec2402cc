/* Host stand-in (stubs/): Jira's ConstantsManager; only the members this plug-in calls. */
package com.atlassian.jira.config;

import java.util.Collection;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

public interface ConstantsManager
{

	Collection<Priority> getPriorities();

	Collection<IssueType> getAllIssueTypeObjects();

	Priority getDefaultPriority();

	Priority getPriorityObject(String id);

	IssueType getIssueType(String id);

	Collection<Resolution> getResolutions();

	Status getStatus(String id);

	Status getStatusByTranslatedName(String name);

	Collection<Status> getStatuses();

	IssueConstant getConstantByNameIgnoreCase(String constantType, String name);

	IssueType insertIssueType(String name, Long sequence, String style, String description, Long avatarId) throws CreateException;

	enum CONSTANT_TYPE
	{
		ISSUE_TYPE("IssueType"), STATUS("Status");

		private final String type;

		CONSTANT_TYPE(String type)
		{
			this.type = type;
		}

		public String getType()
		{
			return type;
		}
	}
}
