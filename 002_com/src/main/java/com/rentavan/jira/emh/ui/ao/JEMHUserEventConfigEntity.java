package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

/**
 * Each notification switch is an int column rather than a boolean, with 1 meaning enabled as the
 * accessors describe. The event config accessor stores a foreign key to the listener config row.
 */
@Table("usereventcnf")
public interface JEMHUserEventConfigEntity extends JEMHEntity {

	/**
	 * @param eventConfig the event config to set
	 */
	public void setEventConfig(JEMHLsnConfigEntity eventConfig);

	/**
	 * @return the configuration entity
	 */
	public JEMHLsnConfigEntity getEventConfig();
	
	/**
	 * @return 1 if we should inform the user when a user is created.
	 */
	public int getNotifyOnUserCreated();
	/**
	 * @param notifyOnUserCreated set to 1 to enable sending of user created notifications
	 */
	public void setNotifyOnUserCreated(int notifyOnUserCreated);
	
	/**
	 * @return 1 if we should inform the user when a user has signed up.
	 */
	public int getNotifyOnUserSignup();
	/**
	 * @param notifyOnUserSignup set to 1 to enable sending of user signup notification
	 */
	public void setNotifyOnUserSignup(int notifyOnUserSignup);
	
	/**
	 * @return 1 if we should inform the user when forgotten usernames are sent out.
	 */
	public int getNotifyOnForgotUser();
	/**
	 * @param notifyOnForgotUser set to 1 to enable sending of forgot user emails
	 */
	public void setNotifyOnForgotUser(int notifyOnForgotUser);
	
	/**
	 * @return 1 if we should inform the user when forgotten passwords are sent out.
	 */
	public int getNotifyOnForgotPass();
	/**
	 * @param notifyOnForgotPass set to 1 to enable sending of forgotten password emails
	 */
	public void setNotifyOnForgotPass(int notifyOnForgotPass);
	
	/**
	 * @return 1 if we should inform the user when they attempt to reset a password when external user management is in effect.
	 */
	public int getNotifyOnCantChangePass();
	/**
	 * @param notifyOnCantChangePass set to 1 to enable sending of "can't change password" emails
	 */
	public void setNotifyOnCantChangePass(int notifyOnCantChangePass);
	
	
}
