/*
 * Converts HTML to plain text in two passes. JTidy first rewrites the input as body-only XHTML,
 * dropping font tags, proprietary attributes, comments, empty paragraphs and Word markup. The
 * inner Html2Text callback then walks the cleaned markup with the Swing parser and collects the
 * text. Newlines come only from tr and br end tags, and link targets stay inline in brackets.
 */
package com.rentavan.jira.emh.engine.support.html;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;

/**
 * Converts HTML to text by cleaning it with JTidy and walking it with the Swing HTML parser.
 */
public class UnusedSwingEditorKitHtmlExtract implements IHTMLConverter {

	/**
	 * parse must run before getText, because s is only created inside parse and each call starts a
	 * fresh buffer.
	 */
	public class Html2Text extends HTMLEditorKit.ParserCallback {
		StringBuilder s;


		public void parse(Reader in) throws IOException {
			s = new StringBuilder();
			ParserDelegator delegator = new ParserDelegator();
			// the third parameter is TRUE to ignore charset directive
			delegator.parse(in, this, Boolean.TRUE);
		}

		@Override
		public void handleStartTag(HTML.Tag t, MutableAttributeSet atts, int pos) {
			// br, tr and p start tags add a space so that neighbouring text does not run together.
			if (t.equals(HTML.Tag.BR)) {
				s.append(" ");
			} else if (t.equals(HTML.Tag.TR)) {
				s.append(" ");
			} else if (t.equals(HTML.Tag.P)) {
				s.append(" ");
			} else if (t.equals(HTML.Tag.A)) {
				String href = getAttribute(atts, "href");
				// An href of zero or one character, such as "#", is skipped. Otherwise <a
				// href="x.html">Doc</a> yields "[ x.html ] Doc ".
				if (href != null && href.length() > 1) {
					s.append("[ " + href + " ] ");
				}
			}
		}

		@Override
		public void handleEndTag(HTML.Tag t, int pos) {
			if (t.equals(HTML.Tag.TR)) {
				s.append("\n");
			} else if (t.equals(HTML.Tag.BR)) {
				s.append("\n");
			} else if (t.equals(HTML.Tag.A)) {
				s.append(" ");
			}
		}

		private String getAttribute(AttributeSet attributes, String key) {
			String value = null;

			// Names are compared by their string form, ignoring case, because the keys may be
			// HTML.Attribute objects rather than strings. The first non-null match wins.
			Enumeration e = attributes.getAttributeNames();
			while (e.hasMoreElements()) {
				Object name = e.nextElement();

				if (name.toString().equalsIgnoreCase(key)) {

					Object objValue = attributes.getAttribute(name);
					if (objValue != null) {
						value = objValue.toString();
						break;
					}
				}
			}
			return value;
		}

		@Override
		public void handleText(char[] text, int pos) {
			// Each chunk is trimmed, so text split only by a tag joins without a space:
			// "a<b>b</b>" gives "ab".
			s.append(new String(text).trim().toCharArray());
		}

		public String getText() {
			return s.toString();
		}
	}

	@Override
	public String getTextFromHTML(IJEMHRuntimeConfig config, String html)
			throws IOException {
		Tidy tidy = new Tidy();
		// Tidy's warnings and errors are written to standard output.
		tidy.setErrout(new PrintWriter(System.out));
		tidy.setPrintBodyOnly(true);
		tidy.setDropFontTags(true);
		tidy.setDropProprietaryAttributes(true);
		tidy.setDropEmptyParas(true);
		tidy.setHideComments(true);
		tidy.setMakeClean(true);
		tidy.setMakeBare(true);
		tidy.setXHTML(true);
		tidy.setWord2000(true);
		// The input string is encoded as UTF-8 bytes to match this setting, and the printed output
		// is decoded as UTF-8 to match the output encoding.
		tidy.setInputEncoding("UTF-8");
		tidy.setOutputEncoding("UTF-8");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Document tidyDoc = tidy.parseDOM(
				new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), null);
		tidy.pprint(tidyDoc, baos);
		String cleaned = new String(baos.toByteArray(), StandardCharsets.UTF_8);

		Html2Text parser = new Html2Text();
		parser.parse(new StringReader(cleaned));
		String text = parser.getText();

		String ret = null;
		if (config.isHideHtmlLinks()) {
			ret = removeLinks(text);
		} else {
			ret = text;
		}

		return ret;
	}

	private String removeLinks(String withLinks) {
		// Links are not removed yet
		return withLinks;
	}
}
