/*
 * Handles bodies from mailers whose X-Mailer contains "Claws", ignoring case, by trimming one
 * surplus trailing line break.
 */
package com.rentavan.jira.emh.engine.mailfixers;

public class ClawsFixer implements IMailFixer {

	private static final String CLAWS_MAILER = "Claws";

	@Override
	public String fixMailBodyForPGPG(String orig) {
		String ret = orig;
		// For example "a\n\r\n" becomes "a\r\n", and "a\n\n" loses its last LF to become "a\n".
		if (orig.endsWith("\n\r\n")) {
			ret = orig.substring(0, orig.length() - 3) + "\r\n";
		}
		else if (orig.endsWith("\n\n")) {
			ret = orig.substring(0, orig.length() - 1);
		}
		return ret;
	}

	@Override
	public String getXMailerText() {
		return CLAWS_MAILER;
	}

	@Override
	public boolean isCompatible(String mailer) {
		return mailer
				.toLowerCase()
				.contains(CLAWS_MAILER.toLowerCase());
	}
}
