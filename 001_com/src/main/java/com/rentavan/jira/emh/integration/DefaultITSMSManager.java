/*
 * Provides SMS helpers for integration tests: it reads and clears the last message recorded by
 * DummySMSDeliveryService, sends messages through SMSMessageSender, and creates, updates or
 * deletes SMS configurations stored through ISMSAo. createSMSConfig stores a configuration with
 * provider "integration-test" and four text fields. Their keys are "tokenId", "tokenSecret",
 * "from" and "to", which are among the JSON keys that getLastMessage reads back from the recorded
 * message.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportConfigKeys;
import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.api.integration.ITSMSManager;
import com.rentavan.jira.emh.api.integration.beans.SMSBean;
import com.rentavan.jira.emh.api.integration.beans.SMSConfigBean;
import com.rentavan.jira.emh.api.integration.beans.SMSConfigValueBean;
import com.rentavan.jira.emh.rest.integration.DummySMSDeliveryService;
import com.midalor.jemh.ao.transport.SMSConfigEntity;
import com.midalor.jemh.ao.transport.SMSConfigValueEntity;
import com.midalor.jemh.transport.sms.ao.ISMSAo;
import com.midalor.jemh.transport.sms.handler.SMSMessageSender;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class DefaultITSMSManager implements ITSMSManager, IJEMHTransportConfigKeys {

    private static final Logger LOG = Logger.getLogger(DefaultITSMSManager.class);

    private final DummySMSDeliveryService fRestService;
    private SMSMessageSender fSmsDeliveryService;

    private ISMSAo fSMSAo;

    @Autowired
    public DefaultITSMSManager(final ISMSAo smsAo,
            final DummySMSDeliveryService internalIntegrationRestDeliveryService,
            final SMSMessageSender smsDeliveryService) {
        super();
        fSMSAo = smsAo;
        fRestService = internalIntegrationRestDeliveryService;
        fSmsDeliveryService = smsDeliveryService;
    }

    /**
     * Reads five string keys from the recorded message's JSON. A JSONException, such as one for a
     * missing key, is logged and null is returned. The SMSBean constructor takes token id, secret,
     * to, from and body, in that order, which differs from the order the keys are read.
     */
    public SMSBean getLastMessage() {
        SMSBean bean = null;
        try {
            final JSONObject json = fRestService.getLastMessage();

            final String to = json.getString("to");
            final String from = json.getString("from");
            final String body = json.getString("body");
            final String tokenSid = json.getString("tokenId");
            final String tokenSecret = json.getString("tokenSecret");

            bean = new SMSBean(tokenSid, tokenSecret, to, from, body);

        } catch (final JSONException jse) {
            LOG.error("Failed to get last message: " + jse.getLocalizedMessage(), jse);
        }
        return bean;

    }

    public void clearLastMessage() {
        fRestService.clearLastMessage();
    }

    /**
     * Sends with the stored configuration identified by configId; a TransportException propagates
     * to the caller.
     */
    public void sendMessage(final int configId, final String message) throws TransportException {
        fSmsDeliveryService.send(configId, message);
    }

    public void deleteAllSMSConfigs() {
        fSMSAo.deleteAll();
    }

    /**
     * Copies content type, display name and provider onto the stored configuration. Field values
     * are then updated only for keys the stored configuration already has: keys that exist only in
     * the bean are ignored, and stored keys missing from the bean keep their old values.
     */
    public void updateConfig(final SMSConfigBean configBean) {
        final SMSConfigEntity stored = fSMSAo.getConfig(configBean.getId());
        stored.setContentType(configBean.getContentType());
        stored.setDisplayName(configBean.getDisplayName());
        stored.setProvider(configBean.getProvider());
        stored.save();
        final Map<String, SMSConfigValueBean> currentValues = configBean.getFields();
        final SMSConfigValueEntity[] storedFields = stored.getValues();
        for (int i = 0; i < storedFields.length; i++) {
            final String key = storedFields[i].getKey();
            if (currentValues.containsKey(key)) {
                storedFields[i].setValue(currentValues.get(key).getValue());
                storedFields[i].save();
            }
        }
    }

    /**
     * Creates and saves the configuration first, so each value entity can be attached to it. The
     * display name is never set here, so the returned bean carries whatever the entity reports.
     */
    public SMSConfigBean createSMSConfig() {
        final SMSConfigEntity config = fSMSAo.createConfig();
        config.setProvider("integration-test");
        config.setContentType("text");
        config.save();

        final Map<String, SMSConfigValueBean> fields = new HashMap<>();

        // Each value is created as a text field, given its key, value and a weight of 1 to 4 in
        // creation order, and saved. It is then added to the bean's map under the same key, with
        // its entity id.
        final SMSConfigValueEntity tokenVal = fSMSAo.createSingleValue(config, ConfigField.FieldType.text);
        tokenVal.setKey("tokenId");
        tokenVal.setValue("some-username");
        tokenVal.setWeight(1);
        tokenVal.save();
        fields.put("tokenId", new SMSConfigValueBean(tokenVal.getID(), tokenVal.getValue()));

        final SMSConfigValueEntity tokSecretVal = fSMSAo.createSingleValue(config, ConfigField.FieldType.text);
        tokSecretVal.setKey("tokenSecret");
        tokSecretVal.setValue("some-secret");
        tokSecretVal.setWeight(2);
        tokSecretVal.save();
        fields.put("tokenSecret", new SMSConfigValueBean(tokSecretVal.getID(), tokSecretVal.getValue()));

        final SMSConfigValueEntity fromVal = fSMSAo.createSingleValue(config, ConfigField.FieldType.text);
        fromVal.setKey("from");
        fromVal.setValue("+44123cafebebe");
        fromVal.setWeight(3);
        fromVal.save();
        fields.put("from", new SMSConfigValueBean(fromVal.getID(), fromVal.getValue()));

        final SMSConfigValueEntity toVal = fSMSAo.createSingleValue(config, ConfigField.FieldType.text);
        toVal.setKey("to");
        toVal.setValue("+44999012345678");
        toVal.setWeight(4);
        toVal.save();
        fields.put("to", new SMSConfigValueBean(toVal.getID(), toVal.getValue()));

        final SMSConfigBean bean = new SMSConfigBean(config.getID(), config.getProvider(),
                config.getContentType(), config.getDisplayName(), fields);
        return bean;

    }

}
