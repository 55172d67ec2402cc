/*
 * Catch-all fixer that accepts any mailer, placed last in the lookup; when a body ends in LF LF
 * CRLF, it rewrites every such run in the body to CRLF CRLF.
 */
package com.rentavan.jira.emh.engine.mailfixers;

public class GenericLineEndingFixer implements IMailFixer {

	public static final String GENERIC = "Generic";

	@Override
	public String fixMailBodyForPGPG(String orig) {
		String ret = orig;
		if (orig.endsWith("\n\n\r\n")) {
			ret = orig.replace("\n\n\r\n", "\r\n\r\n");
		}
		return ret;
	}

	@Override
	public String getXMailerText() {
		return GENERIC;
	}

	@Override
	public boolean isCompatible(String mailer) {
		// This should always be last and always true!
		return true;
	}
}
