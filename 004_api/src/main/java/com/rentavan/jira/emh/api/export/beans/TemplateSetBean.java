package com.rentavan.jira.emh.api.export.beans;

import com.rentavan.jira.emh.api.ao.IJEMHEntityLifecycle;

import java.sql.Timestamp;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Beanie used for marshalling/unmarshalling data to XML.
 *
 */
@XmlRootElement(name = "TemplateSet")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TemplateSetBean implements IJEMHEntityLifecycle {
	
	/**
	 * With PUBLIC_MEMBER access, every public getter/setter pair becomes an XML element named
	 * after the property, not the field. Renaming an accessor therefore changes the exported
	 * element, and files exported before the rename will no longer map onto it.
	 */
	private String fText;
	private String fHtml;
	private String fSubject;
	private String fName;
	/**
	 * The type is held as a plain String, and nothing in this bean checks it against
	 * TemplateSetType.
	 */
	private String fType;
	/**
	 * Exported as createdByJiraVersion, the name taken from its accessors rather than from the
	 * field.
	 */
	private String fJiraVersion;
	/**
	 * Exported as issueEvent. Int fields stay 0 when their element is absent on import, and String
	 * fields stay null.
	 */
	private int fEventId;
	private int fCommentHeader;
	private String fTransportKey;
	private String fDescription;
	private String fProject;
	private int fId;
	private List<TemplateSetProjectLinkBean> fProjectLinks;
	private int fCssStyleSource;
	private int fTypeId;
	private int fTheme;
	
	private String fCreatedByBean;
	private String fUpdatedByBean;
	private Timestamp fCreated;
	private Timestamp fUpdated;
	private Timestamp fLastUsed;
	
	public enum TemplateSetType {
		hintNotification, issueevent, commentHeader, forward, userSignup, adhoc, userEvent, statusNotification, webform, threadMatchReject, 
		directiveSetResponse, scriptlet, adhocAutoComment
	}
	
	/**
	 * @return the template text
	 */
	public String getText() {
		return fText;
	}
	
	/**
	 * @param template the template text to set
	 */
	public void setText(String template) {
		this.fText = template;
	}
	
	/**
	 * @return the HTML template text
	 */
	public String getHtml() {
		return fHtml;
	}
	
	/**
	 * @param template the HTML template text to set
	 */
	public void setHtml(String template) {
		this.fHtml = template;
	}
	
	/**
	 * @return the template subject
	 */
	public String getSubject() {
		return fSubject;
	}
	
	/**
	 * @param template the template subject to set
	 */
	public void setSubject(String template) {
		this.fSubject = template;
	}
	
	/**
	 * @return the template name
	 */
	public String getName() {
		return fName;
	}
	
	/**
	 * @param name the template name to set
	 */
	public void setName(String name) {
		this.fName = name;
	}
	
	/**
	 * @param type the template type to set
	 */
	public void setType(String type) {
		this.fType = type;
	}
	
	/**
	 * @return the template type
	 */
	public String getType() {
		return fType;
	}
	
	/**
	 * @param version the JIRA version this template was created in
	 */
	public void setCreatedByJiraVersion(String version) {
		fJiraVersion = version;
	}
	
	public String getCreatedByJiraVersion() {
		return fJiraVersion;
	}
	
	/** 
	 * @param eventId the JIRA issue event ID to set
	 */
	public void setIssueEvent(int eventId) {
		this.fEventId = eventId;
	}
	
	/**
	 * @return the JIRA issue event ID
	 */
	public int getIssueEvent() {
		return fEventId;
	}

	/**
	 * @param commentHeader the comment header value to set
	 */
	public void setCommentHeader(int commentHeader) {
		this.fCommentHeader = commentHeader;
	}
	
	/**
	 * @return the comment header value
	 */
	public int getCommentHeader() {
		return fCommentHeader;
	}

	/**
	 * @param key the transport key to set
	 */
	public void setTransportKey(String key) {
		this.fTransportKey = key;
	}
	
	/**
	 * @return the transport key
	 */
	public String getTransportKey() {
		return fTransportKey;
	}

	/**
	 * @param desc the template description to set
	 */
	public void setDescription(String desc) {
		this.fDescription = desc;
	}
	
	/**
	 * @return the template description, if any (may be NULL)
	 */
	public String getDescription() {
		return fDescription;
	}

	/**
	 * @return the project (key) the template belongs to
	 */
	public String getProject() {
		return fProject;
	}

	/**
	 * @param project the project key this template belongs to
	 */
	public void setProject(String project) {
		fProject = project;
	}

	/**
	 * @param id the ID to set
	 */
	public void setId(int id) {
		fId = id;
	}

	/**
	 * @return the ID
	 */
	public int getId() {
		return fId;
	}

	/**
	 * @return the project links
	 */
	@XmlElementWrapper(name="ProjectLinks")
	@XmlElementRef(name="ProjectLinks")
	public List<TemplateSetProjectLinkBean> getProjectLinks() {
		// Written inside a ProjectLinks wrapper, each item under the TemplateSetProjectLink root
		// name of its own class. A null list writes no wrapper at all.
		return fProjectLinks;
	}

	/**
	 * @param links the <code>TemplateSetProjectLinkBean</code> list to set
	 */
	public void setProjectLinks( List<TemplateSetProjectLinkBean> links) {
		fProjectLinks = links;
	}

	/**
	 * @return the Css Style Source
	 */
	public int getCssStyleSource() {
		return fCssStyleSource;
	}

	/**
	 * @param cssStyleSource the Css Style Source to set
	 */
	public void setCssStyleSource(int cssStyleSource) {		
		fCssStyleSource = cssStyleSource;
	}

	/**
	 * @return the type identifier
	 */
	public int getTypeId() {
		return fTypeId;
	}

	/**
	 * @param typeId the type identifier
	 */
	public void setTypeId(int typeId) {
		fTypeId = typeId;
	}

	/**
	 * @return the id of the used css theme
	 */
	public int getTheme() {
		return fTheme;
	}

	/**
	 * @param theme the id of the css theme
	 */
	public void setTheme(int theme) {
		fTheme = theme;
	}
	
	/**
	 * XmlTransient keeps the audit fields out of the XML, so exports carry no creator, updater or
	 * timestamps and an import leaves them null.
	 */
	@XmlTransient
	public String getCreatedBy() {
		return fCreatedByBean;
	}

	public void setCreatedBy(String userKey) {
		fCreatedByBean = userKey;
	}

	@XmlTransient
	public String getUpdatedBy() {
		return fUpdatedByBean;
	}

	public void setUpdatedBy(String userId) {
		fUpdatedByBean = userId;
	}

	@XmlTransient
	public Timestamp getCreated() {
		return fCreated;
	}

	public void setCreated(Timestamp created) {
		fCreated = created;
	}

	@XmlTransient
	public Timestamp getUpdated() {
		return fUpdated;
	}

	public void setUpdated(Timestamp updated) {
		fUpdated = updated;
	}

	/**
	 * The last-used time is also transient, so it is neither exported nor restored.
	 */
	@XmlTransient
	public Timestamp getLastUsed() {
		return fLastUsed;
	}

	public void setLastUsed(Timestamp lastUsed) {
		fLastUsed = lastUsed;
	}
	
}
