package com.rentavan.jira.emh.engine.mailfixers;

/**
 * Handles one mail client's line-ending quirks; MailFixer uses the first fixer whose isCompatible
 * accepts the X-Mailer value.
 */
public interface IMailFixer {
	/**
	 * Is this dude compatible with a particular X-Mailer?
	 * 
	 * @param mailer X-Mailer
	 * @return true if we think we can help, false otherwise.
	 */
	public boolean isCompatible(String mailer);
	
	/**
	 * Where applicable return this mailers X-Mailer string
	 * 
	 * @return mailers X-Mailer string.
	 */
	public String getXMailerText();
	
	/**
	 * Fix mail body for inclusion in MIME PGPG (PGP/Inline)
	 * 
	 * @param orig Body of message as it was received.
	 * @return Body fixed for PGPG.
	 */
	public String fixMailBodyForPGPG(String orig);
	
}
