/* Host stand-in (stubs/): Jira's MessageHandler; only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

public interface MessageHandler
{
	void init(java.util.Map<String, String> params, MessageHandlerErrorCollector errorCollector);

	boolean handleMessage(javax.mail.Message message, MessageHandlerContext context) throws javax.mail.MessagingException;
}
