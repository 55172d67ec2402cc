/*
 * Supplies a configured default sender when a message has no usable From header. filterHeader
 * handles the From value: an empty value, or one ending in ':;', is replaced by the parsed default
 * address, any other value is trimmed and kept, and either case sets fHeaderFiltered.
 * filterPostProcessedMail works on the raw text only while that flag is false, either overwriting
 * an existing From line or inserting one before the first To, Subject or Message-ID header, and
 * passes the result to setUpdatedBody. Both paths need a config field from init and parse the
 * default strictly with InternetAddress, reporting a value that fails to parse instead of using
 * it.
 */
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
 * Filters for missing From: lines and imposes a default from email address where none exists
 */
public class MissingFromAddressTask extends AbstractMailHeaderPreProcTask
{
    private static final Logger LOG = Logger.getLogger(MissingFromAddressTask.class);

    /**
     * Keys of the config fields of this task
     */
    private enum CONFIG_KEYS
    {
        DefaultAddress
    }

    /**
     * The DefaultAddress field, taken as the first field given to init; null disables both paths.
     */
    private ConfigField fConfigField = null;
    /**
     * Set to true by filterHeader once it has produced a From value and never set back to false
     * here; filterPostProcessedMail skips its rewrite while it is true, so filterHeader must run
     * first for that skip to happen.
     */
    private boolean fHeaderFiltered;
    
    @Override
    public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report, List<ConfigField> fields) throws InitFailureException
    {
        super.init(config, report, fields);
        if (fields != null && !fields.isEmpty())
        {
            fConfigField = fields.get(0); // we know its only the one config item
        }
    }
    
    @Override
    public Set<String> getHeadersHandled()
    {
        Set<String> handled = new HashSet<String>();
        handled.add(SMTPHeaders.HEADERS.From.name());
        return handled;
    }
    
    @Override
    public void filterHeaders(List<PreProcHeaderBean> anEvent, byte[] aMessageBytes, int profileId)
    {
        // NO-OP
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
    public boolean filterPostProcessedMail(EmailHeaderUtil anEventHeaders, String aMessageContent)
    {
        boolean changed = false;
        if(!fHeaderFiltered)
        {
            String replaced = aMessageContent;
            // Header and content are split by the inherited getHeaderBlock and getContentBlock;
            // the content block is appended unchanged to every rebuilt text.
            String headerBlock = getHeaderBlock(aMessageContent);
            String contentBlock = getContentBlock(aMessageContent);
            // The lowercased copy is used only to find header names regardless of case; the
            // indexes found in it are applied to headerBlock.
            String lcHeaderBlock = headerBlock.toLowerCase();
            if(fConfigField != null)
            {
                String defaultAddress = fConfigField.getValue();
                if(fConfigField.getValue() != null)
                {
                    try
                    {
                        // Strict parsing throws AddressException on bad syntax, handled below; an
                        // empty result leads to the 'is empty' report.
                        InternetAddress[] addresses = InternetAddress.parse(defaultAddress, true);
                        if(addresses != null && addresses.length > 0)
                        {
                            LOG.debug("Injecting From: " + addresses[0].toString());
                            int injectStart = -1;
                            // look for an existing From: header
                            int toIndex = lcHeaderBlock.indexOf("\nfrom:");
                            if(toIndex != -1)
                            {
                                LOG.debug("updating existing empty To: address");
                                // toIndex + 6 covers the six characters of '\nfrom:', so prefix
                                // ends with the header name and the old value is dropped: 'Date:
                                // d\nFrom: \nTo: t' becomes 'Date: d\nFrom: <default>\r\nTo: t'
                                // followed by the content block.
                                String prefix = headerBlock.substring(0, toIndex + 6).trim();
                                injectStart = headerBlock.indexOf('\n', toIndex + 1);
                                // When From is the last header line there is no following newline,
                                // and the suffix is empty.
                                String suffix = injectStart == -1 ? "" : headerBlock.substring(injectStart + 1, headerBlock.length()).trim();
                                // The configured string is inserted as written, not the parsed
                                // form that filterHeader returns.
                                replaced = prefix + " " + defaultAddress + "\r\n" + suffix + contentBlock;
                                changed = true;
                            }
                            else
                            {
                                LOG.debug("injecting missing From: address");
                                // inject before the first To:
                                int fromIndex = lcHeaderBlock.indexOf("\nto:");
                                if(fromIndex != -1)
                                {
                                    injectStart = fromIndex;
                                }
                                else
                                {
                                    // To: missing, look for Subject:
                                    int subjectIndex = lcHeaderBlock.indexOf("\nsubject:");
                                    if(subjectIndex != -1)
                                    {
                                        injectStart = subjectIndex;
                                    }
                                    else
                                    {
                                        // Subject missing, look for message-id
                                        int messageIdIndex = lcHeaderBlock.indexOf("\nmessage-id:");
                                        if(messageIdIndex != -1)
                                        {
                                            injectStart = messageIdIndex;
                                        }
                                        else
                                        {
                                            String msg = "Message contains no to/from/subject or message-id, its going to fail validity and be dropped";
                                            LOG.error(msg);
                                            getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] " + msg);
                                        }
                                    }
                                }
                                if(injectStart != -1)
                                {
                                    // Example: 'Date: d\nTo: t' with the To anchor gives prefix
                                    // 'Date: d' and suffix 'To: t', rebuilt as 'Date: d\r\nFrom:
                                    // <default>\r\nTo: t'.
                                    String prefix = headerBlock.substring(0, injectStart).trim();
                                    String suffix = headerBlock.substring(injectStart + 1, headerBlock.length()).trim();
                                    replaced = prefix  + "\r\nFrom: " + defaultAddress + "\r\n" + suffix + contentBlock;
                                    getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] ran, was missing, set From: " + defaultAddress);
                                    changed = true;
                                }
                            }
                        }
                        else
                        {
                            String msg = "The configured default FROM: address [" + defaultAddress + "] is empty";
                            LOG.error(msg);
                            getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] " + msg);
                        }
                    }
                    catch (AddressException ae)
                    {
                        String msg = "The configured default FROM: address (" + defaultAddress
                                + ") is not a valid smtp address and cannot be used";
                        LOG.error(msg);
                        getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] " + msg, ae);
                    }
                }
                else
                {
                    String msg = "The configured default FROM: address is empty, it must be a valid smtp address";
                    LOG.error(msg);
                    getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] " + msg);
                }
                // Only a successful rewrite replaces the body; every error path leaves it
                // untouched and returns false.
                if(changed)
                {
                    anEventHeaders.setUpdatedBody(replaced);
                }
            }
        }
        else
        {
            LOG.debug("From: header already filtered");
        }
        return changed;
    }

    @Override
    public String filterHeader(String header, String incomingValue, IJEMHRuntimeConfig config, List<ConfigField> taskConfig) throws PreProcTaskFailureException
    {
        // For any header other than From, or when the default cannot be parsed, the result is
        // null.
        String ret = null;
        // must have a config
        if ( fConfigField == null ){
            LOG.info("No config defined (required)");
            return incomingValue;
        }
        // Header names match ignoring case; a value counts as missing when it is null, blank or
        // ends in ':;', the form of an empty address group.
        if (header.equalsIgnoreCase(SMTPHeaders.HEADERS.From.name()))
        {
            // fails the test
            if(incomingValue == null || incomingValue.trim().length() == 0 || incomingValue.endsWith(":;"))
            {
                String defaultAddress = fConfigField.getValue();
                if(defaultAddress != null)
                {
                    try
                    {
                        InternetAddress[] addresses = InternetAddress.parse(defaultAddress, true);
                        if(addresses != null && addresses.length > 0)
                        {
                            // The parsed address's toString is returned, so the header gets the
                            // normalized form of the configured value.
                            ret = addresses[0].toString();
                            LOG.debug("Injecting From: " + ret);
                            fHeaderFiltered = true;
                        }
                    }
                    catch (AddressException ae)
                    {
                        LOG.error("The configured default FROM: address (" + defaultAddress
                                + ") is not a valid smtp address and cannot be used"); 
                    }
                }
            }
            else
            {
                // A present value is kept, trimmed, and the flag stops the later text rewrite from
                // replacing it.
                ret = incomingValue.trim();
                fHeaderFiltered = true;
            }
        }
        return ret;
    }
    

    @Override
    public List<ConfigField> getDefaultConfig()
    {
        List<ConfigField> config = new ArrayList<ConfigField>();
        // One editable text field with a placeholder default address; init takes the first field
        // it receives as this one.
        ConfigField defaultFromAddress = new ConfigField(CONFIG_KEYS.DefaultAddress.name(), "nobody@localhost.localdomain",
                "Single smtp address to be used as the default where none is present", null, null);
        defaultFromAddress.getAttributes().setFieldType(ConfigField.FieldType.text);
        defaultFromAddress.getAttributes().setWeight(40);
        config.add(defaultFromAddress);
        return config;
    }

    @Override
    public List<ConfigField> getDefaultConfig(int profileID)
    {
        return null;
    }

    @Override
    public String getKey()
    {
        return "jemh-mh-missingfromaddress-type";
    }

    @Override
    public String getName()
    {
        return "Missing From: Address Task";
    }

    public String getDescription()
    {
        return "Allows messages without a From: address to be dynamically updated for a given address";
    }

    public String getWiki()
    {
        return "https://docs.example/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks#Missing-From-Address";
    }

}
