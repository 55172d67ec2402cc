/*
 * A plain JAXB bean with PUBLIC_MEMBER access, so the XML binding reads and writes it through its
 * public getter and setter pairs; each property needs both methods to appear in the XML, and the
 * private fields are not bound directly.
 */
package com.rentavan.jira.emh.api.integration.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The last audited outbound notification, as the integration harness reads it: the issue, project
 * and user involved, the source type and the recipients.
 */
@XmlRootElement(name = "NotificationAuditItem")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NotificationAuditItemBean {

	/**
	 * A primitive long, so it reads 0 until setId is called, while the String fields read null.
	 */
	private long id;
	private String issueKey;
	private String projectKey;
	private String userKey;
	private String sourceType;
	/**
	 * The array is stored and handed back as the same instance, not copied, so a caller that
	 * changes it after setRecipients also changes this bean.
	 */
	private NotificationRecipientBean[] recipients;
	/**
	 * Set on its own, apart from recipients: nothing here keeps it equal to the array's length,
	 * and it stays 0 until setRecipientCount is called.
	 */
	private int recipientCount;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public NotificationRecipientBean[] getRecipients() {
		return recipients;
	}

	public void setRecipients(NotificationRecipientBean[] recipients) {
		this.recipients = recipients;
	}

	public int getRecipientCount() {
		return recipientCount;
	}

	public void setRecipientCount(int recipientCount) {
		this.recipientCount = recipientCount;
	}
}
