package com.rentavan.jira.emh.api.extension.preproctask;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Holds a raw email as text so single headers can be read, replaced, removed or inserted and the
 * message rejoined. Header edits change only fHeaders, and the body is always taken from fMsgAsStr
 * after its first blank line.
 */
public class EmailHeaderUtil {

    private static final Logger LOG = Logger.getLogger(EmailHeaderUtil.class);

    private final InputStream fEmailStream;

    private String fMsgAsStr;

    private String fHeaders;

    private byte[] fBytes;

    public enum EmailHeaders {
        To, Cc
    }

    /**
     * One header cut out of the block. The prefix holds every line before it and the suffix every
     * line after its value, each ending in \r\n, so prefix, header line and suffix together
     * rebuild the block.
     */
    public static class HeaderData {

        private String headerName;

        private String headerValue;

        private String headerPrefix;

        private String headerSuffix;

        /**
         * return the name of the header that this object represents, in a trimmed state.
         */
        public String getHeaderName() {
            return headerName != null ? headerName.trim() : null;
        }

        public void setHeaderName(String headerName) {
            this.headerName = headerName;
        }

        public String getHeaderValue() {
            return headerValue;
        }

        public void setHeaderValue(String headerValue) {
            this.headerValue = headerValue;
        }

        public String getHeaderPrefix() {
            return headerPrefix;
        }

        public void setHeaderPrefix(String headerPrefix) {
            this.headerPrefix = headerPrefix;
        }

        public String getHeaderSuffix() {
            return headerSuffix;
        }

        public void setHeaderSuffix(String headerSuffix) {
            this.headerSuffix = headerSuffix;
        }
    }

    public EmailHeaderUtil(InputStream emailStream) throws IOException {
        this.fEmailStream = emailStream;
        init();
    }

    private void init() throws IOException {
        // Read as ISO-8859-1, one char a byte, and written back the same way, so the bytes of any
        // charset the message declares come out as they went in.
        fMsgAsStr = IOUtils.toString(fEmailStream, StandardCharsets.ISO_8859_1);

        if (fMsgAsStr == null || fMsgAsStr.length() == 0) {
            throw new IllegalStateException("No data found for email.");
        }

        int crCrIndex = getCrCrIndex();

        // Example: "A: 1\r\n\r\nbody" has no \n\n, so the CRLF search gives 4 and the header block
        // is "A: 1".
        fHeaders = fMsgAsStr.substring(0, crCrIndex);

        if (fHeaders == null) {
            throw new IllegalStateException("No headers found.  Header / Message delimiters expected to be \r\n\r\n " + "or \n\n as per http://tools.ietf.org/html/rfc2822");
        }

        getBytes();
    }

    /**
     * Find the index of the CR-CR value which delimits the header data from the body. It seems that some emails don't have a body, and i need to
     * ensure that they can still be processed, so if no body is found append NN to ensure that works
     * 
     * @return index
     */
    private int getCrCrIndex() {
        // The LF-only blank line is searched first over the whole text, so it wins even if a CRLF
        // blank line comes earlier.
        int crCrIndex = fMsgAsStr.indexOf("\n\n");

        if (crCrIndex == -1) {
            crCrIndex = fMsgAsStr.indexOf("\r\n\r\n");
        }

        if (crCrIndex == -1) {
            LOG.debug("empty content email found");
            // With no blank line at all, fMsgAsStr is trimmed and \n\n appended, so this returns a
            // real index and later calls find it directly.
            fMsgAsStr = fMsgAsStr.trim() + "\n\n";
            crCrIndex = fMsgAsStr.indexOf("\n\n");
        }
        return crCrIndex;
    }

    @SuppressWarnings("unchecked")
    private List<String> getHeaderLines() throws IOException {
        return IOUtils.readLines(new StringReader(fHeaders));
    }

    /**
     * get an input stream which represents the parsed (and potentially filtered) version of the email. For "read only" purposes this uses the header +
     * CRCR + BODY content (which contains the post filter version of the email) If there is no body, the headers will be returned without a double \r\n on
     * the end.
     * 
     * @return InputStream
     */
    public InputStream getInputStream() {
        int crcr = getCrCrIndex();

        String merged;

        if (crcr != -1) {
            String header = fHeaders.trim();

            // Starts at the blank line, and the trim below drops it along with leading and
            // trailing body whitespace. Example: a body part of "\n\nhi\n" becomes "hi".
            String content = fMsgAsStr.substring(crcr);

            if (content != null) {
                content = content.trim();
            }

            merged = header + "\r\n\r\n" + content;
        } else {
            merged = fHeaders;
        }

        return IOUtils.toInputStream(merged, StandardCharsets.ISO_8859_1);
    }

    /**
     * get the underlying input stream as a byte array.
     * 
     * @return byte array with the map streams content.
     */
    public byte[] getBytes() {
        if (fEmailStream != null) {
            int contentStart = getCrCrIndex();

            String merged;

            if (contentStart != -1) {
                String header = fHeaders.trim();

                String content = fMsgAsStr.substring(contentStart);

                if (content != null) {
                    content = content.trim();
                }

                merged = header + "\r\n\r\n" + content;
            } else {
                merged = fHeaders;
            }
            fBytes = merged.getBytes(StandardCharsets.ISO_8859_1);
        }
        return fBytes;
    }


    /**
     * Find the header in the headers data and return the field with the 'name'
     * 
     * @param header header to find
     * @return the value of the header or null if there is none or an error occurs
     */
    public HeaderData getHeader(String header) {
        boolean headerFound = false;
        HeaderData hd = new HeaderData();

        hd.setHeaderName(header);

        // header must not be null. Matching ignores case but needs the colon straight after the
        // name, and only the first occurrence is used.
        String lcHeaderName = header.toLowerCase().trim();

        StringBuilder prefixStr = new StringBuilder();
        StringBuilder headerStr = new StringBuilder();
        StringBuilder suffixStr = new StringBuilder();

        try {
            Iterator<String> it = getHeaderLines().iterator();

            // An empty header block makes this throw NoSuchElementException, which is not caught
            // here.
            String aLine = it.next();

            do {
                if (aLine == null || !aLine.toLowerCase().startsWith(lcHeaderName + ":")) {
                    // keep looking for the header.
                    prefixStr.append(aLine).append("\r\n");
                    if (it.hasNext()) {
                        aLine = it.next();
                    } else {
                        aLine = null;
                    }
                } else {
                    // FOUND the headerline (copy it and all subsequent lines
                    // remembering to strip off the prefix)
                    headerFound = true;

                    LOG.debug("Processing Header (" + header + ": )");
                    // Lines starting with whitespace are folded continuations of the value. The
                    // first other line ends the value and stays in aLine for the suffix.
                    do {
                        // copy the header value without the prefix
                        if (aLine.toLowerCase().startsWith(lcHeaderName + ": ")) {
                            // Example: "Subject: Hi" looked up as "subject" drops 7 + 2 = 9
                            // characters, leaving "Hi".
                            aLine = aLine.substring(lcHeaderName.length() + 2);
                        } else if (aLine.toLowerCase().startsWith(lcHeaderName + ":")) {
                            aLine = aLine.substring(lcHeaderName.length() + 1);
                        }

                        if (aLine.length() > 0) {
                            headerStr.append(aLine).append("\r\n");
                        }
                        if (it.hasNext()) {
                            aLine = it.next();
                        } else {
                            aLine = null;
                        }

                    } while (aLine != null && aLine.length() > 0 && Character.isWhitespace(aLine.charAt(0)));

                    break;

                }

            } while (aLine != null || it.hasNext());

            // copy any remaining lines to the suffix
            if (aLine != null) {
                suffixStr.append(aLine).append("\r\n");
            }
            while (it.hasNext()) {
                String nextLine = it.next();

                suffixStr.append(nextLine).append("\r\n");
            }

            // construct the headerdata object
            String str = headerStr.toString();
            if (str.length() > 2) {
                hd.setHeaderValue(str);
            }

            hd.setHeaderPrefix(prefixStr.toString());
            hd.setHeaderSuffix(suffixStr.toString());
        } catch (IOException e) {
            LOG.error("IOException during getHeader: " + e.getLocalizedMessage(), e);
        }

        // Null when the header is absent, so callers must check before reading prefix or suffix.
        return headerFound ? hd : null;
    }

    /**
     * update a header with new hd data PLEASE NOTE - if the new header data is NULL or EMPTY the the header is removed
     * 
     * @param updatedHeaderData new updated hd data
     */
    public void updateHeader(HeaderData updatedHeaderData) {
        if (updatedHeaderData == null || updatedHeaderData.getHeaderName() == null) {
            return;
        }

        // If the email lacks the header, nothing changes, so this method never adds one.
        HeaderData currentHeaderData = getHeader(updatedHeaderData.getHeaderName());
        if (currentHeaderData == null || currentHeaderData.getHeaderName() == null) {
            // no current header
            return;
        }

        // Prefix and suffix come from this lookup on the current headers, so only the name and
        // value of updatedHeaderData are used.
        if (updatedHeaderData.headerValue == null || updatedHeaderData.headerValue.trim().length() == 0) {
            // "remove the header"
            fHeaders = currentHeaderData.headerPrefix.trim() + "\r\n" + currentHeaderData.getHeaderSuffix().trim();
            return;
        }

        // prepare to write the header data.
        if (updatedHeaderData.getHeaderName() != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(currentHeaderData.headerPrefix);

            if (updatedHeaderData.getHeaderValue().trim().length() == 0) {
                // remove NULL and EMPTY values
                LOG.info("Removing header :" + updatedHeaderData.getHeaderName());
            } else if ((currentHeaderData.getHeaderValue() == null && updatedHeaderData.getHeaderValue() == null)
                    || (currentHeaderData.getHeaderValue() != null && currentHeaderData.getHeaderValue().equals(updatedHeaderData.getHeaderValue()))) {
                // no difference here.
                LOG.info("Pre and Post process header values are the same, ignoring");
                // The comparison is exact, so values that differ only in whitespace still rewrite
                // the header.
                return;
            } else {
                sb.append(updatedHeaderData.getHeaderName()).append(": ");
                if (updatedHeaderData.getHeaderValue() != null && updatedHeaderData.getHeaderValue().trim().length() > 0) {
                    sb.append(updatedHeaderData.getHeaderValue().trim());
                }
                sb.append("\r\n");
            }
            // suffix is the 'rest of the headers' from the current header
            sb.append(currentHeaderData.getHeaderSuffix());
            fHeaders = sb.toString();

        }
    }

    /**
     * Inserts before the first existing header from headersHandled, in set iteration order, else
     * before From, else before To. A non-null name with a null value throws NullPointerException,
     * and a blank value adds nothing.
     */
    public void addHeaderBefore(HeaderData addedHeaderData, Set<String> headersHandled) {
        HeaderData header = null;

        for (String headerHandled : headersHandled) {
            header = getHeader(headerHandled);

            if (header != null) {
                break;
            }
        }

        if (header == null) {
            header = findHeaderToInsertBefore();
        }

        if (header != null) {
            // The anchor is written back under its lookup name, so a From found by the fallback
            // becomes "from".
            String headerToInsertBefore = header.getHeaderName();

            LOG.debug("adding header:" + addedHeaderData.getHeaderName() + " to headers, adding before: " + headerToInsertBefore);

            if (addedHeaderData.getHeaderName() != null && addedHeaderData.getHeaderValue().trim().length() != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(header.headerPrefix);

                if (addedHeaderData.getHeaderValue().trim().length() == 0) {
                    // skip NULL and EMPTY values
                    LOG.info("Not adding header : " + addedHeaderData.getHeaderName());
                } else {
                    sb.append(addedHeaderData.getHeaderName()).append(": ");
                    if (addedHeaderData.getHeaderValue() != null && addedHeaderData.getHeaderValue().trim().length() > 0) {
                        sb.append(addedHeaderData.getHeaderValue().trim());
                    }
                    sb.append("\r\n");
                }
                // re-add the header that the new one was inserted before, then the rest of the headers
                sb.append(header.getHeaderName()).append(": ");
                if (header.getHeaderValue() != null && header.getHeaderValue().trim().length() > 0) {
                    sb.append(header.getHeaderValue().trim());
                }

                sb.append("\r\n");

                sb.append(header.getHeaderSuffix());
                fHeaders = sb.toString();

            }
        } else {
            LOG.error("Unable to find a header to insert new header before.");
        }
    }

    /**
     * this looks for a header to insert the new one before. It gets the from header preferrably, otherwise the to header
     * 
     * @return
     */
    private HeaderData findHeaderToInsertBefore() {
        HeaderData ret = null;

        HeaderData from = getHeader("from");

        if (from != null) {
            ret = from;
        } else {
            HeaderData to = getHeader("to");
            if (to != null) {
                ret = to;
            }
        }
        return ret;
    }

    /**
     * update the email "body" with an updated version of the message.
     * 
     * @param body updated email body
     */
    public void setUpdatedBody(String body) {
        // Only the text after the first blank line in this string becomes the body, and fHeaders
        // is unchanged. A string with no blank line gives an empty body.
        this.fMsgAsStr = body;
    }

}
