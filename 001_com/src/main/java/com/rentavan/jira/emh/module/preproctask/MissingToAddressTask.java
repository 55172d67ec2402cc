package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.extension.preproctask.EmailHeaderUtil;
import com.rentavan.jira.emh.api.extension.preproctask.PreProcTaskFailureException;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Implements an {@link IJEMHPreProcTask} that injects a To: header value to an inbound email that has none set.
 *
 */
public class MissingToAddressTask extends AbstractMailHeaderPreProcTask {

    private static final Logger LOG = Logger.getLogger(MissingToAddressTask.class);

    /**
     * The only key; its name() becomes the config field name. init reads this value as the first
     * entry of the field list.
     */
    private static enum CONFIG_KEYS {
        DefaultToAddress;
    }

    private ConfigField fConfigField = null;
    /**
     * Set once filterHeader has dealt with a To: header, either by keeping it or by injecting the
     * default. While it is true, filterPostProcessedMail skips its raw rewrite, so the address is
     * not injected a second time.
     */
    private boolean fHeaderFiltered;

    @Override
    public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report, List<ConfigField> fields) throws InitFailureException {
        super.init(config, report, fields);

        // A null or empty field list leaves fConfigField null. That switches off both paths:
        // isFilterPostProccessedMail returns false and filterHeader hands back the incoming value
        // untouched.
        if (fields != null && !fields.isEmpty()) {
            fConfigField = fields.get(0);
        }
    }

    @Override
    public Set<String> getHeadersHandled() {

        Set<String> handled = new HashSet<String>();
        handled.add(SMTPHeaders.HEADERS.To.name());
        return handled;
    }

    @Override
    public void filterHeaders(List<PreProcHeaderBean> headerBeans, byte[] mailContent, int profileId) {
        // Do nothing, we have no need to fail the entire mail.
    }

    @Override
    public boolean isFilterPostProccessedMail() {
        if (fConfigField == null) {
            LOG.debug("No config defined (required)");
        }

        return (fConfigField != null);
    }

    @Override
    public boolean filterPostProcessedMail(EmailHeaderUtil emu, String content) {

        boolean changed = false;
        String replaced = content;

        // The raw content is rewritten only when the header-level pass did not already handle To.
        if (!fHeaderFiltered) {

            String headerBlock = getHeaderBlock(content);
            String contentBlock = getContentBlock(content);

            // Header names are found by searching this lower-cased copy. The offsets it gives are
            // then used to cut the original headerBlock.
            String lcHeaderBlock = headerBlock.toLowerCase();

            if (fConfigField != null) {
                String defaultAddress = fConfigField.getValue();

                if (fConfigField.getValue() != null) {
                    try {
                        // Force validation for JIRA suitability.
                        InternetAddress[] addresses = InternetAddress.parse(defaultAddress, true);

                        // A zero-length parse result is reported in the else branch as an empty
                        // configured address.
                        if (addresses != null && addresses.length > 0) {
                            // Take the first as JIRA can't handle any more that one
                            LOG.debug("Injecting To: " + addresses[0].toString());

                            // First lets try find an empty To: header to replace
                            int injectStart = -1;

                            // The leading "\n" anchors the search to the start of a header line,
                            // so "Reply-To:" does not match. A To: on the very first line has no
                            // newline before it and is not found here.
                            int toIndex = lcHeaderBlock.indexOf("\nto:");
                            
                            if (toIndex != -1) {
                                // Lets update an existing empty To: header
                                LOG.debug("updating existing empty To: address");
                                // The offset plus 4 covers "\nto:", so prefix ends just after the
                                // colon. For example, toIndex 10 keeps characters 0 to 13 of the
                                // header block.
                                String prefix = headerBlock.substring(0, toIndex+4).trim();
                                String suffix = headerBlock.substring(injectStart+1, headerBlock.length()).trim();

                                // The configured string is written as entered, not the parsed
                                // addresses[0]. Header lines are joined with CRLF.
                                replaced = prefix + " " + defaultAddress + "\r\n" + suffix + contentBlock;
                                changed = true;
                            } else {
                                // Lets try add it after From: missing From will mean missing To
                                LOG.debug("injecting missing To: address");

                                // Anchors are tried in order: From, then Subject, then Message-ID.
                                // The new To: line goes just before the first one found.
                                int fromIndex = lcHeaderBlock.indexOf("\nfrom:");

                                if (fromIndex != -1) {
                                    injectStart = fromIndex;
                                } else {
                                    // There was no From: header in the mail, so put the To: address
                                    // in at the Subject or, failing that, the Message-ID
                                    int subjectIndex = lcHeaderBlock.indexOf("\nsubject:");
                                    
                                    if (subjectIndex != -1) {
                                        injectStart = subjectIndex;
                                    } else {
                                        // No From: or Subject:, the mail is not valid without them
                                        
                                        int messageIdIndex = lcHeaderBlock.indexOf("\nmessage-id:");
                                        
                                        if(messageIdIndex != -1) {
                                            injectStart = messageIdIndex;
                                        } else {
                                            // With no anchor, nothing is injected, the content
                                            // stays as it was, and changed stays false.
                                            String msg = "Message contains no to/from/subject or message-id, its going to fail validity and be dropped";
                                            LOG.error(msg);
                                            getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] " + msg);
                                        }
                                    }
                                }

                                if (injectStart != -1) {
                                    // prefix stops before the anchor's newline and suffix starts
                                    // at the anchor's name. For example, "A: 1\nFrom: b" with
                                    // injectStart 4 becomes "A: 1\r\nTo: x\r\nFrom: b".
                                    String prefix = headerBlock.substring(0, injectStart).trim();
                                    String suffix = headerBlock.substring(injectStart+1, headerBlock.length()).trim();

                                    replaced = prefix + "\r\nTo: " + defaultAddress + "\r\n" + suffix + contentBlock;

                                    getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] ran, was missing, set to: " + defaultAddress);
                                    changed = true;
                                }
                            }
                        } else {
                            String msg = "The configured default TO: address [" + defaultAddress + "] is empty";
                            LOG.error(msg);
                            getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] " + msg);
                        }
                    } catch (AddressException ae) {
                        String msg = "The configured default TO: address (" + defaultAddress + ") is not a valid smtp address and cannot be used";
                        LOG.error(msg);
                        getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] " + msg, ae);
                    }
                } else {
                    String msg = "The configured default TO: address is empty, it must be a valid smtp address";
                    LOG.error(msg);
                    getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] " + msg);
                }

                // The body is replaced only when a splice happened. Otherwise emu is left alone
                // and false is returned.
                if (changed) {
                    emu.setUpdatedBody(replaced);
                }
            }
        } else {
            LOG.debug("To: header already filtered");
        }

        return changed;
    }

    /**
     * Returns the value to use for the header. It returns null for any header other than To, and
     * for a blank To whose default address cannot be parsed.
     */
    @Override
    public String filterHeader(String header, String incomingValue, IJEMHRuntimeConfig config, List<ConfigField> taskConfig) throws PreProcTaskFailureException {

        String ret = null;

        if (fConfigField == null) {
            LOG.info("No config defined (required)");
            return incomingValue;
        }

        if (header.equalsIgnoreCase(SMTPHeaders.HEADERS.To.name())) {
            // first test to just impose on any possible empty case, if its not empty then its not my Pre-proc to deal with
            if (incomingValue == null || incomingValue.trim().length() == 0 || incomingValue.endsWith(":;")) {

                // Blank values count as empty, and so do empty-group values ending in ":;", for
                // example "undisclosed-recipients:;". Either kind is replaced by the first parsed
                // default address.
                String defaultAddress = fConfigField.getValue();

                if (defaultAddress != null) {
                    try {
                        // Force validation for JIRA suitability.
                        InternetAddress[] addresses = InternetAddress.parse(defaultAddress, true);

                        if (addresses != null && addresses.length > 0) {
                            // Take the first as JIRA can't handle any more that one
                            ret = addresses[0].toString();

                            LOG.debug("Injecting To: " + ret);

                            // Marks To as handled so the post-processed pass will not inject it
                            // again.
                            fHeaderFiltered = true;
                        }
                    } catch (AddressException ae) {
                        // On a parse failure, ret stays null and the handled flag stays false.
                        LOG.error("The configured default TO: address (" + defaultAddress + ") is not a valid smtp address and cannot be used");
                    }
                }
            } else {
                // A non-empty To is kept (trimmed) and still counts as handled, so the raw-content
                // pass is skipped.
                ret = incomingValue.trim();
                fHeaderFiltered = true;
            }
        }

        return ret;
    }

    @Override
    public List<ConfigField> getDefaultConfig() {
        List<ConfigField> config = new ArrayList<ConfigField>();

        // This field must stay first in the list, because init reads it as fields.get(0).
        ConfigField defaultToAddress = new ConfigField(
                CONFIG_KEYS.DefaultToAddress.name(),
                "nobody@localhost.localdomain",
                "Single smtp address to be used as the default where none is present",
                null, null);

        defaultToAddress.getAttributes().setFieldType(ConfigField.FieldType.text);
        defaultToAddress.getAttributes().setWeight(40);

        config.add(defaultToAddress);

        return config;
    }

    @Override
    public List<ConfigField> getDefaultConfig(int profileID) {
        return null;
    }

    @Override
    public String getKey() {
        return "jemh-mh-missingtoaddress-type";
    }

    @Override
    public String getName() {
        return "Missing To: Address Task";
    }

    public String getDescription() {
        return "Allows messages without a To: address to be dynamically updated for a given address (that passes your Profile catchemail)";
    }

    public String getWiki() {
        return "https://midalor.atlassian.net/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks#Missing-To:-Address";
    }
}
