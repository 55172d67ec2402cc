/*
 * Mutable holder for the result of catch email address handling. It carries a processing outcome,
 * the caught address and the id of the matching domain rule, each set and read on its own with no
 * validation or coupling between them.
 */
package com.rentavan.jira.emh.api;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

import javax.mail.internet.InternetAddress;

/**
 * Outcome of catch email address handling, with the matched address and domain rule.
 */
public class CatchEmailResult {
    private IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome;
    private InternetAddress catchEmailAddress;
    /**
     * Being a primitive int, this reads 0 until setMatchingDomainRuleId is called, so there is no
     * separate marker for "no rule matched".
     */
    private int fDomainRuleMatchId;

    public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(final IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome) {
        this.outcome = outcome;
    }

    public InternetAddress getCatchEmailAddress() {
        return catchEmailAddress;
    }

    public void setCatchEmailAddress(final InternetAddress catchEmailAddress) {
        this.catchEmailAddress = catchEmailAddress;
    }

    /**
     * Getter and setter are named for the matching domain rule id while the field keeps its own
     * name; both accessors read and write that one field.
     */
    public int getMatchingDomainRuleId() {
        return fDomainRuleMatchId;
    }

    public void setMatchingDomainRuleId(final int domainRuleId) {
        fDomainRuleMatchId = domainRuleId;
    }
}
