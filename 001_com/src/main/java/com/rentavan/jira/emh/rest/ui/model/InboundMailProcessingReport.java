package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHReportEntry;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB bean for rendering a serialised form of the report for communication
 * and storage
 */
@XmlRootElement(name = "report")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class InboundMailProcessingReport implements IJEMHInboundReport {

    private Date fStartedDate;
    /**
     * HashMap keeps no order, so fSections records the order in which section keys were first
     * seen. Every key in fSections is expected to have an entry here.
     */
    private Map<String, List<IJEMHReportEntry>> fMessages = new HashMap<String, List<IJEMHReportEntry>>();
    private List<String> fSections = new ArrayList<String>();
    private IJEMHFPAuditEventEntiyDef.ProcessingOutcome fOutcome;
    private String fIssueKey;

    public InboundMailProcessingReport() {
	super();
	// The start time is taken when the report is built. Unmarshalling can overwrite it through
	// setStarted.
	fStartedDate = new Date();
    }

    /**
     * gets Date when this report started collecting or tracking messages
     *
     * @return
     * the datetime this report was started
     */
    public Date getStarted() {
	return fStartedDate;
    }

    public void setStarted(Date d) {
	fStartedDate = d;
    }

    /**
     * Sets an outcome to associate with the message processed in whatever scope is defined, typically a single inbound mail related run but this may emulated and corresponded to other, arbitrary ad-hoc aggregations of processing messages associated with an outcome, if required
     *
     * @param outcome
     * the processed outcome
     */
    @Override
    public void setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome) {
	this.fOutcome = outcome;
    }

    /**
     * gets the outcome, if one has been set, that was assocaited with the processing of a message
     *
     * @return
     * the associated outcome
     */
    @Override
    public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome() {
	return fOutcome;
    }

    /**
     * @method addMessage Adds an entry to the report under the section specified in the 'sectionKey' parameter
     * @param sectionKey the section key, used as a title label and 'key' to logically group related messages together
     * @param message the message to add
     */
    @Override
    public void addMessage(String sectionKey, String message) {
	ReportEntryBean messageBean = new ReportEntryBean(message, null);
	addMessage(sectionKey, messageBean);
    }

    /**
     * @method addHtmlMessage Adds a message in HTML format to the report under the section specified in the 'sectionKey' parameter
     * @param sectionKey the section key, used as a title label and 'key' to logically group related messages together
     * @param message the HTML message to add
     */
    public void addHtmlMessage(String sectionKey, String message) {
	ReportEntryBean messageBean = new ReportEntryBean(message, null, EntryFormat.html);
	addMessage(sectionKey, messageBean);
    }

    /**
     * Adds a message, with an explicitly associated title, to the report under the section specified in the 'sectionKey' parameter
     * @param sectionKey the section key, used as a title label and 'key' to logically group related messages together
     * @param message the message to add that will be rendered with the format specified in the format parameter of this method
     * @param format the format to use when rendering this message
     */
    @Override
    public void addFormattedMessage(String sectionKey, String title, String message, EntryFormat format) {
	ReportEntryBean messageBean = new ReportEntryBean(message, null, format);
	messageBean.setTitle(title);
	addMessage(sectionKey, messageBean);
    }


    /**
     * @method addMessage Adds an exception to the report under the section specified in the 'sectionKey' parameter
     * @param sectionKey the section key, used as a title label and 'key' to logically group related messages together
     * @param message the message to add
     * @param e the exception to record with the message
     */
    @Override
    public void addMessage(String sectionKey, String message, Exception e) {
	ReportEntryBean messageBean = new ReportEntryBean(message, e);
	addMessage(sectionKey, messageBean);
    }

    /**
     * @method addMessage Adds a pre-existing message item to the report
     * @param sectionKey the section key, used as a title label and 'key' to logically group related messages together
     * @param messageBean the message JAXB bean to add
     */
    @Override
    public void addMessage(String sectionKey, IJEMHReportEntry messageBean) {
	// The first use of a key appends it to fSections. A later entry whose message text already
	// exists in that section is silently dropped.
	List<IJEMHReportEntry> msgList;
	if (!fMessages.containsKey(sectionKey)) {
	    fSections.add(sectionKey);
	    msgList = new ArrayList<IJEMHReportEntry>();
	    fMessages.put(sectionKey, msgList);
	} else {
	    msgList = fMessages.get(sectionKey);
	}
	if (!isDuplicated(msgList, messageBean)) {
	    msgList.add(messageBean);
	}
    }

    /**
     * checks to see if a report entry is duplicated on the basis of its main text message and returns a boolean value indicating if the entry is duplicated
     *
     * @param msgList
     *            the list to check
     * @param messageBean
     *            the message bean to check
     * @return true when a duplicate exists and is not added to the list, false otherwise
     */
    private boolean isDuplicated(List<IJEMHReportEntry> msgList, IJEMHReportEntry messageBean) {
	// Only the message text is compared, within one section. Title, format and exception are
	// ignored, so two errors with the same text but different exceptions keep just the first. A
	// null message never matches, so such entries are always added.
	boolean isDuplicated = false;
	if (!msgList.isEmpty()) {
	    String currMsg = messageBean.getMessage();
	    Iterator<IJEMHReportEntry> iterator = msgList.iterator();
	    while (iterator.hasNext()) {
		IJEMHReportEntry reportEntry = iterator.next();
		String repMsg = reportEntry.getMessage();
		if (repMsg != null && repMsg.equals(currMsg)) {
		    isDuplicated = true;
		    break;
		}
	    }
	}
	return isDuplicated;
    }

    /**
     * @method addMessages Adds a list of string messages
     * @param sectionKey the section key, used as a title label and 'key' to logically group related messages together
     * @param messages the list of messages to add
     */
    public void addMessages(String sectionKey, List<String> messages) {
	// These entries skip the duplicate check, so repeated text is kept. A null messages list
	// throws.
	if (!fMessages.containsKey(sectionKey)) {
	    fSections.add(sectionKey);
	    List<IJEMHReportEntry> msgList = new ArrayList<IJEMHReportEntry>();
	    Iterator<String> iterator = messages.iterator();
	    while (iterator.hasNext()) {
		String aMessage = iterator.next();
		ReportEntryBean bean = new ReportEntryBean();
		bean.setMessage(aMessage);
		msgList.add(bean);
	    }
	    fMessages.put(sectionKey, msgList);
	} else {
	    List<IJEMHReportEntry> msgList = fMessages.get(sectionKey);
	    Iterator<String> iterator = messages.iterator();
	    while (iterator.hasNext()) {
		String aMessage = iterator.next();
		ReportEntryBean bean = new ReportEntryBean();
		bean.setMessage(aMessage);
		msgList.add(bean);
	    }
	    // This puts back the same list that was already appended to in place.
	    fMessages.put(sectionKey, msgList);
	}
    }

    /**
     * Sets the sections.
     *
     * @param sections
     *            the sections to set
     */
    public void setSections(List<String> sections) {
	// This replaces only the section order. The caller has to keep it in line with the message
	// map.
	fSections = sections;
    }

    /**
     * gets the sections.
     *
     * @return the sections
     */
    @Override
    public List<String> getSections() {
	return fSections;
    }

    /**
     * gets the messages.
     *
     * @return the messages
     */
    @Override
    public Map<String, List<IJEMHReportEntry>> getMessages() {
	// This returns the live map, so changes made by callers alter the report.
	return fMessages;
    }

    /**
     * Sets the messages.
     *
     * @param messages
     *            the messages to set
     */
    public void setMessages(Map<String, List<IJEMHReportEntry>> messages) {
	fMessages = messages;
    }

    /**
     * Resets the report, clearing the start date, outcome, messages and sections.
     */
    public void clear() {
	// After this, getStarted returns null until it is set again. The issue key is kept.
	this.fStartedDate = null;
	this.fOutcome = null;
	this.fMessages.clear();
	this.fSections.clear();
    }

    /**
     * Gets a key value representing the issue key corresponding to issue that was created or updated during the shouldProcess stage of an inbound mail processing event
     *
     * @return the issue keyfound or amended
     */
    @Override
    public String getIssueKey() {
	return fIssueKey;
    }

    /**
     * Sets a key value representing the issue key corresponding to issue that
     * was created or updated during the shouldProcess stage of an inbound mail
     * processing event
     *
     * @param key the issue key for storage
     */
    public void setIssueKey(String key) {
	this.fIssueKey = key;
    }

}
