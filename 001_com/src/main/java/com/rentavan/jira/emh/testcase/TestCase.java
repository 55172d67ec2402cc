/*
 * Holds one test mail's data as plain mutable fields, each read and written through a getter and
 * setter pair with no checks, so a field never set stays null for strings and 0 for numbers.
 */
package com.rentavan.jira.emh.testcase;

/**
 * A stored test mail as the services and REST resources hand it around: the mail's headers and
 * content, the profile it is run with and the project it belongs to.
 */
public class TestCase {

	private int id;
	private String subject;
	private String content;
	private String fromAddress;
	/**
	 * All recipients are kept in this one string; nothing here splits or checks it.
	 */
	private String recipients;
	private String comment;
	/**
	 * Nothing here keeps profileName matching profileId; each is set on its own.
	 */
	private int profileId;
	private String profileName;
	private String projectKey;
	/**
	 * Set on its own, never worked out here from content's length.
	 */
	private int messageSize;

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(final String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(final String recipients) {
		this.recipients = recipients;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

	public int getProfileId() {
		return profileId;
	}

	public void setProfileId(final int profileId) {
		this.profileId = profileId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(final String profileName) {
		this.profileName = profileName;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(final String projectKey) {
		this.projectKey = projectKey;
	}

	public int getMessageSize() {
		return messageSize;
	}

	public void setMessageSize(final int messageSize) {
		this.messageSize = messageSize;
	}
}
