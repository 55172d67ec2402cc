/*
 * Declares creating and bulk deleting SMS configs, and sending a message through an int config id,
 * which may throw TransportException. It also declares reading and clearing a last SMSBean.
 */
package com.rentavan.jira.emh.api.integration;

import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.api.integration.beans.SMSBean;
import com.rentavan.jira.emh.api.integration.beans.SMSConfigBean;

public interface ITSMSManager {
    SMSBean getLastMessage();;

    void clearLastMessage();

    void sendMessage(int configId, String message) throws TransportException;

    void deleteAllSMSConfigs();

    SMSConfigBean createSMSConfig();
}
