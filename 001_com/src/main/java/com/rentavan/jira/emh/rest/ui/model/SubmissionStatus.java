/*
 * Reports the outcome of a submission as two strings, an error and its detail, bound under the
 * root element submissionStatus.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "submissionStatus")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class SubmissionStatus {
	
	private String error;
	private String detail;

	/**
	 * The no-argument form leaves both fields null; the two-argument form sets them together.
	 */
	public SubmissionStatus() {}
	
	public SubmissionStatus(String error, String detail) {
		this.error = error;
		this.detail = detail;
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

}
