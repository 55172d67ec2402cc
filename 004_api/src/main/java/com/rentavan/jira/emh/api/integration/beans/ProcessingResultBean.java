package com.rentavan.jira.emh.api.integration.beans;

import com.atlassian.jira.issue.Issue;

public class ProcessingResultBean {

	private Issue fIssue;
	
	private AuditEventBean fAuditEventBean;

	/**
	 * Constructor
	 * @param issue the issue associated with this result
	 * @param eventBean the audit event associated with this result
	 */
	public ProcessingResultBean(Issue issue, AuditEventBean eventBean) {
		// Both arguments are stored as given, with no null checks.
		this.fIssue = issue;
		fAuditEventBean = eventBean;
	}

	/**
	 * @return the fIssue
	 */
	public Issue getIssue() {
		return fIssue;
	}

	/**
	 * @param fIssue the issue to set
	 */
	public void setIssue(Issue fIssue) {
		this.fIssue = fIssue;
	}

	/**
	 * @return the audit bean
	 */
	public AuditEventBean getAuditEventBean() {
		return fAuditEventBean;
	}

	/**
	 * @param auditEventBean the fAuditEventBean to set
	 */
	public void setfAuditEventBean(AuditEventBean auditEventBean) {
		// Named setfAuditEventBean, so bean introspection does not pair it with getAuditEventBean.
		// Callers must invoke it by name.
		this.fAuditEventBean = auditEventBean;
	}

}
