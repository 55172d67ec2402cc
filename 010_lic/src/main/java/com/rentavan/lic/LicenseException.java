package com.rentavan.lic;

/**
 * The one exception clients of the license manager see, so that they need not deal with the
 * cert based objects underneath.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String msg) {
		super(msg);
	}

	public LicenseException(Exception cause) {
		super(cause);
	}

}
