package com.rentavan.jira.emh.service;

import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.plugin.StateAware;

/**
 * JEMH Interface defining our standard (JIRA) message handler API contract
 */
public interface EnterpriseMessageHandler extends MessageHandler, StateAware {

}
