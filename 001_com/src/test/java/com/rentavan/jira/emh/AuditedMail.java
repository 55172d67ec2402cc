package com.rentavan.jira.emh;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.DefaultJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHReportManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileGroupRunner;
import com.rentavan.jira.emh.service.ProfileProcessingResult;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.mail.internet.MimeMessage;

import standin.mail.MailFolderPoller;

/**
 * An inbound mail run that leaves its audit record: as InboundMail runs it, but the audit event is
 * the stored one that the audit trail creates once its own licence check has passed
 * (IJEMHActiveObjectService.createJEMHAuditEventEntity, then JEMHDataService.createAuditContent for
 * the mail), and the report is kept on it as the message handler keeps it when the run ends.
 */
public final class AuditedMail
{
	private AuditedMail()
	{
	}

	/** Runs the mail (headers, blank line, body) with the host's handler parameters; returns its stored audit event. */
	static JEMHAuditEventEntity run(String text) throws Exception
	{
		MimeMessage message = InboundMail.parse(text);
		ProfileProcessingResult result = new ProfileProcessingResult();
		JEMHAuditEventEntity event = store(message, result.getReport());
		result.setAuditEvent(event);
		StartedHost.component(ProfileGroupRunner.class).handleMessage(message, StartedHost.get().getSettings().getHandlerParameters(),
				MailFolderPoller.context(), new com.rentavan.jira.emh.rest.FakeMessageHandlerErrorCollector(), new HashMap<>(), result);
		event.setReport(StartedHost.component(IJEMHReportManager.class).getAuditEventReportAsJson(result.getReport()));
		DefaultJEMHAuditTrailManager.updateEntityStatus(event);
		return event;
	}

	/** The mail's stored audit event: the record the audit trail creates, then the copy of the mail it keeps. */
	public static JEMHAuditEventEntity store(MimeMessage message, InboundMailProcessingReport report) throws Exception
	{
		String messageId = message.getMessageID() == null ? "unknown" : message.getMessageID();
		JEMHAuditEventEntity event = StartedHost.component(IJEMHActiveObjectService.class).createJEMHAuditEventEntity(messageId);
		StartedHost.component(IJEMHAuditTrailManager.class).initEvent(event, message, messageId, MailFolderPoller.context(),
				IJEMHDataTypes.FromAddressParseOrder.fromThenReplyTo, report);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		message.writeTo(bytes);
		StartedHost.component(JEMHDataService.class).createAuditContent(event, bytes.toByteArray());
		return event;
	}
}
