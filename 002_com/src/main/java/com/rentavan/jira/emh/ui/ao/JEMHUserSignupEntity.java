package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

/**
 * Profile id is a plain int, not a foreign key to a profile entity. The GUID is a plain string
 * column.
 */
@Table("usersignup")
public interface JEMHUserSignupEntity extends JEMHEntity {

	/**
	 * Set the GUID for this user signup; unique identifier
	 * used for tying new users to a specific signup.
	 * @param guid the new GUID
	 */
	public void setGuid(String guid);
	/**
	 * @return the GUID for this user signup; unique identifier
	 */
	public String getGuid();
	/**
	 * Set the default from address to use when sending a notification email
	 * @param fromAddress the email address
	 */
	public void setFromAddress(String fromAddress);

	/**
	 * @return the default from address to send the notification from
	 */
	public String getFromAddress();

	/**
	 * From personal has no StringLength, so it uses the default string column length.
	 */
	public String getFromPersonal();
	public void setFromPersonal(String personal);
	
	/**
	 * @param profileId setter for the profile id used by this configuration
	 */
	public void setProfileId(int profileId);
	/**
	 * @return profile id
	 */
	public int getProfileId();

}
