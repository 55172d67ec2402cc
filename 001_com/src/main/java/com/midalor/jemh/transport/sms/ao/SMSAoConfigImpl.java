/*
 * Keeps SMS transport configs and their per-key values in Active Objects. updateConfig loads the
 * entity by the wrapper's id. When the provider names a TransportVariety and differs from the
 * stored provider, or the config has no values yet, it replaces the values with empty ones, one
 * per key of that variety. It then copies the wrapper's matching field values onto the values and
 * saves provider, display name and content type on the entity. Both delete methods remove values
 * before their config rows.
 */
package com.midalor.jemh.transport.sms.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.midalor.jemh.ao.transport.SMSConfigEntity;
import com.midalor.jemh.ao.transport.SMSConfigValueEntity;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Active objects access for the SMS transport. A config gets the value fields of its provider (its
 * TransportVariety) when the provider is first chosen or changed.
 */
@Component
public class SMSAoConfigImpl implements ISMSAo
{
    private static final Logger LOG = Logger.getLogger(SMSAoConfigImpl.class);

    /**
     * Wrapper fields with these names are never copied onto values.
     */
    private static final String PROVIDER_KEY = "provider";
    private static final String DESCRIPTION_KEY = "description";
    private static final String SERVICE_URI_KEY = "serviceUri";
    /**
     * Only a key equal to this gets the password field type when values are created; ViaNett's
     * "password" does, Twilio's "authToken" gets text.
     */
    private static final String PASSWORD_KEY = "password";

    /**
     * The SMS providers that can be chosen, named as the message sender knows them, each with the keys of the
     * values it sends with.
     */
    public static enum TransportVariety
    {
        /**
         * getVariety matches these names exactly, case included, against the provider string. Key
         * order sets the value weights, e.g. Clockwork gets key=1, to=2.
         */
        Twilio("accountsid", "authToken", "from", "to"),
        ViaNett("username", "password", "tel", "pricegroup", "campaignid"),
        Nexmo("api_key", "api_secret", "from", "to"),
        BulkSMS("tokenId", "tokenSecret", "from", "to"),
        Clockwork("key", "to");

        private final List<String> fKeys;

        private TransportVariety(String... keys)
        {
            // The list is fixed-size and backed by the array, so adding to or removing from what
            // getKeys returns throws UnsupportedOperationException.
            fKeys = Arrays.asList(keys);
        }

        public List<String> getKeys()
        {
            return fKeys;
        }
    }

    private final ActiveObjects fAo;

    public SMSAoConfigImpl(@ComponentImport ActiveObjects ao)
    {
        fAo = ao;
    }

    @Override
    public SMSConfigEntity getConfig(int id)
    {
        return fAo.get(SMSConfigEntity.class, id);
    }

    @Override
    public SMSConfigEntity createConfig()
    {
        // The empty DBParam array creates a row with no initial fields: no provider and no values
        // until updateConfig runs.
        return fAo.create(SMSConfigEntity.class, new DBParam[0]);
    }

    @Override
    public SMSConfigEntity[] getAllConfigs()
    {
        return fAo.find(SMSConfigEntity.class);
    }

    @Override
    public void updateConfig(TransportConfigWrapper config)
    {
        SMSConfigEntity entity = getConfig(config.getConfigId());
        if (entity == null)
        {
            // An unknown id only logs a warning; nothing is stored.
            LOG.warn("SMS config [" + config.getConfigId() + "] not found, not updated");
            return;
        }
        String provider = config.getProvider();
        // This is copied into a mutable list so it can be cleared and refilled below.
        List<SMSConfigValueEntity> values = new ArrayList<SMSConfigValueEntity>(Arrays.asList(entity.getValues()));
        // A null or unlisted provider gives null here, so the existing values stay and only
        // matching keys are updated.
        TransportVariety variety = getVariety(provider);
        // a new or changed provider gets its own (empty) values in place of the old ones
        if (variety != null && (!provider.equals(entity.getProvider()) || values.isEmpty()))
        {
            for (SMSConfigValueEntity value : values)
            {
                // Old values are deleted from storage so keys of the previous provider do not
                // linger.
                fAo.delete(value);
            }
            values.clear();
            int weight = 1;
            for (String key : variety.getKeys())
            {
                SMSConfigValueEntity value = createSingleValue(entity,
                        key.equals(PASSWORD_KEY) ? ConfigField.FieldType.password : ConfigField.FieldType.text);
                value.setKey(key);
                value.setValue("");
                value.setWeight(weight++);
                // createSingleValue already saved the field type; this save stores key, empty
                // value and weight.
                value.save();
                values.add(value);
            }
        }
        // Each field is matched by name to value keys; fields with no matching key are dropped.
        for (ConfigField field : config.getFields())
        {
            String key = field.getName();
            if (key == null || key.equals(PROVIDER_KEY) || key.equals(DESCRIPTION_KEY) || key.equals(SERVICE_URI_KEY))
            {
                continue;
            }
            for (SMSConfigValueEntity value : values)
            {
                if (key.equals(value.getKey()))
                {
                    value.setValue(field.getValue());
                    value.save();
                }
            }
        }
        // A null provider keeps the stored one, but the display name is overwritten even when the
        // description is null.
        if (provider != null)
        {
            entity.setProvider(provider);
        }
        entity.setDisplayName(config.getDescription());
        if (config.getContentType() != null)
        {
            entity.setContentType(config.getContentType().name());
        }
        entity.save();
    }

    private static TransportVariety getVariety(String provider)
    {
        for (TransportVariety variety : TransportVariety.values())
        {
            // name() is never null, so a null provider matches no constant and the method returns
            // null.
            if (variety.name().equals(provider))
            {
                return variety;
            }
        }
        return null;
    }

    @Override
    public void deleteConfig(SMSConfigEntity config)
    {
        // A null config is ignored.
        if (config != null)
        {
            fAo.delete(config.getValues());
            fAo.delete(config);
        }
    }

    @Override
    public void deleteAll()
    {
        fAo.delete(fAo.find(SMSConfigValueEntity.class));
        fAo.delete(fAo.find(SMSConfigEntity.class));
    }

    @Override
    public SMSConfigValueEntity createSingleValue(SMSConfigEntity config, ConfigField.FieldType fieldType)
    {
        // The value is linked to its config and saved with its type only; callers set key, value
        // and weight.
        SMSConfigValueEntity value = fAo.create(SMSConfigValueEntity.class, new DBParam[0]);
        value.setSMSConfigEntity(config);
        value.setFieldType(fieldType.name());
        value.save();
        return value;
    }
}
