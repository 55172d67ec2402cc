/*
 * Extracts one body string from an inbound mail Message, preferring plain text or HTML as asked
 * and falling back to the other type when the first yields nothing. getBody drives
 * getMultipartSafeContent, which dispatches on the decoded content. String content is used as it
 * is, MimeMultipart content goes to collectBodyFromMultipart, and stream content goes to
 * collectBodyFromStream, which can parse a multipart, PGP or S/MIME payload and hand it back for
 * the multipart path. Text and HTML decoding funnels through appendTextOrHtmlContent, which
 * recurses into nested multiparts. Results travel in a BodyBean; leading empty lines are trimmed,
 * and unless the unmodified form is requested, configured cleanup expressions and newline
 * normalisation follow, with notices written to the inbound report.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.issue.Issue;
import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.mailfixers.MailFixer;
import com.rentavan.jira.emh.engine.support.html.HTMLConversionManager;
import com.rentavan.jira.emh.engine.support.html.IHTMLConverter;
import com.rentavan.jira.emh.rest.ui.model.ReportEntryBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.mail.util.SharedByteArrayInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;

/**
 * State is limited to the report and config passed to the constructor; each getBody call builds
 * its BodyBeans afresh.
 */
public class EMHMailBodyExtractor implements IBodyExtractor {

	private static final Logger LOG = Logger.getLogger(EMHMailBodyExtractor.class);

	/**
	 * Receives a Cleanup entry whenever a body cleanup expression shrinks the body or fails to
	 * run.
	 */
	private IJEMHInboundReport fReport = null;
	/**
	 * Supplies the leading empty line limit, the comma-separated cleanup expressions, the newline
	 * normalisation flag and the HTML extraction method.
	 */
	private IJEMHRuntimeConfig fConfig = null;

	/**
	 * Carrier for one extraction attempt. rawBody keeps the decoded part text before HTML
	 * conversion and body is the working result. content holds the message content, or a multipart
	 * parsed from a stream, so getMultipartSafeContent can run the multipart path over it again.
	 */
	private class BodyBean {

		private String rawBody = null;
		private String body = null;
		private Object content = null;

		/**
		 * Merges a part's result into this bean. While body is still null, tmp is copied over
		 * whole, even a null body. Once body is set, only non-null bodies are added: body is
		 * concatenated directly, but rawBody gets a blank line between parts. So bodies A then B
		 * give body AB and rawBody A, blank line, B.
		 */
		public void appendBody(final BodyBean tmp) {
			if (body == null) {
				body = tmp.body;
				rawBody = tmp.rawBody;
			} else {
				if (tmp.body != null) {
					body += tmp.body;
					rawBody += "\n\n" + tmp.rawBody;
				}
			}
		}
	}

	public EMHMailBodyExtractor(final IJEMHInboundReport report, final IJEMHRuntimeConfig config) {
		fReport = report;
		fConfig = config;
	}

	/**
	 * Trims the value, strips one pair of enclosing double quotes, then turns each doubled
	 * backslash into one. A quoted value a, two backslashes, b becomes a, one backslash, b. Null
	 * or blank input comes back unchanged and untrimmed.
	 */
	public static String dequoteRegexpReplacement(String aVal) {
		if (aVal != null && aVal.trim().length() > 0) {
			aVal = aVal.trim();
			int lastCharIdx = aVal.length() - 1;
			char firstChar = aVal.charAt(0);
			char lastChar = aVal.charAt(lastCharIdx);
			if (firstChar == '"' && lastChar == '"') {
				aVal = aVal.substring(1, lastCharIdx);
			}
			aVal = aVal.replace("\\\\", "\\");
		}
		return aVal;
	}

	/**
	 * Reads the charset only from the second semicolon segment of the filtered content type.
	 * text/plain; charset="ISO-8859-1" yields ISO-8859-1 after dequoting. A charset in a later
	 * segment, or no parameters at all, leaves the UTF-8 default.
	 */
	public static String getCharType(String contentType) {
		String encoding = "UTF-8";
		if (contentType != null) {
			String[] types = CharTypeFilter.filter(contentType).split(";");
			if (types.length > 1) {
				String[] charsetArr = types[1].split("=");
				if (charsetArr.length == 2 && "charset".equalsIgnoreCase(charsetArr[0].trim())) {
					encoding = dequoteRegexpReplacement(charsetArr[1].trim());
				}
			}
		}
		if ("macintosh".equalsIgnoreCase(encoding)) {
			encoding = "UTF-8";//mac is not a valid charset in java land
		}
		return encoding;
	}

	/**
	 * Tries the requested content type first, and the other one when the result is null or only
	 * whitespace, so a text request on an HTML-only mail returns the converted HTML. The chosen
	 * body loses every U+FEFF byte order mark, has CRLF turned into LF and is trimmed; no body at
	 * all yields an empty string.
	 */
	@Override
	public String getBody(final Message message, final IJEMHDataTypes.ContentTypePreference preference, final boolean returnUnmodified, final Issue relatedIssue) throws MessagingException, IOException {
		String ret = null;
		Exception ex = null;

		// The caller's context class loader is captured so the finally block can restore it
		// whether extraction succeeds or throws.
		final ClassLoader tcl = Thread.currentThread().getContextClassLoader();
		try {
			// Switch to the mail Session class loader while reading content
			Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());

			BodyBean data;
			if (preference == IJEMHDataTypes.ContentTypePreference.text) {
				LOG.debug("Want TEXT");
				data = getMultipartSafeContent(message, preference, returnUnmodified, relatedIssue);
				if (data.body == null || data.body.trim().length() == 0) {
					LOG.debug("Wanted TEXT, not found, going for HTML");
					data = getMultipartSafeContent(message, IJEMHDataTypes.ContentTypePreference.html, returnUnmodified, relatedIssue);
					if (data.body != null) {
						LOG.debug("Wanted TEXT, got HTML");
					}
				}
			} else {
				LOG.debug("Want HTML");
				data = getMultipartSafeContent(message, preference, returnUnmodified, relatedIssue);
				if (data.body == null || data.body.trim().length() == 0) {
					LOG.debug("Wanted HTML, not found, going for TEXT");
					data = getMultipartSafeContent(message, IJEMHDataTypes.ContentTypePreference.text, returnUnmodified, relatedIssue);
					if (data.body != null) {
						LOG.debug("Wanted HTML, got TEXT");
					}
				}
			}

			if (data != null && data.body != null) {
				ret = data.body.replace("\uFEFF", "").replace("\r\n", "\n").trim(); // convert
																					// CRLF
																					// to
																					// LF
																					// for
																					// storage
			} else {
				LOG.info("Found non null body");
				ret = "";// some emails have a subject only and no other content
			}
		} catch (MessagingException e) {
			LOG.error("Couldn't build Message: " + e.getLocalizedMessage(), e);
			ex = e;
		} catch (IOException e) {
			LOG.error("Couldn't build Message (IO related exception): " + e.getLocalizedMessage(), e);
			ex = e;
		} catch (Exception e) {
			LOG.error("Couldn't build Message (unhandled exception, treating content as emtpy): " + e.getLocalizedMessage(), e);
			ex = e;
		} finally {
			Thread.currentThread().setContextClassLoader(tcl);
		}
		// Only MessagingException and IOException are rethrown, after the class loader is
		// restored. Any other exception is logged and the method returns null, since ret is
		// assigned only at the end of the try block.
		if (ex != null) {
			// propagate the exception
			if (ex instanceof MessagingException) {
				throw (MessagingException) ex;
			} else if (ex instanceof IOException) {
				throw (IOException) ex;
			}
		}

		return ret;
	}

	/**
	 * Builds one BodyBean for a single preference. String content is used only when the message
	 * type matches the preference, so a text/html String under a text preference leaves body null
	 * and lets getBody fall back. When returnUnmodified is false, a missing body is retried
	 * through MailUtils.getBody, and any body found is trimmed and run through the configured
	 * cleanups. returnUnmodified skips both steps.
	 */
	private BodyBean getMultipartSafeContent(final Message message, final IJEMHDataTypes.ContentTypePreference preference, final boolean isReturnUnmodified, final Issue relatedIssue) throws MessagingException, IOException {
		// Lower-cased so the contains checks below match whatever case the header uses.
		final String contentType = message.getContentType().toLowerCase();
		Object initialContent = message.getContent();// use a string here for
														// HTML types that get
														// converted to text
		BodyBean ret = new BodyBean();
		ret.content = initialContent;
		// process body for String content, w/o attachments
		if (ret.content instanceof String) {
			if (preference == IJEMHDataTypes.ContentTypePreference.text && contentType.contains("text/plain")) {
				ret.body = (String) ret.content;
				ret.rawBody = ret.body;
			} else if (preference == IJEMHDataTypes.ContentTypePreference.html && contentType.contains("text/html")) {
				ret.rawBody = (String) ret.content;
				if (isReturnUnmodified) {
					ret.body = ret.rawBody;
				} else {
					ret.body = convertHtmlToText((String) ret.content);
				}
			}
		} else // process multipart content
		if (ret.content instanceof MimeMultipart) {
			ret = collectBodyFromMultipart(message, ret.content, preference, isReturnUnmodified);
		} else // process InputStream
		if (ret.content instanceof InputStream) {
			ret = collectBodyFromStream(message, ret.content, contentType, preference, isReturnUnmodified);
			/**
			 * Some emails also report back inputstreams, but their contents are
			 * really multiparts which makes them a pain in the butt.
			 */
			if (ret.body == null && ret.content != null && ret.content instanceof MimeMultipart) {
				// collectBodyFromStream leaves body null and only fills content when it merely
				// parsed a multipart: a mixed or alternative message, or a signed one with a PKCS7
				// protocol. This second pass takes the multipart path over it.
				ret = collectBodyFromMultipart(message, ret.content, preference, isReturnUnmodified);
			}
		} else {
			LOG.info("Possibly unhandled mime type: " + contentType + ", please request support @ https://support.example/servicedesk/customer/portal/1/group/1/create/4");
		}

		/**
		 * If we reached here, and the body is still empty, unknown and not
		 * previously handled
		 */
		if (ret.body == null && (ret.content instanceof InputStream)) {
			// Last resort for a stream still unread: its bytes are decoded with the platform
			// default charset and kept only when the part type matches the preference. HTML is
			// converted to text whatever returnUnmodified says.
			InputStream is = (InputStream) ret.content;
			String partType = getPartType(contentType);
			if (preference == IJEMHDataTypes.ContentTypePreference.text && "text/plain".equalsIgnoreCase(partType)) {
				ret.body = new String(IOUtils.toByteArray(is));
			} else if (preference == IJEMHDataTypes.ContentTypePreference.html && "text/html".equalsIgnoreCase(partType)) {
				String html = new String(IOUtils.toByteArray(is));
				if (html != null && html.trim().length() > 0) {
					ret.body = convertHtmlToText(html);
				}
			}
		}
		// Runs even when returnUnmodified is true, so the unmodified form can still lose up to the
		// configured number of leading blank lines.
		eatEmptyLines(ret);
		if (!isReturnUnmodified) {
			if (ret.body == null) {
				LOG.info("No body found.");
				try {
					// MailUtils is only a fallback here. Its result also becomes rawBody when no
					// raw text was captured, and any exception it throws just leaves body null.
					ret.body = MailUtils.getBody(message);
					if (ret.body != null && ret.rawBody == null) {
						ret.rawBody = ret.body;
					}
				} catch (Exception e) {
					LOG.info("MailUtils couldn't get the body either");
				}
			} else {
				ret.body = ret.body.trim();
			}
			if (ret.body != null) {
				applyBodyCleanupsBeforeDirectives(ret);
			}
		}

		return ret;
	}

	/**
	 * Counts leading lines that are empty or whitespace only, up to the configured maximum, then
	 * cuts that many newline-terminated lines from the front. With a maximum of 3 and body "\n
	 * \nHello", lines one and two count as empty and the third stops the loop. Cutting at the
	 * newlines at index 0 and 2 then leaves "Hello". A limit of zero or less, or a null body,
	 * leaves the bean untouched.
	 */
	private void eatEmptyLines(final BodyBean bean) throws IOException {
		final int eatCount = fConfig.getEatEmptyBodyLinesMax();
		if (bean.body != null && eatCount > 0) {
			int readCount = 0, emptyCount = 0;
			String aLine = null;
			boolean lineIsEmpty = false;
			try (StringReader sr = new StringReader(bean.body); LineNumberReader r = new LineNumberReader(sr);) {
				do {
					aLine = r.readLine();
					readCount++;
					// readLine returns null at the end, which counts as not empty and so ends the
					// loop even when every line is blank.
					lineIsEmpty = aLine != null && aLine.trim().length() == 0;
					if (lineIsEmpty && (readCount <= eatCount)) {
						emptyCount++;
					}
				} while (lineIsEmpty && (readCount <= eatCount));
			}

			if (emptyCount > 0) {
				LOG.debug("Removing " + emptyCount + " (" + eatCount + " max) empty leading body lines");
				int fromIdx = 0;
				// Searching for the LF also removes CRLF lines whole, since the CR sits before it;
				// when newlines run out, the cut stops after the last one found.
				for (int i = 0; i < emptyCount; i++) {
					final int idx = bean.body.indexOf('\n', fromIdx);
					if (idx != -1) {
						fromIdx = idx + 1;
					} else {
						break;
					}
				}
				bean.body = bean.body.substring(fromIdx, bean.body.length());
			}
		}
	}

	/**
	 * Handles content the mail library left as a raw stream, choosing a branch by the part type
	 * and the charset, smime-type and protocol parameters of the message content type. Mixed and
	 * alternative multiparts, and signed messages with a PKCS7 protocol, are only parsed into
	 * bean.content with body left null, so the caller takes the multipart path. The other branches
	 * fill body directly.
	 */
	private BodyBean collectBodyFromStream(final Message message, final Object initialContent, final String contentType, final IJEMHDataTypes.ContentTypePreference preference, final boolean isReturnUnmodified) throws MessagingException, IOException {
		BodyBean bean = new BodyBean();
		InputStream is = (InputStream) initialContent;
		final String partType = getPartType(contentType);
		final String charType = getCharType(contentType);
		final String smimeType = getSmimeType(contentType);
		final String protocol = getProtocol(contentType);
		if ("multipart/mixed".equalsIgnoreCase(partType) || "multipart/alternative".equalsIgnoreCase(partType)) {
			bean.content = new MimeMultipart(new ByteArrayDataSource(IOUtils.toByteArray(is), message.getContentType().toLowerCase()));
		} else if ("multipart/related".equalsIgnoreCase(partType)) {
			// The same stream is parsed as one MIME part with its own headers. Text is taken
			// through appendTextOrHtmlContent, while HTML is read for the part's reported size and
			// decoded with the message's charset.
			MimeBodyPart mbp = new MimeBodyPart((InputStream) initialContent);
			if (preference == IJEMHDataTypes.ContentTypePreference.text && mbp.isMimeType("text/plain")) {
				appendTextOrHtmlContent(bean, mbp, preference, isReturnUnmodified);
				bean.rawBody = bean.body;
			} else if (preference == IJEMHDataTypes.ContentTypePreference.html && mbp.isMimeType("text/html")) {
				InputStream bodyPartIs = (InputStream) mbp.getContent();
				byte[] data = new byte[mbp.getSize()];
				byte[] partData = IOUtils.readFully(bodyPartIs, data.length);
				String htmlContent = new String(partData, getCharType(contentType));
				bean.rawBody = htmlContent;
				if (!isReturnUnmodified) {
					bean.body = convertHtmlToText(htmlContent);
				} else {
					bean.body = htmlContent;
				}
			}
		} else if (preference == IJEMHDataTypes.ContentTypePreference.text && ("text/plain".equals(partType) || "text/calendar".equals(partType))) {
			// text/calendar is accepted as text here. If the charset is unsupported, body falls
			// back to the platform default and rawBody stays null.
			byte[] data = IOUtils.toByteArray(is);
			if (charType == null) {
				LOG.info("creating body, " + data.length + " bytes, with default char type, some chars may not translate");
				bean.body = new String(data);
				bean.rawBody = bean.body;
			} else {
				LOG.info("creating body, " + data.length + " bytes, with " + charType + " char type");
				try {
					bean.body = new String(data, charType);
					bean.rawBody = bean.body;
				} catch (UnsupportedEncodingException uee) {
					LOG.info("failed to use character encoding '" + charType + "' from partContentType: " + contentType + ", falling back to system default, characters may be lost.", uee);
					bean.body = new String(data);
				}
			}
		} else if ("multipart/signed".equalsIgnoreCase(partType) && protocol != null) {
			switch (protocol) {
				case "application/pgp-signature" :
					bean.body = getPGPContent(message);
					if (bean.body != null) {

						// getPGPContent returns the first delimited section with its part headers,
						// so only the text after the first blank line is kept. An LF-only break is
						// looked for first and CRLF second; headers ending in CR LF CR LF are cut
						// four characters after the match. With no blank line, the headers stay in
						// the body and rawBody is not set.
						int size = 0;
						int idx = bean.body.indexOf("\n\n");
						if (idx != -1) {
							size = 2;
						} else {
							idx = bean.body.indexOf("\r\n\r\n");
							if (idx != -1) {
								size = 4;
							}
						}
						if (idx != -1) {
							bean.body = bean.body.substring(idx + size).trim();
							bean.rawBody = bean.body;
						}
					}
					break;
				case "application/pkcs7-mime" :
					bean.content = new MimeMultipart(new ByteArrayDataSource(IOUtils.toByteArray(is), message.getContentType().toLowerCase()));
					break;
				case "application/x-pkcs7-mime" :
					bean.content = new MimeMultipart(new ByteArrayDataSource(IOUtils.toByteArray(is), message.getContentType().toLowerCase()));
					break;
				// Any other protocol throws IllegalStateException, which getBody logs and
				// swallows, giving a null result.
				default :
					throw new IllegalStateException("Unexpected value: " + protocol);
			}

		} else if (smimeType != null && ("application/pkcs7-mime".equalsIgnoreCase(partType) || "application/x-pkcs7-mime".equalsIgnoreCase(partType))) {
			// this is an smime message
			if (smimeType.equalsIgnoreCase("signed-data")) {
				// SMIME signed messages
				BodyBean tmp = null;
				try {

					// The signed payload is parsed from the whole message, and its content bytes
					// are wrapped as a single body part so the multipart collector can pick text
					// or HTML from it. If those bytes do not form a MIME part, they become the
					// body via the platform default charset.
					SMIMESigned signed = new SMIMESigned(message);

					// extract the content
					CMSProcessable signedContent = signed.getSignedContent();
					byte[] data = (byte[]) signedContent.getContent();

					try (ByteArrayInputStream baos = new ByteArrayInputStream(data);) {
						// try to convert to multipart
						try {
							MimeMultipart mp = new MimeMultipart();
							MimeBodyPart mbp = new MimeBodyPart(baos);
							mp.addBodyPart(mbp);
							tmp = collectBodyFromMultipart(message, mp, preference, isReturnUnmodified);

						} catch (MessagingException me) {
							LOG.debug("Not a multipart type [" + me.getLocalizedMessage() + "] , using body as is");
							bean.body = new String(data);
							bean.rawBody = bean.body;
						}
					}
				} catch (SMIMEException | CMSException e) {
					// S/MIME and CMS failures are rethrown as MessagingException, which getBody
					// passes on to its caller.
					String msg = "Failed to extract PKCS7 part : " + e.getLocalizedMessage();
					LOG.error(msg, e);
					throw new MessagingException(msg, e);
				} finally {
					// Runs after a failure too. A collected result replaces the bean, and its
					// rawBody stands in when the collector produced no body.
					if (tmp != null) {
						bean = tmp;
						if (bean.body == null && bean.rawBody != null) {
							bean.body = bean.rawBody;
						}
					}
				}
			}
		}
		return bean;
	}

	/**
	 * Walks the top-level parts in order and gathers the ones matching the preference. Direct
	 * text/plain or text/html parts are each collected into a fresh bean and appended, so several
	 * matching parts accumulate. Nested mixed, related, signed and alternative parts write into
	 * the shared bean instead, replacing what it held. Parts of any other type add nothing.
	 */
	private BodyBean collectBodyFromMultipart(final Message message, final Object initialContent, final IJEMHDataTypes.ContentTypePreference preference, final boolean isReturnUnmodified) throws MessagingException, IOException {
		final BodyBean bean = new BodyBean();
		final MimeMultipart mimecontent = (MimeMultipart) initialContent;
		int bodypartCount = mimecontent.getCount();

		for (int bCntIdx = 0; bCntIdx < bodypartCount; bCntIdx++) {

			Part p = mimecontent.getBodyPart(bCntIdx);
			if (p != null) {
				if (p.isMimeType("text/plain") && preference == IJEMHDataTypes.ContentTypePreference.text) {
					BodyBean tmp = new BodyBean();
					appendTextOrHtmlContent(tmp, p, preference, isReturnUnmodified);
					bean.appendBody(tmp);
				} else if (p.isMimeType("text/html") && preference == IJEMHDataTypes.ContentTypePreference.html) {
					BodyBean tmp = new BodyBean();
					appendTextOrHtmlContent(tmp, p, preference, isReturnUnmodified);
					if (!isReturnUnmodified) {
						// The body is rebuilt from rawBody, converting HTML to text unless the
						// unmodified form is wanted. A part skipped as an attachment leaves
						// rawBody null, and conversion passes null through.
						tmp.body = convertHtmlToText(tmp.rawBody);
					} else {
						tmp.body = tmp.rawBody;// there may be a head section, so
												// removing tags might not return
												// a valid html body section!
					}
					bean.appendBody(tmp);
				} else if (p.isMimeType("multipart/mixed") || p.isMimeType("multipart/related") || p.isMimeType("multipart/signed")) {
					// The nested multipart is taken as parsed content, or parsed from the raw
					// stream with the part's own content type.
					MimeMultipart multipart = null;
					Object contentObj = p.getContent();
					if (contentObj instanceof MimeMultipart) {
						multipart = (MimeMultipart) contentObj;
					} else if (contentObj instanceof InputStream) {
						InputStream is = (InputStream) contentObj;
						multipart = new MimeMultipart(new ByteArrayDataSource(IOUtils.toByteArray(is), p.getContentType()));
					} else {
						LOG.info("Can't get content for unknown content type: " + contentObj.getClass().getName());
					}
					if (multipart != null) {
						// For text, only the first inline text/plain part is used; for HTML, every
						// inline text/html part is converted and concatenated.
						if (preference == IJEMHDataTypes.ContentTypePreference.text) {
							List<BodyPart> innerPart = getInlinePartsWithMimeType(multipart, "text/plain");
							if (innerPart != null && !innerPart.isEmpty()) {
								BodyBean tmp = new BodyBean();
								appendTextOrHtmlContent(tmp, innerPart.get(0), preference, isReturnUnmodified);// use only one
								bean.appendBody(tmp);
							}
						} else if (preference == IJEMHDataTypes.ContentTypePreference.html) {
							List<BodyPart> innerPart = getInlinePartsWithMimeType(multipart, "text/html");
							if (innerPart != null && !innerPart.isEmpty()) {
								StringBuilder sb = new StringBuilder();
								for (Part nextPart: innerPart) {
									// Each call overwrites bean.body, so sb holds the running
									// concatenation of the part bodies.
									appendTextOrHtmlContent(bean, nextPart, preference, isReturnUnmodified);
									if (bean.body != null && bean.body.length() > 0) {
										sb.append(bean.body);
									}
								}
								String merged = sb.toString();
								if (merged.trim().length() > 0) {
									bean.body = merged.trim();// build it out of all the parts we find
								}
							}
						}
					}
					// If the nested search found nothing, the part is handed whole to
					// appendTextOrHtmlContent, which recurses by subtype. A blank result is then
					// reset to null so later checks treat it as missing.
					if (bean.body == null) {
						appendTextOrHtmlContent(bean, p, preference, isReturnUnmodified);
					}
					if (bean.body != null && bean.body.trim().length() == 0) {
						bean.body = null;
					}
				} else if (p.isMimeType("multipart/alternative")) {
					// A stream is parsed only when its subtype is mixed or alternative. The
					// alternative case also tries a direct pick: the inline text/plain part only
					// when there is exactly one, or every inline text/html part merged with
					// newlines.
					Object o = p.getContent();
					MimeMultipart innerPartContent = null;
					if (o instanceof MimeMultipart) {
						innerPartContent = (MimeMultipart) o;
					} else if (o instanceof InputStream) {
						InputStream is = (InputStream) o;
						String partType = getPartType(p.getContentType());
						if ("multipart/mixed".equalsIgnoreCase(partType)) {
							final String partContentType = p.getContentType().toLowerCase();
							byte[] bytes = IOUtils.toByteArray(is);
							ByteArrayDataSource bads = new ByteArrayDataSource(bytes, partContentType);
							innerPartContent = new MimeMultipart(bads);
						} else if ("multipart/alternative".equalsIgnoreCase(partType)) {
							final String partContentType = p.getContentType();
							byte[] bytes = IOUtils.toByteArray(is);
							ByteArrayDataSource bads = new ByteArrayDataSource(bytes, partContentType);
							innerPartContent = new MimeMultipart(bads);
							if (preference == IJEMHDataTypes.ContentTypePreference.text) {
								List<BodyPart> innerPart = getInlinePartsWithMimeType(innerPartContent, "text/plain");
								if (innerPart != null && innerPart.size() == 1) {
									appendTextOrHtmlContent(bean, innerPart.get(0), preference, isReturnUnmodified);// use only one
								}
							} else if (preference == IJEMHDataTypes.ContentTypePreference.html) {
								List<BodyPart> innerParts = getInlinePartsWithMimeType(innerPartContent, "text/html");
								if (innerParts != null && !innerParts.isEmpty()) {
									StringBuilder sb = new StringBuilder();
									for (Part nextPart: innerParts) {
										appendTextOrHtmlContent(bean, nextPart, preference, isReturnUnmodified);
										if (bean.body != null && bean.body.trim().length() > 0) {
											sb.append(bean.body).append("\n");
										}
									}
									String merged = sb.toString();
									if (merged.trim().length() > 0) {
										bean.body = merged.trim();// build it out of all the parts we find
									}
								}
							}
						}
					}
					// Fallback scan: the first part matching the preference, or any
					// multipart/related part, goes to appendTextOrHtmlContent and ends the pass.
					// Text results get CRLF turned into LF and are trimmed, and body is copied
					// into rawBody. The scan runs at most two passes.
					if (bean.body == null && innerPartContent != null) {
						final int innerBodyPart = innerPartContent.getCount();
						/**
						 * Note - it can read the alternative (with non empty
						 * body) contents the first time around. The second time
						 * it can't find any. If it's not found the first time
						 * we need to re-iterate on the second go to get the
						 * body of the alternative.
						 */
						int tries = 0;
						do {
							for (int ibCntIdx = 0; ibCntIdx < innerBodyPart; ibCntIdx++) {
								Part innerPart = innerPartContent.getBodyPart(ibCntIdx);
								if (innerPart != null) {

									final boolean handleAsText = preference == IJEMHDataTypes.ContentTypePreference.text && (innerPart.isMimeType("text/plain") || innerPart.isMimeType("text/calendar"));
									final boolean handleAsHtml = preference == IJEMHDataTypes.ContentTypePreference.html && innerPart.isMimeType("text/html");
									// A multipart/related part is accepted under either
									// preference, since appendTextOrHtmlContent searches inside
									// it.
									final boolean isMultipartRelated = innerPart.isMimeType("multipart/related");

									if (handleAsText) {
										appendTextOrHtmlContent(bean, innerPart, preference, isReturnUnmodified);// possible issue here with multiple parts using different content types
										if (bean.body != null) {
											bean.body = bean.body.replaceAll("\r\n", "\n");
											bean.body = bean.body.trim();
										}
										bean.rawBody = bean.body;
										break;
									} else if (handleAsHtml || isMultipartRelated) {
										appendTextOrHtmlContent(bean, innerPart, preference, isReturnUnmodified);
										break;
									}
								}
							}
							tries++;
						} while (bean.body == null && tries <= 1);
					}
				}
			}
		} // end for(...)

		return bean;
	}

	/**
	 * Scans every parameter of the filtered content type for protocol. A quoted value is unquoted
	 * and ends the scan, while an unquoted one is kept but can be replaced by a later protocol
	 * parameter. For multipart/signed; protocol="application/pgp-signature"; micalg=pgp-sha256 the
	 * result is application/pgp-signature. Null when there are no parameters.
	 */
	private String getProtocol(final String contentType) {
		String protocol = null;
		if (contentType != null) {
			final String[] types = CharTypeFilter.filter(contentType).split(";");
			if (types.length > 1) {
				for (String type: types) {
					String[] args = type.split("=");
					if (args.length == 2) {
						if (args[0].trim().equalsIgnoreCase("protocol")) {
							protocol = args[1].trim();
							if (protocol.startsWith("\"") && protocol.endsWith("\"")) {
								protocol = protocol.substring(1, protocol.length() - 1);
								break;
							}
						}
					}
				}
			}
		}
		return protocol;
	}

	/**
	 * Collects parts not marked as attachments whose content type starts with the given type,
	 * ignoring case, and looks one level into nested multiparts. Sub-parts are matched with
	 * isMimeType, and their disposition is not checked. The content of every candidate part is
	 * loaded. Results keep part order, so callers taking the first element get the earliest match.
	 */
	private List<BodyPart> getInlinePartsWithMimeType(Multipart multipart, String mimeType) throws MessagingException, IOException {
		List<BodyPart> allParts = new ArrayList<>();
		int n = multipart.getCount();
		for (int i = 0; i < n; i++) {
			BodyPart part = multipart.getBodyPart(i);
			boolean notAttachment = !Part.ATTACHMENT.equals(part.getDisposition());
			String contentType = part.getContentType();
			if (notAttachment && contentType != null) {
				Object content = part.getContent();
				if (compareContentType(contentType, mimeType)) {
					allParts.add(part);
				} else if (part.isMimeType("multipart/*") && content instanceof Multipart) {
					Multipart m = (Multipart) content;
					int subpartCount = m.getCount();
					for (int subIdx = 0; subIdx < subpartCount; subIdx++) {
						BodyPart p = m.getBodyPart(subIdx);
						if (p.isMimeType(mimeType)) {
							allParts.add(p);
						}
					}
				}
			}
		}

		return allParts;
	}

	/**
	 * Prefix match, so parameters are ignored: TEXT/PLAIN; charset=utf-8 matches text/plain.
	 */
	private boolean compareContentType(String contentType, String mimeType) {
		return contentType.toLowerCase().startsWith(mimeType.toLowerCase());
	}

	/**
	 * Fills the bean from one part according to its type. The bean is left untouched when the
	 * part's disposition is attachment or no branch applies. Text and HTML are decoded with the
	 * part's charset, and multipart subtypes recurse into their children. Results are written
	 * straight into the bean, so a child can overwrite an earlier value.
	 */
	private void appendTextOrHtmlContent(final BodyBean bean, final Part p, final IJEMHDataTypes.ContentTypePreference preference, final boolean returnUnmodified) throws MessagingException, IOException {
		if (!Part.ATTACHMENT.equals(p.getDisposition())) {// if it's not marked as an attachment, use as the content
			final String partContentType = p.getContentType().toLowerCase();
			final String charType = getCharType(partContentType);
			if (p.isMimeType("text/html") && preference == IJEMHDataTypes.ContentTypePreference.html) {
				// getInputStream yields the transfer-decoded bytes, which are then decoded with
				// the charset parameter.
				byte[] data = IOUtils.toByteArray(p.getInputStream());
				String html = null;
				try {
					if (charType != null) {
						html = new String(data, charType);
					} else {
						html = new String(data);
					}
					bean.rawBody = html;
				} catch (UnsupportedEncodingException uee) {
					LOG.info("failed to use character encoding '" + charType + "' from partContentType: " + partContentType + ", falling back to system default, characters may be lost.", uee);
					bean.rawBody = new String(data);
				}
				if (returnUnmodified) {
					bean.body = bean.rawBody;
				} else {
					bean.body = convertHtmlToText(bean.rawBody);
				}
			} else if (p.isMimeType("text/plain") && preference == IJEMHDataTypes.ContentTypePreference.text) {
				byte[] data = IOUtils.toByteArray(p.getInputStream());
				String text = null;
				try {
					if (charType != null) {
						text = new String(data, charType);
					} else {
						text = new String(data);
					}
					bean.rawBody = text;
					bean.body = text;
				} catch (UnsupportedEncodingException uee) {
					// This fallback sets body only, using the platform default charset.
					LOG.info("failed to use character encoding '" + charType + "' from partContentType: " + partContentType + ", falling back to system default, characters may be lost.", uee);
					bean.body = new String(data);
				}
				// Text parts fill both body and rawBody, whatever returnUnmodified is.
				if (returnUnmodified) {
					bean.body = bean.rawBody;
				}
			} else if (p.isMimeType("multipart/related")) {
				// The related part is parsed afresh from its decoded bytes with its lower-cased
				// content type. The first child that sets a body ends the search.
				MimeMultipart innerRelatedPartContent = new MimeMultipart(new ByteArrayDataSource(IOUtils.toByteArray(p.getInputStream()), p.getContentType().toLowerCase()));
				int innerBodyPart = 0;
				try {
					innerBodyPart = innerRelatedPartContent.getCount();
				} catch (MessagingException me) {
					LOG.info("Unable to count related content parts: " + me.getLocalizedMessage());
				}
				if (innerBodyPart <= 0) {
					// the related parts couldn't be counted, fall back to the part's own content
					Multipart mp = (Multipart) p.getContent();
					for (int i = 0; i < mp.getCount(); i++) {
						appendTextOrHtmlContent(bean, mp.getBodyPart(i), preference, returnUnmodified);
						if (bean.body != null) {
							return;
						}
					}
				} else {
					for (int ibCntIdx = 0; ibCntIdx < innerBodyPart; ibCntIdx++) {
						Part innerPart = innerRelatedPartContent.getBodyPart(ibCntIdx);
						if (innerPart != null) {
							appendTextOrHtmlContent(bean, innerPart, preference, returnUnmodified);
							if (bean.body != null) {
								return;
							}
						}
					}
				}
			} else if (p.isMimeType("multipart/alternative")) {
				// Content arrives either already parsed or as a shared byte stream, which is
				// parsed with the filtered content type; any other form is skipped.
				Object content = p.getContent();
				Multipart mp = null;
				if (content instanceof Multipart) {
					mp = (Multipart) content;
				} else if (content instanceof SharedByteArrayInputStream) {
					String partContentTypeStr = p.getContentType();
					mp = new MimeMultipart(new ByteArrayDataSource(IOUtils.toByteArray((SharedByteArrayInputStream) content), CharTypeFilter.filter(partContentTypeStr)));
				}
				if (mp != null) {
					for (int i = 0; i < mp.getCount(); i++) {
						Part bp = mp.getBodyPart(i);
						if (bp.isMimeType("text/plain") && preference == IJEMHDataTypes.ContentTypePreference.text) {
							appendTextOrHtmlContent(bean, bp, preference, returnUnmodified);// prefer plain text
							if (bean.body != null) {
								return;
							}
						} else if (bp.isMimeType("text/html") && preference == IJEMHDataTypes.ContentTypePreference.html) {
							appendTextOrHtmlContent(bean, bp, preference, returnUnmodified);
							if (bean.body != null) {
								return;
							}
						} else {
							// Parts of other types, nested multiparts among them, are recursed
							// into without stopping, so a later matching part can still replace
							// what they set.
							appendTextOrHtmlContent(bean, bp, preference, returnUnmodified);
						}
					}
				}
			} else if (p.isMimeType("multipart/*")) {
				Multipart mp = (Multipart) p.getContent();
				for (int i = 0; i < mp.getCount(); i++) {
					appendTextOrHtmlContent(bean, mp.getBodyPart(i), preference, returnUnmodified);
					if (bean.body != null) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns the value of the last smime-type parameter, trimmed but not unquoted.
	 * application/pkcs7-mime; smime-type=signed-data gives signed-data. Null when the parameter is
	 * absent.
	 */
	public static String getSmimeType(String contentType) {
		String ret = null;
		if (contentType != null) {
			String eachPair[] = contentType.split(";");
			for (int i = 0; i < eachPair.length; i++) {
				if (eachPair[i].indexOf("=") != -1) {
					String[] keyVal = eachPair[i].split("=");
					if (keyVal[0].trim().equalsIgnoreCase("smime-type")) {
						ret = keyVal[1].trim();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Applies the configured comma-separated cleanup expressions in order, each compiled with
	 * DOTALL, case-insensitive, multiline and Unicode case flags; an expression containing a comma
	 * is split apart. A failing or timed-out expression is reported and skipped, and the body
	 * stays as earlier expressions left it. Finally, newline runs may be normalised and the result
	 * is trimmed.
	 */
	private void applyBodyCleanupsBeforeDirectives(final BodyBean bean) {
		String out = bean.body;
		if (fConfig.getBodyCleanupRegexps() != null) {
			out = '\n' + out + '\n';// regexps need to match on new line chars
			LOG.debug("Doing body cleanups before Directives");
			String[] regexps = fConfig.getBodyCleanupRegexps().split(",");
			for (String regexp: regexps) {
				final String aRegexp = regexp.trim();
				try {
					Pattern p = Pattern.compile(aRegexp, Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
					int replacedCount = 0;
					boolean matched = false;
					// Each expression gets at most eleven find passes: the post-increment check
					// lets replacedCount pass at 0 through 9 and fail at 10.
					do {
						final String quoted = Matcher.quoteReplacement(out);
						Matcher m = TimeLimitedMatcherFactory.matcher(p, quoted);
						if (matched = m.find()) {
							String group;
							// When the expression has a capturing group that took part in the
							// match, only group 1 is removed, otherwise the whole match.
							// String.replace then removes every literal occurrence of that text,
							// not just the matched one.
							if (m.groupCount() > 0 && m.group(1) != null) {
								group = m.group(1);
							} else {
								group = m.group();
							}
							LOG.debug("Matched on: " + aRegexp);
							String replaced = quoted.replace(group, "");
							if (replaced.length() != quoted.length()) {
								// The text is still in quoted form, so dequoting turns doubled
								// backslashes back into single ones and escaped dollar signs back
								// into plain ones, and strips one pair of enclosing double quotes
								// if present.
								out = dequoteRegexpReplacement(replaced).replace("\\$", "$").trim();
								fReport.addMessage("Cleanup", new ReportEntryBean("The BODY cleanup expression [" + aRegexp + "] resulted in smaller body content"));
							}
						} else {
							LOG.debug("No match on: " + aRegexp);
						}
					} while (matched && replacedCount++ < 10);//prevent crappy regexps running forever
				} catch (PatternSyntaxException pse) {
					fReport.addMessage("Cleanup", "The BODY cleanup expression is invalid: " + aRegexp, pse);
				} catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
					fReport.addMessage("Cleanup", "The BODY cleanup expression [" + aRegexp + "] exceeded the regular expression evaluation timeout of " + 5000L + "ms, this body cleanup expression will be skipped!");
				} catch (StackOverflowError e) {
					fReport.addMessage("Cleanup", "StackOverflowError evaluating BODY cleanup expression [" + aRegexp + "], this body expression will be skipped");
				} catch (Exception e) {
					fReport.addMessage("Exception", "Exception evaluating BODY cleanup expression [" + aRegexp + "]", e);
				}
			}
		}
		if (fConfig.isNormaliseNewlines()) {
			// Any run of two or more newlines becomes exactly one blank line, so a, four newlines,
			// b turns into a, two newlines, b; single newlines stay.
			out = out.replaceAll("\n{2,}", "\n\n").trim();
		}
		if (out != null) {
			out = out.trim();
		}
		bean.body = out;
	}

	/**
	 * Takes the media type before the first semicolon, lower-cased, trimmed and unquoted.
	 * Multipart/Mixed; boundary=x gives multipart/mixed; null stays null.
	 */
	public static String getPartType(String contentType) {
		String type = null;
		if (contentType != null) {
			String[] types = contentType.split(";");
			type = types[0].toLowerCase().trim();
		}
		return dequoteRegexpReplacement(type);
	}

	/**
	 * Uses the converter the manager returns for the configured extraction method, creating a new
	 * manager on each call. Non-breaking spaces become ordinary spaces so later trims and blank
	 * checks see them. Null passes through.
	 */
	private String convertHtmlToText(final String html) throws IOException {
		String s = html;
		if (s != null) {
			String extractMethod = fConfig.getHtmlExtractMethod();
			HTMLConversionManager mgr = new HTMLConversionManager();
			IHTMLConverter converter = mgr.getConverter(extractMethod);
			s = converter.getTextFromHTML(fConfig, s);
			s = s.replace("\u00A0", " ");
		}
		return s;
	}

	/**
	 * Returns the raw text of the first part of a signed multipart: the text between the first and
	 * second boundary delimiters, with its own part headers. The boundary parameter is unquoted
	 * and prefixed with two dashes, so boundary="abc" is searched for as --abc. Content is
	 * serialised or read as UTF-8 text. A missing boundary, missing content or missing delimiter
	 * raises MessagingException.
	 */
	private String getPGPContent(final Message message) throws MessagingException, IOException {

		String contentType = message.getContentType();
		String contentStr = null;
		String[] contentTypeData = contentType.split(";");
		String boundary = null;
		for (String contentTypeDatum: contentTypeData) {
			if (contentTypeDatum.contains("=") && contentTypeDatum.trim().toLowerCase().startsWith("boundary=")) {
				boundary = contentTypeDatum.trim().substring("boundary=".length());
				if (boundary != null) {
					if (boundary.startsWith("\"") && boundary.endsWith("\"")) {// strip surrounding quotes
						boundary = boundary.substring(1, boundary.length() - 1);
					}
					if (boundary != null && !boundary.startsWith("--")) {
						boundary = "--" + boundary;
					}
				}
				break;
			}
		}

		Object o = message.getContent();
		MimeMultipart contentObj = null;
		if (o instanceof MimeMultipart) {
			contentObj = (MimeMultipart) o;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			contentObj.writeTo(baos);
			contentStr = new String(baos.toByteArray(), StandardCharsets.UTF_8);
		} else if (o instanceof InputStream) {
			contentStr = IOUtils.toString((InputStream) o, StandardCharsets.UTF_8);
		}

		if (boundary == null) {
			throw new MessagingException("The boundary was null, content not reachable");
		}
		if (contentStr == null) {
			throw new MessagingException("Content is null, could not be found");
		}

		int boundaryLen = boundary.length();
		int idx1 = contentStr.indexOf(boundary);
		if (idx1 != -1) {
			int idx2 = contentStr.indexOf(boundary, idx1 + boundaryLen);
			if (idx2 != -1) {
				// Only one leading line break is cut, so the section still ends with the line
				// break before the second delimiter.
				String delimitedContent = contentStr.substring(idx1 + boundaryLen, idx2);
				// need to cut the leading \r\n
				if (delimitedContent.startsWith("\r\n")) {
					delimitedContent = delimitedContent.substring(2);
				} else if (delimitedContent.charAt(0) == '\n') {
					delimitedContent = delimitedContent.substring(1);
				}

				// apply mailer specific fixes to the signed body
				String[] mailer = message.getHeader("X-Mailer");
				if (mailer != null && mailer.length > 0) {
					MailFixer fixer = new MailFixer(delimitedContent);
					delimitedContent = fixer.fixMailBodyForPGPG(mailer[0]);
				}

				return delimitedContent;
			} else {
				throw new MessagingException("The expected boundary text was not found: " + boundary);
			}
		} else {
			throw new MessagingException("The expected boundary text was not found: " + boundary);
		}
	}
}
