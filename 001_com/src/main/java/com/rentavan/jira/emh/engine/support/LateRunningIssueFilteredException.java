/*
 * A checked exception that carries a processing outcome and a reason alongside the usual message
 * and cause, so a catcher can read both back through getProcessOutcome and getReason. Each
 * constructor takes outcome and reason first and then mirrors one Exception constructor.
 */
package com.rentavan.jira.emh.engine.support;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

public class LateRunningIssueFilteredException extends Exception
{
	/**
	 * Both fields are set once by the constructor that runs, with no setter, and are null when the
	 * caller passes null.
	 */
	private IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome = null;
	private String reason = null;

	public LateRunningIssueFilteredException(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome, String reason)
	{
		// The bare super() leaves message and cause null.
		super();
		this.outcome = outcome;
		this.reason = reason;
	}

	public LateRunningIssueFilteredException(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome, String reason, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		// With writableStackTrace false, no stack trace is captured when the exception is built.
		super(message, cause, enableSuppression, writableStackTrace);
		this.outcome = outcome;
		this.reason = reason;
	}

	public LateRunningIssueFilteredException(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome, String reason, String message, Throwable cause)
	{
		super(message, cause);
		this.outcome = outcome;
		this.reason = reason;
	}

	public LateRunningIssueFilteredException(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome, String reason, String message)
	{
		super(message);
		this.outcome = outcome;
		this.reason = reason;
	}

	public LateRunningIssueFilteredException(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome, String reason, Throwable cause)
	{
		super(cause);
		this.outcome = outcome;
		this.reason = reason;
	}

	/**
	 * @return the outcome
	 */
	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getProcessOutcome()
	{
		return outcome;
	}

	/**
	 * @return the reason
	 */
	public String getReason()
	{
		return reason;
	}
}
