package com.rentavan.jira.emh.api.integration.beans;

/**
 * A directive set as the integration harness creates and lists it. It is the exported directive
 * set bean, built in one call.
 */
public class DirectiveSetBean extends com.rentavan.jira.emh.api.export.beans.DirectiveSetBean {

	public DirectiveSetBean(boolean enabled, String name, String description, String toAddress,
			String directivesCRLF) {
		setEnabled(enabled);
		setName(name);
		setDescription(description);
		setToAddress(toAddress);
		setDirectives(directivesCRLF);
	}
}
