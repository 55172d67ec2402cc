package com.rentavan.jira.emh;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.ProfileGroupRunner;
import com.rentavan.jira.emh.service.ProfileProcessingResult;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import standin.mail.MailFolderPoller;

/**
 * Inbound mail from behind the licence check: the calls the message handler makes once the
 * check has passed (the audit event, then the profile group runner), with the started host's
 * components, handler parameters and mail service context.
 */
public final class InboundMail
{
	/** The errors the handler reported to the host's mail service. */
	public static final List<String> ERRORS = new ArrayList<>();

	private InboundMail()
	{
	}

	/** A mail parsed from its text (headers, blank line, body). */
	public static MimeMessage parse(String text) throws Exception
	{
		return new MimeMessage(null, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** Runs the mail with the host's handler parameters. */
	public static ProfileProcessingResult run(MimeMessage message) throws Exception
	{
		return run(message, StartedHost.get().getSettings().getHandlerParameters());
	}

	public static ProfileProcessingResult run(MimeMessage message, Map<String, String> handlerParameters) throws Exception
	{
		MessageHandlerContext context = MailFolderPoller.context();
		ProfileProcessingResult result = new ProfileProcessingResult();
		IJEMHAuditTrailManager auditTrail = StartedHost.component(IJEMHAuditTrailManager.class);
		String messageId = message.getMessageID() == null ? "unknown" : message.getMessageID();
		JEMHAuditEventEntity auditEvent = auditTrail.createEntity(context, messageId);
		auditTrail.initEvent(auditEvent, message, messageId, context, IJEMHDataTypes.FromAddressParseOrder.fromThenReplyTo,
				result.getReport());
		result.setAuditEvent(auditEvent);
		StartedHost.component(ProfileGroupRunner.class).handleMessage(message, handlerParameters, context, new MessageHandlerErrorCollector()
		{
			@Override
			public void error(String error)
			{
				ERRORS.add(error);
			}

			@Override
			public void error(String error, Throwable throwable)
			{
				ERRORS.add(error + ": " + throwable);
			}
		}, new HashMap<>(), result);
		return result;
	}
}
