/*
 * Declares the contract for sending ad hoc messages for a project, through the default path or a
 * given transport provider and transport id. It also covers building transport message content
 * from an issue event or an issue.
 */
package com.rentavan.jira.emh.service.msg;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.service.NoRecipientsException;
import com.rentavan.jira.emh.service.TransportMessageBean;
import com.rentavan.jira.emh.service.UnhandledException;

import java.util.Map;

public interface IJEMHAdhocMessageManager {
	
	public static final String ADHOC_HEADER = "X-adHocSentByJEMH";
	
	/**
	 * Matches a wiki inline image such as !photo.png|width=300!. Group 2 takes the file name:
	 * letters, digits or _-+=, then a dot and an extension of three or more letters. Group 3 takes
	 * the optional pipe-led options, and is empty when there are none.
	 */
	public static final String WIKI_MARKUP_INLINE_IMAGE_ATTACHMENT_REGEXP = "[\\!](([A-Za-z0-9_\\-+=]+[\\.][A-Za-z]{3,})(|\\|[a-z0-9, =]+))[\\!]";
	
	void sendAdHocMessage(Integer aProjectId, Map<String, Object> aContext, Map<String, Object> aParams) throws NoRecipientsException, UnhandledException;
	
	/**
	 * copy context and merge with initial context for our Issue
	 * @return Map
	 */
	public Map<String, Object> getContextForAdHocNotification(Map<String, Object> aContext, Map<String, Object> aParams);
	
	public void sendAdHocTransportMessage(IJEMHTransportProvider aProvider, Integer aProjectId, Integer aTransportId, Map<String, Object> aContext, Map<String, Object> aParams);

	public TransportMessageBean createTransportMessage(String aFromAddress, String aFilteredResponse, IssueEvent aEvent);

	public String createTransportMessage(String aFromAddress, String aFilteredResponse, Issue aEvent);		
	
}
