/*
 * Declares theme operations: delete all CSS, and build a ThemeBean from CSS name and text.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.export.beans.ThemeBean;

public interface IJEMHThemeManager {

	public void deleteAllCss();

	public ThemeBean createThemeBean(String cssName, String appliedCss);

}
