/*
 * Builds the UI test-case bean by copying each stored email test-case column from the entity into
 * the inherited TestCaseBean setters, so the bean can be passed on without the entity. The
 * entity's project value fills both the project and the project key.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.rest.ui.model.TestCaseBean;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

public class UITestCaseBean extends TestCaseBean {
	public UITestCaseBean(JEMHTestCaseEmailEntity anEntity) {
		this.setComment(anEntity.getComment());
		this.setProfileId(anEntity.getProfileId());
		this.setMessageSize(anEntity.getMessageSize());
		this.setProject(anEntity.getProject());
		this.setProjectKey(anEntity.getProject());
		this.setFromAddress(anEntity.getFromAddress());
		this.setRecipients(anEntity.getRecipients());
		this.setSubject(anEntity.getSubject());
		this.setID(anEntity.getID());
		this.setCreated(anEntity.getCreated());
		this.setUpdated(anEntity.getUpdated());
		this.setCreatedBy(anEntity.getCreatedBy());
		this.setUpdatedBy(anEntity.getUpdatedBy());
	}
}
