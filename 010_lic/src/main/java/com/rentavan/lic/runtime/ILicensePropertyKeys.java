package com.rentavan.lic.runtime;

import de.schlichtherle.util.ObfuscatedString;

/**
 * Keys of the properties carried in a LicensePayload. The expiry value must be a decimal count of
 * milliseconds since the epoch, since displayCertData parses it with Long.parseLong.
 */
public interface ILicensePropertyKeys
{
	/**
	 * SysTime format based expiry data for an installed license
	 */
	public static final String LICENSE_EXPIRY_DATE =
		new ObfuscatedString(new long[]{
			-4888777298759094272L,
			7344975764226892723L,
			-3702884990862367148L,
			2412924356376165189L
		}).toString();

	/**
	 * Demo license flag
	 */
	public static final String LICENSE_IS_DEMO =
		new ObfuscatedString(new long[]{
			-5151291972905508690L,
			-8333104845523684907L,
			5369176344470040900L
		}).toString();

	/**
	 * Optional server id property
	 */
	public static final String SERVER_ID =
		new ObfuscatedString(new long[]{
			6317750575036909084L,
			8966758795021152219L
		}).toString();
}
