/*
 * Handles bodies from mailers whose X-Mailer contains the Outlook name, ignoring case, by
 * normalizing trailing line breaks.
 */
package com.rentavan.jira.emh.engine.mailfixers;

public class OutlookFixer implements IMailFixer {

	private static final String OUTLOOK_X_MAILER = "Microsoft Office Outlook";

	@Override
	public String fixMailBodyForPGPG(String orig) {
		String ret = orig;
		if (orig.endsWith("\n\n\r\n")) {
			ret = orig.replace("\n\n\r\n", "\r\n\r\n");
		}
		// For example "a\n\n\n" becomes "a\r\n\r\n".
		if (orig.endsWith("\n\n\n")) {
			// Drop the final LF and convert all remaining LFs to CRLF.
			String re1 = orig.substring(0, orig.length() - 1);
			ret = re1.replace("\n", "\r\n");
		}
		else if (orig.endsWith("\r\n\r\n\r\n")) {
			// Drops one trailing CRLF: "a\r\n\r\n\r\n" becomes "a\r\n\r\n".
			ret = orig.substring(0, orig.length() - 2);
		}
		return ret;
	}

	@Override
	public String getXMailerText() {
		return OUTLOOK_X_MAILER;
	}

	@Override
	public boolean isCompatible(String mailer) {
		return mailer
				.toLowerCase()
				.contains(OUTLOOK_X_MAILER.toLowerCase());
	}

}
