package com.rentavan.jira.emh.engine.support.html;

import com.atlassian.jira.component.ComponentAccessor;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * A more feature rich implementation of an HTML to text converter.
 *
 */
public class RichHtmlExtract implements IHTMLConverter {

	private static final Logger LOG = Logger.getLogger(RichHtmlExtract.class);

	private static final String IOEXCEPTION_WRITING_OUT = "IOException writing HTML content";

	/**
	 * Replaced at the start of every getTextFromHTML call and read by the inner converter and
	 * handler, so an instance always carries the settings of its most recent call.
	 */
	private IJEMHRuntimeConfig fConfig = null;

	private IJEMHDataTypes.HtmlLinkHandling fHtmlLinkHandling;

	private IJEMHDataTypes.HtmlTableRendering fTableRendering;

	/**
	 * Enables attachments (images) in general.
	 */
	private boolean fAttachmentsEnabled = true;
	
	/**
	 * Whether or not to run in debug mode (will produce bigger emails
	 * but make it easier to know what bit of HTML gets rendered to what
	 * symbols/styles in the resulting Wiki output.
	 */
	final static boolean DEBUG = false;
	
	private static final String STYLE_START_TAG = "<style";
	
	private static final String STYLE_CLOSE_TAG = "</style>";
	
	/**
	 * 8, the length of "</style>"; the cut resumes just after the close tag.
	 */
	private static final int STYLE_CLOSE_TAG_LEN = STYLE_CLOSE_TAG.length();

	/**
	 * 50 * 1024 * 1024 = 52,428,800 characters. Once a removal still leaves more than this, the
	 * style loop stops, so such payloads lose at most one block.
	 */
	private static final int MAX_HTML_PAYLOAD = 50 * 1024 * 1024;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTextFromHTML(IJEMHRuntimeConfig config, String html) throws IOException {

		fConfig = config;

		// Check to see if Attachments are enabled in JIRA at all:
		try {
			// Any exception leaves the flag as it was: true on a fresh instance, otherwise the
			// result of the previous call.
			fAttachmentsEnabled = ComponentAccessor.getAttachmentManager().attachmentsEnabled();
			if (fAttachmentsEnabled) {
				// The project setting can only narrow what JIRA allows; it cannot turn attachments
				// on when JIRA has them off.
				fAttachmentsEnabled = fConfig.isIssueAttachmentsEnabled();
			}
		} catch (Exception e) {
			// Ignore.
		}
		
		String ret = null;

		// A null input skips every step and the method returns null.
		if (html != null) {

			// Drop any <head> sections as they aren't like to contain useful info
			// in the context of the conversion to the wiki markup:
			Document doc = Jsoup.parse(html);
			// Jsoup always builds a head element, so this also drops any title, meta or style
			// placed there.
			Elements head = doc.select("head");
			head.remove();
			
			// Makes display images appear as 32x32px
			Elements imgEls = doc.select("img#email-avatar");
			// Only img elements with id email-avatar are resized; other images keep their
			// attributes.
			imgEls.attr("style", "width:32px;height:32px;");

			
			
			// Retrieve the cleaned up HTML:
			html = doc.html();
			
			// Remove any style info from the body of the doc:
			int startTagIdx, endTagIdx = -1;
			// A fresh lower-cased copy is taken on every pass because each removal shortens html
			// and shifts the indices. The loop ends when no "<style" remains, a start has no close
			// after it, or the size guard fires. For example, "a<style>x</style>b" becomes "ab".
			do {
				
				String tmp = html.toLowerCase();
				startTagIdx = tmp.indexOf(STYLE_START_TAG);
				if (startTagIdx != -1) {
					// Unmatched tag is deemed 
					// unrecoverable 
					endTagIdx = tmp.indexOf(STYLE_CLOSE_TAG, startTagIdx);
					if (endTagIdx != -1 && endTagIdx > startTagIdx) {
						String preTag = html.substring(0, startTagIdx);
						String postTag = html.substring(endTagIdx + STYLE_CLOSE_TAG_LEN);
						html = preTag + postTag;
						final int newLen = html.length();
						// Each removal drops at least the 8-character close tag, so the length
						// should always fall. Otherwise the loop stops rather than risk repeating.
						if (newLen < tmp.length()) {
							LOG.debug("Removed a body style block (html payload was (" + readableFileSize(tmp.length()) + ") now: " + readableFileSize(newLen) + ")");	
							if (newLen > MAX_HTML_PAYLOAD) {
								break;
							}
						} else {
							LOG.debug("BUG: After style block removal, HTML is growing in size, should reduce!");
							break;
						}
					} else {
						break;
					}
				}
			} while (startTagIdx != -1 && endTagIdx != -1);
			
			// DEBUG!!!!
			String tmp = html.toLowerCase();
			// Diagnostic only; html is not changed here.
			if (tmp.indexOf(STYLE_START_TAG) != -1) {
				LOG.debug("<style> blocks are still present");	
			} else if (tmp.indexOf(STYLE_CLOSE_TAG) != -1) {
				LOG.debug("</style> blocks are still present");
			}
			
			// Check first line and check for XML header - if it pops up, we don't want it
			// to be rendered in the resulting text output.
			StringReader sr = null;
			LineNumberReader lnr = null;
			String firstLine = null;
			try {
				sr = new StringReader(html);
				lnr = new LineNumberReader(sr);
				firstLine = lnr.readLine();
			} finally {
				try {
					if (sr != null) {
						sr.close();
					}
					if (lnr != null) {
						lnr.close();
					}
				} catch (IOException ioe) {
					LOG.error("Problem closing LineNumberReader: " + ioe.getLocalizedMessage());
				}
			}
			
			// Finally, if the first line happens to be the XML declaration, strip out and discard it:
			if (firstLine != null) {
				firstLine = firstLine.toLowerCase();
				if (firstLine.startsWith("<?xml")) {
					// The first line starts at index 0 of html, so offsets found in it apply to
					// html directly. For example, in <?xml version="1.0"?><html> the "?>" is at
					// 19, so html is cut from 21.
					int closeIdx = firstLine.indexOf("?>");
					if (closeIdx != -1) {
						// We have been able to find the close of the <?xml ?> so we can safely
						// strip out it out of the html content that we will parse.
						html = html.substring(closeIdx + 2).trim();
					}
				}
				// Remove DOCTYPE:
				if (html != null) {
					String lc = html.toLowerCase();
					int docTypeIndex = lc.indexOf("<!doctype");
					if (docTypeIndex != -1) {
						// Try to find the end:
						int closeIdx = lc.indexOf('>', docTypeIndex);
						if (closeIdx != -1) {
							// We scooped out a DOCTYPE defn. and should now remove it from content.
							
							String htmlPrefix = html.substring(0, docTypeIndex).trim();
							String htmlSuffix = html.substring(closeIdx + 1).trim();
							
							// Reasemble html:
							html = htmlPrefix + htmlSuffix;
						}
					}
				}

				// Escaping runs on the source before conversion, so markup that the handler writes
				// later is not escaped.
				if (config.isEscapeWikiMarkup()) {
					html = WikiMarkupEscaper.escape(html);
				}

				// These fields must be assigned before convert runs: handleLink and the TD/TH
				// branches read them rather than asking the config.
				fHtmlLinkHandling = fConfig.getHtmlLinkHandling();
				
				HtmlToTextConverter standardConverter = new HtmlToTextConverter();

				fTableRendering = fConfig.getHtmlTableRendering();
				
				ret = standardConverter.convert(html);
			} else {
				// Reached when html is empty: readLine gives null, so the empty string is returned
				// without conversion.
				ret = html;
			}
			
		}

		if (ret != null) {
			// Strip anything from the trailing signature marker onwards:
			final String AGILEZEN_TOKEN = "\n~~~~~~~";
			int indexOf = ret.indexOf(AGILEZEN_TOKEN);
			if (indexOf != -1) {
				ret = ret.substring(0, indexOf);
			}
		}
		
		return ret;

	}
	
	/**
     * Takes an integer containing a file size in bytes, so for example 54687896 
     * bytes would be 52.2 MB, and returns in human-readable file-format,
     * restricting the number of decimals in the final result to 1.  This method
     * uses a factor of 1024 (a kilobyte being equal to 1024 bytes).
     * 
     * @param size
     * @return File length as an appropriate KB, MB, GB etc. string representation.
     */
    private static String readableFileSize(int size) {
        String ret;
        // Zero and negative sizes are answered before log10, which would give -Infinity or NaN for
        // them.
        if (size <= 0) {
            ret = "0";
        } else {
            final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
            // For example, 54,687,896 gives digitGroups 2 and 54,687,896 / 1,048,576 ≈ 52.15,
            // formatted as "52.2 MB". An int stays below 2 GB, so the index stays within 0..3.
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            ret = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }
        return ret;
    }

	/**
	 * A non-static inner class, so it and its handler read the outer fConfig, fHtmlLinkHandling
	 * and fTableRendering.
	 */
	public class HtmlToTextConverter {

		private final Category LOG = Logger.getLogger(HtmlToTextConverter.class);

		/**
		 * Swing parser callback that writes wiki markup as tags arrive. Nothing is written until
		 * <body> starts, and a new handler is built for each conversion so its state starts clean.
		 */
		private class HTMLCallbackHandler extends HTMLEditorKit.ParserCallback {

			private Writer out;

			private boolean inBody = false;
			private boolean inList = false;
			private boolean inTable = false;

			/**
			 * Reset by every <tr> and cleared by the first cell, so it is true only before a row's
			 * first cell.
			 */
			private boolean firstTD = true;

			private boolean inLink = false;

			private int listCount = -1;

			/**
			 * Holds link targets in summary mode. Entry i is printed as [i+1], matching the number
			 * written at the link.
			 */
			private ArrayList<String> links = new ArrayList<String>();

			private static final String NEWLINE = "\n";
			private static final String TAB = "\t";
			private static final String STAR = "*";
			private static final String HASH = "#";
			private static final String NOFORMAT = "{noformat}";
			private static final String QUOTE = "{quote}";
			private static final String CODE = "{code}";
			private static final String CODE_WITH_TITLE = "{code:title=...|borderStyle=solid}";
			private static final String CITE = "??";
			private static final String SPACE = " ";

			private static final String OPEN_BRACKET = "[";
			private static final String CLOSE_BRACKET = "]";

			private static final String DASH_LINE = "----------------------------------------------------------------------------------------";

			private static final String BAR = "|";

			/**
			 * Incremented for each occurence of images in various forms of img tags,
			 * so that thinks like cid:gfgg76w7w7w7w7w7@mailer and so on are matched
			 * in other parsing functions later on.
			 */
			private int imageCount = 0;

			/**
			 * Pointer to the last HREF (link source) reference found in an "a" tag
			 * while parsing the body.  If not null or empty, we know to handle the
			 * case of "inline" rendering for that link.
			 */
			private String lastHtmlLinkSrc = null;

			/**
			 * Will track the last HTML.Tag object encountered.
			 */
			private HTML.Tag lastTag = null;

			/**
			 * Counts bold, italic, underline and strike markers that are open. While it is above
			 * zero, <br> writes no newline and a leading span separator becomes a space, so no
			 * line break lands between an opening and a closing marker.
			 */
			private int styleBlockCount = 0;

			/**
			 * Lets resetColour write "{color}" only when a colour block was actually opened.
			 */
			private boolean colourIsOn = false;

			/**
			 * A helper class to extract image attributes to wiki markup.
			 */
			private WikiMarkupImageHelper imageHandler;

			/**
			 * Lower-case percent-encoding of "://"; it is matched case-insensitively against the
			 * href.
			 */
			private static final String COLON_SLASH_SLASH = "%3a%2f%2f";

			/**
			 * Constructs a handler designed to convert HTML to text in JIRA Wiki Markup.
			 *
			 * @param writer The destination for the output of the conversion.
			 */
			public HTMLCallbackHandler(Writer writer) {
				this.out = writer;
				this.imageHandler = new WikiMarkupImageHelper(fConfig);
			}

			@Override
			public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
				String tagName = tag.toString();
				try {
					// Everything before <body> is ignored except the body tag itself, which turns
					// on inBody.
					if (inBody) {
						if (tag.equals(HTML.Tag.P)) {
							// ONLY process <p> places when not inside a <table> construct!!!!!!!!
							if ((!inTable) || (fConfig.getHtmlTableRendering()).equals(IJEMHDataTypes.HtmlTableRendering.none)) {
								if (fConfig.getHtmlParaTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.newlineBefore) || fConfig.getHtmlParaTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter)) {
									try {
										out.write(NEWLINE);
									} catch (IOException e) {
										LOG.debug(IOEXCEPTION_WRITING_OUT, e);
									}
								} 
							}
						} else if (tag.equals(HTML.Tag.OL) || tag.equals(HTML.Tag.UL)) {
							inList = true;
							out.write(NEWLINE);
							if (tag.equals(HTML.Tag.OL) && fConfig.getHtmlOrderedListTagHandling().equals(IJEMHDataTypes.HtmlOrderedListTagHandling.on)) {
								listCount = 1;
							}
						} else if (inList && tag.equals(HTML.Tag.LI)) {
							out.write(NEWLINE);
							// The number itself is never written. "#" leaves numbering to the wiki
							// renderer, and listCount only marks that an ordered list is open (-1
							// means none).
							if (listCount != -1 && fConfig.getHtmlOrderedListTagHandling().equals(IJEMHDataTypes.HtmlOrderedListTagHandling.on)) {
								out.write(HASH);
								out.write(SPACE);
								listCount++;
							} else if (fConfig.getHtmlUnorderedListTagHandling().equals(IJEMHDataTypes.HtmlUnorderedListTagHandling.on)) {
								out.write(STAR);
								out.write(SPACE);
							}
						} else if (tag.equals(HTML.Tag.SUP)) {
							if (fConfig.getHtmlSupTagHandling().equals(IJEMHDataTypes.HtmlSupTagHandling.on)) {
								out.write(SPACE);
								out.write("^");
							}
						} else if (tag.equals(HTML.Tag.SUB)) {
							if (fConfig.getHtmlSubTagHandling().equals(IJEMHDataTypes.HtmlSubTagHandling.on)) {
								out.write(SPACE);
								out.write("~");
							}
						} else if (tag.equals(HTML.Tag.TABLE)) {
							inTable = true;
							if (fConfig.getHtmlTableRendering().equals(IJEMHDataTypes.HtmlTableRendering.wiki)) {
								if (fConfig.getHtmlTableTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.newlineBefore) || fConfig.getHtmlTableTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter)) {
									try {
										out.write(NEWLINE);
										out.write(NEWLINE);
									} catch (IOException e) {
										LOG.error(IOEXCEPTION_WRITING_OUT, e);
									}
								}
							}
						} else if (tag.equals(HTML.Tag.TR)) {
							out.write(NEWLINE);
							firstTD = true;
						} else if (tag.equals(HTML.Tag.DIV)) {
							
							// ONLY process <div \> places when not inside a <table> construct!!!!!!!!
							if ((!inTable) || (fConfig.getHtmlTableRendering()).equals(IJEMHDataTypes.HtmlTableRendering.none)) {
								if (fConfig.getHtmlDivTagHandling() != null) {
									if (fConfig.getHtmlDivTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.newlineBefore) || fConfig.getHtmlDivTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter)) {
										try {
											out.write(NEWLINE);
										} catch (IOException e) {
											LOG.error(IOEXCEPTION_WRITING_OUT, e);
										}
									}
								}
							}
							
						} else if (tag.equals(HTML.Tag.SPAN)) {
							
							if (inLink) {
								// Ignore style colour in this time, links will appear as defined by client anyway
							} else {
								if (fConfig.getHtmlTextColourHandling() != null) {
									if (fConfig.getHtmlTextColourHandling().equals(IJEMHDataTypes.HtmlTextColourHandling.on)) {
										setupColour(a);
									}
								}
							}
							
							// ONLY process <span \> places when not inside a <table> construct!!!!!!!!
							if ((!inTable) || 
								(fConfig.getHtmlTableRendering()) != null && ((fConfig.getHtmlTableRendering()).equals(IJEMHDataTypes.HtmlTableRendering.none))) {
								if (fConfig.getHtmlSpanTagHandling() != null) {
									if (fConfig.getHtmlSpanTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.newlineBefore) || fConfig.getHtmlSpanTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter)) {
										// lastTag is updated after every in-body start tag, so a
										// run of adjacent spans gets one separator, not one per
										// span.
										if (lastTag != HTML.Tag.SPAN) {
											try {
												if (styleBlockCount == 0) {
													out.write(NEWLINE);
												} else {
													out.write(SPACE);
												}
											} catch (IOException e) {
												LOG.error(IOEXCEPTION_WRITING_OUT, e);
											}
										} else {
											LOG.debug("Ignoring next tag");
										}
									}
								}
							}
							
						} else if (tag.equals(HTML.Tag.FONT)) {
							
							if (inLink) {
								// Ignore style colour in this time, links will appear as defined by client anyway
							} else {
								if (fConfig.getHtmlTextColourHandling() != null) {
									if (fConfig.getHtmlTextColourHandling().equals(IJEMHDataTypes.HtmlTextColourHandling.on)) {
										setupColour(a);
									}
								}
							}
							
						} else if (tag.equals(HTML.Tag.TD) || tag.equals(HTML.Tag.TH)) {
							
							/*
							 * If a table was found and we're using the wiki markup for formatting it.
							 */
							if (fTableRendering.equals(IJEMHDataTypes.HtmlTableRendering.wiki)) {
								// In wiki mode the first cell of a row opens with "|" or "||" and
								// every cell's end tag writes the closing bar, so later cells only
								// need a tab. For example, <tr><th>A</th><th>B</th></tr> becomes
								// "\n||A||\tB||".
								if (firstTD) {
									if (tag.equals(HTML.Tag.TD)) {
										out.write(BAR);
									} else if (tag.equals(HTML.Tag.TH)) {
										out.write(BAR + BAR);
									}
								} else {
									out.write(TAB);
								}
							} else {
								if (!firstTD) {
									out.write(TAB);
								}
							}
							
							firstTD = false;
							
							
							
						} else if (tag.equals(HTML.Tag.PRE)) {
							// How to render this marked up section??
							IJEMHDataTypes.HtmlPreTagHandling option = fConfig.getHtmlPreTagHandling();
							if (option.equals(IJEMHDataTypes.HtmlPreTagHandling.noformat)) {
								out.write(NEWLINE);
								out.write(NOFORMAT);
								out.write(NEWLINE);
							} else {
								out.write(NEWLINE);
							}
						} else if (tag.equals(HTML.Tag.BLOCKQUOTE)) {
							// ONLY process <blockquote> places when not inside a <table> construct!!!!!!!!
							if ((!inTable) || 
								 (fConfig.getHtmlTableRendering()).equals(IJEMHDataTypes.HtmlTableRendering.none)) {

								IJEMHDataTypes.HtmlBlkQtTagHandling option = fConfig.getHtmlBlkQtTagHandling();
								if (option.equals(IJEMHDataTypes.HtmlBlkQtTagHandling.quoted)) {
									out.write(NEWLINE);
									out.write(QUOTE);
									out.write(NEWLINE);
								} else {
									out.write(NEWLINE);
								}
								
							}
						} else if (tag.equals(HTML.Tag.CODE)) {
							// ONLY process <code \> places when not inside a <table> construct!!!!!!!!
							if ((!inTable) || 
								(fConfig.getHtmlTableRendering()).equals(IJEMHDataTypes.HtmlTableRendering.none)) {
									
								IJEMHDataTypes.HtmlCodeTagHandling option = fConfig.getHtmlCodeTagHandling();
								if (option.equals(IJEMHDataTypes.HtmlCodeTagHandling.code)) {
									out.write(NEWLINE);
									out.write(CODE);
									out.write(NEWLINE);
								} else if (option.equals(IJEMHDataTypes.HtmlCodeTagHandling.codeWithTitle)) {
									out.write(NEWLINE);
									out.write(CODE_WITH_TITLE);
									out.write(NEWLINE);
								} else if (option.equals(IJEMHDataTypes.HtmlCodeTagHandling.noformat)) {
									out.write(NEWLINE);
									out.write(NOFORMAT);
									out.write(NEWLINE);
								} else {
									out.write(NEWLINE);
								}
							}
						} else if (tag.equals(HTML.Tag.A)) {
							
							/*
							 * Start by determining whether we are configured to hide or show links based on configuration...
							 */
							String attrVal = (String) a.getAttribute(HTML.Attribute.HREF);
							handleLink(attrVal);
							
						} else if (tag.equals(HTML.Tag.B) || tag.equals(HTML.Tag.STRONG)) {
							if (fConfig.getHtmlBoldTagHandling().equals(IJEMHDataTypes.HtmlBoldTagHandling.on)) {
								out.write(STAR);
								styleBlockCount++;
							}
						} else if (tag.equals(HTML.Tag.I) || tag.equals(HTML.Tag.EM)) {
							if (tag.equals(HTML.Tag.I) && fConfig.getHtmlItalicTagHandling().equals(IJEMHDataTypes.HtmlItalicTagHandling.on)
								|| tag.equals(HTML.Tag.EM) && fConfig.getHtmlEmTagHandling().equals(IJEMHDataTypes.HtmlEmTagHandling.on)) {
								out.write("_");
								styleBlockCount++;
							}
						} else if (tag.equals(HTML.Tag.U)) {
							if (fConfig.getHtmlUnderlineTagHandling().equals(IJEMHDataTypes.HtmlUnderlineTagHandling.on)) {
								out.write("+");
								styleBlockCount++;
							}
						} else if (tag.equals(HTML.Tag.STRIKE)) {
							if (fConfig.getHtmlStrikeTagHandling().equals(IJEMHDataTypes.HtmlStrikeTagHandling.on)) {
								out.write("-");
								styleBlockCount++;
							}
						} else if (tag.equals(HTML.Tag.H1) || tag.equals(HTML.Tag.H2) || tag.equals(HTML.Tag.H3) ||
								tag.equals(HTML.Tag.H4) || tag.equals(HTML.Tag.H5) || tag.equals(HTML.Tag.H6)) {

							// tag.toString() is "h" plus the level, so "h3" gives 3. The
							// configured level needs the same shape: a constant named like h2
							// gives 2, and any other name makes parseInt throw, which convert
							// reports as an IOException. With level 2, <h1> writes "\n\nh1. " and
							// <h4> writes nothing but its text.
							int tagLevel = Integer.parseInt(tag.toString().substring(1));

							IJEMHDataTypes.HtmlHeadingLevel enabledLevelConf = fConfig.getHtmlHeadingEnabledLevel();
							if (!enabledLevelConf.equals(IJEMHDataTypes.HtmlHeadingLevel.none)) {
								int enabledLevel = Integer.parseInt(enabledLevelConf.name().substring(1));
								if (tagLevel <= enabledLevel) {
									// Given h1:
									String prefix = NEWLINE + NEWLINE + "h" + tagLevel + "." + SPACE;
									out.write(prefix);
								}
							} else {
								out.write(NEWLINE);
							}
						} else if (tag.equals(HTML.Tag.CITE)) {
							if (fConfig.getHtmlCiteTagHandling().equals(IJEMHDataTypes.HtmlCiteTagHandling.on)) {
								out.write(CITE);
							}
						}
						// Records every in-body start tag, including those no branch handles.
						lastTag = tag;
					} else if (tag.equals(HTML.Tag.BODY)) {
						inBody = true;
					}
				} catch (IOException e) {
					LOG.warn("IO error converting HTML to text", e);
				}
			}

			private void setupColour(MutableAttributeSet a) throws IOException {
				// Take the colour from a "style" attribute, or from "color" attributes.
				Enumeration<?> attributes = a.getAttributeNames();
				if (attributes != null) {
					try {
						while (attributes.hasMoreElements()) {
							Object o = attributes.nextElement();
							if (o instanceof HTML.Attribute) {
								HTML.Attribute attrObj = (HTML.Attribute) o;
								// Only the first declaration starting with "color" is used, so
								// "background-color" is skipped. For example,
								// "color:red;font-size:10px" gives "{color:red}".
								if (attrObj.toString().equals("style")) {
									String styleValue = (String) a.getAttribute(attrObj);
									// Can be:
									// BACKGROUND-COLOR: 
									// color: 
									// font-size: 
									String[] split = styleValue.split(";");
									for (int i = 0; i < split.length; i++) {
										if (split[i].toLowerCase().startsWith("color")) {
											if (split[i].indexOf(':') != -1) {
												String colourVal = split[i].split(":")[1].toLowerCase();
												// Ignore colours if they are black and no hex colour code defined (that's black anyway).
												if (colourVal.equals("black") && !colourVal.equals("#000000")) {
													break;
												}
												out.append("{color:" + colourVal + "}");
												colourIsOn = true;
												break;
											}
										}
									}
									// After the style attribute is handled, any remaining
									// attributes, including color, are not examined.
									break;
								} else if (attrObj.toString().equals("color")) {
									String colourValue = (String) a.getAttribute(attrObj);
									// Ignore colours if they are black and no hex colour code defined (that's black anyway).
									if (colourValue.equals("black") && !colourValue.equals("#000000")) {
										continue;
									}
									out.append("{color:" + colourValue + "}");
									colourIsOn = true;
								}
							}
						}
					} catch (Exception f) {
						// Runtime failures such as a non-String attribute value become an
						// IOException, which handleStartTag catches and logs, so one bad span does
						// not abort the whole parse.
						throw new IOException("Unhandled exception during setupcolor()", f);
					}
				}
			}

			private void handleLink(String src) throws IOException {
				if (src != null) {
					// Decode any %3a%2f%2f to :// so the JIRA wiki parser sees a proper link.
					int idx = src.toLowerCase().indexOf(COLON_SLASH_SLASH);
					if (idx != -1) {
						String replacementSrc = src.substring(idx, idx + COLON_SLASH_SLASH.length());
						src = src.replace(replacementSrc, "://");
					}
					// With links hidden nothing is written and inLink stays false, so only the
					// label text appears.
					if (!fConfig.isHideHtmlLinks()) {
						inLink = true;
						if (fHtmlLinkHandling.equals(IJEMHDataTypes.HtmlLinkHandling.none)) {
							// Don't display links at all, just display the label
							// under <a elem./>.
						}
						// A numbered reference such as "[1]" goes before the label; the targets
						// are listed when </body> is reached.
						if (fHtmlLinkHandling.equals(IJEMHDataTypes.HtmlLinkHandling.summary)) {
							links.add(src);
							out.write(OPEN_BRACKET + links.size() + CLOSE_BRACKET);
						} else if (fHtmlLinkHandling.equals(IJEMHDataTypes.HtmlLinkHandling.inline)) {
							// Need some clever rendering to be done here, hard to handle
							// as link label inside <a> ... </a> is parsed later and the link
							// text will need to take precedence over absolute links.....
							// so we produce [ label | href ]
							out.write(OPEN_BRACKET);
							lastHtmlLinkSrc = src;
						}
					}
				}
			}

			@Override
			public void handleEndTag(HTML.Tag tag, int pos) {
				try {
					if ((inBody && (tag.equals(HTML.Tag.OL)) || tag.equals(HTML.Tag.UL))) {
						inList = false;
						if (tag.equals(HTML.Tag.OL)) {
							listCount = -1;
						}
					} else if (tag.equals(HTML.Tag.TABLE)) {
						if (fConfig.getHtmlTableRendering().equals(IJEMHDataTypes.HtmlTableRendering.wiki)) {
							if (fConfig.getHtmlTableTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.newlineAfter) || fConfig.getHtmlTableTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter)) {
								out.write(NEWLINE);
								out.write(NEWLINE);
							}
						}
						inTable = false;
					} else if (tag.equals(HTML.Tag.PRE)) {
						// How to render this marked up section??
						IJEMHDataTypes.HtmlPreTagHandling option = fConfig.getHtmlPreTagHandling();
						if (option.equals(IJEMHDataTypes.HtmlPreTagHandling.noformat)) {
							out.write(NEWLINE);
							out.write(NOFORMAT);
							out.write(NEWLINE);
						} else {
							out.write(NEWLINE);
						}
					} else if (tag.equals(HTML.Tag.BLOCKQUOTE)) {
						IJEMHDataTypes.HtmlBlkQtTagHandling option = fConfig.getHtmlBlkQtTagHandling();
						if (option.equals(IJEMHDataTypes.HtmlBlkQtTagHandling.quoted)) {
							out.write(NEWLINE);
							out.write(QUOTE);
							out.write(NEWLINE);
						} else {
							out.write(NEWLINE);
						}
					} else if (tag.equals(HTML.Tag.CODE)) {
						IJEMHDataTypes.HtmlCodeTagHandling option = fConfig.getHtmlCodeTagHandling();
						if (option.equals(IJEMHDataTypes.HtmlCodeTagHandling.code)
								|| option.equals(IJEMHDataTypes.HtmlCodeTagHandling.codeWithTitle)) {
							out.write(NEWLINE);
							out.write(CODE);
							out.write(NEWLINE);
						} else if (option.equals(IJEMHDataTypes.HtmlCodeTagHandling.noformat)) {
							out.write(NEWLINE);
							out.write(NOFORMAT);
							out.write(NEWLINE);
						} else {
							out.write(NEWLINE);
						}
					} else if (tag.equals(HTML.Tag.A)) {
						
						/*
						 * If we are being asked to hide html links entirely, just carry on as if nothing happened.
						 */
						if (!fConfig.isHideHtmlLinks()) {
							inLink = false;
							if (lastHtmlLinkSrc != null) {
								// There was previously a <a> opening tag that has now been parsed through
								// to the terminating </a> tag and therefore now ready to write out the `BAR and the href content:
								if (fHtmlLinkHandling.equals(IJEMHDataTypes.HtmlLinkHandling.inline)) {
									try {
										out.write(BAR + lastHtmlLinkSrc + CLOSE_BRACKET + SPACE);
									} catch (IOException ioe) {
										LOG.error(IOEXCEPTION_WRITING_OUT, ioe);
									} finally {
										// Cleared even if the write fails, so later text is not
										// treated as a link label.
										lastHtmlLinkSrc = null;
									}
								}
							}
						}
					} else if (tag.equals(HTML.Tag.B) || tag.equals(HTML.Tag.STRONG)) {
						if (fConfig.getHtmlBoldTagHandling().equals(IJEMHDataTypes.HtmlBoldTagHandling.on)) {
							out.write(STAR);
							styleBlockCount--;
						}
					} else if (tag.equals(HTML.Tag.I) || tag.equals(HTML.Tag.EM)) {
						if (tag.equals(HTML.Tag.I) && fConfig.getHtmlItalicTagHandling().equals(IJEMHDataTypes.HtmlItalicTagHandling.on)
								|| tag.equals(HTML.Tag.EM) && fConfig.getHtmlEmTagHandling().equals(IJEMHDataTypes.HtmlEmTagHandling.on)) {
							out.write("_");
							styleBlockCount--;
						}
					} else if (tag.equals(HTML.Tag.U)) {
						if (fConfig.getHtmlUnderlineTagHandling().equals(IJEMHDataTypes.HtmlUnderlineTagHandling.on)) {
							out.write("+");
							styleBlockCount--;
						}
					} else if (tag.equals(HTML.Tag.STRIKE)) {
						if (fConfig.getHtmlStrikeTagHandling().equals(IJEMHDataTypes.HtmlStrikeTagHandling.on)) {
							out.write("-");
							styleBlockCount--;
						}
					}
					else if (tag.equals(HTML.Tag.TD) || tag.equals(HTML.Tag.TH)) {

						/*
						 * If a table was found and we're using the wiki markup for formatting it.
						 */
						if (fTableRendering.equals(IJEMHDataTypes.HtmlTableRendering.wiki)) {
							
							if (tag.equals(HTML.Tag.TD)) {
								out.write(BAR);
							} else if (tag.equals(HTML.Tag.TH)) {
								out.write(BAR + BAR);
							}
							
						}
						
					}
					else if (tag.equals(HTML.Tag.DIV)) {
						// ONLY process </div> places when not inside a <table> construct!!!!!!!!
						if (fConfig.getHtmlDivTagHandling() != null) {
							if ((!inTable) || 
								(fConfig.getHtmlTableRendering()).equals(IJEMHDataTypes.HtmlTableRendering.none)) {
								if (fConfig.getHtmlDivTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.newlineAfter) || fConfig.getHtmlDivTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter)) {
									out.write(NEWLINE);
								} 
							}
						}
					} else if (tag.equals(HTML.Tag.SPAN)) {
						
						if (inLink) {
							// Ignore style colour in this time, links will appear as defined in HTML anyway
						} else {
							if (fConfig.getHtmlTextColourHandling() != null) {
								if (fConfig.getHtmlTextColourHandling().equals(IJEMHDataTypes.HtmlTextColourHandling.on)) {
									resetColour();
								}
							}
						}
						
						// ONLY process </span> places when not inside a <table> construct!!!!!!!!
						if ((!inTable) || 
							(fConfig.getHtmlTableRendering()).equals(IJEMHDataTypes.HtmlTableRendering.none)) {
							if (fConfig.getHtmlSpanTagHandling() != null) {
								if (fConfig.getHtmlSpanTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.newlineAfter) || fConfig.getHtmlSpanTagHandling() == IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter) {
									out.write(NEWLINE);
								} 
							}
						}
					} else if (tag.equals(HTML.Tag.FONT)) {
						
						if (inLink) {
							// Ignore font stying in this situation as we have links in the style of the HTML elements.
						} else {
							if (fConfig.getHtmlTextColourHandling() != null) {
								if (fConfig.getHtmlTextColourHandling().equals(IJEMHDataTypes.HtmlTextColourHandling.on)) {
									resetColour();
								}
							}
						}
						
					} else if (tag.equals(HTML.Tag.P)) {
						// ONLY process </p> places when not inside a <table> construct!!!!!!!!
						if ((!inTable) || 
							(fConfig.getHtmlTableRendering()).equals(IJEMHDataTypes.HtmlTableRendering.none)) {
							if (fConfig.getHtmlParaTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.newlineAfter) || fConfig.getHtmlParaTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter)) {
								try {
									out.write(NEWLINE);
								} catch (IOException e) {
									LOG.error(IOEXCEPTION_WRITING_OUT, e);
								}
							} 
						}
					} else if (tag.equals(HTML.Tag.BODY)) {
						
						// Handle links in summary mode here (if any are present).
						IJEMHDataTypes.HtmlLinkHandling linkHandling = fConfig.getHtmlLinkHandling();
						// Example with two links: a newline, the dash line, then "[1] url1\n[2]
						// url2", with no trailing newline.
						if (!links.isEmpty() && !fConfig.isHideHtmlLinks()) {
							if (linkHandling.equals(IJEMHDataTypes.HtmlLinkHandling.summary)) {
								out.write(NEWLINE);
								out.write(DASH_LINE);
								out.write(NEWLINE);
								for (int i = 0; i < links.size(); i++) {
									String src = links.get(i);
									out.write(OPEN_BRACKET + (i + 1) + CLOSE_BRACKET);
									out.write(SPACE);
									out.write(src);
									if ((i + 1) < links.size()) {
										out.write(NEWLINE);
									}
								}
							}
						}
						// After </body> no further text or tags are written.
						inBody = false;
					} else if (tag.equals(HTML.Tag.SUP)) {
						if (fConfig.getHtmlSupTagHandling().equals(IJEMHDataTypes.HtmlSupTagHandling.on)) {
							out.write("^");
						}
					} else if (tag.equals(HTML.Tag.SUB)) {
						if (fConfig.getHtmlSubTagHandling().equals(IJEMHDataTypes.HtmlSubTagHandling.on)) {
							out.write("~");
						}
					} else if (tag.equals(HTML.Tag.CITE)) {
						if (fConfig.getHtmlCiteTagHandling().equals(IJEMHDataTypes.HtmlCiteTagHandling.on)) {
							out.write(CITE);
						}
					}
				} catch (IOException ioe) {
					LOG.error(IOEXCEPTION_WRITING_OUT, ioe);
				}
			}

			private void resetColour() throws IOException {
				// If the HTML was already using colour:XX we need to close it back off
				if (colourIsOn) {
					out.append("{color}");
					colourIsOn = false;
				}
			}

			@Override
			public void handleText(char[] data, int pos) {
				try {
					if (inBody) {
						String str = new String(data);
						
						// If a style block was picked up and converted rather than ignored, it shows up
						// here as a "body {...}" text block, which must be ignored.
						boolean isProbableStyleBreakthrough = str.toLowerCase().startsWith("body {") && str.endsWith("}");
						if (!isProbableStyleBreakthrough) {
							/*
							 * Inside a table, flatten newlines to spaces so cell content stays
							 * on its row in the Wiki markup.
							 */
							if (inTable) {
								// Each newline becomes two spaces, keeping cell text on its row.
								str = str.replace(NEWLINE, "  ");
							}
							// If we were inside a <a></a> (anchor tag)
							if (lastHtmlLinkSrc != null) {
								// We can't write out brackets here as we're going to deliver the inner HTML
								// in form label|HREF but we have no way of knowing whether the HREF will follow
								// to the outter `| and `] of the format we're after: [ label | href ]
								
								/*
								 * Let's just replace any brackets inside the anchor tags label with
								 * round braces to avoid eventual screwy output in Wiki markup.
								 */
								out.write(str.replace("[", "(").replace("]", ")"));
							} else {
								out.write(str);
							}
						}
					}
				} catch (IOException e) {
					LOG.warn("IO error converting HTML to text", e);
				}
			}

			@Override
			public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
				try {
					if (inBody) {
						if (tag.equals(HTML.Tag.BR)) {
							try {
								if (fConfig.getHtmlBreakTagHandling().equals(IJEMHDataTypes.HtmlNewlineWikiBreakOption.wikiBreak)) {
									if (styleBlockCount == 0) {
										// The "\\\\" literal is two backslashes, giving a newline,
										// a wiki line break, a space and a newline. Nothing is
										// written while a style marker is open.
										out.write(NEWLINE + "\\\\" + SPACE + NEWLINE);
									}
								} else {
									if ((fConfig.getHtmlBreakTagHandling().equals(IJEMHDataTypes.HtmlNewlineWikiBreakOption.newlineBefore)
										|| fConfig.getHtmlBreakTagHandling().equals(IJEMHDataTypes.HtmlNewlineWikiBreakOption.beforeAndAfter))
										&& styleBlockCount == 0) {
											out.write(NEWLINE);
									}
									if ((fConfig.getHtmlBreakTagHandling().equals(IJEMHDataTypes.HtmlNewlineWikiBreakOption.newlineAfter)
										|| fConfig.getHtmlBreakTagHandling().equals(IJEMHDataTypes.HtmlNewlineWikiBreakOption.beforeAndAfter))
										&& styleBlockCount == 0) {
											out.write(NEWLINE);
									}
								}
							} catch (IOException ioe) {
								LOG.error(IOEXCEPTION_WRITING_OUT, ioe);
							}
						} else if (tag.equals(HTML.Tag.HR)) {
							IJEMHDataTypes.HtmlHrTagHandling hrTagHandling = fConfig.getHtmlHrTagHandling();
							if (!hrTagHandling.equals(IJEMHDataTypes.HtmlHrTagHandling.none)) {
								if (hrTagHandling.equals(IJEMHDataTypes.HtmlHrTagHandling.withNoWhitespace)) {
									out.write(NEWLINE + "----" + NEWLINE);
								} else if (hrTagHandling.equals(IJEMHDataTypes.HtmlHrTagHandling.withWhitespace)) {
									out.write(NEWLINE + NEWLINE + "----" + NEWLINE + NEWLINE);
								} else if (hrTagHandling.equals(IJEMHDataTypes.HtmlHrTagHandling.textline)) {
									out.write(NEWLINE + DASH_LINE);
								}
							}
						}
						/*
						 * Standalone <img/> tags.
						 */
						else if (tag.equals(HTML.Tag.IMG)) {
							
							if (fAttachmentsEnabled) {
								if (!fConfig.getHtmlImageHandling().equals(IJEMHDataTypes.HtmlImageHandling.none)) {
	
									/*
									 * If we're not inside a <a></a> tag and the JEMH configuration is
									 * commanding us to place a newline before/after <img/>'s when encountered....
									 */
									if (!inLink && (fConfig.getHtmlImgTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.newlineBefore) || fConfig.getHtmlImgTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter))) {
										try {
											out.write(NEWLINE);
										} catch (IOException ioe) {
											LOG.error(IOEXCEPTION_WRITING_OUT, ioe);
										}
									}
	
									String src = (String) a.getAttribute(HTML.Attribute.SRC);
									IJEMHDataTypes.HtmlImageHandling handling = fConfig.getHtmlImageHandling();
	
									String imageAttributes = imageHandler.getImageAttributes(a);
	
									if (!handling.equals(IJEMHDataTypes.HtmlImageHandling.none) && src != null) {
										// Any src starting with "http", including https, is
										// referenced by URL; everything else becomes a
										// placeholder.
										if (src.startsWith("http")) {
											// External image, referenced by its URL.
											out.write(imageHandler.outputImageMarkup(handling, imageAttributes, src, false, inLink));
										} else {
											// Embedded image (e.g. cid:), written as a numbered placeholder.
											String basename = src;
											if (basename.startsWith("cid:")) {
												basename = basename.substring(4);
											}
											// For example, the first embedded image "cid:abc@host"
											// becomes "%JEMH_IMAGE_PLACEHOLDER_0_abc@host%". The
											// counter only advances here, so repeated sources
											// still get distinct placeholders.
											basename = "%JEMH_IMAGE_PLACEHOLDER_" + (imageCount++) + "_" + basename + "%";
											
											out.write(imageHandler.outputImageMarkup(handling, imageAttributes, basename, true, inLink));
											
										}
									}
	
									/*
									 * If we're not inside a <a></a> tag and the JEMH configuration is
									 * commanding us to place a newline before/after <img/>'s when encountered....
									 */
									if (!inLink && (fConfig.getHtmlImgTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.newlineAfter) || fConfig.getHtmlImgTagHandling().equals(IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter))) {
										try {
											out.write(NEWLINE);
										} catch (IOException ioe) {
											LOG.error(IOEXCEPTION_WRITING_OUT, ioe);
										}
									}
								}
							} // Attachments
						}
					}

				} catch (IOException e) {
					LOG.warn("I/O error converting HTML to text", e);
				}
			}
			
		}

		/**
		 * Converts the HTML found in the string provided to JIRA wiki markup.
		 * 
		 * @param html The HTML to convert to text.
		 * @return The converted text.
		 * @throws IOException Thrown if an I/O error occurs while converting the HTML.
		 */
		public String convert(String html) throws IOException {
			StringWriter out = new StringWriter();
			convert(new StringReader(html), out);
			// Closing a StringWriter has no effect; the text is still available afterwards.
			out.close();
			return out.toString();
		}

		/**
		 * Converts the HTML content in the Reader provided, writing out JIRA wiki markup to the writer specified.
		 * 
		 * @param reader The source of the HTML content to convert.
		 * @param writer The destination for the output of the conversion.
		 * @throws IOException Thrown if an I/O error occurs while converting the HTML.
		 */
		private void convert(Reader reader, Writer writer) throws IOException {
			// A new handler per call means flags, counters and links never carry over between
			// conversions.
			final HTMLCallbackHandler handler = new HTMLCallbackHandler(writer);
			try {
				final ParserDelegator pd = new ParserDelegator();
				// The third argument tells the parser to ignore charset declarations, since the
				// input is already a decoded Java string.
				pd.parse(reader, handler, true);
			} catch (IOException ioe) {
				// IOExceptions pass through unchanged. Any other exception, for example from a
				// handler callback, is wrapped so callers only deal with IOException.
				throw ioe;
			} catch (Exception e) {
				throw new IOException("Unexpected error: " + e.getLocalizedMessage(), e);
			}
		}
	}

}
