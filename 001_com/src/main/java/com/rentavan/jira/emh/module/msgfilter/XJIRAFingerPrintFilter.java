/*
 * Detects mail loops by comparing the first X-JIRA-FingerPrint header of an inbound message with
 * this Jira instance's own fingerprint, read from JiraApplicationContext. With no header, a blank
 * header, no match, or a header read failure, filter returns CAN_HANDLE. On a match the profile's
 * FingerprintHandlingActions decides the result: allow keeps CAN_HANDLE but adds a loop warning to
 * the inbound report, drop returns DROPPED, and any other non-null action returns FORWARDED. Each
 * blocked case also records fReason for getReason.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.JiraApplicationContext;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.IJEMHDataTypes.FingerprintHandlingActions;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Search the email headers to see if there is a X-JIRA-FINGERPRINT header.
 * If so, compare against the current instances fingerprint.
 */
public class XJIRAFingerPrintFilter extends AbstractJEMHMessageFilter {

    private static final Logger LOG = Logger.getLogger(XJIRAFingerPrintFilter.class);

    /** an existing jira fingerprint header found */
    public static final String X_JIRA = "X-JIRA-FINGERPRINT";

    /**
     * Set only when a fingerprint match leads to DROPPED or FORWARDED.
     */
    private String fReason = null;
    
    private JiraApplicationContext fJac; 
    
    /**
     * Constructor.
     * @param jac used to read the local server fingerprint
     */
    public XJIRAFingerPrintFilter(@ComponentImport JiraApplicationContext jac) {
    	super();
		fJac = jac;
	}
    
    @Override
    public String getName() {
        return "X-JIRA-FINGERPRINT filter"; 
    }

    @Override
	public String getReason() {
		return fReason;
	}   

    @Override
	public ProcessingOutcome filter(final Message message, final IJEMHRuntimeConfig config,
    		final MessageHandlerErrorCollector errorCollector, final Issue issue, final IJEMHInboundReport report)
            throws FilterFailureException
    {
    	ProcessingOutcome outcome = ProcessingOutcome.CAN_HANDLE;
        try {
            boolean match = false;
            // JavaMail header lookup ignores case, so this finds the header named by X_JIRA; it
            // returns null when the header is absent.
            String[] headerArr = message.getHeader("X-JIRA-FingerPrint");
            if (headerArr != null && headerArr.length > 0) {// use the first header
            	String header = headerArr[0];
            	// Blank values are skipped, but the comparison below uses the untrimmed value, so
            	// " abc" does not match a local fingerprint of "abc".
            	if (header != null && header.trim().length() > 0) {
            		String localServerFingerprint = fJac.getFingerPrint();
            		if (header.equals(localServerFingerprint)) {
            			LOG.info("Matched a local server fingerprint, this means an EMAIL loop is present, forwarding.");
            			match = true;
            		}
            	}
            }
            if (match) {
        		FingerprintHandlingActions action = config.getFingerprintHandlingAction();
        		// With a null action a match is only logged, and the outcome stays CAN_HANDLE.
        		if (action != null) {
        			if (action == FingerprintHandlingActions.allow) {
        				String projectKey = config.getMappedProjectKey();
        				String issueKey = issue != null ? issue.getKey() : null;
        				// The warning names the issue key when commenting, or otherwise the mapped
        				// project key or "No Project".
        				String msg = issueKey != null ? issueKey : "Project mapping ["+(projectKey != null?projectKey:"No Project")+"]";
        				report.addMessage("Filter", "Allowing a local server fingerprint for " + msg + ", NOTE: This setting can enable a mail loop to occur!" );
        			} else {
        				if (action == FingerprintHandlingActions.drop) {
        					outcome = ProcessingOutcome.DROPPED;
        					fReason = "Matched a local server fingerprint, this means an EMAIL loop is present (perhaps due to a email distribution group containing your inbox address, meaning this is expected and cannot be avoided), configured to Drop";
        				} else {
        					outcome = ProcessingOutcome.FORWARDED; // forward
        					fReason = "Matched a local server fingerprint, this means an EMAIL loop is present (perhaps due to a email distribution group containing your inbox address, meaning this is expected and cannot be avoided), configured to Forward";
        				}
        			}
        		}
            }
        }
        catch (MessagingException me)
        {
            // Header read failures are logged and not rethrown, so the message continues with
            // CAN_HANDLE.
            LOG.error(me.getLocalizedMessage());
        }
        
        return outcome;
    }

    @Override
    public String getKey() {
    	return "jemh-x-jira-fingerprint";
    }

	public String getDescription() {
		return "Filter to weed out mails with this servers X-JIRA-FINGERPRINT, resulting in forwarding";
	}

	@Override
	public boolean isLateRunning() { return true; }

}
