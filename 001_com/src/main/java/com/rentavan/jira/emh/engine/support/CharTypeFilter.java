package com.rentavan.jira.emh.engine.support;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

/**
 * The Class CharTypeFilter.
 */
public class CharTypeFilter {

	/** The Constant LOG. */
	private static final Logger LOG = Logger.getLogger(CharTypeFilter.class);

	/** The Constant ISO_8859_8_I. */
	private static final String ISO_8859_8_I = "iso-8859-8-i";

	/** The Constant ISO_8859_8_E. */
	private static final String ISO_8859_8_E = "iso-8859-8-e";

	/** The Constant ISO_8859_8. */
	private static final String ISO_8859_8 = "iso-8859-8";

	/** The Constant UTF7_lc. */
	private static final String UTF7_lc = "utf-7";

	/** The Constant UTF7. */
	private static final String UTF7 = "UTF-7";

	/** The Constant QUOTED_ISO_8859_8. */
	private static final String QUOTED_ISO_8859_8 = "=?" + ISO_8859_8 + "?";

	/** The Constant QUOTED_ISO_8859_8_I. */
	private static final String QUOTED_ISO_8859_8_I = "=?" + ISO_8859_8_I + "?";

	/** The Constant QUOTED_ISO_8859_8_E. */
	private static final String QUOTED_ISO_8859_8_E = "=?" + ISO_8859_8_E + "?";

	/**
	 * Instantiates a new charset filter.
	 */
	private CharTypeFilter() {
		// Throwing stops even reflective instantiation; every member is static.
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Checks if the source charType needs to be repalced by a known JVM
	 * charset. This method is passed the 'charType' from a MIME header which
	 * comprises of a ' charset' and an'=' char.
	 * 
	 * @param charType
	 *            The charType (such as charset='iso-8859-8-i') to filter
	 * @return the filtered charset
	 */
	public static String filter(String charType) {

		// Only the first alias found is rewritten, checked in the order -i, -e, utf-7. Matching
		// ignores case, and every occurrence with the same casing as the first match is replaced.
		// For example, "charset=ISO-8859-8-I" becomes "charset=iso-8859-8".
		if (charType != null) { // a null charType is returned as is
			String lc = charType.toLowerCase();
			if (lc.contains(ISO_8859_8_I)) {
				int startIdx = lc.indexOf(ISO_8859_8_I);
				String toReplace = charType.substring(startIdx, startIdx + ISO_8859_8_I.length());
				charType = charType.replace(toReplace, ISO_8859_8);
			} else if (lc.contains(ISO_8859_8_E)) {
				int startIdx = lc.indexOf(ISO_8859_8_E);
				String toReplace = charType.substring(startIdx, startIdx + ISO_8859_8_E.length());
				charType = charType.replace(toReplace, ISO_8859_8);
			} else if (lc.contains(UTF7_lc)) {
				int startIdx = lc.indexOf(UTF7_lc);
				// UTF7 and UTF7_lc have the same length, so the cut spans exactly the matched
				// text.
				String toReplace = charType.substring(startIdx, startIdx + UTF7.length());
				charType = charType.replace(toReplace, UTF7);
			}
		}
		return charType;
	}

	/**
	 * Tries to normalize the string text against the character set associated
	 * with it, by performing the following:
	 * <ol>
	 * <li>Replaces =?iso-8859-8-i? with =?iso-8859-8?</li>
	 * <li>Replaces =?iso-8859-8-e? with =?iso-8859-8?</li>
	 * </ol>
	 * Then, <code>MimeUtility.decodeText</code> and <code> MimeUtility.decodeWord</code> are called in order to decode
	 * the text correctly given any long string caused by multilined headers.
	 * 
	 * @param text
	 *            The textual data (such as 'Re: Urgent and Brand New')
	 * @return the filtered long text
	 */
	public static String filterText(String text) {

		String ret = text;

		if (text != null) {

			String lc = text.toLowerCase();
			// Unlike filter(), both the -i and the -e encoded-word prefixes are rewritten here.
			// The lower-cased copy only locates them, so the original casing is what gets
			// replaced.
			int startIdx = lc.indexOf(QUOTED_ISO_8859_8_I);
			if (startIdx != -1) {
				String toReplace = text.substring(startIdx, startIdx + QUOTED_ISO_8859_8_I.length());
				ret = ret.replace(toReplace, QUOTED_ISO_8859_8);
			}
			startIdx = lc.indexOf(QUOTED_ISO_8859_8_E);
			if (startIdx != -1) {
				String toReplace = text.substring(startIdx, startIdx + QUOTED_ISO_8859_8_E.length());
				ret = ret.replace(toReplace, QUOTED_ISO_8859_8);
			}

			ret = filterAndDecode(ret);

			if (ret != null) {
				// This removes the literal four-character text backslash, x, 0, 0, not a NUL
				// character. Real NULs were already turned into spaces in filterAndDecode.
				ret = ret.replace("\\x00", "");
			}
		}

		return ret;
	}

	/**
	 * Filter and decode.
	 *
	 * @param text
	 *            the text to filter and decode
	 * @return the subject decoding the text by calling
	 *         javax.mail.internet.MimeUtility.decodeWord
	 * @see javax.mail.internet.MimeUtility#decodeWord(String)
	 */
	private static String filterAndDecode(String text) {

		String s = null;

		if (text != null) {
			s = text;

			// decodeText will handle names like =?windows-1255? or =?iso-8559-5
			// correctly
			try {
				// s may be the same as text
				s = MimeUtility.decodeText(s);
			} catch (UnsupportedEncodingException e) {
				// On failure s keeps the undecoded text, so the method still returns something
				// usable.
				LOG.info("The subject is encoded in an unknown format: " + text);
			}

			// If an encoded-word prefix is still at the start after decodeText, one decodeWord
			// attempt follows. Any failure keeps the decodeText result.
			if (s.startsWith("=?")) {
				// maybe it's not the first one.
				try {
					s = MimeUtility.decodeWord(s);
				} catch (UnsupportedEncodingException e) {
					LOG.info("The subject is encoded in an unknown format: " + text);
				} catch (ParseException e) {
					LOG.info("The subject could not be parsed appropriately: " + text + "\ncausedBy: " + e.getLocalizedMessage());
				}
			}

			s = s.replace('\0', ' ').trim();
		}

		return s;
	}
	
	
	
	
	
}
