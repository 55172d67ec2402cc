/*
 * Provides JEMH with an SMS transport that sends messages and manages per-configuration settings.
 * The constructor reads three kinds of classpath resources: an event-to-template map, provider
 * descriptions, and one properties file per provider. The last of these builds a lookup from
 * lowercase provider key to service URI. Each send path builds a fresh SMSMessageSender from the
 * AO, outbound whitelist and data service, and hands it a config id and text. Config operations go
 * through the AO, and createWrapperFor turns each stored entity into the field list shown on the
 * config screen.
 */
package com.midalor.jemh.transport.sms.listener;

import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.config.ConfigFieldAttributes;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.ITransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;
import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.api.extension.transport.TransportStatus;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.midalor.jemh.ao.transport.SMSConfigEntity;
import com.midalor.jemh.ao.transport.SMSConfigValueEntity;
import com.midalor.jemh.transport.sms.ao.ISMSAo;
import com.midalor.jemh.transport.sms.ao.SMSAoConfigImpl;
import com.midalor.jemh.transport.sms.handler.SMSMessageSender;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/** Provides SMS notification services to JEMH **/
public class JEMHSMSTransportProvider implements IJEMHTransportProvider
{
    private static final Logger LOG = Logger.getLogger(JEMHSMSTransportProvider.class);

    /**
     * The keys for the various properties that the transport maintains (and are displayed
     * in the JEMH config screen). These keys match the keys in the AO config
     */
    public static final String PASSWORD_KEY = "password";
    public static final String PROVIDER_KEY = "provider";
    public static final String CONTENT_TYPE = "contentType";
    public static final String DESCRIPTION_KEY = "description";
    /**
     * Serves two roles: the property read from each provider's own properties file, and the name
     * of the read-only field that createWrapperFor adds to a wrapper.
     */
    public static final String SERVICE_URI_KEY = "serviceUri";
    
    /** The description of the service (displayed in JEMH config screen) **/
    private static final String DESCRIPTION = "Enables JEMH to send messages via SMS in response to events in Jira.";
    
    /** The name of the template used for any Jira event without a specified template **/
    private static final String UNKNOWN_TEMPLATE = "unknown";
    
    /** The location of the transport resources inside the plugin jar (base dir) **/
    private static final String TRANSPORT_BASE = "com/midalor/jemh/transport/sms";

    /** The location of the template resources inside the plugin jar **/
    private static final String TEMPLATE_PATH = TRANSPORT_BASE + "/templates";
    
    /** The name of the transport used in the JEMH config screen */
    private static final String NAME = "SMS";
    
    /** The unique identifier of this transport type **/
    private static final String KEY = "ppl-jemh-sms";

    /** The vendor **/
    private static final String VENDOR = "Example Vendor";

    /** The vendor url **/
    private static final String VENDOR_URL = "https://vendor.example";

    /** A link to the help page */
    private static final String DOC_URL = "https://vendor.example/wiki/x/o4Dk";
    
    /** The AO implementation **/
    private final ISMSAo fAo;
    
    /** The JIRA supplied outbound whitelist checker */
    private final OutboundWhitelist fOutboundWhitelist;
    
    /**
     * The mapping between the Jira event number and the template name used for that event. Eg.
     * Jira "issue created" = event #1
     */
    private Properties fEventMapProps;
    
    /** Provider specific properties **/
    private Properties fProviderProps;

    /** A lookup mapping of transport 'key to URL' **/
    private Map<String,String> fTransportServiceUriMap;
    
    /** The DataService passed on to the message sender */
    private final JEMHDataService fDataService;
    
    /**
     * The constant names are the key strings themselves, so renaming a constant changes the key
     * its name() yields.
     */
    public static enum USER_CREDENTIAL_KEYS
    {
    	password,
    	username,
    	tokenSecret,
    	tokenId,
    	api_key,
    	api_secret,
    	key,
        accountsid,
        authToken
    };

    /**
     * Construction either finishes with every lookup loaded or throws, so no instance exists with
     * half-read templates or provider data.
     */
    public JEMHSMSTransportProvider(ISMSAo ao, OutboundWhitelist outboundWhitelist,
			JEMHDataService dataService )
    {
        fAo = ao;
        fOutboundWhitelist = outboundWhitelist;
        fDataService = dataService;

        // Both Properties objects are created before the try block, so neither field is ever null,
        // even while loading.
        fEventMapProps = new Properties();
        fProviderProps = new Properties();
        
        // Both streams are opened in one try-with-resources and closed automatically, even when a
        // load throws.
        try (
             InputStream is = this.getClass().getClassLoader().getResourceAsStream(
                     TEMPLATE_PATH + "/event-template-map.properties");
             InputStream providerInputStream = this.getClass().getClassLoader().getResourceAsStream(
                     TRANSPORT_BASE+"/properties/provider-description.properties"); )
        {

            fEventMapProps.load(is);
            fProviderProps.load(providerInputStream);
            // Runs only after the provider descriptions are loaded, because their keys choose
            // which files are read. For example, a key ProviderA causes
            // properties/providera.properties to be read.
            fTransportServiceUriMap = loadURIs(fProviderProps.keySet());
        }
        catch (IOException e)
        {
            LOG.error("Exception initializing transport templates", e);
            throw new IllegalStateException("Failed to load templates", e);
        }
    }

    /**
     * @return a map containing the serviceUris for the providers supported by
     * this transport
     */
    private Map<String, String> loadURIs(Set<Object> keySet)
    {
     // Keys are lowercased before use, so createWrapperFor must also lowercase the provider when
     // it looks up a URI.
     Map<String,String> transportServiceUriMap = new HashMap<String,String>();
     for( Object key: keySet )
        {
            String aKey = ((String)key).toLowerCase();
            String path = TRANSPORT_BASE+"/properties/"+aKey+".properties";
            try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(path))
            {
        		if( is == null )
        		{
        			// This is not an IOException, so the catch below does not handle it. It also
        			// escapes the constructor's IOException catch, and construction fails.
        			throw new RuntimeException("SMS transport properties not found");
        		}
                Properties props = new Properties();
                props.load(is);
                String serviceUri = props.getProperty(SERVICE_URI_KEY);
                // A provider file without a serviceUri entry is only logged. That provider's
                // wrappers then show a null service URI.
                if(serviceUri!=null)
                {
                    transportServiceUriMap.put(aKey,serviceUri);
                }
                else
                {
                    LOG.error("SMS transport properties ["+aKey+"] did not have "+SERVICE_URI_KEY+" key/value");
                }
            }
            catch (IOException e)
            {
            	// The error is logged and the loop goes on, so an unreadable file drops only that
            	// provider from the map.
            	LOG.error("Unable to load SMS properties: " + e.getLocalizedMessage(), e);
			}
        }
        return transportServiceUriMap;
    }

    @Override
    public String getKey ()
    {
        return KEY;
    }
    
    public String getVendor ()
    {
        return VENDOR;
    }

    public String getVendorUrl ()
    {
        return VENDOR_URL;
    }

    @Override
    public String getName ()
    {
        return NAME;
    }

    public String getDescription ()
    {
        return DESCRIPTION;
    }

    @Override
    public void sendTestMessage (int configId, String message) throws TransportException
    {
        // The sender is built fresh on each call, so no sender state carries over between sends.
        SMSMessageSender s = new SMSMessageSender(fAo, fOutboundWhitelist, fDataService);
        s.send(configId, message);
    }

    @Override
    public void sendAdHocMessage (int transportConfigId, String subject, String content,
                                  List<String> recipients, Map<String, List<String>> params)
            throws TransportException
    {
        SMSMessageSender s = new SMSMessageSender(fAo, fOutboundWhitelist, fDataService);
        // Example: subject "Hi" and content "Body" give "Hi\nBody". A blank subject with content
        // "Body" gives "Body". Blank or null content leaves the subject as the text, which may
        // itself be null.
        String text = subject;
        if (content != null && content.trim().length() > 0)
        {
            text = (subject != null && subject.trim().length() > 0) ? subject + "\n" + content : content;
        }
        s.send(transportConfigId, text);
    }

    @Override
    public void send (ITransportNotificationItem item) throws TransportException
    {
        SMSMessageSender s = new SMSMessageSender(fAo, fOutboundWhitelist, fDataService);
        // The item's content is sent unchanged, under the config id that the item carries.
        s.send(item.getTransportConfigId(), item.getContent());
    }

    public String getHelpURL () {
        return DOC_URL;
    }

    @Override
    public TransportConfigWrapper getConfig (int configId) {
        SMSConfigEntity configEntity = fAo.getConfig(configId);
        // Returns null when the AO has no entity for the id, instead of wrapping an empty one.
        return configEntity == null ? null : createWrapperFor(configEntity);
    }
    /**
     * Builds fields for either of two cases. An entity with no stored values gets only a provider
     * selector and a description. Otherwise each stored value becomes a field, followed by
     * generated provider, description and read-only service URI fields.
     */
    private TransportConfigWrapper createWrapperFor(SMSConfigEntity configEntity) {
        String providerStr = configEntity.getProvider();
        String providerDesc = configEntity.getDisplayName();
        List<ConfigField> config = new ArrayList<>();
        
        List<KeyValuePair> kVP = new ArrayList<>();
        
        SMSConfigValueEntity[] configValueEntity = configEntity.getValues();
        // An entity without values gets no service URI field, and no fallback to the default
        // description either.
        if(configValueEntity.length == 0) {
            ConfigField provider = new ConfigField(PROVIDER_KEY, providerStr, "The SMS provider", null, null);
            ConfigFieldAttributes providerAttributes = provider.getAttributes();
            providerAttributes.setFieldType(ConfigField.FieldType.selectSingle);
            // Every TransportVariety name is used as both option key and label, so a stored
            // provider value has to match an enum name to show as selected.
            SMSAoConfigImpl.TransportVariety[] transportVarieties = SMSAoConfigImpl.TransportVariety.values();
            for (SMSAoConfigImpl.TransportVariety transportVariety : transportVarieties) {
                kVP.add(new KeyValuePair(transportVariety.name(), transportVariety.name()));
            }
            providerAttributes.setOptions(kVP);
            provider.getAttributes().setWeight(2);
            config.add( provider );
            
            ConfigField description = new ConfigField( DESCRIPTION_KEY,
            		providerDesc,  "A short description used in list selection", null, null);
            description.getAttributes().setWeight(1);
            config.add(description );
            return new TransportConfigWrapper(configEntity.getID(), 
                    IJEMHTransportProvider.TransportContentType.text, config);
        }
        
        // One field object is built per stored entry. Only the password entry gets a different
        // field type.
        ConfigField conf = null;
        for( SMSConfigValueEntity entry : configValueEntity )
        {
            String configKey = entry.getKey();
            String configValue = entry.getValue();
            conf = new ConfigField( configKey, configValue, null, null, null );
            ConfigFieldAttributes confAttributes = conf.getAttributes();
            // The key must match exactly (case-sensitive) to get password masking. Any other key
            // is added as a plain field.
            if(configKey.equals(PASSWORD_KEY))
            {
                confAttributes.setFieldType(ConfigField.FieldType.password);
                conf.getAttributes().setWeight(confAttributes.getWeight());
                config.add( conf );
            }
            else if(configKey.equals(SERVICE_URI_KEY))
            {
                // Added below as a read-only field
            }
            else
            {
                conf.getAttributes().setWeight(confAttributes.getWeight());
                config.add( conf );
            }
        }
        // These extra config items were not stored only
        // generated in the response from this call!
        String defaultDesc = fProviderProps.getProperty(providerStr);
        ConfigField provider = new ConfigField(PROVIDER_KEY, providerStr, "The SMS provider", null, null);
        ConfigFieldAttributes providerAttributes = provider.getAttributes();
        providerAttributes.setFieldType(ConfigField.FieldType.selectSingle);
        SMSAoConfigImpl.TransportVariety[] transportVarieties = SMSAoConfigImpl.TransportVariety.values();
        for (SMSAoConfigImpl.TransportVariety transportVariety : transportVarieties) {
            kVP.add(new KeyValuePair(transportVariety.name(), transportVariety.name()));
        }
        providerAttributes.setOptions(kVP);
        providerAttributes.setWeight(2);
        config.add(provider );

        // A stored display name that is null or only whitespace falls back to the description from
        // provider-description.properties.
        ConfigField description = new ConfigField( DESCRIPTION_KEY,
        		providerDesc!=null && providerDesc.trim().length()>0 ? providerDesc : defaultDesc,  "A short description used in list selection", null, null);
        description.getAttributes().setWeight(1);
        config.add(description );
        
        // The provider is lowercased to match loadURIs. For example, ProviderA looks up
        // "providera". A provider without a loaded URI gives a null field value.
        String serviceUriLookupKey = configEntity.getProvider().toLowerCase();
        ConfigField serviceUri = new ConfigField( SERVICE_URI_KEY, fTransportServiceUriMap.get(serviceUriLookupKey), "The SMS web delivery URI", null, null);
        serviceUri.getAttributes().setFieldType(ConfigField.FieldType.readonly);
        config.add(serviceUri);
        
        return new TransportConfigWrapper(configEntity.getID(), 
        		IJEMHTransportProvider.TransportContentType.text, config);
    }
    @Override
    public TransportConfigWrapper createConfig () {
        // The newly created entity goes through the same wrapper builder as a stored one, so the
        // screen sees the same field layout.
        SMSConfigEntity configEntity = fAo.createConfig();
        return createWrapperFor(configEntity);
    }

    @Override
    public List<TransportConfigWrapper> getAllConfigs () {
        List<TransportConfigWrapper> wrappers = new ArrayList<TransportConfigWrapper>();
        // Each entity is wrapped in the order the AO returns it. An empty array yields an empty
        // list.
        SMSConfigEntity[] allConfigs = fAo.getAllConfigs();
        for(SMSConfigEntity config : allConfigs)
        {
            wrappers.add(createWrapperFor(config));
        }
        return wrappers;
    }

    @Override
    public void updateConfig (TransportConfigWrapper config) {
        // The whole wrapper is passed to the AO, which handles persisting it.
        fAo.updateConfig(config);
    }

    @Override
    public void validateConfig (TransportConfigWrapper config, Map<String, String> errors) {
        // Errors are keyed by field name. Description and service URI may be empty. Every other
        // field must hold non-whitespace text, including provider and password. For example,
        // username "  " yields "Required username is empty."
        for( ConfigField configField : config.getFields() ) {
            String key = configField.getName();
            String value = configField.getValue();
            if(key.equals(DESCRIPTION_KEY) || key.equals(SERVICE_URI_KEY))
            {
                // Not required
            }
            else
            {
                if(value==null||value.trim().length()==0) {
                    errors.put(configField.getName(), "Required " + configField.getName() + " is empty.");
                }
            }
        }
    }

    @Override
    public String getIssueEventSubject (long eventId) {
        // The same placeholder is returned for every event. needsSubjectTemplate reports false.
        return "not used";
    }

    @Override
    public String getIssueEventTemplate (long eventId, IJEMHTransportProvider.TransportContentType type) {
        // The event id is turned into a property key, so event 1 looks up "1". If it is absent,
        // the "unknown" entry is used. If that is absent too, an IllegalStateException is thrown.
        String resourceName = fEventMapProps.getProperty(""+eventId);
        
        String templateContent = null;

        if (resourceName == null) {
            LOG.info("No template found for event #" + eventId + ", using default");
            resourceName = fEventMapProps.getProperty(UNKNOWN_TEMPLATE);
            if (resourceName == null)
                throw new IllegalStateException("Default template not found");
        }
        // The path always uses the text subfolder, whatever the type argument. For example,
        // resource created.txt resolves to
        // com/midalor/jemh/transport/sms/templates/text/created.txt.
        String fullPath = TEMPLATE_PATH + 
        		"/" + 
        		"text/" + 
        		resourceName;
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(fullPath))
        {
        	// A missing resource is only logged, and the method returns null. Only a read failure
        	// throws.
        	if( is != null )
        	{
        		//Read in as UTF-8
                templateContent = IOUtils.toString(is, StandardCharsets.UTF_8);
        	}
        	else
        	{
        		LOG.error("Template resource could not be found: "+ fullPath );
        	}
            return templateContent;
        } catch (IOException ioe)
        {
            LOG.error("Failed to load template: " + ioe.getLocalizedMessage());
            throw new IllegalStateException(ioe);
        }
    }

    @Override
    public void deleteConfig (int configId) {
        // The entity is looked up first because the AO deletes by entity, not by id.
        SMSConfigEntity entity = fAo.getConfig(configId);
        fAo.deleteConfig(entity);
    }

    @Override
    public boolean needsSubjectTemplate ()
    {
        // Only a text template is requested, which matches the text content type that every
        // wrapper declares.
        return false;
    }

    @Override
    public boolean needsTextTemplate ()
    {
        return true;
    }

    @Override
    public boolean needsHtmlTemplate ()
    {
        return false;
    }

    @Override
    public boolean isUsable ()
    {
        return true;
    }

    public String getStatus () {
        return "awesome";
    }

	@Override
    public TransportStatus getTransportStatus(int transportConfigId) {
        TransportStatus ts = new TransportStatus();
        // isUsable returns true, so every status built here reports UP, for any config id.
        if( isUsable() ) {
            ts.setServiceState(TransportStatus.SERVICE_STATE.UP);
        } else {
            ts.setServiceState(TransportStatus.SERVICE_STATE.DOWN);
        }
        return ts;
    }
}
