/*
 * Mutable user record carrying the id, email, first, last and display names, proxy addresses,
 * object classes, enabled flag and preferred create directory, with a link to the matching Jira
 * user. getFullName has no setter, and the name format field is the only name-layout setting it
 * exposes.
 */
package com.rentavan.jira.emh.api;

import com.atlassian.jira.user.ApplicationUser;

public interface IJEMHUser {

	public String getUserId();

	public void setUserId(String userId);

	public String getFullName();

	public String getEmail();

	public void setEmail(String email);

	public String getFirstName();

	public void setFirstName(String firstName);

	public String getLastName();

	public void setLastName(String lastName);

	/**
	 * Takes one of the three JemhUserNameFormat values declared at the end of this interface.
	 */
	public JemhUserNameFormat getFullNameFormat();

	public void setFullNameFormat(JemhUserNameFormat fullNameFormat);

	public String[] getProxyAddresses();

	public void setProxyAddresses(String[] proxyAddresses);

	public void setDisplayName(String displayName);

	public String getDisplayName();

	public boolean isUserEnabled();

	public void setUserEnabled(boolean b);

	/**
	 * Stub for an embedded JIRA user.
	 * 
	 * @return the embedded JIRA user
	 */
	public com.atlassian.jira.user.ApplicationUser getJiraUser();

	public void setObjectClasses(String[] objectClasses);

	public String[] getObjectClasses();

	public void setPreferredUserDirectoryForCreate(Long preferredUserDirectoryForCreate);

	/**
	 * Boxed Long, so null is possible and distinct from any directory id.
	 */
	public Long getPreferredUserDirectoryForCreate();

	/**
	 * The constant names describe the layouts: last name, comma, first name; first name, space,
	 * last name; or the user id alone.
	 */
	public enum JemhUserNameFormat {
		lastNameCommaFirstName, firstNameSpaceLastName, idOnly
	}

}
