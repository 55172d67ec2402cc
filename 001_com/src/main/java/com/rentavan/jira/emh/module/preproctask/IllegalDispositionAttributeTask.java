/*
 * Rewrites the raw message text so that each Content-Disposition header whose value is missing or
 * not in a fixed list of known disposition types becomes 'content-disposition: attachment'. The
 * task runs only when init has received at least one config field. That field is kept in
 * fConfigField and gates both isFilterPostProccessedMail and filterPostProcessedMail. Matching
 * uses one regular expression over the whole text. Each replacement is logged to the inbound
 * report with a line number from getLine, and the rebuilt text is handed to
 * EmailHeaderUtil.setUpdatedBody.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.extension.preproctask.EmailHeaderUtil;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Replaces missing or unknown Content-Disposition values with "attachment".
 */
public class IllegalDispositionAttributeTask extends AbstractMailHeaderPreProcTask
{
    private static final Logger LOG = Logger.getLogger(IllegalDispositionAttributeTask.class);

    private enum CONFIG_KEYS {
        DefaultDispositionAttribute
    }
    /**
     * Allowed values, compared with the lowercased, trimmed header value. For
     * 'Content-Disposition: inline; filename=...' the compared value is 'inline', which is kept.
     */
    private final String[] contentDispositionValues = { "inline", "attachment", "form-data", "signal", "alert", "icon",
            "render", "recipient-list-history", "session", "aib", "early-session", "recipient-list", "notification",
            "by-reference", "info-package", "recording-session" };

    // Pre-proc task properties
    private static final String ATTACHMENT = "attachment";
    /**
     * First config field passed to init; while it is null the task does nothing.
     */
    private ConfigField fConfigField = null;

    /**
     * Group 1 is the run of letters and whitespace after the colon, crossing a line break only
     * where the header is folded, and group 2 is the terminating
     * newline or ';'. A value containing digits, dots or other punctuation never matches and is
     * left as is. Only the casings written here are matched.
     */
    private static final String CONTENT_DISPOSITION_EXPRESSION = "[cC]ontent-[Dd]isposition:((?:[ \\t\\ra-zA-Z]|\\n[ \\t])+)(\\n|;)";

    @Override
    public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report, List<ConfigField> fields) throws InitFailureException
    {
        super.init(config, report, fields);
        if (fields != null && !fields.isEmpty()) {
            fConfigField = fields.get(0); // we know its only the one config item
        }
    }

    @Override
    public boolean isFilterPostProccessedMail()
    {
        if ( fConfigField == null ){
            LOG.debug("No config defined (required)");
        }
        return fConfigField != null;
    }

    @Override
    public List<ConfigField> getDefaultConfig()
    {
        List<ConfigField> config = new ArrayList<>();
        // A single read-only field whose default value is 'attachment'; init takes the first field
        // it receives as this one.
        ConfigField attributes = new ConfigField(CONFIG_KEYS.DefaultDispositionAttribute.name(), "attachment", "If Content-Disposition header has no attributes, default [inline] attribute will be applied", null, null);
        attributes.getAttributes().setFieldType(ConfigField.FieldType.readonly);
        attributes.getAttributes().setWeight(40);
        config.add(attributes);
        return config;
    }

    @Override
    public List<ConfigField> getDefaultConfig(int profileID)
    {
        return null;
    }

    /**
     * Returns true whenever config is present and the text contains 'content-disposition' in any
     * case; the body is then set to the rebuilt text whether or not any header value was
     * rewritten.
     */
    @Override
    public boolean filterPostProcessedMail(EmailHeaderUtil emu, String content)
    {
        boolean changed = false;
        String ret = null;
        if (fConfigField != null) {
            List<String> contentValues = Arrays.asList(contentDispositionValues);

            if (content.toLowerCase().contains("content-disposition")) {
                final StringBuffer stringBuffer = new StringBuffer();
                Pattern p = Pattern.compile(CONTENT_DISPOSITION_EXPRESSION);
                Matcher m = p.matcher(content);
                // if found a match, update
                while (m.find()) {
                    if (m.groupCount() > 1) {
                        // Lowercasing and trimming lets ' Inline ' or a folded value compare equal
                        // to a list entry; an all-whitespace value becomes the empty string.
                        String headerInfo = m.group(1).toLowerCase().trim();
                        if (!contentValues.contains(headerInfo)) {
                            // Example: 'Content-Disposition: \n' captures one space, which trims
                            // to empty and is reported as 'Not specified'.
                            String headerValue = headerInfo.trim().equals("") ? "Not specified" : headerInfo;
                            getReport().addMessage("Pre-Processing Tasks",
                                    getName() + " match found on line #" + getLine(content, m.start()) + " - will replace [" + headerValue + "] with [" + ATTACHMENT + "]");
                            // Group 2 (the newline or ';') is put back so the following line or
                            // parameters stay in place: 'Content-Disposition: bogus;name=x'
                            // becomes 'content-disposition: attachment;name=x', with the header
                            // name now lowercased.
                            String replacement = m.group(2).isEmpty() ? "content-disposition: attachment" : "content-disposition: attachment" + m.group(2);
                            // appendReplacement copies the text since the previous replacement,
                            // then the new value; allowed matches are never appended here, so they
                            // are carried over unchanged by the next appendReplacement or by
                            // appendTail.
                            m.appendReplacement(stringBuffer, replacement);
                        }
                    } else {
                        getReport().addMessage("Pre-Processing Tasks", getName() + " no groups captured by the Regexp");
                    }

                }
                // Copies everything after the last replaced match, so the buffer holds the full
                // text even when nothing was replaced.
                m.appendTail(stringBuffer);
                emu.setUpdatedBody(stringBuffer.toString());
                changed = true;
            }
        }
        else {
            LOG.info("No config defined (required)");
        }
        return changed;
    }

    @Override
    public void filterHeaders(List<PreProcHeaderBean> anEvent, byte[] aMessageBytes, int profileId)
    {
        // do nothing
    }

    @Override
    public String getKey()
    {
        return "jemh-mh-illegaldispositionattribute-type";
    }

    @Override
    public String getName()
    {
        return "Illegal Disposition Attribute Task";
    }

    public String getDescription()
    {
        return "Allows messages with missing Content-Disposition attribute to be defaulted to Content-Disposition: Inline";
    }

    static int getLine(String data, int start)
    {
        int line = 1;
        Pattern pattern = Pattern.compile("\n");
        Matcher matcher = pattern.matcher(data);
        matcher.region(0, start);
        while (matcher.find()) {
            ++line;
        }
        return line;
    }

    public String getWiki()
    {
        return "https://docs.example/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks#Illegal-Disposition-Attribute-Task";
    }

}
