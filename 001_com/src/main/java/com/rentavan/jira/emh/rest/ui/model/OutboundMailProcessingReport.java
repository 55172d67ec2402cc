/*
 * Collects processing messages grouped into named sections, along with a start date, an outcome
 * and an issue key, and marshals as the root element report. The add methods share one rule: the
 * first time a section key is seen it is appended to the section list and given an empty entry
 * list, and later entries go to the end of that list. The section list thus records first-use
 * order, which the HashMap of messages does not keep.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHReportEntry;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "report")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class OutboundMailProcessingReport implements IJEMHInboundReport {
	private Date fStartedDate = null;
	/**
	 * Keyed by section; each list holds that section's entries in the order they were added.
	 */
	private Map<String, List<IJEMHReportEntry>> fMessages = new HashMap<String, List<IJEMHReportEntry>>();
	private List<String> fSections = new ArrayList<String>();
	private IJEMHFPAuditEventEntiyDef.ProcessingOutcome fOutcome;
	private String fIssueKey;

	public OutboundMailProcessingReport() {
		super();
		// The start date is the construction time; setStarted can replace it.
		this.fStartedDate = new Date();
	}

	public Date getStarted() {
		return fStartedDate;
	}

	public void setStarted(Date d) {
		fStartedDate = d;
	}

	@Override
	public void setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome) {
		fOutcome = outcome;
	}

	@Override
	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome() {
		return fOutcome;
	}

	@Override
	public void addMessage(String sectionKey, String message, Exception e) {
		ReportEntryBean messageBean = new ReportEntryBean(message, e);
		this.addMessage(sectionKey, messageBean);
	}

	@Override
	public void addFormattedMessage(String sectionKey, String title, String content, IJEMHInboundReport.EntryFormat format) {
		ReportEntryBean messageBean = new ReportEntryBean(content, null, format);
		messageBean.setTitle(title);
		this.addMessage(sectionKey, messageBean);
	}

	public void addHtmlMessage(String sectionKey, String content) {
		ReportEntryBean messageBean = new ReportEntryBean(content, null, IJEMHInboundReport.EntryFormat.html);
		this.addMessage(sectionKey, messageBean);
	}

	@Override
	public void addMessage(String sectionKey, IJEMHReportEntry messageBean) {
		// Example: adding x to a, y to b, then z to a leaves sections [a, b] and messages a to [x,
		// z], b to [y]; a repeated key never enters the section list twice.
		List<IJEMHReportEntry> msgList = null;
		if (!fMessages.containsKey(sectionKey)) {
			fSections.add(sectionKey);
			msgList = new ArrayList<IJEMHReportEntry>();
			fMessages.put(sectionKey, msgList);
		} else {
			msgList = fMessages.get(sectionKey);
		}
		msgList.add(messageBean);
	}

	@Override
	public void addMessage(String sectionKey, String message) {
		List<IJEMHReportEntry> msgList = null;
		if (!fMessages.containsKey(sectionKey)) {
			fSections.add(sectionKey);
			msgList = new ArrayList<IJEMHReportEntry>();
			fMessages.put(sectionKey, msgList);
		} else {
			msgList = fMessages.get(sectionKey);
		}
		// Builds a plain entry holding only the message text, unlike the three-argument form,
		// which also passes the exception.
		ReportEntryBean messageBean = new ReportEntryBean();
		messageBean.setMessage(message);
		msgList.add(messageBean);
	}

	/**
	 * Appends each string in order as its own plain entry; an empty list still registers a new
	 * section key, with no entries.
	 */
	public void addMessages(String sectionKey, List<String> messages) {
		List<IJEMHReportEntry> msgList = null;
		if (!fMessages.containsKey(sectionKey)) {
			fSections.add(sectionKey);
			msgList = new ArrayList<IJEMHReportEntry>();
			for (String aMessage : messages) {
				ReportEntryBean bean = new ReportEntryBean();
				bean.setMessage(aMessage);
				msgList.add(bean);
			}
			fMessages.put(sectionKey, msgList);
		} else {
			msgList = fMessages.get(sectionKey);
			for (String aMessage : messages) {
				ReportEntryBean bean = new ReportEntryBean();
				bean.setMessage(aMessage);
				msgList.add(bean);
			}
			fMessages.put(sectionKey, msgList);
		}
	}

	/**
	 * The setters for sections and messages each replace one structure on its own, so a caller
	 * using them must keep every section key present in both to preserve the pairing that the add
	 * methods maintain.
	 */
	public void setSections(List<String> sections) {
		this.fSections = sections;
	}

	@Override
	public List<String> getSections() {
		return fSections;
	}

	@Override
	public Map<String, List<IJEMHReportEntry>> getMessages() {
		return fMessages;
	}

	public void setMessages(Map<String, List<IJEMHReportEntry>> messages) {
		this.fMessages = messages;
	}

	public void setIssueKey(String key) {
		this.fIssueKey = key;
	}

	@Override
	public String getIssueKey() {
		return this.fIssueKey;
	}
}
