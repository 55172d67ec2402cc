/* Host stand-in (stubs/): Jira's UserService, validated creation of users; only the members this plug-in calls. */
package com.atlassian.jira.bc.user;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.WarningCollection;

public interface UserService
{
	CreateUserValidationResult validateCreateUser(CreateUserRequest request);

	ApplicationUser createUser(CreateUserValidationResult result) throws PermissionException, CreateException;

	/** A user to create, and who creates it. */
	final class CreateUserRequest
	{
		private final ApplicationUser loggedInUser;
		private final String username;
		private final String password;
		private final String emailAddress;
		private final String displayName;
		private final Long directoryId;
		private final boolean sendNotification;

		private CreateUserRequest(ApplicationUser loggedInUser, String username, String password, String emailAddress,
				String displayName, Long directoryId, boolean sendNotification)
		{
			this.loggedInUser = loggedInUser;
			this.username = username;
			this.password = password;
			this.emailAddress = emailAddress;
			this.displayName = displayName;
			this.directoryId = directoryId;
			this.sendNotification = sendNotification;
		}

		public static CreateUserRequest withUserDetails(ApplicationUser loggedInUser, String username, String password,
				String emailAddress, String displayName)
		{
			return new CreateUserRequest(loggedInUser, username, password, emailAddress, displayName, null, false);
		}

		public CreateUserRequest inDirectory(Long directoryId)
		{
			return new CreateUserRequest(loggedInUser, username, password, emailAddress, displayName, directoryId, sendNotification);
		}

		public CreateUserRequest sendNotification(boolean sendNotification)
		{
			return new CreateUserRequest(loggedInUser, username, password, emailAddress, displayName, directoryId, sendNotification);
		}

		public ApplicationUser getLoggedInUser()
		{
			return loggedInUser;
		}

		public String getUsername()
		{
			return username;
		}

		public String getEmailAddress()
		{
			return emailAddress;
		}

		public String getDisplayName()
		{
			return displayName;
		}

		/** The directory to create the user in; null for the default one. */
		public Long getDirectoryId()
		{
			return directoryId;
		}
	}

	/** The outcome of validating a CreateUserRequest; createUser takes it when valid. */
	class CreateUserValidationResult implements ServiceResult
	{
		private final CreateUserRequest request;
		private final ErrorCollection errorCollection;
		private final WarningCollection warningCollection;

		public CreateUserValidationResult(CreateUserRequest request, ErrorCollection errorCollection, WarningCollection warningCollection)
		{
			this.request = request;
			this.errorCollection = errorCollection;
			this.warningCollection = warningCollection;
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

		public WarningCollection getWarningCollection()
		{
			return warningCollection;
		}

		public CreateUserRequest getCreateUserRequest()
		{
			return request;
		}
	}
}
