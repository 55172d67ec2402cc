package com.rentavan.jira.emh.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of restoring a template set from one of its history versions: successful when no error was added.
 */
public class TemplateRestorationResult {

	private final List<String> fErrors = new ArrayList<>();

	public void addError(String error) {
		fErrors.add(error);
	}

	public boolean isSuccess() {
		return fErrors.isEmpty();
	}
}
