/*
 * Converts HTML to plain text by parsing it with Jsoup and taking the body's text. Jsoup's text()
 * collapses the markup and whitespace into a single run of text.
 */
package com.rentavan.jira.emh.engine.support.html;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * This implementation uses the JSoup library.
 */
public class JSoupHtmlExtract implements IHTMLConverter {

	@Override
	public String getTextFromHTML(IJEMHRuntimeConfig config, String html) throws IOException {

		String ret = null;
		// A null input returns null without consulting config.
		if (html != null) {
		  Document doc = Jsoup.parse(html);
			String text = doc.body().text();
			if (config.isHideHtmlLinks()) {
				ret = removeLinks(text);
			} else {
					ret = text;
			}
		}
			return ret;
	}

	private String removeLinks(String withLinks) {
		// Links are not removed yet
		return withLinks;
	}

}
