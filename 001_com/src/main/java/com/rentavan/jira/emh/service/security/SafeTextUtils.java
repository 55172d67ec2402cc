/*
 * Implements ISafeTextUtils by delegating, in most methods, to the matching static method of
 * opensymphony TextUtils. Text arguments go through TextUtils.noNull first, so a null string is
 * treated as empty text. Where empty input cannot give a meaningful result, as in hexToColor,
 * parseDate and the verify methods, the method returns null or false without calling TextUtils.
 * htmlEncode with ignoreEntities splits the text around entity references and encodes only the
 * parts between them.
 */
package com.rentavan.jira.emh.service.security;

import com.opensymphony.util.TextUtils;
import com.rentavan.jira.emh.api.util.ISafeTextUtils;

import java.awt.Color;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text utilities offered to templates and scripts: the string functions of the opensymphony TextUtils,
 * taking null as empty text, without its object and byte (de)serialisation members.
 */
public class SafeTextUtils implements ISafeTextUtils {

	/**
	 * Matches one entity reference: a decimal one such as &#160;, a hex one such as &#xA0;, or a
	 * named one such as &amp;. A name must start with a letter, so &1x; does not match and its
	 * ampersand gets encoded.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

	@Override
	public String br(String s) {
		return TextUtils.br(TextUtils.noNull(s));
	}

	@Override
	public String closeTags(String s) {
		return TextUtils.closeTags(TextUtils.noNull(s));
	}

	@Override
	public String colorToHex(Color c) {
		// A null colour gives empty text, in line with how null strings are treated in the rest of
		// this class.
		return c == null ? "" : TextUtils.colorToHex(c);
	}

	@Override
	public String extractNumber(String s) {
		return TextUtils.extractNumber(TextUtils.noNull(s));
	}

	@Override
	public Color hexToColor(String s) {
		// Null or empty text gives null rather than reaching TextUtils.hexToColor.
		return TextUtils.stringSet(s) ? TextUtils.hexToColor(s) : null;
	}

	@Override
	public String html(String s) {
		return TextUtils.html(TextUtils.noNull(s));
	}

	/**
	 * With ignoreEntities set, entities already in the text (such as &amp;amp; or &amp;#160;) are kept as they are;
	 * otherwise their ampersand is encoded too.
	 */
	@Override
	public String htmlEncode(String s, boolean ignoreEntities) {
		if (!ignoreEntities) {
			return htmlEncode(s);
		}
		String text = TextUtils.noNull(s);
		StringBuilder sb = new StringBuilder();
		Matcher m = ENTITY.matcher(text);
		// last marks the first character not yet copied. Each match appends the encoded text
		// before it, then the entity unchanged.
		int last = 0;
		// Example: for "a<b &amp; c" the first match is "&amp;" at index 4. The loop appends the
		// encoded "a<b ", then "&amp;" as it is, and sets last to 9.
		while (m.find()) {
			sb.append(TextUtils.htmlEncode(text.substring(last, m.start()))).append(m.group());
			last = m.end();
		}
		// The text after the last entity, or the whole text when nothing matched, is encoded here.
		return sb.append(TextUtils.htmlEncode(text.substring(last))).toString();
	}

	@Override
	public String htmlEncode(String s) {
		return TextUtils.htmlEncode(TextUtils.noNull(s));
	}

	@Override
	public String hyperlink(String address) {
		return TextUtils.hyperlink(TextUtils.noNull(address));
	}

	@Override
	public String hyperlink(String address, String title) {
		return TextUtils.hyperlink(TextUtils.noNull(address), TextUtils.noNull(title));
	}

	@Override
	public String indent(String s, int i, boolean firstLine) {
		return TextUtils.indent(TextUtils.noNull(s), i, firstLine);
	}

	@Override
	public String innerTrim(String s) {
		return TextUtils.innerTrim(TextUtils.noNull(s));
	}

	@Override
	public String join(String sep, Iterator<String> values) {
		// A null iterator, array or collection gives empty text. A null separator is treated as
		// empty text, so the values run together; the other two join overloads do the same.
		return values == null ? "" : TextUtils.join(TextUtils.noNull(sep), values);
	}

	@Override
	public String join(String sep, String[] values) {
		return values == null ? "" : TextUtils.join(TextUtils.noNull(sep), values);
	}

	@Override
	public String join(String sep, Collection<String> values) {
		return values == null ? "" : TextUtils.join(TextUtils.noNull(sep), values);
	}

	@Override
	public String leadingSpaces(String s) {
		return TextUtils.leadingSpaces(TextUtils.noNull(s));
	}

	@Override
	public String left(String s, int length) {
		return TextUtils.left(TextUtils.noNull(s), length);
	}

	@Override
	public String linkEmail(String text) {
		return TextUtils.linkEmail(TextUtils.noNull(text));
	}

	@Override
	public String linkURL(String text) {
		return TextUtils.linkURL(TextUtils.noNull(text));
	}

	@Override
	public String linkURL(String text, String title) {
		return TextUtils.linkURL(TextUtils.noNull(text), title);
	}

	@Override
	public String list(String text) {
		return TextUtils.list(TextUtils.noNull(text));
	}

	@Override
	public String noNull(String text) {
		// noNull and stringSet take null as meaningful input, so they pass it straight through.
		return TextUtils.noNull(text);
	}

	@Override
	public String noNull(String text, String pattern) {
		return TextUtils.noNull(text, pattern);
	}

	@Override
	public boolean parseBoolean(String s) {
		// The parse methods hand the string to TextUtils as it is, null included, so their result
		// for null or malformed input is whatever TextUtils returns.
		return TextUtils.parseBoolean(s);
	}

	@Override
	public Date parseDate(String dateString, String pattern, String timeZoneName) {
		// Both the date text and the pattern must be non-empty, or the result is null.
		// timeZoneName is passed on without a check.
		return TextUtils.stringSet(dateString) && TextUtils.stringSet(pattern) ? TextUtils.parseDate(dateString, pattern, timeZoneName) : null;
	}

	@Override
	public double parseDouble(String s) {
		return TextUtils.parseDouble(s);
	}

	@Override
	public float parseFloat(String s) {
		return TextUtils.parseFloat(s);
	}

	@Override
	public int parseInt(String s) {
		return TextUtils.parseInt(s);
	}

	@Override
	public long parseLong(String s) {
		return TextUtils.parseLong(s);
	}

	@Override
	public String plainTextToHtml(String text) {
		return TextUtils.plainTextToHtml(TextUtils.noNull(text));
	}

	/**
	 * With disallowMarkup set, markup in the text is encoded; otherwise it is kept, and only line breaks and links
	 * are added.
	 */
	@Override
	public String plainTextToHtml(String text, boolean disallowMarkup) {
		// Without disallowMarkup, linkURL runs first and br second on the text as given, so br
		// sees the anchors that linkURL added.
		return disallowMarkup ? plainTextToHtml(text) : TextUtils.br(TextUtils.linkURL(TextUtils.noNull(text)));
	}

	@Override
	public String plainTextToHtml(String text, String linkClassName) {
		return TextUtils.plainTextToHtml(TextUtils.noNull(text), linkClassName);
	}

	@Override
	public String plainTextToHtml(String text, String linkClassName, boolean disallowMarkup) {
		// Follows the same order as the two-argument form, with linkClassName passed to linkURL
		// for the anchors it creates.
		return disallowMarkup ? plainTextToHtml(text, linkClassName) : TextUtils.br(TextUtils.linkURL(TextUtils.noNull(text), linkClassName));
	}

	@Override
	public String removeAndInsert(String s, int start, int length, String insert) {
		// A null insert counts as empty text, so the call then only removes length characters from
		// start. Checks on start and length are left to TextUtils.
		return TextUtils.removeAndInsert(TextUtils.noNull(s), start, length, TextUtils.noNull(insert));
	}

	@Override
	public String slashes(String text) {
		return TextUtils.slashes(TextUtils.noNull(text));
	}

	@Override
	public boolean stringSet(String text) {
		return TextUtils.stringSet(text);
	}

	@Override
	public String trimToEndingChar(String text, int length) {
		return TextUtils.trimToEndingChar(TextUtils.noNull(text), length);
	}

	@Override
	public boolean verifyEmail(String text) {
		// Null or empty input is reported as not valid without calling TextUtils; verifyUrl below
		// does the same.
		return TextUtils.stringSet(text) && TextUtils.verifyEmail(text);
	}

	@Override
	public boolean verifyUrl(String url) {
		return TextUtils.stringSet(url) && TextUtils.verifyUrl(url);
	}

	@Override
	public String wrapParagraph(String text) {
		return TextUtils.wrapParagraph(TextUtils.noNull(text));
	}
}
