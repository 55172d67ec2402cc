/*
 * Wraps Jira's Velocity manager so that template text is screened before it is rendered. Both
 * content-rendering calls first run filterVelocityContent, which decodes backslash-u escapes with
 * convertEscapedUnicodeCharacters and then looks for each entry of BLOCKED_CONTENT in the decoded
 * text and in the raw text. Any hit makes the call throw a VelocityException whose message is
 * ILLEGAL_CONTENT_EXCEPTION_MSG followed by the matched strings. Template-based calls load the
 * file from the class path, reject directories outside two fixed template roots, and then go
 * through the same content path. Date formatting and writeEncodedBody are passed straight to
 * Jira's manager.
 */
package com.rentavan.jira.emh.service.velocity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.velocity.VelocityManager;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.VelocityException;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHVelocityManager implements IJEMHVelocityManager {
    private static final Logger LOG = Logger.getLogger(DefaultJEMHVelocityManager.class);
    /**
     * Substrings that stop a render when found anywhere in the content, including in comments or
     * plain text. ".newInstance(" is listed twice, which has no effect because matches are
     * collected in a set.
     */
    private static final String[] BLOCKED_CONTENT = {".getMethod(",".newInstance(",".getDeclaredConstructor(",".methods(", "java.lang.Runtime", "java.lang.Process", "java.util.Scanner",
            ".forName(", ".newInstance(", ".exec(", ".getInputStream(", ".inspect(", ".parseExpression(", ".getRuntime(", ".copyValueOf(", ".toCharArray()", ".toChars(" };
    /**
     * getExceptionMsg returns this same text. When a render is refused, the matched strings are
     * appended after it.
     */
    private static final String ILLEGAL_CONTENT_EXCEPTION_MSG = "An error occurred whilst rendering this message. Render Failed due to illegal content: ";
    public static final String JIRA_UTILS_REMOVAL_MSG = "jirautils context functionality was removed in version 3.3.47 we have replaced this with" +
            " classAccessor context. If there is missing functionality in regards to classAccessor please create a support ticket and refer to JEMH-7702";


    /**
     * Jira's Velocity manager, fetched once in the constructor. Every actual render is delegated
     * to it.
     */
    private final VelocityManager fVelocityManager;

    public DefaultJEMHVelocityManager() {
        // JIRA's Velocity Manager Component
        this.fVelocityManager = ComponentAccessor.getVelocityManager();
    }


    /**
     * Returns the matched blocked strings as CSV, or an empty string when the content is null.
     * Callers render only when the result is empty. Example: content with ".exec(" both in plain
     * text and as an escaped sequence gives one entry, since both checks add to the same set.
     */
    private String filterVelocityContent(String contentToRender) throws VelocityException {
        String blockedStringsCsv = "";
        if (contentToRender != null) {

            // This check only logs. Content that uses the removed context object is still rendered
            // if nothing blocked is found.
            if (contentToRender.contains("$jirautils.")) {
                LOG.info(JIRA_UTILS_REMOVAL_MSG);
            }

            // Decoding first means a blocked string written with escaped characters is still found
            // in the decoded copy.
            String decodeUnicode = convertEscapedUnicodeCharacters(contentToRender);
            HashSet<String> blockedStringList = new HashSet<>();

            for (String blockedString : BLOCKED_CONTENT) {
                if (decodeUnicode.contains(blockedString)) {
                    blockedStringList.add(blockedString);
                }

                // The raw text is checked as well, so a match counts whether it appears in the
                // original or only after decoding.
                if (contentToRender.contains(blockedString)) {
                    blockedStringList.add(blockedString);
                }
            }

            blockedStringsCsv = EMHStringUtils.toCSV(blockedStringList);
            if (!blockedStringList.isEmpty()) {
                LOG.info("Velocity Content was filtered due to forbidden strings: [ " + blockedStringsCsv + " ]");
            }

        } else {
            // Null content is logged and yields an empty CSV, which callers read as nothing
            // blocked.
            LOG.error("Velocity Content failed to filter forbidden content! contentToRender was null!");
        }

        return blockedStringsCsv;
    }

    @Override
    public String getExceptionMsg() {
        return ILLEGAL_CONTENT_EXCEPTION_MSG;
    }

    @Override
    public String getBody(String templateDirectory, String template, Map<String, Object> contextParameters) throws VelocityException {
        // Both getBody overloads and the four-argument getEncodedBody lead into the five-argument
        // getEncodedBody, passing null for the baseurl or encoding they lack.
        return getEncodedBody(templateDirectory, template, null, null, contextParameters);
    }

    @Override
    public String getBody(String templateDirectory, String template, String baseurl, Map<String, Object> contextParameters) throws VelocityException {
        return getEncodedBody(templateDirectory, template, baseurl, null, contextParameters);
    }

    @Override
    public String getEncodedBody(String templateDirectory, String template, String encoding, Map<String, Object> contextParameters) throws VelocityException {
        return  getEncodedBody(templateDirectory, template, null, encoding, contextParameters);
    }

    @Override
    public String getEncodedBody(String templateDirectory, String template, String baseurl, String encoding, Map<String, Object> contextParameters) throws VelocityException {
        // Directory and name are joined with nothing between them, so the directory is expected to
        // end with its own slash. A missing resource raises a VelocityException here.
        String content = getTemplateContent(templateDirectory + template);

        // Ensure only JEMH Velocity Resources can be used.
        if (!templateDirectory.startsWith("templates/com/rentavan/jira/jemh/email/") && !templateDirectory.startsWith("templates/com/rentavan/jira/jemh/ui/issuelistener/")) {
            // Any directory not under one of the two template roots is rejected before rendering.
            throw new VelocityException("Only JEMH Velocity template resources can be used, template directory: " + templateDirectory);
        }

        // The loaded template text goes through the same content filter as text supplied by
        // callers.
        return getEncodedBodyForContent(content, baseurl, contextParameters);
    }

    @Override
    public String getEncodedBody(String templateDirectory, String template, String baseurl, String encoding, Context context) throws VelocityException {
        // This overload always throws. Callers holding a Velocity Context have
        // writeEncodedBodyForContent, which filters before rendering.
        throw new IllegalArgumentException("Method not usable");
    }


    @Override
    public String getEncodedBodyForContent(String content, String baseurl, Map<String, Object> contextParameters) throws VelocityException {
        String  illegalStringsCsv = filterVelocityContent(content);
        if (illegalStringsCsv.isEmpty()) {
            return fVelocityManager.getEncodedBodyForContent(content, baseurl, contextParameters);
        } else {
            throw new VelocityException(ILLEGAL_CONTENT_EXCEPTION_MSG + illegalStringsCsv);
        }
    }

    @Override
    public DateFormat getDateFormat() {

        return fVelocityManager.getDateFormat();
    }

    @Override
    public void writeEncodedBodyForContent(Writer writer, String contentFragment, Context context) throws VelocityException, IOException {
        // Same screening as getEncodedBodyForContent, except that output goes to the writer and a
        // Velocity Context supplies the variables.
        String illegalStringsCsv = filterVelocityContent(contentFragment);
        if (illegalStringsCsv.isEmpty()) {
            fVelocityManager.writeEncodedBodyForContent(writer, contentFragment, context);
        } else {
            throw new VelocityException(ILLEGAL_CONTENT_EXCEPTION_MSG + illegalStringsCsv);
        }

    }

    @Override
    public void writeEncodedBody(Writer writer, String templateDirectory, String template, String encoding, Context context) throws VelocityException, IOException {
        fVelocityManager.writeEncodedBody(writer, templateDirectory, template, encoding, context);
    }

    private String getTemplateContent(String templateFileLocation) throws VelocityException {
        String content = null;
        // try-with-resources closes the stream whether reading succeeds or fails. The resource is
        // looked up through this class's class loader.
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(templateFileLocation)){
            if (is == null) {
                throw new VelocityException("Template not found: " + templateFileLocation);
            }
            content = IOUtils.toString(is, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read errors are reported with the same not-found message as a missing resource.
            throw new VelocityException("Template not found: " + templateFileLocation);
        }
        return content;
    }

    /**
     * Replaces each backslash-u escape of exactly four hex digits with the character it encodes
     * and returns the result. Null input is logged and returned unchanged as null.
     */
    public static String convertEscapedUnicodeCharacters(String contentToRender) {

        if (contentToRender != null) {
            // In the Java literal the four backslashes become one escaped backslash, so the
            // pattern matches a literal backslash, 'u' and four hex digits. Shorter or non-hex
            // sequences are left as they are.
            Pattern p = Pattern.compile("\\\\u[0-9A-Fa-f]{4}");
            Matcher m = p.matcher(contentToRender);

            while (m.find()) {
                String unicodeMatch = m.group();
                String unicodeConversion = StringEscapeUtils.unescapeJava(unicodeMatch);
                // The matcher walks the original text while replace changes every copy of the same
                // escape at once. A later match of an escape already replaced finds nothing left
                // to replace.
                contentToRender = contentToRender.replace(unicodeMatch, unicodeConversion);
            }

            if (contentToRender.contains("$jirautils.")) {
                LOG.error(JIRA_UTILS_REMOVAL_MSG);
            }
        } else {
            LOG.debug("contentToRender input was null");
        }

        return contentToRender;
    }

    @Override
    public String[] getBlockedContent() {
        // A fresh copy is returned, so changes made by callers never reach the static array.
        String[] copy = new String[BLOCKED_CONTENT.length];
        System.arraycopy(BLOCKED_CONTENT, 0, copy, 0,
                BLOCKED_CONTENT.length);
        return copy;
    }
}
