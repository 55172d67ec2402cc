/* Host stand-in (stubs/): Jira's ProjectService, validated creation and lookup of projects; only the members this plug-in calls. */
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface ProjectService
{
	CreateProjectValidationResult validateCreateProject(ApplicationUser user, ProjectCreationData projectCreationData);

	/** Creates the project of a valid validation result. */
	Project createProject(CreateProjectValidationResult result);

	/** The project with this id, or null. */
	Project getProjectById(Long id);

	/** The outcome of validating a ProjectCreationData; createProject takes it when valid. */
	class CreateProjectValidationResult implements ServiceResult
	{
		private final ErrorCollection errorCollection;
		private final ApplicationUser user;
		private final ProjectCreationData projectCreationData;

		public CreateProjectValidationResult(ErrorCollection errorCollection, ApplicationUser user, ProjectCreationData projectCreationData)
		{
			this.errorCollection = errorCollection;
			this.user = user;
			this.projectCreationData = projectCreationData;
		}

		public ProjectCreationData getProjectCreationData()
		{
			return projectCreationData;
		}

		public ApplicationUser getUser()
		{
			return user;
		}

		@Override
		public boolean isValid()
		{
			return !errorCollection.hasAnyErrors();
		}

		@Override
		public ErrorCollection getErrorCollection()
		{
			return errorCollection;
		}
	}
}
