package com.rentavan.jira.emh.engine;

import org.apache.commons.codec.digest.DigestUtils;

public class JEMHasher {

	/**
	 * default constructor which should never be called
	 */
	private JEMHasher() {
		//No logic, utility class with only static methods
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hex characters; equal bytes always give equal hashes.
	 */
	public static String generateHash( byte[] data ) {
		return DigestUtils.md5Hex( data );
	}

}
