/*
 * Keeps one body and rewrites it with the line-ending fixer chosen by the sender's X-Mailer.
 * fixMailBodyForPGPG always starts from the stored body, so repeated calls give the same output.
 * Because the generic fixer accepts every mailer, the unchanged body assigned first is never what
 * gets returned.
 */
package com.rentavan.jira.emh.engine.mailfixers;

import java.util.ArrayList;
import java.util.List;

public class MailFixer {

	private String fDelimitedContent;
	private List<IMailFixer> fFixers = new ArrayList<IMailFixer>();

	public MailFixer(String delimitedContent) {
		super();
		fDelimitedContent = delimitedContent;
		
		// Order matters: the first compatible fixer wins, and the generic one accepts any mailer.
		fFixers.add(new OutlookFixer());
		fFixers.add(new ClawsFixer());
		fFixers.add(new GenericLineEndingFixer());
	}

	public String fixMailBodyForPGPG(String mailer) {
		String content = fDelimitedContent;
		for (IMailFixer aFixer : fFixers) {
			if (aFixer.isCompatible(mailer)) {
				content = aFixer.fixMailBodyForPGPG(fDelimitedContent);
				break;
			}
		}
		return content;
	}
}
