package com.rentavan.jira.emh.rest.requestbeans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page request of the incoming mail audit search, as posted by the auditing page. type names an
 * IncomingMailSearchDto.SearchMethod (any case), query is the text searched for that type, before and
 * after are yyyy-MM-dd dates, or blank.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class IncomingMailPageRequestBean {

	private int pageSize;
	private int offset;
	private String type;
	private String query;
	private String[] filteredProjects;
	private String before;
	private String after;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String[] getFilteredProjects() {
		return filteredProjects;
	}

	public void setFilteredProjects(String[] filteredProjects) {
		this.filteredProjects = filteredProjects;
	}

	public String getBefore() {
		return before;
	}

	public void setBefore(String before) {
		this.before = before;
	}

	public String getAfter() {
		return after;
	}

	public void setAfter(String after) {
		this.after = after;
	}
}
