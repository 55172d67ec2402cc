package com.rentavan.jira.emh.api.integration.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ldapQueryResultList")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LDAPQueryResultList {

	private List<LDAPQueryResult> results;
	/**
	 * Starts empty rather than null, so a result with no error reads as empty text. setError can
	 * still store null.
	 */
	private String error = "";
	private long queryTime;
	
	/**
	 * Constructs an empty object, as needed for XML binding
	 */
	public LDAPQueryResultList() {
	}

	/**
	 * Constructs an object with a list of results
	 * @param results
	 */
	public LDAPQueryResultList(List<LDAPQueryResult> results) {
		// The list is kept as given, not copied, so later changes to it show in this result.
		this.results = results;
	}

	/**
	 * @return the results
	 */
	public List<LDAPQueryResult> getResults() {
		return results;
	}

	/**
	 * @param results the results to set
	 */
	public void setResults(List<LDAPQueryResult> results) {
		this.results = results;
	}

	/**
	 * Sets the error message, if any
	 * @param message
	 */
	public void setError(String message) {
		this.error = message;
	}
	
	/**
	 * @return error message
	 */
	public String getError() {
		return error;
	}

	/**
	 * Sets the total query time
	 * @param queryTime query time
	 */
	public void setQueryTime(long queryTime) {
		this.queryTime = queryTime;
	}
	
	/**
	 * @return total query time
	 */
	public long getQueryTime() {
		return queryTime;
	}
}
