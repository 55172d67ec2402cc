package com.midalor.jemh.transport.sms.ao;

import com.midalor.jemh.ao.transport.SMSConfigEntity;
import com.midalor.jemh.ao.transport.SMSConfigValueEntity;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;

/**
 * Active objects access for the SMS transport configs and their values.
 */
public interface ISMSAo
{
    /**
     * Return config entity with specified ID or null.
     */
    SMSConfigEntity getConfig(int id);

    /**
     * Return a new config entity, with no provider and no values.
     */
    SMSConfigEntity createConfig();

    /**
     * Return all configs in storage.
     */
    SMSConfigEntity[] getAllConfigs();

    /**
     * Store the provider, description and field values of the given config.
     */
    void updateConfig(TransportConfigWrapper config);

    /**
     * Delete the config with its values.
     */
    void deleteConfig(SMSConfigEntity config);

    /**
     * Delete all configs and values.
     */
    void deleteAll();

    /**
     * Return a new value of the given field type belonging to the config.
     */
    SMSConfigValueEntity createSingleValue(SMSConfigEntity config, ConfigField.FieldType fieldType);
}
