/* Host stand-in (stubs/): Jira's UserEventListener; only the members this plug-in calls. */
package com.atlassian.jira.event.user;

public interface UserEventListener
{
	void init(java.util.Map<String, String> params);

	String[] getAcceptedParams();

	boolean isInternal();

	boolean isUnique();

	String getDescription();

	void userSignup(UserEvent event);

	void userCreated(UserEvent event);

	void userForgotPassword(UserEvent event);

	void userForgotUsername(UserEvent event);

	void userCannotChangePassword(UserEvent event);
}
