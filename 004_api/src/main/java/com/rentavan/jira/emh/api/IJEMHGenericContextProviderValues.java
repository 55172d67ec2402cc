package com.rentavan.jira.emh.api;

/**
 * Just for housing some useful constants that easy access across the system.
 *
 */
public interface IJEMHGenericContextProviderValues {
	/**
	 * Each value is the same text as its constant name.
	 */
	String GENERIC_SCRIPT_CONTEXT = "GENERIC_SCRIPT_CONTEXT";
	String GENERIC_CONTEXT = "GENERIC_CONTEXT";
}
