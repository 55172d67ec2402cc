package com.rentavan.jira.emh.service;

/**
 * No profile configuration could be found or loaded for an inbound message.
 */
public class ConfigurationNotFoundException extends Exception {

	public ConfigurationNotFoundException(String message) {
		super(message);
	}

	public ConfigurationNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
