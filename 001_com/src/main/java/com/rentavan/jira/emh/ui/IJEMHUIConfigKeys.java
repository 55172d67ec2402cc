/*
 * Declares constant names: a properties file name and two property keys.
 */
package com.rentavan.jira.emh.ui;

public interface IJEMHUIConfigKeys {
	
	public static final String JEMH_UI_PROPERTIES_FILE = "jemh-ui-version.properties";
	public static final String PLUGIN_KEY = "pluginKey";
	public static final String PLUGIN_VERSION = "pluginVersion";
	
}
