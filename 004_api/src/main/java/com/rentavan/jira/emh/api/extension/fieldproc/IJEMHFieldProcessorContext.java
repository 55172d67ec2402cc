package com.rentavan.jira.emh.api.extension.fieldproc;

import com.atlassian.jira.issue.Issue;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

import java.util.Map;

import javax.mail.Message;

/**
 * access method for the inbound configuration based on the email address that we
 * are attempting to process.
 * 
 * 
 */
public interface IJEMHFieldProcessorContext {

	/**
	 * return the field handler id that was used to assign this context to a
	 * processing class instance
	 * 
	 * @return
	 */
	public int getID();

	/**
	 * return access to the runtime configuration object
	 * 
	 * @return IJEMHRuntimeConfig
	 */
	public IJEMHRuntimeConfig getConfig();

	/**
	 * return the issue associated with the email that is being processed
	 * 
	 * @return Issue
	 */
	public Issue getRelatedIssue();

	/**
	 * get the mail obj
	 * 
	 * @return Message
	 */
	public Message getMessage();

	/**
	 * get the body of the email
	 * 
	 * @return body
	 */
	public String getBody();

	/**
	 * app runtime audit event object given to this field handler instance by JEMH
	 * 
	 * @return Audit Entry being updated with execution visibility info
	 */
	public IJEMHFPAuditEventEntiyDef getAuditEvent();

	/**
	 * get the processors inbound report
	 * 
	 * @return report
	 */
	public IJEMHInboundReport getReport();

	/**
	 * return a fieldmap valuemap which contains additional Map of key value pairs
	 * should be given to the field handler. Created by the inbound email handler to
	 * allow it or the user to have additional values added to support to field
	 * processor code. By allowing the email message handler to set these fields the
	 * code will have 'knowledge' of the date of types of information available and
	 * possible meanings.
	 * 
	 * @return KVP of additional data
	 */
	public Map<String, Object> getAdditionalMapValues();

}
