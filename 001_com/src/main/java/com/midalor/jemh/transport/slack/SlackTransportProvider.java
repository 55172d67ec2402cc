/*
 * Plugs Slack into the host's transport extension API by mapping stored SlackConfigEntity rows to
 * and from generic TransportConfigWrapper field lists, supplying per-event text templates and
 * sending items. Config storage goes through ISlackActiveObjects. Each send looks up the config by
 * ID, reads its webhook and hands the item to a new SlackNotifier together with the outbound
 * allowlist. Templates are resolved through an event-to-resource properties map, which is loaded
 * once in the constructor and then used to read plugin resources on each call. Only text templates
 * are requested, and subjects are not used.
 */
package com.midalor.jemh.transport.slack;

import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.transport.DefaultTransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.ITransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;
import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.api.extension.transport.TransportStatus;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.midalor.jemh.ao.transport.SlackConfigEntity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of transport provider.
 */
public class SlackTransportProvider implements IJEMHTransportProvider
{
    private static final Logger LOG = Logger.getLogger(SlackTransportProvider.class);

    // Defines
    private static final String TRANSPORT_NAME = "Slack";
    private static final String VENDOR_URL = "https://vendor.example";
    private static final String DOC_URL = "https://vendor.example/wiki/x/QIBSO";
    /**
     * Identifies this transport and is also passed into the ad-hoc items built by
     * sendAdHocMessage.
     */
    private static final String KEY = "ppl-jemh-slack";
    private static final String VENDOR = "Example Vendor";
    private static final String DESCRIPTION = "Enables JEMH to send messages to Slack in response to Jira events.";
    
    private static final String CONFIG_DESCRIPTION = "Description";

    private static final String TRANSPORT_BASE = "com/midalor/jemh/transport/slack";
    /**
     * Resources are looked up under this prefix: the event map file sits directly in it, and the
     * template bodies sit in its text subfolder.
     */
    private static final String TEMPLATE_PATH = TRANSPORT_BASE + "/templates";
    // A key into the properties file: the name of the fallback template
    private static final String UNKNOWN_TEMPLATE = "unknown";
    
    private final ISlackActiveObjects fAo;
    private final JiraStaticAccessor fAccessor;
    
    /**
     * Maps event IDs, written as decimal strings, to template resource names; it is filled once
     * here and only read afterwards.
     */
    private Properties fEventMapProps;
    private OutboundWhitelist fOutboundWhitelist;
    
    public SlackTransportProvider(ISlackActiveObjects ao, JiraStaticAccessor accessor, OutboundWhitelist outboundWhitelist_)
    {
    	
        fAccessor = accessor;
        fAo = ao;
        fOutboundWhitelist = outboundWhitelist_;
        
        fEventMapProps = new Properties();
        // The map is loaded during construction, so an unreadable map file makes construction fail
        // with IllegalStateException rather than a later template request.
        try
        (InputStream is = fAccessor.getPluginAccessor()
                                   .getDynamicResourceAsStream(TEMPLATE_PATH + "/event-template-map.properties")) {
            fEventMapProps.load(is);
        }
        catch (IOException e) {
            LOG.error("Exception initializing transport templates", e);
            throw new IllegalStateException("Failed to load templates", e);
        }
    }
    
    @Override
    public TransportConfigWrapper getConfig(int configId)
    {
        SlackConfigEntity config = fAo.getConfiguration(configId);
        // Returns null for an unknown ID instead of an empty wrapper, so callers can tell a
        // missing config apart.
        return config == null ? null : wrap(config);
    }

    @Override
    public List<TransportConfigWrapper> getAllConfigs()
    {
        List<TransportConfigWrapper> ret = new ArrayList<TransportConfigWrapper>();
        // The order follows whatever the storage query returns, and an empty table yields an empty
        // list.
        for (SlackConfigEntity config : fAo.getAllConfigs())
        {
            ret.add(wrap(config));
        }
        return ret;
    }

    @Override
    public void validateConfig(TransportConfigWrapper config, Map<String, String> errorCollection)
    {
        // Only the Webhook field is checked. An error keyed by that field name is added when its
        // value is null or empty, and a wrapper without that field produces no error.
        for (ConfigField field : config.getFields()) {
            if (field.getName().equals("Webhook")) {
                if (field.getValue() == null || field.getValue().isEmpty()) {
                    errorCollection.put(field.getName(), "Webhook is required.");
                }
            }
        }
    }

    @Override
    public TransportConfigWrapper createConfig()
    {
        // The new row starts without a webhook or description, so its wrapper shows none until
        // updateConfig fills them.
        return wrap(fAo.createConfiguration());
    }

    @Override
    public void updateConfig(TransportConfigWrapper config)
    {
        SlackConfigEntity toUpdate = fAo.getConfiguration(config.getConfigId());
        // An ID with no stored row is ignored without error. Field names are matched exactly, so
        // they must equal the names that wrap produces, and any other field is skipped.
        if (toUpdate != null) {
            for (ConfigField field : config.getFields()) {
                if (field.getName().equals("Webhook")) {
                    toUpdate.setWebhook(field.getValue());
                }
                else if (field.getName().equals(CONFIG_DESCRIPTION)) {
                    toUpdate.setDescription(field.getValue());
                }
            }
            // The setters change only the in-memory entity; save is what writes them to storage.
            toUpdate.save();
        }
    }

    @Override
    public void deleteConfig(int configId)
    {
        fAo.deleteConfiguration(configId);
    }

    @Override
    public void sendAdHocMessage(int transportConfigId, String subject,
            String content, List<String> recipients, Map<String, List<String>> customParams) throws TransportException
    {
        // The ad-hoc item is typed as text, with zero for the numeric arguments and null for the
        // object ones. It then goes through the same send path as event notifications.
        DefaultTransportNotificationItem item = new DefaultTransportNotificationItem(subject, content,
            TransportContentType.text, KEY, transportConfigId, 0L, 0L, null, 0L, null, false);
        send(item);
    }

    @Override
    public String getIssueEventTemplate(long eventId, TransportContentType type)
    {
        // The lookup key is the event ID in decimal, so event 2 reads property "2". If that key is
        // absent, the "unknown" entry is used instead.
        String resourceName = fEventMapProps.getProperty(eventId + "");
        String templateContent = null;
        if (resourceName == null)
        {
            LOG.info("No template found for event #" + eventId + ", using default");
            // Default to a template for unknown events
            resourceName = fEventMapProps.getProperty(UNKNOWN_TEMPLATE);
            if (resourceName == null)
            {
                throw new IllegalStateException("Default template not found");
            }
        }
        // For example, a mapped name "a.vm" resolves to
        // com/midalor/jemh/transport/slack/templates/text/a.vm.
        String fullPath = TEMPLATE_PATH + "/text/" + resourceName;
        try
            (InputStream is = fAccessor.getPluginAccessor().getDynamicResourceAsStream(fullPath)) {
            // A missing resource is logged and the method returns null, whereas a read error
            // throws IllegalStateException.
            if (is != null) {
                templateContent = IOUtils.toString(is, StandardCharsets.UTF_8);
            }
            else {
                LOG.error("Template resource could not be found: " + fullPath);
            }
        }
        catch (IOException ioe) {
            LOG.error("Failed to load template: " + ioe.getLocalizedMessage());
            throw new IllegalStateException(ioe);
        }
        return templateContent;
    }

    /**
     * Subject is ignored by Slack transport.
     */
    @Override
    public String getIssueEventSubject(long eventId)
    {
        return null;
    }

    @Override
    public boolean needsSubjectTemplate()
    {
        return false;
    }

    /**
     * Only a text template is requested, matching the text content type set in wrap and on ad-hoc
     * items.
     */
    @Override
    public boolean needsTextTemplate()
    {
        return true;
    }

    @Override
    public boolean needsHtmlTemplate()
    {
        return false;
    }

    @Override
    public void sendTestMessage(int configId, String testMessage) throws TransportException
    {
        // The webhook is read from the stored row on every call, so a change saved by updateConfig
        // takes effect on the next message.
        SlackConfigEntity configuration = fAo.getConfiguration(configId);
        // Read the webhook from the stored configuration
        String webhook = configuration.getWebhook();
        
        
        SlackNotifier notifier = new SlackNotifier(webhook, fOutboundWhitelist);
        
        // Send test message to the configured webhook
        try
        {
            // If the allowlist rejects the webhook, this returns normally and nothing is sent.
            notifier.sendTestMessage(testMessage);
        }
        catch (IOException | SlackException e)
        {
            // Both network failures and error HTTP statuses are wrapped as TransportException,
            // with the original cause kept.
            throw new TransportException("Exception occurred during sending of slack message", e);
        }
    }
    

    public String getKey()
    {
        return KEY;
    }
    

    public String getVendor()
    {
        return VENDOR;
    }

    public String getVendorUrl()
    {
        return VENDOR_URL;
    }

    public String getName()
    {
        return TRANSPORT_NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }


    public boolean isUsable()
    {
        return true;
    }
    
    public String getStatus()
    {
        return "OK";
    }
    
    @Override
    public TransportStatus getTransportStatus(int transportConfigId)
    {
        TransportStatus status = new TransportStatus();
        // isUsable returns true, so every config reports UP whether or not its webhook can be
        // reached.
        status.setServiceState(isUsable() ? TransportStatus.SERVICE_STATE.UP : TransportStatus.SERVICE_STATE.DOWN);
        return status;
    }

    @Override
    public void send(ITransportNotificationItem item) throws TransportException
    {
        // The config ID carried by the item selects which stored webhook receives it.
        SlackConfigEntity configuration = fAo.getConfiguration(item.getTransportConfigId());
        // Read the webhook from the stored configuration
        String webhook = configuration.getWebhook();
                
        SlackNotifier notifier = new SlackNotifier(webhook, fOutboundWhitelist);
        
        try
        {
            notifier.sendMessage(item);
        }
        catch (IOException | SlackException e)
        {
            throw new TransportException("Exception occurred during sending of slack message", e);
        }
    }
    
    public String getHelpURL() {
        return DOC_URL;
    }


    private TransportConfigWrapper wrap(SlackConfigEntity configEntity)
    {
        List<ConfigField> fields = new ArrayList<ConfigField>();
        // The field names built here are the exact strings that validateConfig and updateConfig
        // match on, so renaming one here needs the same change in both.
        ConfigField webhook = new ConfigField("Webhook", configEntity.getWebhook(),
                "The webhook to use for authorization", null, null);
        fields.add(webhook);
        ConfigField desc = new ConfigField(CONFIG_DESCRIPTION, configEntity.getDescription(), null, null, null);
        fields.add(desc);
        // The entity ID becomes the wrapper's config ID, which updateConfig and getConfig use to
        // find the row again.
        return new TransportConfigWrapper(configEntity.getID(), TransportContentType.text, fields);

    }
}
