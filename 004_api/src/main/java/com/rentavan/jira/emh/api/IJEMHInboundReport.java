/*
 * Declares the report built for one processed inbound message. It holds an issue key, a start
 * time, a processing outcome, and messages grouped under section names in a map from section to a
 * list of IJEMHReportEntry. Every add method takes the section name first, and Sections supplies
 * those names. A separate list of section names is carried by getSections and setSections.
 */
package com.rentavan.jira.emh.api;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IJEMHInboundReport {
	void setIssueKey(String issueKey);
	String getIssueKey();

	Date getStarted();
	void setStarted(Date started);

	void setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome);
	IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome();

	/**
	 * The add overloads share the section argument and differ only in what they attach: plain
	 * text, text with an Exception, a prebuilt entry, text with a code string and an EntryFormat,
	 * html, or several strings at once.
	 */
	void addMessage(String section, String message);
	void addMessage(String section, String message, Exception ex);
	void addMessage(String section, IJEMHReportEntry entry);
	void addFormattedMessage(String section, String message, String code, EntryFormat format);
	void addHtmlMessage(String section, String message);
	void addMessages(String section, List<String> messages);

	void setSections(List<String> sections);
	List<String> getSections();

	Map<String, List<IJEMHReportEntry>> getMessages();
	void setMessages(Map<String, List<IJEMHReportEntry>> messages);
	
	/**
	 * Callers pass the string values, not the field names, as the section argument. So Exceptions
	 * gives "Exception" and SERVICE_MANAGEMENT gives "Jira Service Management".
	 */
	class Sections {
		public static final String Attachments = "Attachments";
		public static final String BodyDelimiters = "Body Delimiters";
		public static final String Directives = "Directives";
		public static final String Exceptions = "Exception";
		public static final String FieldProcessor = "Field Processor";
		public static final String Filter = "Filter";
		public static final String General = "General";
		public static final String Hints = "Hints";
		public static final String IssueParameters = "Issue Parameters";
		public static final String Outcome = "Outcome";
		public static final String Performance = "Performance";
		public static final String ProfileSelection = "Profile Selection";
		public static final String Project = "Project";
		public static final String Workflow = "Workflow";
		public static final String SERVICE_MANAGEMENT = "Jira Service Management";
		public static final String CustomFields = "Custom Fields";	
		public static final String PreProcTasks = "Pre-Processing Tasks";
		public static final String ProjectMapping = "Project Mapping";
		public static final String LDAP = "LDAP";
		public static final String Cleanup = "Cleanup";
		public static final String ThreadMatching = "Thread Matching";
		public static final String User = "User";
		public static final String Worklog = "Worklog";
		public static final String JiraSoftware = "Jira Software";
		public static final String Webhooks = "Webhooks";
	}
	
	/*
	 * How a formatted report entry is wrapped: in a pre tag, in a code tag, or as html
	 */
	enum EntryFormat {
		pre, code, html;
	}
}
