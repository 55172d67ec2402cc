/*
 * Passes theme work straight to the active-object service implementation: building a theme bean
 * from a name and CSS text, and deleting all stored themes. It holds no other state.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.export.beans.ThemeBean;
import com.rentavan.jira.emh.ui.ao.JEMHActiveObjectServiceImpl;

import org.springframework.stereotype.Component;

@Component
public class DefaultThemeManager implements IJEMHThemeManager {

	private final JEMHActiveObjectServiceImpl fAos;

	public DefaultThemeManager(JEMHActiveObjectServiceImpl aos) {
		super();
		this.fAos = aos;
	}

	@Override
	public ThemeBean createThemeBean(String themeName, String themeCss) {
		return fAos.createThemeBean(themeName, themeCss);
	}

	@Override
	public void deleteAllCss() {
		fAos.deleteAllThemes();
	}

}
