package com.rentavan.jira.emh.engine.support.html;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;

import java.io.IOException;

/**
 * getConverter creates a new instance on every call, and the config decides whether links are
 * hidden.
 */
public interface IHTMLConverter {

	/**
	 * WARN : Handle null when getting text from a message with no text
	 *
	 * If there is no text, possibly extract HTML.
	 *
	 * @param config
	 * @param html
	 * @throws IOException
	 */
	String getTextFromHTML(IJEMHRuntimeConfig config, String html) throws IOException;
}
