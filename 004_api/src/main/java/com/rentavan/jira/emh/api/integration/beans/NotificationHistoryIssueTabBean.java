package com.rentavan.jira.emh.api.integration.beans;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With PUBLIC_MEMBER the XML names come from the accessors, not the fields. getID yields ID, and
 * getNonJiraAddressees yields nonJiraAddressees rather than nonJiraAddresseeUsers.
 */
@XmlRootElement(name = "NotificationHistoryIssueTab")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NotificationHistoryIssueTabBean {

	private int fId;
	private String fSubject;
	/**
	 * Both hold comma-separated lists as plain strings. Nothing in this class splits or checks
	 * them.
	 */
	private String fJiraAddresseeUsers, fNonJiraAddresseeUsers;
	/**
	 * Stored by reference, so later changes to the caller's Date object show through getDate.
	 */
	private Date fDate;
	private String fIssueKey;
	private String fProject;
	/**
	 * These boxed fields stay null until set, while fId starts at -1 instead.
	 */
	private Long fComment;
	private Long fEvent;
	private String fDirection;
	private String fTransportType;
	private Integer fAudit;
	private String fFrom;
	private String fAssignee;
	private String fEventInitiator;
	
	/**
	 * Constructor
	 */
	public NotificationHistoryIssueTabBean() {
		// This -1 stays until setID runs. Callers can tell an unset id apart only if real ids are
		// never -1.
		fId = -1;
	}

	/**
	 * @return the id
	 */
	public int getID() {
		return fId;
	}

	/**
	 * @param id the id to set
	 */
	public void setID(int id) {
		fId = id;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return fSubject;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		fSubject = subject;
	}

	/**
	 * @return JIRA addressees as csv
	 */
	public String getJiraAddresseeUsers() {
		return fJiraAddresseeUsers;
	}

	/**
	 * Sets the JIRA addressees
	 * @param addressees
	 */
	public void setJiraAddresseeUsers(String addressees) {
		fJiraAddresseeUsers = addressees;
	}

	/**
	 * @return non JIRA addressees as csv
	 */
	public String getNonJiraAddressees() {
		return fNonJiraAddresseeUsers;
	}
	
	/**
	 * Sets non JIRA addressees
	 * @param addressees
	 */
	public void setNonJiraAddressees(String addressees) {
		fNonJiraAddresseeUsers = addressees;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return fDate;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		fDate = date;
	}

	/**
	 * @return the issueKey
	 */
	public String getIssueKey() {
		return fIssueKey;
	}

	/**
	 * @param key the issueKey to set
	 */
	public void setIssueKey(String key) {
		fIssueKey = key;
	}

	/**
	 * @return the project
	 */
	public String getProject() {
		return fProject;
	}

	/**
	 * @param project the project to set
	 */
	public void setProject(String project) {
		fProject = project;
	}

	/**
	 * @return the comment
	 */
	public Long getComment() {
		return fComment;
	}

	/**
	 * @param id the comment to set
	 */
	public void setComment(Long id) {
		fComment = id;
	}

	/**
	 * @return the event
	 */
	public Long getEvent() {
		return fEvent;
	}

	/**
	 * @param id the event to set
	 */
	public void setEvent(Long id) {
		fEvent = id;
	}

	/**
	 * @return the direction
	 */
	public String getDirection() {
		return fDirection;
	}

	/**
	 * @param direction the direction to set
	 */
	public void setDirection(String direction) {
		fDirection = direction;
	}

	/**
	 * @return the transportType
	 */
	public String getTransportType() {
		return fTransportType;
	}

	/**
	 * @param type the transportType to set
	 */
	public void setTransportType(String type) {
		fTransportType = type;
	}

	/**
	 * @return the audit
	 */
	public Integer getAudit() {
		return fAudit;
	}

	/**
	 * @param id the audit to set
	 */
	public void setAudit(Integer id) {
		fAudit = id;
	}

	/**
	 * @return the from
	 */
	public String getFrom() {
		return fFrom;
	}

	/**
	 * @param addressOrId the from to set
	 */
	public void setFrom(String addressOrId) {
		fFrom = addressOrId;
	}

	/**
	 * @return the assignee
	 */
	public String getAssignee() {
		return fAssignee;
	}

	/**
	 * @param assignee the assignee to set
	 */
	public void setAssignee(String assignee) {
		fAssignee = assignee;
	}

	/**
	 * @return the eventInitiator
	 */
	public String getEventInitiator() {
		return fEventInitiator;
	}

	/**
	 * @param eventInitiator the eventInitiator to set
	 */
	public void setEventInitiator(String eventInitiator) {
		fEventInitiator = eventInitiator;
	}
	
}
