/*
 * Turns an email's HTML body into wiki-markup text. getTextFromHTML first cleans the HTML: it
 * optionally drops &nbsp;, reparses with Jsoup to remove the head and size avatar images, cuts out
 * style blocks, the XML prolog and the DOCTYPE, and optionally escapes wiki markup. It then hands
 * the result to HtmlToTextConverter, which drives the Swing ParserDelegator with an
 * HTMLCallbackHandler that writes markup into a StringWriter as tag and text callbacks arrive in
 * document order. The handler reads the outer fields fConfig, fHtmlLinkHandling, fTableRendering
 * and fAttachmentsEnabled, so these must be assigned before convert runs. Finally the text is cut
 * at the first line that starts with seven tildes.
 */
package com.rentavan.jira.emh.engine.support.html;

import com.atlassian.jira.component.ComponentAccessor;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlBlkQtTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlBoldTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlCiteTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlCodeTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlEmTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHeadingLevel;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHrTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlImageHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlItalicTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlLinkHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineOption;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineWikiBreakOption;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlOrderedListTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlPreTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlStrikeTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlSubTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlSupTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlTableRendering;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlTextColourHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlUnderlineTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlUnorderedListTagHandling;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Keeps the runtime config and a few derived settings in instance fields that each getTextFromHTML
 * call overwrites, so the inner converter classes can read them without passing them around.
 */
public class ImprovedHtmlExtract implements IHTMLConverter
{
	private static final Logger LOG = Logger.getLogger(ImprovedHtmlExtract.class);
	private static final String IOEXCEPTION_WRITING_OUT = "IOException writing HTML content";
	/**
	 * Assigned at the start of every getTextFromHTML call; the inner handler and the
	 * WikiMarkupImageHelper it builds read all their options from it.
	 */
	private IJEMHRuntimeConfig fConfig = null;
	/**
	 * Read by handleLink and by the handler's A end-tag branch; assigned just before the converter
	 * is created.
	 */
	private IJEMHDataTypes.HtmlLinkHandling fHtmlLinkHandling;
	/**
	 * Read only by the TD/TH start-tag branch; the other table branches ask fConfig directly.
	 */
	private IJEMHDataTypes.HtmlTableRendering fTableRendering;
	/**
	 * Gates IMG output in handleSimpleTag. If the attachment lookup throws, it keeps whatever
	 * value it had before, which is true on a fresh instance.
	 */
	private boolean fAttachmentsEnabled = true;
	
	// this option is not surfaced to config:
	static final boolean DEBUG = false;

	// markers of the style blocks that are stripped from the HTML:
	private static final String STYLE_START_TAG = "<style";
	private static final String STYLE_CLOSE_TAG = "</style>";
	/**
	 * Added to the close tag's index so the cut also removes "</style>" itself, not just the text
	 * before it.
	 */
	private static final int STYLE_CLOSE_TAG_LEN = STYLE_CLOSE_TAG.length();
	
	// style block removal stops once the HTML is larger than this:
	private static final int MAX_HTML_PAYLOAD = 52428800; // 50MB
	
    /**
     * Pushed onto the handler's list stack; ol entries print "#" and ul entries print "*" in front
     * of each list item.
     */
    private enum ListType {
        ul,
        ol
    }
    
    /**
     * Returns null when html is null and the input unchanged when it is empty. A read failure is
     * reported as an IOException, while write failures inside the handler are only logged.
     */
    @Override
    public String getTextFromHTML(IJEMHRuntimeConfig config, String html) throws IOException
	{
		// store reference locally:
		this.fConfig = config;
		try
		{
			// Both the global attachment switch and the config switch must be on for inline images
			// to be rendered; the config is consulted only when the global switch is on.
			fAttachmentsEnabled = ComponentAccessor.getAttachmentManager().attachmentsEnabled();
			if (fAttachmentsEnabled)
			{
				fAttachmentsEnabled = this.fConfig.isIssueAttachmentsEnabled();
			}
		}
		catch (Exception e)
		{
			// look for a clearer way to detect attachments disabled! We use this 
			// to know whether to render inline images or not.
			// ignore this issue
		}

		String trimmed = null;
		// Null input skips all cleanup and conversion and falls through to return null.
		if (html != null)
		{
			// users can change whether to remove &nbsp; from HTML, remove all occurrences:
			if (fConfig.isRemoveNbsp())
			{
				// Done on the raw string before parsing, so Jsoup never sees the entity.
				html = html.replace("&nbsp;", "");
			}

			Document doc = Jsoup.parse(html);
            if (fConfig.isRemoveNbsp()) {
                // Without this, Jsoup's pretty printer would add its own indentation and line
                // breaks when serialising, and those would become text in the output.
                doc.outputSettings().prettyPrint(false);
            }

			// remove any 'head' block, it will contain copious 'style' markup that
			// this converter doesn't need to see:
			Elements head = doc.select("head");
			// The head usually carries large style sheets; removing it keeps that CSS out of the
			// text.
			head.remove();
			
			// For email thumbnail; it adds a fixed size to them:
			Elements imgEls = doc.select("img#email-avatar");
			// Gives email avatar images a fixed 32x32 inline style before the handler reads their
			// attributes.
			imgEls.attr("style", "width:32px;height:32px;");

			// Jsoup's output always has html and body elements, which matters because the handler
			// writes nothing until it sees BODY start.
			html = doc.html();
			
			// here we remove the 'style' blocks of HTML from the document text:
			boolean maxHtmlSizeLimitReached = false;
			
			String lcHtml = null;
			int startTagIdx, endTagIdx = -1;

			// Each pass lowercases the whole text, finds the first "<style" and the next
			// "</style>" after it, and cuts that range. Example: "a<style>x</style>b" gives start
			// 1 and end 9; after is taken from 9 + 8 = 17, so the result is "ab". The loop ends
			// when no start tag is left, when a start tag has no close tag, or when the size guard
			// trips.
			do
			{
				lcHtml = html.toLowerCase();
				startTagIdx = lcHtml.indexOf(STYLE_START_TAG);
				if (startTagIdx != -1)
				{
					endTagIdx = lcHtml.indexOf(STYLE_CLOSE_TAG, startTagIdx);
					if (endTagIdx != -1 && endTagIdx > startTagIdx)
					{
						String before = html.substring(0, startTagIdx);
						String after = html.substring(endTagIdx + STYLE_CLOSE_TAG_LEN);
						html = before + after;
						int len = html.length();
						// A cut always removes at least the two tags, so the text normally
						// shrinks; if it does not, the flag ends the loop.
						if (len < lcHtml.length())
						{
							LOG.debug("Removed a body style block (html payload was (" + readableFileSize(lcHtml.length()) + ") now: " + readableFileSize(len) + ")");
						}
						else
						{
							LOG.debug("BUG: After style block removal, HTML is growing in size, should reduce!");
							maxHtmlSizeLimitReached = true;
						}
						// Once the HTML is still over 50 MB after a cut, later style blocks are
						// left in place.
						if (len > MAX_HTML_PAYLOAD)
						{
							maxHtmlSizeLimitReached = true;
						}
					}
				}
			}
			// loop around this while ever <style> sections are found and until the
			// HTML size limit is reached:
			while (startTagIdx != -1 && endTagIdx != -1 && maxHtmlSizeLimitReached == false);

			// Only logs any remaining style markers; it does not remove them.
			if (DEBUG == false)
			{
				lcHtml = html.toLowerCase();
				if (lcHtml.indexOf(STYLE_START_TAG) != -1)
				{
					LOG.debug("<style> blocks are still present");
				}
				else if (lcHtml.indexOf(STYLE_CLOSE_TAG) != -1)
				{
					LOG.debug("</style> blocks are still present");
				}
			}
			
			StringReader sr = new StringReader(html);
			LineNumberReader lnr = new LineNumberReader(sr);
			String firstLine;
			// Only the first line is read, to check whether the text opens with an XML prolog.
			firstLine = lnr.readLine();
			try
			{
				if (sr != null)
				{
					sr.close();
				}
				if (lnr != null)
				{
					lnr.close();
				}
			}
			catch (IOException ioe)
			{
				LOG.error("Problem closing LineNumberReader: " + ioe.getLocalizedMessage());
			}

			// readLine returns null only when the text is empty, and then the empty string is
			// returned as it is.
			if (firstLine != null)
			{
				firstLine = firstLine.toLowerCase();
	
				if(firstLine.startsWith("<?xml")) {
				    int closeIdx = firstLine.indexOf("?>");
				    if (closeIdx != -1) {
				        // Cuts the HTML just after the first "?>" on that line and trims it, e.g.
				        // "<?xml version="1.0"?>\n<html>" becomes "<html>".
				        html = html.substring(closeIdx + 2).trim();
				    }
				}
				
				// strip any DOCTYPE declaration before conversion:
				if (html != null)
				{
					// <!DOCTYPE html ...>
					String lc = html.toLowerCase();
					// Only the first DOCTYPE is removed: everything from "<!doctype" to the next
					// '>' goes, and the trimmed text before and after it is joined with no
					// separator.
					int docTypeIndex = lc.indexOf("<!doctype");
					if (docTypeIndex != -1)
					{
						int closeIdx = lc.indexOf('>', docTypeIndex);
						if (closeIdx != -1)
						{
							String htmlPrefix = html.substring(0, docTypeIndex).trim();
							String htmlSuffix = html.substring(closeIdx + 1).trim();
							html = htmlPrefix + htmlSuffix;
						}
					}
				}

				// Escaping runs on the HTML before the handler writes its own markup, so the
				// markup added during conversion is never escaped.
				if (config.isEscapeWikiMarkup())
				{
					html = WikiMarkupEscaper.escape(html);
				}

				// Must be set before convert, because the handler reads this field while the
				// parser calls it back.
				fHtmlLinkHandling = fConfig.getHtmlLinkHandling();
				
				HtmlToTextConverter standardConverter = new HtmlToTextConverter();
				fTableRendering = fConfig.getHtmlTableRendering();
				trimmed = standardConverter.convert(html);
			}
			else
			{
				trimmed = html;
			}
		}
		
		// cut the text off at a line starting with a run of tildes:
		if (trimmed != null)
		{
			// Everything from the newline before a run of seven tildes onward is dropped, e.g.
			// "hi\n~~~~~~~ sent" becomes "hi".
			int indexOf = trimmed.indexOf("\n~~~~~~~");
			if (indexOf != -1)
			{
				trimmed = trimmed.substring(0, indexOf);
			}
		}

		return trimmed;
	}

	/**
	 * Formats a byte count for log output, e.g. "1.5 MB".
	 */
	private static String readableFileSize(int size)
	{
		String ret;
		// Zero or negative sizes return "0" without a unit, which also avoids taking log10 of
		// zero.
		if (size <= 0)
		{
			ret = "0";
		}
		else
		{
			final String[] units = new String[]
			{
				"B", "kB", "MB", "GB", "TB"
			};
			// digitGroups is floor(log base 1024 of size). Example: 1,572,864 gives about 2.06, so
			// 2, and 1572864 / 1048576 = 1.5, giving "1.5 MB". An int can reach only about 2 GB,
			// so the index never goes past "GB".
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
			ret = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
		return ret;
	}

	/**
	 * A non-static inner class, so it and its handler can read the outer instance's config fields.
	 */
	public class HtmlToTextConverter
	{
		/**
		 * Shadows the outer LOG; the handler's LOG calls log through this logger.
		 */
		private final Category LOG = Logger.getLogger(HtmlToTextConverter.class);

		/**
		 * convert creates a new instance for each document, so all the state below starts fresh
		 * for every conversion.
		 */
		private class HTMLCallbackHandler extends HTMLEditorKit.ParserCallback
		{
			private Writer out;
			/**
			 * handleStartTag, handleText and handleSimpleTag write only while this is true. It is
			 * set by BODY start and cleared by BODY end; most end-tag branches do not check it.
			 */
			private boolean inBody = false;
			/**
			 * Holds one entry per open list whose handling is on, outermost first. Each LI writes
			 * one marker per entry, so an ol inside a ul gives "*# ".
			 */
			private LinkedList<ListType> listDepthTracker = new LinkedList<ListType>();
			/**
			 * A plain flag rather than a count: any TABLE start sets it and any TABLE end clears
			 * it.
			 */
			private boolean inTable = false;
			/**
			 * Set between A start and end when links are not hidden. While set, colour markup is
			 * not started and style markers get no padding spaces.
			 */
			private boolean inLink = false;
			/**
			 * Set by a TD start in wiki mode and cleared by the first text in the cell or by the
			 * TD end. LI uses it to skip the line break before an item that opens a cell.
			 */
			private boolean firstInTD = false;
			/**
			 * In summary mode, each link's bracket number is its 1-based position in this list,
			 * and the list is printed at BODY end.
			 */
			private ArrayList<String> links = new ArrayList<String>();
			private static final String NEWLINE = "\n";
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

			/**
			 * Used both for the separator before the link summary and for the textline rendering
			 * of HR.
			 */
			private static final String DASH_LINE = "----------------------------------------------------------------------------------------";
			private static final String BAR = "|";

			/**
			 * Increases once per image without an http source, so every placeholder token is
			 * distinct.
			 */
			private int imageCount = 0;
			/**
			 * Non-null only between an inline-mode A start and its end. handleText uses it to know
			 * it is writing link text, and the A end writes "|src]".
			 */
			private String lastHtmlLinkSrc = null;
			/**
			 * Updated after every start tag inside the body, handled or not, and also set to LI by
			 * an LI end tag.
			 */
			private Tag lastStartTag = null;
			private Tag lastEndTag = null;
			/**
			 * Records whether the most recent cell was TD or TH. TR end clears it only when it
			 * writes the closing bar, and while it is set, addTableSafeNewline and BR write wiki
			 * line breaks instead of newlines.
			 */
			private Tag lastTableRowTag = null;
			
			/**
			 * Nesting depth of open bold, italic, underline and strike markers. Padding spaces are
			 * written only at depth zero, so "<b><i>x</i></b>" gives " *_x_* ". It is also checked
			 * to keep line breaks out of an open marker run.
			 */
			private int styleBlockCount = 0;
			
			// text colour is rendered as wiki markup "{color:...}"; whether a colour
			// block is open and needs closing is tracked by this boolean:
			private boolean colourIsOn = false;
			/**
			 * Matches the whole value "rgb(r, g, b)" with optional leading whitespace and spaces
			 * after "(" and after each comma; each part has one to three digits. Trailing
			 * whitespace, or a space before ")", makes the match fail.
			 */
			private String rgbColourRegex = "\\s*rgb\\(\\s*(\\d{1,3}),\\s*(\\d{1,3}),\\s*(\\d{1,3})\\)";
			private Pattern rgbColourValPattern = Pattern.compile(rgbColourRegex);
			
			/**
			 * Built from fConfig when the handler is created; it produces the attribute text and
			 * markup for IMG tags.
			 */
			private WikiMarkupImageHelper imageHandler;

			/**
			 * The percent-encoded form of "://" in lowercase; handleLink lowercases the href
			 * before searching for it.
			 */
			private static final String COLON_SLASH_SLASH = "%3a%2f%2f";

			public HTMLCallbackHandler(Writer writer)
			{
				this.out = writer;
				imageHandler = new WikiMarkupImageHelper(fConfig);
			}

			/**
			 * Start tags seen before BODY are ignored, and BODY itself only switches inBody on.
			 * Write failures are logged at debug level and do not stop the parse.
			 */
			public void handleStartTag(HTML.Tag tag, MutableAttributeSet set, int position)
			{
				final String tagStr = tag.toString();

				try
				{
					if (this.inBody)
					{
						if (tag.equals(HTML.Tag.P))
						{
							// start colour control if configured etc.
							if (!this.inLink)
							{
								if (fConfig.getHtmlTextColourHandling() != null && fConfig.getHtmlTextColourHandling().equals(HtmlTextColourHandling.on))
								{
									this.setupColour(set);
								}
							}
							// When a table is rendered in wiki mode, paragraph newlines are left
							// out so the row stays on one line.
							if (this.inTable == false || fConfig.getHtmlTableRendering().equals(HtmlTableRendering.none))
							{
								if (fConfig.getHtmlParaTagHandling().equals(HtmlNewlineOption.newlineBefore) || fConfig.getHtmlParaTagHandling()
										.equals(HtmlNewlineOption.beforeAndAfter))
								{
									this.out.write(NEWLINE);
								}
							}
						}
						else if (tag.equals(HTML.Tag.OL) || tag.equals(HTML.Tag.UL))
						{
							// the newline before a list is written when the previous list ends
							if (tag.equals(Tag.OL))
		                    {
		                        if (fConfig.getHtmlOrderedListTagHandling() == HtmlOrderedListTagHandling.on)
		                        {
		                            this.listDepthTracker.add(ListType.ol);
		                        }
		                    }
		                    else if (tag.equals(Tag.UL))
		                    {
		                        if (fConfig.getHtmlUnorderedListTagHandling() == HtmlUnorderedListTagHandling.on)
		                        {
		                            this.listDepthTracker.add(ListType.ul);
		                        }
		                    }
						}

						else if (tag.equals(Tag.LI))
						{
							// Outside a table an item always starts a new line. Inside a table it
							// does so only when it is not the first content of a cell, so "| *
							// item" stays on the row.
							if (this.inTable == true && this.firstInTD == false)
							{
								this.out.write(NEWLINE);
							}
							else if (this.inTable == false)
							{
								this.out.write(NEWLINE);
							}

							// Writes one marker per tracked level, outermost first, then a space:
							// for example "## " for an ol nested in an ol.
							if (fConfig.getHtmlOrderedListTagHandling() == HtmlOrderedListTagHandling.on || fConfig.getHtmlUnorderedListTagHandling() == HtmlUnorderedListTagHandling.on)
							{
								Iterator<ListType> iter = this.listDepthTracker.iterator();

								while (iter.hasNext())
								{
									ListType aType = iter.next();

									if (aType == ListType.ol && fConfig.getHtmlOrderedListTagHandling() == HtmlOrderedListTagHandling.on)
									{
										this.out.write(HASH);
									}
									else if (aType == ListType.ul && fConfig.getHtmlUnorderedListTagHandling() == HtmlUnorderedListTagHandling.on)
									{
										this.out.write(STAR);
									}
								}

								this.out.write(SPACE);
							}
						}

						else if (tag.equals(Tag.SUP))
						{
							// SUP, SUB and CITE markers add a padding space at depth zero but do
							// not change styleBlockCount.
							if (fConfig.getHtmlSupTagHandling().equals(HtmlSupTagHandling.on))
							{
								if (this.inLink == false && styleBlockCount == 0)
								{
									this.out.write(SPACE);
								}
								this.out.write("^");
							}
						}
						else if (tag.equals(Tag.SUB))
						{
							if (fConfig.getHtmlSubTagHandling().equals(HtmlSubTagHandling.on))
							{
								if (this.inLink == false && styleBlockCount == 0)
								{
									this.out.write(SPACE);
								}
								this.out.write("~");
							}
						}
						else if (tag.equals(HTML.Tag.TABLE))
						{
							// inTable is set whatever the rendering mode. In wiki mode the two
							// newlines put the table after a blank line.
							this.inTable = true;
							if (fConfig.getHtmlTableRendering().equals(HtmlTableRendering.wiki))
							{
								if (fConfig.getHtmlTableTagHandling().equals(HtmlNewlineOption.newlineBefore) || fConfig.getHtmlTableTagHandling()
										.equals(HtmlNewlineOption.beforeAndAfter))
								{
									this.out.write(NEWLINE);
									this.out.write(NEWLINE);
								}
							}
						}
						else if (tag.equals(Tag.TR))
						{
							// Every row starts on a new line in every rendering mode.
							this.out.write(NEWLINE);
						}

						else if (tag.equals(HTML.Tag.DIV))
						{
							// here we have to differentiate how we handle new lines between
							// the no table case and table case.
							if (this.inTable == true)
							{
								if (fConfig.getHtmlTableRendering().equals(HtmlTableRendering.wiki))
								{
									if (this.lastEndTag != null
											&& (this.lastEndTag.equals(Tag.UL) 
											|| this.lastEndTag.equals(Tag.OL)))
									{
										// Inside a cell each call writes "\\ ", so a DIV that
										// follows a list gives two wiki breaks instead of raw
										// newlines.
										this.addTableSafeNewline();
										this.addTableSafeNewline();

									}
								}
							}
							else
							{
								if (fConfig.getHtmlDivTagHandling() != null
										&& (fConfig.getHtmlDivTagHandling().equals(HtmlNewlineOption.newlineBefore) 
										|| fConfig.getHtmlDivTagHandling().equals(HtmlNewlineOption.beforeAndAfter)))
								{
									this.out.write(NEWLINE);
								}
								else
								{
									// Even when DIV handling adds no newline before, a DIV right
									// after a list ends is still set off by a blank line.
									if (this.lastEndTag != null && (this.lastEndTag.equals(Tag.UL) || this.lastEndTag.equals(Tag.OL)))
									{
										this.out.write(NEWLINE);
										this.out.write(NEWLINE);
									}
								}
							}
						}

						else if (tag.equals(Tag.SPAN))
						{
							// start colour control if configured etc.
							if (this.inLink == false)
							{
								if (fConfig.getHtmlTextColourHandling() != null && fConfig.getHtmlTextColourHandling().equals(HtmlTextColourHandling.on))
								{
									this.setupColour(set);
								}
							}
							
							// Consecutive SPAN start tags add no separator. Inside an open style
							// marker a space is written instead of a line break, so the marker run
							// is not split across lines.
							if (this.inTable == false || (fConfig.getHtmlTableRendering() != null && fConfig.getHtmlTableRendering().equals(HtmlTableRendering.none)))
							{
								if (fConfig.getHtmlSpanTagHandling() != null && (fConfig.getHtmlSpanTagHandling().equals(HtmlNewlineOption.newlineBefore)||fConfig.getHtmlSpanTagHandling().
										equals(HtmlNewlineOption.beforeAndAfter)))
								{
									if(this.lastStartTag != Tag.SPAN)
									{
										if(this.styleBlockCount == 0)
										{
											this.addTableSafeNewline();
										}
										else
										{
											this.out.write(SPACE);										
										}
									}
									else
									{
										LOG.debug("Ignoring next tag");
									}
								}
							}
						}

						else if (tag.equals(Tag.FONT))
						{
							if (this.inLink == false){
								if (fConfig.getHtmlTextColourHandling() != null && fConfig.getHtmlTextColourHandling().equals(HtmlTextColourHandling.on))
								{
									this.setupColour(set);
								}
							}
						}
						else if (tag.equals(HTML.Tag.TD) || tag.equals(HTML.Tag.TH))
						{
							// A TD writes "| " and a TH writes "|| "; the matching bar that closes
							// the row comes at TR end.
							if (fTableRendering.equals(HtmlTableRendering.wiki))
							{
								if (tag.equals(HTML.Tag.TD))
								{
									// a space is needed after each bar
									this.out.write(BAR);
									this.out.write(SPACE);
									this.lastTableRowTag = tag;
									firstInTD = true;
								}
								else if (tag.equals(HTML.Tag.TH))
								{
									this.out.write(BAR);
									this.out.write(BAR);
									this.out.write(SPACE);
									this.lastTableRowTag = tag;
								}
							}
						}

						else if (tag.equals(Tag.PRE))
						{
							// handlePreTag also runs at PRE end, so the same marker is written on
							// both sides of the content.
							this.handlePreTag();

						}
						else if (tag.equals(Tag.BLOCKQUOTE))
						{
							this.handleBlockquoteTag();

						}
						else if (tag.equals(Tag.CODE))
						{
							this.handleCodeTag();
						}
						else if (tag.equals(HTML.Tag.A))
						{
							// The href may be null, in which case handleLink writes nothing.
							String src = (String) set.getAttribute(HTML.Attribute.HREF);
							this.handleLink(src);
						}
						else if (tag.equals(HTML.Tag.B) || tag.equals(HTML.Tag.STRONG))
						{
							// Opening marker, with a padding space only at depth zero; the end tag
							// writes the closing marker and a trailing space.
							if (fConfig.getHtmlBoldTagHandling().equals(HtmlBoldTagHandling.on))
							{
								if (this.inLink == false && styleBlockCount == 0)
								{
									this.out.write(SPACE);
								}
								this.out.write(STAR);
								styleBlockCount++;
							}
						}
						else if (tag.equals(Tag.I) || tag.equals(Tag.EM))
						{
							if ((tag.equals(Tag.I) && fConfig.getHtmlItalicTagHandling().equals(HtmlItalicTagHandling.on)) || (tag.equals(Tag.EM) && fConfig.getHtmlEmTagHandling()
									.equals(HtmlEmTagHandling.on)))
							{
								if (this.inLink == false && styleBlockCount == 0)
								{
									this.out.write(SPACE);
								}
								this.out.write("_");
								styleBlockCount++;								
							}
						}
						else if (tag.equals(Tag.U))
						{
							if (fConfig.getHtmlUnderlineTagHandling().equals(HtmlUnderlineTagHandling.on))
							{
								if (this.inLink == false && styleBlockCount == 0)
								{
									this.out.write(SPACE);
								}
								this.out.write("+");
								styleBlockCount++;
							}
						}
						else if (tag.equals(Tag.STRIKE))
						{
							if (fConfig.getHtmlStrikeTagHandling().equals(HtmlStrikeTagHandling.on))
							{
								if (this.inLink == false && styleBlockCount == 0)
								{
									this.out.write(SPACE);
								}
								this.out.write("-");
								styleBlockCount++;
							}
						}
						else if (tag.equals(Tag.H1) || tag.equals(Tag.H2) || tag.equals(Tag.H3) || tag.equals(Tag.H4) || tag.equals(Tag.H5) || tag.equals(Tag.H6))
						{
							// The tag name after "h" is parsed as the level, e.g. "h3" gives 3.
							// The enabled-level enum name is parsed the same way. With the level
							// set to h2, an h1 or h2 gets "\n\nh1. " or "\n\nh2. " and an h3 gets
							// nothing.
							int tagLevel = Integer.parseInt(tagStr.substring(1));
							HtmlHeadingLevel enabledLevelConf = fConfig.getHtmlHeadingEnabledLevel();
							if (enabledLevelConf.equals(HtmlHeadingLevel.none) == false)
							{
								int enabledLevel = Integer.parseInt(enabledLevelConf.name().substring(1));
								if (tagLevel <= enabledLevel)
								{
									final String prefix = NEWLINE + NEWLINE + "h" + tagLevel + ". ";
									this.out.write(prefix);
								}
							}
							else
							{
								// With headings off, a heading only starts a new line, or a wiki
								// break inside a cell.
								this.addTableSafeNewline();
							}
						}
						else if (tag.equals(Tag.CITE))
						{
							if (fConfig.getHtmlCiteTagHandling().equals(HtmlCiteTagHandling.on))
							{
								if (this.inLink == false && styleBlockCount == 0)
								{
									this.out.write(SPACE);
								}
								this.out.write(CITE);
							}
						}
						// Kept even for tags that have no branch above, so later checks see the
						// true most recent start tag.
						this.lastStartTag = tag;
					}
					else if (tag.equals(HTML.Tag.BODY))
					{
						this.inBody = true;
					}
				}
				catch (IOException e)
				{
					LOG.debug(IOEXCEPTION_WRITING_OUT, e);
				}
			}

			/**
			 * Called at both PRE start and PRE end. Only the noformat option writes anything.
			 */
			private void handlePreTag() throws IOException
			{
				final HtmlPreTagHandling handling = fConfig.getHtmlPreTagHandling();
				if (handling.equals(HtmlPreTagHandling.noformat))
				{
					this.out.write(NOFORMAT);
				}
				// TODO: should do else, together with 'code' tag handling
			}

			private void handleBlockquoteTag() throws IOException
			{
				final HtmlBlkQtTagHandling handling = fConfig.getHtmlBlkQtTagHandling();
				// Line breaks are added unless the blockquote sits inside a wiki-rendered table
				// and a quoting option is chosen. Outside a table with quoted handling, each end
				// of the quote writes "\n{quote}\n".
				final boolean isAddNewline = HtmlBlkQtTagHandling.none.equals(handling) || this.inTable == false || HtmlTableRendering.none.equals(fConfig.getHtmlTableRendering());

				if (isAddNewline)
				{
					this.addTableSafeNewline();
				}
				if (HtmlBlkQtTagHandling.quoted.equals(handling))
				{
					this.out.write(QUOTE);
					if (isAddNewline)
					{
						this.addTableSafeNewline();
					}
				}
				// TODO: should do else, together with 'code' tag handling
			}

			private void handleCodeTag() throws IOException
			{
				final HtmlCodeTagHandling handling = fConfig.getHtmlCodeTagHandling();
				// Same newline rule as the blockquote; with handling none, only the line break is
				// written at each end of the block.
				final boolean isAddNewline = HtmlCodeTagHandling.none.equals(handling) || this.inTable == false || HtmlTableRendering.none.equals(fConfig.getHtmlTableRendering());

				if (isAddNewline)
				{
					this.addTableSafeNewline();
				}
				if (HtmlCodeTagHandling.none.equals(handling) == false)
				{
					if (HtmlCodeTagHandling.code.equals(handling))
					{
						this.out.write(CODE);
					}
					else if (HtmlCodeTagHandling.codeWithTitle.equals(handling))
					{
						this.out.write(CODE_WITH_TITLE);
					}
					else if (HtmlCodeTagHandling.noformat.equals(handling))
					{
						this.out.write(NOFORMAT);
					}
					if (isAddNewline)
					{
						this.addTableSafeNewline();
					}
				}
			}
			
			/**
			 * Scans the attribute names in order and stops at the first style attribute, whether
			 * or not it holds a colour. Hex and named values are written as they are, and rgb
			 * values are turned into hex, e.g. "rgb(255, 0, 0)" becomes "#ff0000". A colour
			 * attribute, as on FONT, is handled the same way. Any exception becomes an
			 * IOException, which the tag handlers catch and log.
			 */
			@SuppressWarnings("rawtypes")
			private void setupColour(MutableAttributeSet set) throws IOException
			{
				@SuppressWarnings("unchecked")
				Enumeration attributes = set.getAttributeNames();
				if (attributes != null)
				{
					try
					{
						while (attributes.hasMoreElements())
						{
							Object o = attributes.nextElement();
							if (o instanceof HTML.Attribute)
							{
								HTML.Attribute attrObj = (HTML.Attribute) o;
								if (attrObj.toString().equals("style"))
								{
									String styleValue = (String) set.getAttribute(attrObj);
									// with style we look for just 'color':
									String[] split = styleValue.split(";");
									for (int i = 0; i < split.length; i++)
									{
										// The trimmed declaration must start with "color", so
										// "background-color" does not match. The value after ':'
										// is not trimmed: "color: red" writes "{color: red}".
										if (split[i].trim().toLowerCase().startsWith("color") && split[i].indexOf(':') != -1)
										{
											String colourVal = split[i].split(":")[1].toLowerCase();
											if (colourVal.startsWith("#") || colourVal.contains("(") == false)
											{
												this.out.append("{color:" + colourVal + "}");
												this.colourIsOn = true;
											}
											else
											{
												Matcher m = rgbColourValPattern.matcher(colourVal);
												if (m.matches())
												{
													int r = Integer.parseInt(m.group(1));
													int g = Integer.parseInt(m.group(2));
													int b = Integer.parseInt(m.group(3));
													String hexColor = String.format("#%02x%02x%02x", r, g, b);
													this.out.append("{color:" + hexColor + "}");
													this.colourIsOn = true;
												}
											}
											return;
										}
									}
									return;
								}
								else if (attrObj.toString().equals("color"))
								{
									String colourValue = (String) set.getAttribute(attrObj);
									if (colourValue.startsWith("#") || colourValue.contains("(") == false)
									{
										this.out.append("{color:" + colourValue + "}");
										this.colourIsOn = true;
									}
									else
									{
										Matcher m = rgbColourValPattern.matcher(colourValue);
										if (m.matches())
										{
											int r = Integer.parseInt(m.group(1));
											int g = Integer.parseInt(m.group(2));
											int b = Integer.parseInt(m.group(3));
											String hexColor = String.format("#%02x%02x%02x", r, g, b);
											this.out.append("{color:" + hexColor + "}");
											this.colourIsOn = true;
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						// any failure reading the colour is reported as an IOException:
						throw new IOException("Unhandled exception during setupcolor()", e);
					}
				}
			}
			
			private void handleLink(String src) throws IOException
			{
				if (src != null)
				{
					int idx = src.toLowerCase().indexOf(COLON_SLASH_SLASH);
					if (idx != -1)
					{
						final String replacementSrc = src.substring(idx, idx + COLON_SLASH_SLASH.length());
						src = src.replace(replacementSrc, "://");
					}
					
					// When links are hidden, nothing is written and inLink stays false, so the
					// link text is output as plain text.
					if (fConfig.isHideHtmlLinks() == false)
					{
						this.inLink = true;
						if (fHtmlLinkHandling.equals(HtmlLinkHandling.none))
						{
							// Do nothing
						}
						if (fHtmlLinkHandling.equals(HtmlLinkHandling.summary))
						{
							// Summary mode writes a numbered reference such as "[2]" in place of
							// the link's position; the address itself is listed at BODY end.
							this.links.add(src);
							this.out.write(OPEN_BRACKET + this.links.size() + CLOSE_BRACKET);
						}
						else if (fHtmlLinkHandling.equals(HtmlLinkHandling.inline))
						{
							// Inline mode opens the wiki link here; the link text follows, and the
							// A end adds "|src]".
							this.out.write(OPEN_BRACKET);
							this.lastHtmlLinkSrc = src;
						}

					}
				}
			}
			
			/**
			 * Most branches run whether or not the parser is inside the body. Write failures are
			 * logged and do not stop the parse.
			 */
			public void handleEndTag(Tag tag, int position)
			{
				try
				{
					this.lastEndTag = tag;
					if (this.inBody && tag.equals(Tag.OL) || tag.equals(Tag.UL))
					{
						// The stack size is checked before this list's entry is popped, so the
						// blank line or wiki break is written only when no tracked list is open at
						// all, counting the one now ending.
						if (this.inTable == false && this.listDepthTracker.size() == 0)
						{
							this.out.write(NEWLINE);
							this.out.write(NEWLINE);
						}
						else if (this.inTable == true && this.listDepthTracker.size() == 0)
						{
							this.addTableSafeNewline();

						}
						if ((tag.equals(Tag.OL) || tag.equals(Tag.UL)) && this.listDepthTracker.isEmpty() == false)
						{
							this.listDepthTracker.removeLast();
						}

					}
					else if (tag.equals(Tag.TABLE))
					{
						// A wiki table is followed by a blank line when table handling asks for a
						// newline after; inTable is cleared in every mode.
						if (fConfig.getHtmlTableRendering().equals(HtmlTableRendering.wiki))
						{
							if (fConfig.getHtmlTableTagHandling().equals(HtmlNewlineOption.newlineAfter) || fConfig.getHtmlTableTagHandling()
									.equals(HtmlNewlineOption.beforeAndAfter))
							{
								this.out.write(NEWLINE);
								this.out.write(NEWLINE);
							}
						}
						this.inTable = false;
					}
					else if (tag.equals(Tag.TR))
					{
						if (fConfig.getHtmlTableRendering().equals(HtmlTableRendering.wiki))
						{
							// The closing bar matches the last cell type in the row, e.g. "| a | b
							// |". Clearing lastTableRowTag lets later line breaks between rows be
							// real newlines again.
							if (this.lastStartTag.equals(Tag.TD) || (this.lastTableRowTag != null && this.lastTableRowTag.equals(Tag.TD)))
							{
								this.out.write(BAR);
								this.lastTableRowTag = null;
							}
							else if (this.lastStartTag.equals(Tag.TH) || (this.lastTableRowTag != null && lastTableRowTag.equals(Tag.TH)))
							{
								this.out.write(BAR);
								this.out.write(BAR);
								this.lastTableRowTag = null;
							}

						}
					}
					else if (tag.equals(Tag.TD))
					{
						// Clears the flag for empty cells, which never receive text.
						firstInTD = false;
					}
					else if (tag.equals(Tag.PRE))
					{
						this.handlePreTag();
					}
					else if (tag.equals(Tag.BLOCKQUOTE))
					{
						this.handleBlockquoteTag();
					}
					else if (tag.equals(Tag.CODE))
					{
						this.handleCodeTag();
					}

					else if (tag.equals(HTML.Tag.A))
					{
						if (fConfig.isHideHtmlLinks() == false) {
							this.inLink = false;

							// Completes an inline link as "[text|src]". The source is cleared in
							// finally, so later text is not treated as link text even if this
							// write fails.
							if (fHtmlLinkHandling.equals(HtmlLinkHandling.inline) && this.lastHtmlLinkSrc != null)
							{
								try
								{
									this.out.write(BAR + this.lastHtmlLinkSrc + CLOSE_BRACKET);
								}
								catch (IOException e)
								{
									LOG.error(IOEXCEPTION_WRITING_OUT, e);
								}
								finally
								{
									this.lastHtmlLinkSrc = null;
								}
							}
						}
					}
					else if (tag.equals(HTML.Tag.B) || tag.equals(HTML.Tag.STRONG))
					{
						if (fConfig.getHtmlBoldTagHandling().equals(HtmlBoldTagHandling.on))
						{
							// The closing marker is written before the depth is lowered, so the
							// trailing space appears only after the outermost marker.
							this.out.write(STAR);
							this.styleBlockCount--;
							if (this.inLink == false && styleBlockCount == 0)
							{
								this.out.write(SPACE);
							}
						}
					}
					else if (tag.equals(Tag.I) || tag.equals(Tag.EM))
					{
						if ((tag.equals(Tag.I) && fConfig.getHtmlItalicTagHandling().equals(HtmlItalicTagHandling.on)) || (tag.equals(Tag.EM) && fConfig.getHtmlEmTagHandling()
								.equals(HtmlEmTagHandling.on)))
						{
							this.out.write("_");
							this.styleBlockCount--;
							if (this.inLink == false && styleBlockCount == 0)
							{
								this.out.write(SPACE);
							}							
						}
					}
					else if (tag.equals(Tag.U))
					{
						if (fConfig.getHtmlUnderlineTagHandling().equals(HtmlUnderlineTagHandling.on))
						{
							this.out.write("+");
							this.styleBlockCount--;
							if (this.inLink == false && styleBlockCount == 0)
							{
								this.out.write(SPACE);
							}
						}
					}
					else if (tag.equals(Tag.STRIKE))
					{
						if (fConfig.getHtmlStrikeTagHandling().equals(HtmlStrikeTagHandling.on))
						{
							this.out.write("-");
							this.styleBlockCount--;
							if (this.inLink == false && styleBlockCount == 0)
							{
								this.out.write(SPACE);
							}
						}
					}

					else if (tag.equals(Tag.DIV))
					{
						// here we have to differentiate how we handle new lines between
						// the no table case and table case.
						if (fConfig.getHtmlDivTagHandling() != null)
						{
							// Outside a table, a DIV end writes a newline when DIV handling asks
							// for one after. Otherwise it writes a newline only when the most
							// recent start tag was a list or a DIV.
							if (this.inTable == false || fConfig.getHtmlTableRendering().equals(HtmlTableRendering.none))
							{
								if (this.inTable == false && (fConfig.getHtmlDivTagHandling().equals(HtmlNewlineOption.newlineAfter) || fConfig.getHtmlDivTagHandling()
										.equals(HtmlNewlineOption.beforeAndAfter)))
								{
									try
									{
										this.out.write(NEWLINE);
									}
									catch (IOException e)
									{
										LOG.error(IOEXCEPTION_WRITING_OUT, e);
									}
								}
								else if (this.inTable == false && this.lastStartTag != null
										&& (this.lastStartTag.equals(Tag.OL) || this.lastStartTag.equals(Tag.UL) || this.lastStartTag.equals(Tag.DIV)))
								{
									try
									{
										this.out.write(NEWLINE);
									}
									catch (IOException e)
									{
										LOG.error(IOEXCEPTION_WRITING_OUT, e);
									}
								}
							}
						}
					}
					else if (tag.equals(Tag.SPAN))
					{
						// Closes any colour opened by the SPAN's style before the newline option
						// is applied.
						if (this.inLink == false)
						{
							if (fConfig.getHtmlTextColourHandling() != null && fConfig.getHtmlTextColourHandling().equals(HtmlTextColourHandling.on))
							{
								this.resetColour();
							}
						}
						
						if (this.inTable == false || fConfig.getHtmlTableRendering().equals(HtmlTableRendering.none))
						{
							if (fConfig.getHtmlSpanTagHandling() != null &&
									(fConfig.getHtmlSpanTagHandling().equals(HtmlNewlineOption.newlineAfter)
									|| fConfig.getHtmlSpanTagHandling() == (HtmlNewlineOption.beforeAndAfter)))
							{
								try
								{
									this.out.write(NEWLINE);
								}
								catch (IOException e)
								{
									LOG.error(IOEXCEPTION_WRITING_OUT, e);
								}
							}
						}
					}

					else if (tag.equals(HTML.Tag.FONT))
					{
						if (this.inLink == false)
						{
							if (fConfig.getHtmlTextColourHandling() != null && fConfig.getHtmlTextColourHandling().equals(HtmlTextColourHandling.on))
							{
								this.resetColour();
							}
						}
					}
					else if (tag.equals(HTML.Tag.P))
					{
						// Colour reset and the trailing line break both happen only outside
						// wiki-rendered tables.
						if (this.inTable == false || fConfig.getHtmlTableRendering().equals(HtmlTableRendering.none))
						{
							if (this.inLink == false)
							{
								if (fConfig.getHtmlTextColourHandling() != null && fConfig.getHtmlTextColourHandling().equals(HtmlTextColourHandling.on))
								{
									this.resetColour();
								}
							}
							if (fConfig.getHtmlParaTagHandling().equals(HtmlNewlineOption.newlineAfter) ||
									fConfig.getHtmlParaTagHandling().equals(HtmlNewlineOption.beforeAndAfter))
							{
								try
								{
									this.addTableSafeNewline();
								}
								catch (IOException e)
								{
									LOG.error(IOEXCEPTION_WRITING_OUT, e);
								}
							}
						}
					}
					else if (tag.equals(HTML.Tag.BODY))
					{
						HtmlLinkHandling linkHandling = fConfig.getHtmlLinkHandling();

						// Writes the separator line and then one "[n] url" per link, with a
						// newline between entries but not after the last. With two links this
						// gives "\n----…\n[1] a\n[2] b".
						if (this.links.isEmpty() == false && fConfig.isHideHtmlLinks() == false && linkHandling.equals(HtmlLinkHandling.summary))
						{
							this.out.write(NEWLINE + DASH_LINE + NEWLINE);

							for (int i = 0; i < this.links.size(); ++i)
							{
								String src = this.links.get(i);
								this.out.write(OPEN_BRACKET + (i + 1) + CLOSE_BRACKET + SPACE + src);

								if ((i + 1) < this.links.size())
								{
									this.out.write(NEWLINE);
								}
							}
						}

						this.inBody = false;
					}
					else if (tag.equals(Tag.SUP))
					{
						if (fConfig.getHtmlSupTagHandling().equals(HtmlSupTagHandling.on))
						{
							this.out.write("^");
							if (this.inLink == false && styleBlockCount == 0)
							{
								this.out.write(SPACE);
							}							
						}
					}
					else if (tag.equals(Tag.SUB))
					{
						if (fConfig.getHtmlSubTagHandling().equals(HtmlSubTagHandling.on))
						{
							this.out.write("~");
							if (this.inLink == false && styleBlockCount == 0)
							{
								this.out.write(SPACE);
							}							
						}
					}
					else if (tag.equals(Tag.CITE))
					{
						if (fConfig.getHtmlCiteTagHandling().equals(HtmlCiteTagHandling.on))
						{
							this.out.write(CITE);
							if (this.inLink == false && styleBlockCount == 0)
							{
								this.out.write(SPACE);
							}							
						}
					}

					else if (tag.equals(Tag.H1) || tag.equals(Tag.H2) || tag.equals(Tag.H3) || tag.equals(Tag.H4) || tag.equals(Tag.H5) || tag.equals(Tag.H6))
					{
						// end of a heading
						this.out.write(NEWLINE);
					}
					else if (tag.equals(Tag.LI))
					{
						this.lastStartTag = tag;
					}
				}
				catch (IOException ioe)
				{
					LOG.error(IOEXCEPTION_WRITING_OUT, ioe);
				}
			}
			
			/**
			 * Writes "{color}" only when a colour is open, so end tags whose start wrote no colour
			 * add nothing.
			 */
			private void resetColour() throws IOException
			{
				if (this.colourIsOn)
				{
					this.out.append("{color}");
					this.colourIsOn = false;
				}
			}

			/**
			 * Text outside the body is dropped. Inside a table, newlines become two spaces so the
			 * row stays on one line, and the first text in a cell clears firstInTD.
			 */
			public void handleText(char[] characters, int position)
			{
				try
				{
					if (this.inBody)
					{
						// there can be a piece of text within body that starts 
						// with body { and ends with } - skip this content:
						String str = new String(characters);
						// The whole chunk must start with "body {", in any case, and end with "}"
						// to be treated as leaked CSS and skipped.
						boolean isProbableStyleBreakthrough = str.toLowerCase().startsWith("body {") && str.endsWith("}");
						
						if (isProbableStyleBreakthrough == false)
						{
							if (this.inTable == true)
							{
								// no newlines in table text
								str = str.replace("\n", "  ");
								
								if (this.firstInTD == true)
								{
									this.firstInTD = false;
								}
							}

							// In inline link text, anything from the first "?" on is dropped and
							// square brackets become round ones, e.g. "see [x]?a=1" becomes "see
							// (x)", so the text cannot close the "[text|src]" markup early.
							if (this.lastHtmlLinkSrc != null)
							{
								// inside an inline link: drop any query string and turn
								// square brackets into round ones so the wiki link
								// markup stays intact
								String[] splitOnQueryParamMarker = str.split("\\?");
								if (splitOnQueryParamMarker.length > 1)
								{
									str = splitOnQueryParamMarker[0];
								}
								this.out.write(str.replace(OPEN_BRACKET, "(").replace(CLOSE_BRACKET, ")"));
							}
							else
							{
								this.out.write(str);
							}
						}
					}
				}
				catch (IOException e)
				{
					LOG.warn("IO error converting HTML to text", e);
				}
			}

			/**
			 * The Swing parser reports void elements such as BR, HR and IMG here rather than as
			 * start and end tags.
			 */
			public void handleSimpleTag(Tag tag, MutableAttributeSet set, int pos)
			{
				try
				{
					if (this.inBody)
					{
						if (tag.equals(Tag.BR))
						{
							// Line breaks are ignored while any tracked list is open.
							if(this.listDepthTracker.size() == 0){
								if(fConfig.getHtmlBreakTagHandling().equals(HtmlNewlineWikiBreakOption.wikiBreak))
								{
									// Outside style markers and table cells, a wiki break goes on
									// its own line as "\n\\ \n"; otherwise only "\\ " is written,
									// so the row or marker run stays on one line.
									if(this.styleBlockCount == 0 && (lastTableRowTag == null || (!lastTableRowTag.equals(HTML.Tag.TD) && !lastTableRowTag.equals(HTML.Tag.TH))))
									{
										this.out.write(NEWLINE + "\\\\ " + NEWLINE); 									
									}									
									else
									{
										this.out.write("\\\\ "); // also covers lastTableRowTag being TD or TH
									}
								}
								else
									if(fConfig.getHtmlBreakTagHandling().equals(HtmlNewlineWikiBreakOption.newlineBefore) 
											|| fConfig.getHtmlBreakTagHandling().equals(HtmlNewlineWikiBreakOption.beforeAndAfter))
									{
										if(this.styleBlockCount == 0)
										{
											this.addTableSafeNewline();
										}
										else
										{
											this.out.write("\\\\ ");
										}
									}
									// This check runs separately from the one before it, so
									// beforeAndAfter writes two breaks.
									if(fConfig.getHtmlBreakTagHandling().equals(HtmlNewlineWikiBreakOption.newlineAfter) 
											|| fConfig.getHtmlBreakTagHandling().equals(HtmlNewlineWikiBreakOption.beforeAndAfter))
									{
										if(this.styleBlockCount == 0)
										{
											this.addTableSafeNewline();
										}
										else
										{
											this.out.write("\\\\ ");
										}
									}
							}

						}
						else if (tag.equals(Tag.HR))
						{
							HtmlHrTagHandling hrTagHandling = fConfig.getHtmlHrTagHandling();
							if (hrTagHandling.equals(HtmlHrTagHandling.none) == false)
							{
								// Inside a wiki-rendered table, the newlines around the rule are
								// left out. withNoWhitespace gives "\n----\n", withWhitespace
								// gives "\n\n----\n\n", and textline gives "\n" followed by
								// DASH_LINE.
								final boolean isAddNewline = (this.inTable == false) || (HtmlTableRendering.none.equals(fConfig.getHtmlTableRendering()));
								if (isAddNewline)
								{
									this.out.write(NEWLINE);
								}
								if (hrTagHandling.equals(HtmlHrTagHandling.withNoWhitespace))
								{
									this.out.write("----");
									if (isAddNewline)
									{
										this.out.write(NEWLINE);
									}
								}
								else if (hrTagHandling.equals(HtmlHrTagHandling.withWhitespace))
								{
									this.out.write(NEWLINE + "----" + NEWLINE);
									if (isAddNewline)
									{
										this.out.write(NEWLINE);
									}
								}
								else if (hrTagHandling.equals(HtmlHrTagHandling.textline))
								{
									this.out.write(DASH_LINE);
								}
							}
						}
						else if (tag.equals(Tag.IMG) && fAttachmentsEnabled && fConfig.getHtmlImageHandling().equals(HtmlImageHandling.none) == false)
						{
							// Images inside a link get no surrounding line breaks, so the link
							// markup stays on one line.
							if (this.inLink == false && (fConfig.getHtmlImgTagHandling().equals(HtmlNewlineOption.newlineBefore) || fConfig.getHtmlImgTagHandling()
									.equals(HtmlNewlineOption.beforeAndAfter)))
							{
								this.addTableSafeNewline();
							}

							final String src = (String) set.getAttribute(HTML.Attribute.SRC);
							final HtmlImageHandling handling = fConfig.getHtmlImageHandling();
							final String imageAttributes = imageHandler.getImageAttributes(set);

							if (handling.equals(HtmlImageHandling.none) == false && src != null)
							{
								// Sources starting with "http" are passed on as they are. Any
								// other source, such as an email "cid:" reference, becomes a
								// numbered placeholder token: the first such image "cid:logo.png"
								// yields a token ending "_0_logo.png%".
								if (src.startsWith("http"))
								{
									this.out.write(imageHandler.outputImageMarkup(handling, imageAttributes, src, false, this.inLink));
								}
								else
								{
									String basename = src;
									// images that come in without any protocol are
									// usually remnants of CID in email HTML and
									// can therefore be stripped of the CID prefix.
									if (basename.startsWith("cid:"))
									{
										basename = basename.substring("cid:".length());
									}
									basename = "%JEMH_IMAGE_PLACEHOLDER_" + (this.imageCount++) + "_" + basename + "%";
									this.out.write(imageHandler.outputImageMarkup(handling, imageAttributes, basename, true, this.inLink));
								}

							}

							if (this.inLink == false && (fConfig.getHtmlImgTagHandling().equals(HtmlNewlineOption.newlineAfter) || fConfig.getHtmlImgTagHandling()
									.equals(HtmlNewlineOption.beforeAndAfter)))
							{
								this.addTableSafeNewline();
							}
						}
					}
				}
				catch (IOException e)
				{
					LOG.error(IOEXCEPTION_WRITING_OUT, e);
				}
			}
			
			/**
			 * lastTableRowTag stays set after a cell until a TR end clears it, so text after the
			 * cell may still get wiki breaks.
			 */
			private void addTableSafeNewline() throws IOException
			{
				// inside a table cell a wiki line break is used instead of a newline
				if (this.lastTableRowTag != null && (lastTableRowTag.equals(HTML.Tag.TD) || lastTableRowTag.equals(HTML.Tag.TH)))
				{
					this.out.write("\\\\ ");
				}
				else
				{
					this.out.write(NEWLINE);
				}
			}
		} // End class HTMLCallbackHandler

		public HtmlToTextConverter()
		{
			super();
		}

		/**
		 * Closing a StringWriter has no effect, so its buffered text can still be read afterwards.
		 */
		public String convert(String html) throws IOException
		{
			StringWriter out = new StringWriter();

			convert(new StringReader(html), out);

			out.close();

			return out.toString();
		}

		/**
		 * The true argument tells the parser to ignore any charset declared in the HTML.
		 * Unexpected runtime exceptions are wrapped as IOException, so callers only need to handle
		 * that one type.
		 */
		private void convert(Reader reader, Writer writer) throws IOException
		{
			HTMLCallbackHandler handler = new HTMLCallbackHandler(writer);

			try
			{
				ParserDelegator pd = new ParserDelegator();

				pd.parse(reader, handler, true);
			}
			catch (IOException ioe)
			{
				throw ioe;
			}
			catch (Exception e)
			{
				throw new IOException("Unexpected error: " + e.getLocalizedMessage(), e);
			}
		}
	}
}
