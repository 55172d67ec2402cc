/*
 * Holds one advisory as the Advisory element, with section written as an XML attribute and
 * summary, priority, impact, type, next steps and the learn-more link as child properties. The
 * two-argument constructor fills only section and summary, so the other strings stay null and
 * priority stays 0 until set.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Advisory")
public class AdvisoryBean {
	private int fPriority;

	private String fImpact;
	private String fLearnMoreUrl;
	private String fNextSteps;
	private String fAdviceType;
	private String fSummary;
	private String fSection;

	public AdvisoryBean() {
	}

	public AdvisoryBean(String section, String summary) {
		this.fSection = section;
		this.fSummary = summary;
	}

	public String getSummary() {
		return fSummary;
	}

	public void setSummary(String summary) {
		this.fSummary = summary;
	}

	@XmlAttribute
	public String getSection() {
		return fSection;
	}

	public void setSection(String section) {
		this.fSection = section;
	}

	/**
	 * Get the priority as a string.
	 */
	public String getPriority() {
		// Concatenating with an empty string gives the int's decimal text, so 7 gives "7" and an
		// unset priority gives "0"; the result is never null.
		return "" + fPriority;
	}

	public void setPriority(int priority) {
		fPriority = priority;
	}

	public void setLearnMoreURL(String learnMore) {
		this.fLearnMoreUrl = learnMore;

	}

	public String getLearnMoreURL() {
		return fLearnMoreUrl;
	}

	public void setImpact(String impact) {
		this.fImpact = impact;
	}

	public String getImpact() {
		return fImpact;
	}

	public void setType(String adviceType) {
		this.fAdviceType = adviceType;
	}

	public String getType() {
		return fAdviceType;
	}

	public void setNextSteps(String text) {
		this.fNextSteps = text;
	}

	public String getNextSteps() {
		return fNextSteps;
	}

}
