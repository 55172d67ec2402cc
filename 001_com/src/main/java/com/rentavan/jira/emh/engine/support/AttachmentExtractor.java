/*
 * Collects the attachments of an incoming mail message as MailUtils Attachment arrays by merging
 * what the MailUtils API reports with what a manual walk of the MIME tree finds. getAttachments
 * asks MailUtils first, then walks multipart bodies, including raw byte content reparsed as
 * multipart and S/MIME PKCS7 content unwrapped with Bouncy Castle. The walk collects images, named
 * parts, nested multiparts and base64 images embedded in HTML, and API results whose hash matches
 * a walked attachment are dropped. Nameless attachments then get generated filenames, text parts
 * that repeat the start of the current comment become null, and null slots are removed. Images
 * record Content-ID to filename pairs in the caller's map.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.mail.MailUtils;
import com.atlassian.mail.MailUtils.Attachment;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.engine.JEMHasher;
import com.rentavan.jira.emh.engine.support.html.HTMLConversionManager;
import com.rentavan.jira.emh.engine.support.html.IHTMLConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.mail.util.SharedByteArrayInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;

public class AttachmentExtractor implements IMailDefinitions {
    /**
     * Provides logging for this class
     */
    private static final Logger LOG = Logger.getLogger(AttachmentExtractor.class);

    /**
     * Counter for generated image-N names in getImageAttFrom, including images reached through
     * saveParts. It is never reset, so one instance keeps numbering across every message it
     * handles.
     */
    private int fInlineIndex = 0;
    /**
     * Read only by convertHtmlToText, which uses it to choose the HTML converter and passes it on
     * to that converter.
     */
    private IJEMHRuntimeConfig fConfig;
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    public AttachmentExtractor(final IJEMHRuntimeConfig aConfig) {
        fConfig = aConfig;
    }

    /**
     * The result can be null: when the API result was null and the body is neither multipart nor
     * PKCS7, nothing replaces it. The two multipart paths always yield a non-null array.
     * contentIdFilenameMap must be non-null and writable, because image handling reads it and adds
     * entries to it as a side effect.
     */
    public Attachment[] getAttachments(final Message aMessage, final String aCurrentComment, final Map<String,String> contentIdFilenameMap)
            throws MessagingException, IOException {
        Attachment[] atts;

        // First we try the MailUtils API
        atts = getAttsViaApi(aMessage);

        // partType is captured before content may be replaced, so the PKCS7 test below still sees
        // the message's own type.
        Object content = aMessage.getContent();
        String partType = aMessage.getContentType();

        // When the content arrives as a raw stream, the full body bytes are read again from
        // getInputStream and parsed as a MimeMultipart. The message's own Content-Type header
        // supplies the boundary that drives that parse.
        if(content instanceof SharedByteArrayInputStream) {
            // raw content, parse it as a multipart
            content = new MimeMultipart(new ByteArrayDataSource(
                    IOUtils.toByteArray(aMessage.getInputStream()),
                    aMessage.getContentType()));
        }

        if (content instanceof MimeMultipart) {
            final MimeMultipart multipartContent = (MimeMultipart)content;
            atts = extractAttsFromMultipart(contentIdFilenameMap, atts, multipartContent);
        } else if (partType != null && (aMessage.isMimeType("application/pkcs7-mime") || aMessage.isMimeType("application/x-pkcs7-mime"))) {
            try {
                // The signed payload is cast to byte[] and parsed as a multipart using the outer
                // message's lowercased content type. It is then merged with the API result exactly
                // like a plain multipart.
                SMIMESigned signed = new SMIMESigned(aMessage);
                CMSProcessable signedContent = signed.getSignedContent();
                byte[] data = (byte[]) signedContent.getContent();
                MimeMultipart multipartContent = new MimeMultipart(new ByteArrayDataSource(data, aMessage.getContentType().toLowerCase()));

                atts = extractAttsFromMultipart(contentIdFilenameMap, atts, multipartContent);
            } catch (SMIMEException | CMSException e) {
                final String msg = "Failed to extract PKCS7 part : " + e.getLocalizedMessage();
                LOG.error(msg, e);
                // Signature and CMS failures are rethrown as MessagingException, so callers deal
                // only with the exceptions this method declares.
                throw new MessagingException(msg, e);
            }
        }

        // Renaming runs only on a non-empty array because it indexes every entry and calls methods
        // on each one.
        if (atts != null && atts.length > 0) {
            updateAttachedEmailParts(aCurrentComment, atts);
        }

        // Cleanup must run after renaming, because renaming writes null into the slots of text
        // parts that duplicate the comment.
        if (atts != null) {
            atts = cleanUpNullAtts(atts);
        }

        return atts;
    }

    /**
     * Counts the nulls first, then copies the non-null entries in their original order into an
     * exact-size array. For example, [a, null, b] becomes [a, b]. When there are no nulls, the
     * same array instance is returned.
     */
    private Attachment[] cleanUpNullAtts(Attachment[] atts)
    {
        int nullAtts = 0;
        for (Attachment att : atts) {
            if (att == null) {
                nullAtts++;
            }
        }

        if (nullAtts > 0) {
            Attachment[] tmp = new Attachment[atts.length - nullAtts];
            int idx = 0;
            for (Attachment att : atts) {
                if (att != null) {
                    tmp[idx++] = att;
                }
            }
            atts = tmp;
        }

        return atts;
    }

    /**
     * Only entries with a null filename are touched. Their array index is used in the generated
     * name, so a nameless text/plain entry at index 2 becomes sometext-2.txt. Every entry must be
     * non-null on entry, since getFilename is called on each one.
     */
    private void updateAttachedEmailParts(String aCurrentComment, Attachment[] atts) throws MessagingException, IOException {
        // see if we can track down an attached eml message and convert it into an attachment (and create a filename that looks nice)
        for (int i=0; i < atts.length; i++) {
            String filename = atts[i].getFilename();
            if (filename == null) {
                // no filename, generate one based on the content type
                String contentType = atts[i].getContentType();
                if (contentType != null) {
                    // An attached message is parsed with MailMessageLoader, and its trimmed
                    // subject plus .eml becomes the filename. A subject of " Invoice " therefore
                    // gives Invoice.eml, and a message with no subject gives untitled.eml. The
                    // content type is replaced by application/octet-stream.
                    if (contentType.equalsIgnoreCase("message/rfc822")) {
                        // read it in and use its subject line to create a nice .eml filename
                        byte[] inData = atts[i].getContents();
                        Message m = MailMessageLoader.loadMessage(new ByteArrayInputStream(inData));

                        StringBuilder buff = new StringBuilder();
                        if (m.getSubject() != null) {
                            buff.append(m.getSubject().trim());
                        } else {
                            buff.append("untitled");
                        }
                        buff.append(".eml");
                        String rawFilename = buff.toString();
                        atts[i] = new Attachment("application/octet-stream", rawFilename, inData);
                    } else if (contentType.startsWith("text/plain")) {
                        LOG.info("Found text, contentType=" + contentType + ", using simple one-up");
                        boolean addText = true;

                        byte[] inData = atts[i].getContents();
                        if (aCurrentComment != null) {
                            // The bytes are decoded with the platform default charset. Carriage
                            // returns are removed so that the first line compares without a
                            // trailing \r.
                            String possibleComment = new String(inData).replaceAll("\r", "");
                            // we only care about the first line
                            LineNumberReader lnr = new LineNumberReader(new StringReader(possibleComment));
                            String line1 = lnr.readLine();
                            lnr.close();
                            if (aCurrentComment != null && line1 != null) {
                                // The part is dropped only when the comment starts exactly with
                                // the part's first line. For example, a comment "Hello team\n..."
                                // and a part "Hello team\r\nregards" give line1 "Hello team" at
                                // index 0, so the slot becomes null. An empty part yields a null
                                // line1 and is kept.
                                if (aCurrentComment.indexOf(line1) == 0) {
                                    addText = false;
                                }
                            }
                        }

                        if (addText) {
                            atts[i] = new Attachment(contentType, "sometext-" + i + ".txt", inData);
                        } else {
                            atts[i] = null;
                        }
                    } else if (contentType.startsWith("text/html")) {
                        LOG.info("Found html, contentType=" + contentType + ", using simple one-up");
                        boolean addText = true;
                        byte[] inData = atts[i].getContents();
                        if (aCurrentComment != null) {
                            String possibleComment = new String(inData);
                            // The HTML is first converted to text with the configured converter,
                            // so the first-line test compares like with like against the
                            // plain-text comment.
                            String postConvert = convertHtmlToText(possibleComment);
                            // we only care about the first line
                            LineNumberReader lnr = new LineNumberReader(new StringReader(postConvert));
                            String line1 = lnr.readLine();
                            lnr.close();
                            if (postConvert != null && line1 != null) {
                                if (aCurrentComment.indexOf(line1) == 0) {
                                    addText = false; // no, it already appears as the beginning of the comment body,
                                    // so we don't want it to appear as its own attachment
                                }
                            }
                        }

                        if (addText) {
                            atts[i] = new Attachment(contentType, "somehtml-" + i + ".html", inData);
                        } else {
                            atts[i] = null;
                        }
                    } else {
                        LOG.info("(currently) unhandled contentType for filename generation: " + contentType
                                + ", using simple one-up");
                        // For types that are not images, getExtension builds the extension from
                        // the type itself. For example, application/zip at index 3 becomes
                        // image-3.application.zip.
                        String extension = getExtension(contentType);
                        byte[] inData = atts[i].getContents();
                        if (extension != null) {
                            atts[i] = new Attachment(contentType, "image-" + i + "." + extension, inData);
                        } else {
                            atts[i] = new Attachment(contentType, "unknown-content." + i, inData);
                        }
                    }
                }
            }
        }
    }

    /**
     * The result holds the walked attachments first, followed by API results that found no hash
     * match. It is always non-null, possibly empty. Each entry of atts must be non-null, because
     * its contents are read.
     */
    private Attachment[] extractAttsFromMultipart(final Map<String, String> contentIdFilenameMap, Attachment[] atts, final MimeMultipart multipartContent)
            throws MessagingException, IOException {
        final List<Attachment> jemhLocatedAttachments = new ArrayList<>();
        extractAttachments(jemhLocatedAttachments, multipartContent, contentIdFilenameMap);
        final List<Attachment> finalAttachments = new ArrayList<>();
        for (final Attachment jemhFoundAtt : jemhLocatedAttachments) {
            finalAttachments.add(jemhFoundAtt);
        }

        if (atts != null) {
            // time to de-dupe the attachments
            final List<Attachment> needToAdd = new ArrayList<>();

            // only attachments below 1 MB are compared by hash
            final long limit = 1024L * 1024L;

            for (final Attachment att : atts) {
                boolean matchFound = false;

                if (att.getContents().length < limit) {
                    final String hash = JEMHasher.generateHash(att.getContents());
                    for (final Attachment finalAtt : finalAttachments) {
                        // The hash of each walked attachment is recomputed on every comparison.
                        // Because needToAdd is a separate list, API entries are compared only
                        // against walked entries and never against each other.
                        final String finalHash = JEMHasher.generateHash(finalAtt.getContents());
                        boolean identical = finalHash.equals(hash);
                        if (identical) {
                            LOG.info("Ignoring already known attachment: " + att.getFilename() + " with hash " + finalHash);
                            matchFound = true;
                            break;
                        }
                    }
                }

                if (!matchFound) {
                    LOG.info("Adding a new attachment: " + att.getFilename());
                    needToAdd.add(att);
                }
            }

            if (!needToAdd.isEmpty()) {
                finalAttachments.addAll(needToAdd);
            }
        }

        // we have final list - create Attachment[]
        int i = 0;
        // Copies the merged list into an array of exactly its size, keeping its order.
        atts = new Attachment[finalAttachments.size()];
        for (final Attachment finalAttachment : finalAttachments) {
            atts[i++] = finalAttachment;
        }
        return atts;
    }

    /**
     * A NullPointerException from MailUtils becomes an empty array rather than null.
     */
    private Attachment[] getAttsViaApi(final Message aMessage) throws MessagingException, IOException {
        Attachment[] atts;
        try {
            atts = MailUtils.getAttachments(aMessage);
        } catch (NullPointerException npe) {
            LOG.debug("testing", npe);
            // MailUtils.getAttachments(...) may throw a null pointer here, so just return a size zero
            // attachment list instead
            return new Attachment[0];
        }

        // a single non-image attachment without a filename is not treated as an attachment
        if (atts != null && atts.length > 0) {
            // Only the first entry's type is checked. The result is discarded, returning null,
            // only when there is exactly one entry, that entry has no filename and it is not an
            // image. For example, a lone nameless text/plain part gives null.
            boolean isImage = atts[0].getContentType() != null && atts[0].getContentType().startsWith("image");

            if (atts.length == 1 && atts[0].getFilename() == null && !isImage) {
                atts = null;
            }
        }

        return atts;
    }

    /**
     * Walks the direct children of one multipart and appends what it finds to inlinePastes. That
     * list is shared with nested calls and with the HTML scan, so its emptiness at a given point
     * depends on the parts already handled.
     */
    private void extractAttachments(final List<Attachment> inlinePastes,
                                    final MimeMultipart mimecontent,
                                    final Map<String, String> contentIdFilenameMap)
            throws MessagingException, IOException
    {
        //Check each part
        final int bodypartCount = mimecontent.getCount();
        // Local counter for message-N.eml names, so numbering restarts at 1 for each multipart
        // walked.
        int inline = 0;
        for (int bCntIdx = 0; bCntIdx < bodypartCount; bCntIdx++) {
            final Part anInlinePart = mimecontent.getBodyPart(bCntIdx);

            String contentType;
            String lcContentType;
            // This reads the content type of the enclosing multipart, not of the part, so
            // contentType and lcContentType are the same for every iteration of this loop.
            if (mimecontent.getContentType() != null) {
                contentType = mimecontent.getContentType();
                lcContentType = contentType.toLowerCase();
            } else {
                LOG.debug("No contentType found for part, defaulting to : " + APPLICATION_OCTET_STREAM);
                contentType = APPLICATION_OCTET_STREAM;
                lcContentType = APPLICATION_OCTET_STREAM;
            }

            // debugging
            Enumeration e = anInlinePart.getAllHeaders();
            while (e.hasMoreElements()) {
                Header header = (Header)e.nextElement();
                LOG.info("Header: " + header.getName() + " = "
                        + header.getValue());
            }
            // The Content-ID header is passed on so that an image can be keyed in
            // contentIdFilenameMap.
            String[] contentIDHeaders = anInlinePart.getHeader("Content-ID");

            LOG.info("Have content type: " + contentType);

            if (anInlinePart.isMimeType("image/jpg")
                    || anInlinePart.isMimeType("image/jpeg")
                    || anInlinePart.isMimeType("image/gif")
                    || anInlinePart.isMimeType("image/png")
                    || anInlinePart.isMimeType("image/bmp")
                    || anInlinePart.isMimeType("image/tiff"))
            {
                // For these six image types getImageAttFrom always finds a known type, so it never
                // returns null here.
                final Attachment anAtt = getImageAttFrom(anInlinePart, contentIdFilenameMap, lcContentType,
                        contentIDHeaders);
                inlinePastes.add(anAtt);
            } else if (anInlinePart instanceof MimeBodyPart && contentType != null && (lcContentType.startsWith("multipart/alternative") || lcContentType.startsWith("multipart/mixed"))) {
                MimeBodyPart bodyPart = (MimeBodyPart) anInlinePart;
                String filename = bodyPart.getFileName();
                String mimetype = bodyPart.getContentType();
                String disposition = bodyPart.getDisposition();

                // Fixes the type to application/pdf when the filename ends in .pdf. Otherwise the
                // part's own type is kept.
                mimetype = sanitizeMimeTypeforFileName(mimetype, filename);

                // look through the headers for something with the name in it, if we have to
                Enumeration<?> headerLines = bodyPart.getAllHeaderLines();
                boolean added = false;
                // Scans the raw header lines until both a filename and a mime type are known, or
                // until a branch below adds the part and breaks out.
                while (headerLines.hasMoreElements() && (filename == null || mimetype == null)) {
                    String el = (String) headerLines.nextElement();
                    LOG.info("Have header line: " + el);
                    if (filename == null) {
                        if (el.toLowerCase().startsWith("content-location:")) {
                            // Each prefix is skipped plus one more character, expected to be the
                            // space after the colon or the opening quote after "=". For example,
                            // Content-Location: report.pdf gives report.pdf, and name="a.txt"
                            // gives a.txt" before the quotes are removed below.
                            filename = el.substring("content-location:".length() + 1).trim();
                        } else if (el.toLowerCase().startsWith("name=")) {
                            filename = el.substring("name=".length() + 1).trim();
                        } else if (el.toLowerCase().startsWith("filename=")) {
                            filename = el.substring("filename=".length() + 1).trim();
                        }

                        if (filename != null) {
                            filename = filename.replaceAll("\"", "").trim();
                            LOG.info("extracted multipart content filename: " + filename);
                        } else if (disposition != null
                                && (disposition.equals("attachment") || disposition.equals("inline"))
                                && mimetype != null
                                && !mimetype.toLowerCase().contains("text/plain")) {
                            final InputStream is = bodyPart.getInputStream();
                            final byte[] data = readDataFrom(is);

                            final Attachment anAtt = new Attachment(mimetype, filename, data);
                            inlinePastes.add(anAtt);
                            added = true;
                        } else if (anInlinePart.getContent() instanceof MimeMultipart) {
                            // Nested multiparts are flattened through saveParts, which keeps
                            // images and any named leaf parts.
                            saveParts(inlinePastes, (MimeMultipart) anInlinePart.getContent(), contentIdFilenameMap);
                            added = true;
                        } else if (inlinePastes.isEmpty()
                                && el.toLowerCase().startsWith("content-type:")
                                && el.contains("text/html")) {
                            // we've not seen any inline attachments, but we have html. Look for <IMG...tag for inline data
                            String charType = getCharType(el.substring(el.indexOf("content-type:") + "content-type:".length() + 1).trim());

                            // The header lines are read again from the start, because the outer
                            // enumeration has already moved past some of them.
                            Enumeration<?> localHeaderLines = bodyPart.getAllHeaderLines();
                            String contentEncoding = null;
                            while (localHeaderLines.hasMoreElements()) {
                                String anEl = (String) localHeaderLines.nextElement();
                                if (anEl.toLowerCase().startsWith("content-transfer-encoding")) {
                                    contentEncoding = anEl.substring("content-transfer-encoding".length() + 1).trim();
                                    break;
                                }
                            }

                            scanHtmlForAttachments(bodyPart.getInputStream(), contentEncoding, charType, inlinePastes);

                            if (!inlinePastes.isEmpty()) {
                                LOG.info("Found some html pastes: " + inlinePastes.size());
                                added = true;
                            }
                        }

                        // Leaves the header loop once the part has been handled, so it is not
                        // handled again for later header lines.
                        if (added) {
                            break;
                        }
                    }

                    // A type from a header line is used only if the body part reported no content
                    // type.
                    if (mimetype == null && el.toLowerCase().startsWith("content-type:")) {
                        mimetype = el.substring("content-type:".length() + 1).trim();
                    }
                }

                // A nameless attached message becomes message-N.eml with a generic binary type.
                // For example, the first such part in this multipart is named message-1.eml.
                if (filename == null && mimetype != null && mimetype.equalsIgnoreCase("message/rfc822")) {
                    filename = "message-" + ++inline + '.' + "eml";
                    mimetype = APPLICATION_OCTET_STREAM;
                }

                // create the actual attachment instance
                if (filename != null) {
                    final InputStream is = bodyPart.getInputStream();
                    final byte[] data = readDataFrom(is);

                    final Attachment anAtt = new Attachment(mimetype, filename, data);
                    inlinePastes.add(anAtt);
                }
            } else {
                // Parts that are neither images nor in the multipart branch are kept only if they
                // carry a filename. Nameless ones are skipped.
                final String fileName = anInlinePart.getFileName();
                if (fileName != null) {
                    final String type = anInlinePart.getContentType();
                    final byte[] data = readDataFrom(anInlinePart.getInputStream());
                    final Attachment anAtt = new Attachment(type, fileName, data);
                    inlinePastes.add(anAtt);
                }
            }
        }
    }



    /**
     * The extension test is case-insensitive and ignores surrounding spaces, so "Scan.PDF "
     * becomes application/pdf. A null filename leaves the type as it was.
     */
    private String sanitizeMimeTypeforFileName(String contentType, String filename) {
        String ret = contentType;

        // PDF files are identified by their file extension
        if (filename != null) {
            String lcFilename = filename.toLowerCase().trim();
            if (lcFilename.endsWith(".pdf")) {
                ret = "application/pdf";
            }
        }

        return ret;
    }


    /**
     * A part's own filename is discarded if the map already holds it for some Content-ID, so a
     * generated name is used instead. JPEG and JPG are both reported as image/jpeg. A part of
     * unknown type with a name is returned with a null mime type, while one without a name is
     * skipped by returning null.
     */
    public Attachment getImageAttFrom(final Part anInlinePart,
                                final Map<String, String> contentIdFilenameMap,
                                final String lcContentType,
                                final String[] contentIDHeaders) throws MessagingException, IOException {
        String name = anInlinePart.getFileName();
        if (name != null) {
            // name already used for another content id, generate a new one
            if (contentIdFilenameMap.containsValue(name)) {
                LOG.info("Already have a [" + name + "], renaming");
                name = null;
            }
        }

        String mimeType = null;
        String type = null;
        if (anInlinePart.isMimeType("image/jpeg")
                || anInlinePart.isMimeType("image/jpg")) {
            mimeType = "image/jpeg";
            type = "jpg";
        } else if (anInlinePart.isMimeType("image/gif")) {
            mimeType = "image/gif";
            type = "gif";
        } else if (anInlinePart.isMimeType("image/png")) {
            mimeType = "image/png";
            type = "png";
        } else if (anInlinePart.isMimeType("image/bmp")) {
            mimeType = "image/bmp";
            type = "bmp";
        } else if (anInlinePart.isMimeType("image/tiff")) {
            mimeType = "image/tiff";
            type = "tiff";
        } else {
            if (name == null) {
                // not a known image type and no name, ignore it and move on
                return null;
            }
        }

        // Only a type with exactly two ';' pieces is examined. From extractAttachments this is the
        // container's type, such as multipart/related; boundary=xyz. That splits into " boundary"
        // and "xyz", and the trimmed key matches.
        String[] contentInfo = lcContentType.split(";");        // look for Content-Type: image/gif; name="--boundary--123456" or maybe Content-Type: image/gif; name=--boundary--123456
        String boundaryId = null;
        if (contentInfo.length == 2) {
            String[] nameSplit = contentInfo[1].split("=");
            // The name is taken from the parameter only when the key has no leading space. For
            // example, image/gif;name=pic.gif gives pic.gif.
            if (name == null && nameSplit.length == 2 && "name".equalsIgnoreCase(nameSplit[0])) {
                name = nameSplit[1];
            }

            final String trim = nameSplit[0].trim();
            if ("boundary".equalsIgnoreCase(trim)) {
                // Under a boundary parameter, the Content-ID wins with its angle brackets removed,
                // so <abc@host> becomes abc@host. The boundary value is used only when there is no
                // Content-ID.
                if (contentIDHeaders != null && contentIDHeaders.length > 0) {
                    boundaryId = contentIDHeaders[0].replace("<", "").replace(">", "").trim();
                } else if (nameSplit.length == 2) {
                    boundaryId = nameSplit[1].trim();
                }
            }

            if (boundaryId == null) {
                // fall back to the Content-ID header
                if (contentIDHeaders != null && contentIDHeaders.length > 0) {
                    boundaryId = contentIDHeaders[0].replace("<", "").replace(">", "").trim();
                }
            }
        }

        if (name == null) {
            // setup a filename for the image so there's something to rename
            // we have content type - create a predefined filename (like image-1.jpg, image-2.png, etc.)
            name = "image-" + ++fInlineIndex + '.' + type;
        }

        if (boundaryId != null) {
            // A later image with the same Content-ID replaces the earlier mapping.
            contentIdFilenameMap.put(boundaryId, name); // assign a boundaryID so it can be correlated back to it's location
        }

        // The whole part is read into memory before the attachment is built.
        final byte[] data = readDataFrom(anInlinePart.getInputStream());
        return new Attachment(mimeType, name, data);
    }

    /**
     * Known image types map to short extensions. Any other type has its / and : turned into dots,
     * so application/pdf gives application.pdf. mimeType must be non-null, since it is modified
     * with replace.
     */
    private String getExtension(String mimeType) {
        if ("image/png".equalsIgnoreCase(mimeType)) {
            return "png";
        } else if ("image/jpg".equalsIgnoreCase(mimeType) || "image/jpeg".equalsIgnoreCase(mimeType)) {
            return "jpg";
        } else if ("image/gif".equalsIgnoreCase(mimeType)) {
            return "gif";
        } else if ("image/bmp".equalsIgnoreCase(mimeType)) {
            return "bmp";
        } else if ("image/tiff".equalsIgnoreCase(mimeType)) {
            return "tiff";
        }


        // unknown type, build an extension from the mime type itself

        String compound = mimeType.replace("/", ".").replace(":", ".");
        LOG.info("Unknown file type, returning compound extension type: " + compound);
        return compound;
    }

    private String convertHtmlToText(final String html) throws IOException {
        // The converter is looked up on every call, so a change to the configured extraction
        // method takes effect on the next conversion.
        String extractMethod = fConfig.getHtmlExtractMethod();

        HTMLConversionManager mgr = new HTMLConversionManager();
        IHTMLConverter converter = mgr.getConverter(extractMethod);

        String s = converter.getTextFromHTML(fConfig, html);
        // replace non-breaking spaces with plain spaces
        final String charToReplace = "\u00a0";
        // Non-breaking spaces (U+00A0) become plain spaces, so the converted first line can match
        // comment text that uses ordinary spaces.
        s = s.replace(charToReplace, " ");

        return s;
    }

    /**
     * Copies the stream to its end in 1 KiB chunks and returns all the bytes. The stream is not
     * closed here.
     */
    private byte[] readDataFrom(final InputStream inputStream) throws IOException {
        int read;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];

        while ((read = inputStream.read(buff)) != -1) {
            baos.write(buff, 0, read);
        }

        return baos.toByteArray();
    }

    /**
     * Walks the tree depth-first and passes each leaf to getImageAttFrom with the leaf's own
     * content type. Each body part must be a MimeBodyPart, because it is cast to one.
     */
    private void saveParts(List<Attachment> inlinePastes, MimeMultipart content, final Map<String, String> contentIdFilenameMap) throws IOException, MessagingException {
        int parts = ((Multipart) content).getCount();
        for (int j = 0; j < parts; j++) {
            MimeBodyPart part = (MimeBodyPart) ((Multipart) content).getBodyPart(j);
            if (part.getContent() instanceof Multipart) {
                saveParts(inlinePastes, (MimeMultipart) part.getContent(), contentIdFilenameMap);
            } else {
                String contentType = part.getContentType().toLowerCase();
                String[] contentIDHeaders = part.getHeader("Content-ID");
                String lcContentType = contentType.toLowerCase();
                // Images found here share this instance's image counter, so each nameless image
                // gets its own generated name.
                Attachment anAtt = getImageAttFrom(part, contentIdFilenameMap, lcContentType, contentIDHeaders);
                if (anAtt != null) {
                    inlinePastes.add(anAtt);
                }
            }
        }
    }

    /**
     * Decodes the whole HTML with the given charset and extracts images embedded as data: URIs
     * from img tags. Found images are numbered from 1 on each call. For example, <img
     * src="data:image/png;base64,<base64 text>"> yields inline-paste-1.png.
     */
    private void scanHtmlForAttachments(final InputStream inputStream, final String encoding, final String charType,
                                        final List<Attachment> inlinePastes) {
        int idx;
        int inlinePasteIdx;

        inlinePasteIdx = 1;

        try {
            String content = IOUtils.toString(inputStream, charType);
            int lastIdx = 0;
            int end = 0;

            do {
                // Lowercase tags are searched first. Uppercase tags are searched only when no
                // lowercase tag remains after lastIdx.
                idx = content.indexOf("<img", lastIdx); // extract the first inline image specification
                if (idx == -1) {
                    // try <IMG...>
                    idx = content.indexOf("<IMG", lastIdx);
                }

                // The test is idx > 0, so a tag at index 0 ends the scan just as a missing tag
                // does.
                if (idx > 0) {
                    final int dataIdx = content.indexOf("data:", idx);  // look for data: tag, indicates it's inline
                    final int commaIdx = content.indexOf(',', dataIdx); // look for the , separator

                    if (dataIdx != -1 && commaIdx != -1) {
                        // the next search starts after the first " quote mark following the data
                        end = content.indexOf('"', commaIdx);
                        if (end == -1) {
                            end = content.length();
                        }

                        String dataInfo = content.substring(dataIdx + "data:".length(), commaIdx);  // e.g. either image/png;base64 or image/png (if not base64)
                        int semiIdx = dataInfo.indexOf(';');

                        if (semiIdx != -1) {
                            String[] data = dataInfo.split(";");
                            if (data.length == 2) {
                                String mimeType = data[0];
                                String pasteEncoding = data[1];
                                if ("base64".equalsIgnoreCase(pasteEncoding)) {
                                    // Empty decoded data is skipped without stopping the scan.
                                    byte[] bytes = Base64.decodeBase64(content.substring(commaIdx + 1, end).getBytes());
                                    if (bytes.length > 0) {
                                        String extension = getExtension(mimeType);
                                        String filename = "inline-paste-" + inlinePasteIdx++ + '.' + extension;
                                        Attachment at = new Attachment(mimeType, filename, bytes);
                                        inlinePastes.add(at);
                                    }
                                } else {
                                    LOG.info("Unknown encoding format: " + pasteEncoding + ", please raise a feature request @ https://support.example/servicedesk/customer/portal/1/group/1/create/4");
                                    // An encoding other than base64, a missing ';' or a missing
                                    // data:/comma pair stops the whole scan, not just the current
                                    // tag.
                                    idx = -1;
                                }
                            }
                        } else {
                            LOG.info("never found ; separator");
                            idx = -1;
                        }
                    } else {
                        LOG.info("Never found both 'data:' and ',' in the tag");
                        idx = -1;
                    }
                } else {
                    LOG.info("No closing tag found, end of stream");
                    idx = -1;
                }

                lastIdx = end;

            } while (idx != -1);
        } catch (IOException e) {
            // Read failures are logged and swallowed, so any images already added stay in
            // inlinePastes.
            LOG.error("IOException in scanHtmlForAttachments: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Trims the value and strips one pair of surrounding double quotes, so ' "UTF-8" ' becomes
     * UTF-8. Null and empty values are returned unchanged.
     */
    public String dequoteRegexpReplacement(String aVal) {
        if (aVal != null && aVal.length() > 0) {
            aVal = aVal.trim();
            int lastCharIdx = aVal.length() - 1;
            char firstChar = aVal.charAt(0);
            char lastChar = aVal.charAt(lastCharIdx);
            if (firstChar == '"' && lastChar == '"') {
                aVal = aVal.substring(1, lastCharIdx);
            }
        }
        return aVal;
    }

    /**
     * Only the second ';' piece is examined. For example, text/html; charset="utf-8" gives '
     * charset="utf-8"'. Splitting on '=' and trimming the key gives charset, and the value becomes
     * utf-8 after dequoting. Any other shape yields null.
     */
    private String getCharType(final String contentType) {
        String encoding = null;
        if (contentType != null) {
            String[] types = contentType.split(";");
            if (types.length > 1) {
                String[] charsetArr = types[1].split("=");
                if (charsetArr.length == 2 && "charset".equalsIgnoreCase(charsetArr[0].trim())) {
                    encoding = charsetArr[1].trim();
                }
            }
        }
        return dequoteRegexpReplacement(encoding);
    }
}
