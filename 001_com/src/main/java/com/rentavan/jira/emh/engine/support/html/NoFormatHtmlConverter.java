package com.rentavan.jira.emh.engine.support.html;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;

import java.io.IOException;

/**
 * Converts nothing: the HTML is kept as it came, inside a {noformat} block so that the wiki
 * renderer shows it verbatim.
 */
public class NoFormatHtmlConverter implements IHTMLConverter {

	private static final String NOFORMAT = "{noformat}";

	@Override
	public String getTextFromHTML(IJEMHRuntimeConfig config, String html) throws IOException {
		String ret = null;
		// Null HTML yields null rather than an empty block.
		if (html != null) {
			ret = NOFORMAT + "\n" + html + "\n" + NOFORMAT;
		}
		return ret;
	}

}
