package com.rentavan.jira.emh.engine.support.html;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;

import java.io.IOException;
import java.io.StringReader;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Source;

/**
 * This implementation uses Jericho libraries.
 */
public class JerichoHtmlExtract implements IHTMLConverter {

	//Word supportLists conditional markers
	private static final String WORD_SUPPORT_LISTS_START = "[<]" + "!\\[if !supportLists\\]>";
	/**
	 * Regexes that strip Word's conditional list markers; "[<]" matches a literal "<".
	 */
	private static final String WORD_SUPPORT_LISTS_END   = "<" + "!\\[endif\\]>";

	@Override
	public String getTextFromHTML(IJEMHRuntimeConfig config, String html) throws IOException {
		String ret = null;

		// html must not be null, because StringReader rejects null.
		Source source = new Source(new StringReader(html));

		Renderer renderer = source.getRenderer();
		String renderedText = renderer.toString();

		String minusCrud = removeRemainingCrud(renderedText);

		if (config.isHideHtmlLinks()) {
			// Remove remaining anchors that may be inline
			ret = removeLinks(minusCrud);
		} else {
			ret = minusCrud;
		}

		return ret.trim();
	}

	private String removeLinks(String withLinks) {
	  // The reluctant pattern deletes each "<" to the nearest ">" on a line, because "."
	  // does not cross newlines.
	  return withLinks.replaceAll("[<].*?[>]", "");
	}

	/**
	 * Newline runs are squashed in two passes. Five newlines become two and then one, but three
	 * newlines stay as two.
	 */
	private String removeRemainingCrud(String renderedText) {
		// Remove any unwanted start Word crud
		String out = renderedText.replaceAll(WORD_SUPPORT_LISTS_START, "");

		// Remove any unwanted end Word crud
		out = out.replaceAll(WORD_SUPPORT_LISTS_END, "");

		// remove empty newlines
		out = out.replaceAll("[\n]{4}", "\n").replaceAll("[\n]{2}", "\n").trim();

		return out;
	}

}
