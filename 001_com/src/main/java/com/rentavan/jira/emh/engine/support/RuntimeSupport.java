package com.rentavan.jira.emh.engine.support;

/**
 * Providing support for the running EMH application
 * 
 *
 */
public class RuntimeSupport {

	/**
	 * Always throws, so this holder of constants is never instantiated, even by reflection.
	 */
	private RuntimeSupport(){
		throw new IllegalStateException("Utility class");
	}
	
	/**
	 * Enum of the supported command line options
	 *
	 */
	 public enum CMDLINE_OPTIONS {
		disableJemhLicenseCache
	};
	
}
