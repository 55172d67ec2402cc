/*
 * A license content exception whose localized message is the plain message.
 */
package com.rentavan.lic.runtime;

import de.schlichtherle.license.LicenseContentException;

class JHLicenseContentException extends LicenseContentException {

	private static final long serialVersionUID = -6058715828787697881L;

	/**
	 * @param msg
	 */
	public JHLicenseContentException(String msg) {
		super(msg);
	}

	@Override
	public String getLocalizedMessage()
	{
		// Returning getMessage makes the localized message the same text that was passed to the
		// constructor.
		return super.getMessage();
	}

}
