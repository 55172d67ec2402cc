package com.rentavan.jira.emh.service.cache;

import java.io.Serializable;

/**
 * Keeps a cached copy of the user macros.
 * 
 */
public interface IJEMHCachedUserMacro extends Serializable {
	public String getUserMacros();

	/**
	 * Macros are held as one string, which the setter's parameter names as JSON.
	 */
	public void setUserMacros(String macrosJSON);

}
