package com.rentavan.jira.emh.api.extension.fieldproc.regexp;

/**
 * Class to hold the results of the Regular Expression that has been build up
 * for a security level
 * 
 * 
 */
public class RegexpScriptResult {

	public static final String RESULT_KEY = "valueMatch";
	
	/**
	 * Null until setMatch is called, so getMatch returns null when no value was found.
	 */
	private String fMatch;

	/**
	 * set the value to use
	 * 
	 * @param foundValue
	 */
	public void setMatch(String foundValue) {
		this.fMatch = foundValue;
	}

	/**
	 * get the value to use for a security level
	 * 
	 * @return
	 */
	public String getMatch() {
		return this.fMatch;
	}
}
