package com.rentavan.jira.emh.engine.support;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

/*
 * Thrown when processing maps onto an archived issue, carrying the processing
 * outcome to report.
 */
public class IssueArchivedException extends Exception
{
    /**
     * Outcome handed to whoever catches this, so it can be reported for the event; it is null if
     * constructed with null.
     */
    private IJEMHFPAuditEventEntiyDef.ProcessingOutcome processOutcome;

    public IssueArchivedException( IJEMHFPAuditEventEntiyDef.ProcessingOutcome processOutcome, String message )
    {
        super( message );
        this.processOutcome = processOutcome;
    }

    public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getProcessOutcome()
    {
        return processOutcome;
    }
}
