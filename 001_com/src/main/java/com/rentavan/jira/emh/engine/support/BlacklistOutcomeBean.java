package com.rentavan.jira.emh.engine.support;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

/**
 * The Class BlacklistOutcomeBean.
 */
public class BlacklistOutcomeBean {
	
	/** The outcome. */
	private IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome;
	
	/** The reason. */
	private String reason;
	
	/** The filter id. */
	private int filterId;
	
	/** The expression. */
	private String expression;
	
	/** The subject. */
	private String subject;
	
	/**
	 * Instantiates a new blacklist outcome bean.
	 *
	 * @param outcome the outcome
	 * @param subject the subject
	 * @param reason the reason
	 * @param filterId the filter id
	 * @param expression the expression
	 */
	public BlacklistOutcomeBean(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome, String subject, String reason, int filterId, String expression) {
		// Holds one filter decision: the outcome, the subject it was reached for, the reason, and
		// the filter id and expression that produced it. Nothing is validated, and nulls are
		// stored as given.
		this.outcome = outcome;
		this.subject = subject;
		this.reason = reason;
		this.filterId = filterId;
		this.expression = expression;
	}

	/**
	 * Gets the outcome.
	 *
	 * @return the outcome
	 */
	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome() {
		return outcome;
	}

	/**
	 * Sets the outcome.
	 *
	 * @param outcome the new outcome
	 */
	public void setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome) {
		// All fields are mutable with plain unsynchronized setters, so an instance shared between
		// threads needs outside coordination.
		this.outcome = outcome;
	}

	/**
	 * Gets the reason.
	 *
	 * @return the reason
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * Sets the reason.
	 *
	 * @param reason the new reason
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * Gets the filter id.
	 *
	 * @return the filter id
	 */
	public int getFilterId() {
		return filterId;
	}

	/**
	 * Sets the filter id.
	 *
	 * @param filterId the new filter id
	 */
	public void setFilterId(int filterId) {
		this.filterId = filterId;
	}

	/**
	 * Gets the expression.
	 *
	 * @return the expression
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * Sets the expression.
	 *
	 * @param expression the new expression
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * Gets the subject.
	 *
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Sets the subject.
	 *
	 * @param subject the new subject
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	
	
	
}
