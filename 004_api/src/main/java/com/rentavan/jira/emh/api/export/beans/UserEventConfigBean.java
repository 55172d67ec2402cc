package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Beanie used for marshalling/unmarshalling data to XML.
 *
 */
@XmlRootElement(name="UserEventConfig")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class UserEventConfigBean {

	/**
	 * Each notifyOn field holds a template ID for one user event. They are plain ints, and nothing
	 * here checks that an ID names an existing template.
	 */
	private int fUserEventConfigId;
	private int fNotifyOnUserCreated;
	private int fNotifyOnUserSignup;
	private int fNotifyOnForgotUser;
	private int fNotifyOnForgotPass;
	private int fNotifyOnCantChangePass;
	/**
	 * A fresh bean, or an import whose element is missing, leaves this and every other ID here at
	 * 0.
	 */
	private int fNotificationsConfigId;
	
	/**
	 * No-argument constructor kept so JAXB can instantiate the bean when unmarshalling.
	 */
	public UserEventConfigBean() {
	}
	
	/**
	 * @return the user event config id
	 */
	public int getUserEventConfigId() {
		return fUserEventConfigId;
	}
	/**
	 * @param id the user event config id
	 */
	public void setUserEventConfigId( final int id) {
		this.fUserEventConfigId = id;
	}
	/**
	 * @return the "on user created template ID"
	 */
	public int getNotifyOnUserCreated() {
		return fNotifyOnUserCreated;
	}
	/**
	 * @param templateId template ID
	 */
	public void setNotifyOnUserCreated( final int templateId) {
		this.fNotifyOnUserCreated = templateId;
	}
	/**
	 * @return the "on user signup template ID"
	 */
	public int getNotifyOnUserSignup() {
		return fNotifyOnUserSignup;
	}
	/**
	 * @param templateId template ID
	 */
	public void setNotifyOnUserSignup( final int templateId) {
		this.fNotifyOnUserSignup = templateId;
	}
	/**
	 * @return the "on forgotten username template ID"
	 */
	public int getNotifyOnForgotUser() {
		return fNotifyOnForgotUser;
	}
	/**
	 * @param templateId template ID
	 */
	public void setNotifyOnForgotUser( final int templateId) {
		this.fNotifyOnForgotUser = templateId;
	}
	/**
	 * @return the "on forgotten password template ID"
	 */
	public int getNotifyOnForgotPass() {
		return fNotifyOnForgotPass;
	}
	/**
	 * @param templateId template ID
	 */
	public void setNotifyOnForgotPass( final int templateId) {
		this.fNotifyOnForgotPass = templateId;
	}
	/**
	 * @return the "on password can't be changed template ID"
	 */
	public int getNotifyOnCantChangePass() {
		return fNotifyOnCantChangePass;
	}
	/**
	 * @param templateId template ID
	 */
	public void setNotifyOnCantChangePass( final int templateId) {
		this.fNotifyOnCantChangePass = templateId;
	}
	
	/**
	 * @param configId the notifications config id
	 */
	public void setNotificationsConfigId( final int configId) {
		this.fNotificationsConfigId = configId;
	}
	/**
	 * @return the notifications config id
	 */
	public int getNotificationsConfigId() {
		return fNotificationsConfigId;
	}
}
