/*
 * Summarizes cached templates for JAXB-annotated status output. The build method walks a template
 * cache, and the constructor copies each template's id, name, type, transport key, issue event,
 * CSS source and comment header, while reducing the subject, text and HTML bodies to their
 * character lengths. Only entries that exist and hold a value become beans. Values are snapshotted
 * at construction, and the setters change only the bean, not the cache.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.cache.Cache;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CachedTemplateStatus")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CachedTemplateStatusBean {

	private int fId = 0;
	private String fName;
	private int fSubjectLen;
	private int fTextLen;
	private int fHtmlLen;
	private int fType;
	private int fIssueEvent;
	private String fTransportKey;
	private int fCssSource;
	private int fCommentHeader;

	/**
	 * A null subject, text or HTML leaves the matching length at 0, so 0 means null or empty. An
	 * HTML body of 1200 characters stores 1200.
	 */
	public CachedTemplateStatusBean(JEMHCachedTemplate template) {

		this.fId = template.getID();
		this.fName = template.getName();
		String subject = template.getSubject();
		String text = template.getText();
		String html = template.getHtml();

		if (subject != null) {
			this.fSubjectLen = subject.length();
		}
		if (text != null) {
			this.fTextLen = text.length();
		}
		if (html != null) {
			this.fHtmlLen = html.length();
		}

		// The comment header is kept as the raw int, and isCommentHeader reduces it to a boolean.
		this.fCommentHeader = template.getCommentHeader();
		this.fType = template.getType();
		this.fTransportKey = template.getTransportKey();
		this.fIssueEvent = template.getIssueEvent();
		this.fCssSource = template.getCssStyleSource();
	}

	public static List<CachedTemplateStatusBean> build(Cache<Long, CacheObject<JEMHCachedTemplate>> templateCache) {

		List<CachedTemplateStatusBean> templateList = new ArrayList<CachedTemplateStatusBean>();

		Iterator<Long> iterator = templateCache.getKeys().iterator();
		while (iterator.hasNext()) {
			Long templateId = iterator.next();
			CacheObject<JEMHCachedTemplate> cachedTemplate = templateCache.get(templateId);
			// Both checks are needed. get returns null for a key removed since getKeys, and
			// getValue is read only when hasValue is true; in either case nothing is added.
			if ((cachedTemplate != null) && (cachedTemplate.hasValue())) {
				JEMHCachedTemplate template = cachedTemplate.getValue();

				CachedTemplateStatusBean bean = new CachedTemplateStatusBean(template);
				templateList.add(bean);
			}
		}
		return templateList;
	}

	public int getId() {
		return fId;
	}

	public String getName() {
		return fName;
	}

	public int getSubjectLen() {
		return fSubjectLen;
	}

	public int getTextLen() {
		return fTextLen;
	}

	public int getHtmlLen() {
		return fHtmlLen;
	}

	public int getType() {
		return fType;
	}

	public String getTransportKey() {
		return fTransportKey;
	}

	public int getIssueEvent() {
		return fIssueEvent;
	}

	public void setIssueEvent(int fIssueEvent) {
		this.fIssueEvent = fIssueEvent;
	}

	public int getCssSource() {
		return fCssSource;
	}

	public void setCssSource(int cssSource) {
		this.fCssSource = cssSource;
	}

	/**
	 * Any positive value counts as on: 2 gives true, while 0 or -1 give false.
	 * setCommentHeader(true) stores 1, so a raw 2 becomes 1 after a round trip.
	 */
	public boolean isCommentHeader() {
		return (this.fCommentHeader > 0);
	}

	public void setCommentHeader(boolean on) {
		this.fCommentHeader = (on ? 1 : 0);
	}
}
