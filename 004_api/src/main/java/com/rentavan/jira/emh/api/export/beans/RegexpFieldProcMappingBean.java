/*
 * Carries one field rule of a regular-expression field processor for XML export as a RegexpFPField
 * element. It holds the target field name, a content regular expression, an expected test value,
 * three boolean flags, an applyOn string and an id, and every setter stores its argument unchanged
 * for its getter to return.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * Represents the mapped field defined for field processing
 * 
 */
@XmlRootElement(name = "RegexpFPField")
public class RegexpFieldProcMappingBean {

	private String fieldName;
	private String contentRegexp;
	private String testCaseExpects;
	/**
	 * The XML property is searchInSubject, taken from isSearchInSubject and setSearchInSubject
	 * rather than from the field's spelling, and these booleans read as false when their elements
	 * are absent.
	 */
	private boolean searchinSubject;
	private boolean quotedSubject;
	private boolean quotedBody;
	private String applyOn;
	/**
	 * Bound as id through getId and setId, and stays 0 if the id element is missing on read.
	 */
	private int fMappingId;

	public void setFieldName(String name) {
		this.fieldName = name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setContentRegexp(String regexp) {
		this.contentRegexp = regexp;
	}

	public String getContentRegexp() {
		return contentRegexp;
	}

	public void setTestCaseExpects(String value) {
		this.testCaseExpects = value;
	}

	public String getTestCaseExpects() {
		return testCaseExpects;
	}

	public void setSearchInSubject(boolean isInSubject) {
		this.searchinSubject = isInSubject;
	}

	public boolean isSearchInSubject() {
		return searchinSubject;
	}

	public void setQuotedSubject(boolean isQuotedSubject) {
		this.quotedSubject = isQuotedSubject;
	}

	public boolean isQuotedSubject() {
		return quotedSubject;
	}

	public void setQuotedBody(boolean isQuotedBody) {
		this.quotedBody = isQuotedBody;
	}

	public boolean isQuotedBody() {
		return quotedBody;
	}

	public void setApplyOn(String applyOn) {
		this.applyOn = applyOn;
	}

	public String getApplyOn() {
		return this.applyOn;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return fMappingId;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.fMappingId = id;
	}
}
