/*
 * Result returned to the UI after an ad hoc mail is submitted: error text, detail text and a flag.
 * Because the accessors are isAutoComment and setAutoComment, JAXB binds the flag under the key
 * autoComment, not isAutoComment.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Status Bean to be returned to UI when an ad hoc mail is submitted. 
 *
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class AdHocSubmissionStatusBean {
	private String error, detail;
	private boolean isAutoComment;
	
	/**
	 * JAXB needs a no-argument constructor to create the bean when it unmarshals data. All fields
	 * then start null or false.
	 */
	public AdHocSubmissionStatusBean() {
		
	}
	public AdHocSubmissionStatusBean(String error, String detail, boolean isAutoComment) {
		this.error = error;
		this.detail = detail;
		this.isAutoComment = isAutoComment;
	}
	public String getError() {
		return error;
	}
	public void setError(String er) {
		this.error = er;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String det) {
		this.detail = det;
	}
	public boolean isAutoComment() {
		return isAutoComment;
	}
	public void setAutoComment(boolean autoComment) {
		this.isAutoComment = autoComment;
	}
}
