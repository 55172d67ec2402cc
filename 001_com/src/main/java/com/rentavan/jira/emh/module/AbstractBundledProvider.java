package com.rentavan.jira.emh.module;

import com.rentavan.jira.emh.api.extension.IJEMHModuleProvider;

/**
 * Base of the modules bundled with the handler: supplies the vendor details they share.
 */
public abstract class AbstractBundledProvider implements IJEMHModuleProvider {

	public String getVendor() {
		return "Example Vendor";
	}

	public String getVendorUrl() {
		return "https://vendor.example/wiki";
	}

}
