/*
 * Active Objects maps this interface to the css_theme table, pairing a theme name with its
 * stylesheet text and a usage count.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("css_theme")
public interface JEMHThemeEntity extends JEMHEntity {

	public String getThemeName();
	public void setThemeName(String value);
	
	/**
	 * Stylesheet text has no length cap.
	 */
	@StringLength(StringLength.UNLIMITED)
	public String getThemeCss();
	public void setThemeCss(String value);
	
	public int getUsedByTemplates();
	public void setUsedByTemplates(int value);
	
}
