package com.rentavan.lic.runtime;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import java.util.Date;

/**
 * A license manager whose accepted consumer types are set by the caller, where the library
 * accepts only its own default type. Without consumer types it validates as the library does.
 */
class MutableLicenseManager extends de.schlichtherle.license.LicenseManager
{
	private String[]	fConsumerTypes;

	MutableLicenseManager(LicenseParam param)
	{
		super(param);
	}

	/**
	 * @param types a String[], or one value (String or ObfuscatedString long[]) of comma
	 *            separated types; null keeps the library's rule
	 */
	void setLicenseConsumerTypes(Object types)
	{
		if (types == null || types instanceof String[]) {
			fConsumerTypes = (String[]) types;
		} else {
			String val = types instanceof long[] ? new ObfuscatedString((long[]) types).toString() : types.toString();
			fConsumerTypes = val.split("\\s*,\\s*");
		}
	}

	/**
	 * Makes the library's checks, but the consumer type must be one of the types set and the
	 * consumer amount positive.
	 */
	@Override
	protected synchronized void validate(LicenseContent content) throws LicenseContentException
	{
		if (fConsumerTypes == null) {
			super.validate(content);
			return;
		}
		if (!getLicenseParam().getSubject().equals(content.getSubject())) {
			throw new JHLicenseContentException("Invalid license subject");
		}
		if (content.getHolder() == null || content.getIssuer() == null || content.getIssued() == null) {
			throw new JHLicenseContentException("License holder, issuer or issue date missing");
		}
		Date now = new Date();
		if (content.getNotBefore() != null && now.before(content.getNotBefore())) {
			throw new JHLicenseContentException("License is not yet valid");
		}
		if (content.getNotAfter() != null && now.after(content.getNotAfter())) {
			throw new JHLicenseContentException("License has expired");
		}
		boolean known = false;
		for (String type : fConsumerTypes) {
			known |= type.equalsIgnoreCase(content.getConsumerType());
		}
		if (!known) {
			throw new JHLicenseContentException("Invalid consumer type [" + content.getConsumerType() + "]");
		}
		if (content.getConsumerAmount() <= 0) {
			throw new JHLicenseContentException("Consumer amount must be positive");
		}
	}

}
