/*
 * Wraps a stored theme entity as a ThemeBean, copying its id, audit fields, CSS, name and template
 * usage.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.export.beans.ThemeBean;
import com.rentavan.jira.emh.ui.ao.JEMHThemeEntity;

public class UIThemeBean extends ThemeBean {
	public UIThemeBean(JEMHThemeEntity e) {
		// A null entity gives a bean whose fields all keep their defaults.
		if (e != null) {
			this.setId(e.getID());
			this.setCreated(e.getCreated());
			this.setCreatedBy(e.getCreatedBy());
			this.setUpdated(e.getUpdated());
			this.setUpdatedBy(e.getUpdatedBy());
			this.setCss(e.getThemeCss());
			this.setName(e.getThemeName());
			this.setUsedByTemplates(e.getUsedByTemplates());
		}
	}
	
	/**
	 * Alias that returns the same value as getId.
	 */
	public int getID() {
		return getId();
	}
}
