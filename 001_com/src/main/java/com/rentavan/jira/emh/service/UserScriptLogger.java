package com.rentavan.jira.emh.service;

import org.apache.log4j.Logger;

/**
 * Holds the user script logger.
 * 
 */
public class UserScriptLogger {

	/**
	 * Logger for user scripts
	 */
	public static final Logger LOG = Logger.getLogger(UserScriptLogger.class);

}
