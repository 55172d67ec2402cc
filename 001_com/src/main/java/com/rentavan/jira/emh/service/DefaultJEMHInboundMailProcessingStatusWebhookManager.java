/*
 * Enriches an inbound-mail processing result with data from its audit event and POSTs it as JSON
 * to each configured webhook URI. sendInboundProcessingStatusWebhooks only fires webhooks when the
 * result carries an audit event. It first fills the result's webhook bean through
 * fixupInboundMailProcessingWebhookBean, then splits the CSV of URIs and handles each one on its
 * own: allowlist check, POST with fixed timeouts, then reading the status code. Each outcome is
 * logged and, through addReportMessage, added to the result's report under the "Webhooks" key. The
 * Jira base URL is read once, at construction, and used to build the audit entry link.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHReportEntry;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingWebhookBean;
import com.rentavan.jira.emh.rest.ui.model.ReportEntryBean;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHInboundMailProcessingStatusWebhookManager implements IJEMHInboundMailProcessingStatusWebhookManager
{
	private static final Logger LOG = Logger.getLogger(DefaultJEMHInboundMailProcessingStatusWebhookManager.class);
	
	private final OutboundWhitelist fOutboundWhiteList;
	private final IJEMHAuditTrailManager fAuditTrailManager;
	/**
	 * Captured once in the constructor, so a base URL changed later is not seen by this instance.
	 */
	private String fBaseUrl;

	@Autowired
	public DefaultJEMHInboundMailProcessingStatusWebhookManager(@ComponentImport final OutboundWhitelist outboundWhitelist, final IJEMHAuditTrailManager auditTrailManager)
	{
		this.fAuditTrailManager = auditTrailManager;
		
		this.fOutboundWhiteList = outboundWhitelist;
		this.fBaseUrl = ComponentAccessor.getApplicationProperties().getDefaultBackedText(APKeys.JIRA_BASEURL);
	}
	
	@Override
	public void sendInboundProcessingStatusWebhooks(final ProfileProcessingResult result, final String webhookUriCsv)
	{
		InboundMailProcessingWebhookBean webhookBean = result.getWebhookBean();
		InboundMailProcessingReport inboundReport = result.getReport();
		JEMHAuditEventEntity auditEventEntity = result.getAuditEvent();
		
		if ( auditEventEntity != null )
		{
			// Returns the same bean that the result holds, now filled in place from the audit
			// event and report.
			webhookBean = fixupInboundMailProcessingWebhookBean(result);
			
			// A missing report does not stop sending: addReportMessage ignores a null report, so
			// outcomes are then only logged.
			if ( inboundReport == null )
			{
				LOG.error("There was no report found! If Webhooks are fired then no report hints will be added!");
			}

			// Support multiple callbacks
			final String[] webhookUris = EMHStringUtils.extractMultipleValuesFrom(webhookUriCsv);

			final String successfulWebhookTitle = "Successful Webhooks";
			final String failedWebhookTitle = "Failed Webhooks";
			for (String webhookUri : webhookUris)
			{
				// Shared prefix for every failure message about this URI; each failure path
				// appends its own reason.
				final String errorMsg = "Processing Status Webhook: [" + WebhookOutcome.FAILED.name() + "] URI: ["+webhookUri+"] Impact: [Processing Data not sent to the Webhook URI] Reason: "; 
				URI postUri;
				try
				{
					postUri = new URI(webhookUri);
					// Any URI the allowlist rejects is never contacted and is recorded as a failed
					// webhook instead.
					if (fOutboundWhiteList.isAllowed(postUri))
					{
						
						// Ten seconds in milliseconds, used for the connect, pool-lease and
						// socket-inactivity timeouts, so one slow endpoint cannot block the loop
						// for long.
						int TEN_SECONDS = 10000;
						
						RequestConfig.Builder requestBuilder = RequestConfig.custom()
								.setConnectTimeout(TEN_SECONDS) // time to establish the connection with the remote host
								.setConnectionRequestTimeout(TEN_SECONDS) // time to wait for a connection from the connection manager/pool
								.setSocketTimeout(TEN_SECONDS); // time to wait for data - after establishing the connection; maximum time of inactivity between two data packets
						HttpClientBuilder builder = HttpClientBuilder.create();
						builder.setDefaultRequestConfig(requestBuilder.build())
								.useSystemProperties();
						
						// A new client is built for each URI and closed by try-with-resources, so
						// no connection state is shared between webhooks.
						try (CloseableHttpClient httpClient = builder.build() )
						{
							ObjectMapper om = new ObjectMapper();
							final String json = om.writerWithDefaultPrettyPrinter().writeValueAsString(webhookBean);
							// A payload of at most two characters, such as "{}", is treated as
							// empty and is not posted; this is recorded as a plain report message,
							// not as a failed webhook.
							if ( json.length() <= 2 )
							{
								final String msg = "The webhook payload was empty, serialization problem";
								LOG.error(msg);
								if ( inboundReport != null )
								{
									inboundReport.addMessage("Webhooks", msg);
								}
							} else {
								StringEntity webhookRequestEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
								
								final HttpPost httpPost = new HttpPost(webhookUri);
									httpPost.setEntity(webhookRequestEntity);
									HttpResponse response = httpClient.execute(httpPost);
									
									final int statusCode = response.getStatusLine().getStatusCode();
									final String statusReason = response.getStatusLine().getReasonPhrase(); 
									// Only 200 counts as success, so a 201 or 204 reply is
									// recorded under "Failed Webhooks".
									if ( statusCode != HttpStatus.SC_OK )
									{
										final String msg = errorMsg + "Inbound processing data was sent to [" + webhookUri + "] unexpected Response status code: [" + statusCode + "] expected " + HttpStatus.SC_OK + ". Response reason ["+statusReason+"].";
										LOG.error(msg);
										this.addReportMessage(inboundReport, msg, null, failedWebhookTitle);
									} else {
										final String msg = "Processing Status Webhook: [" + WebhookOutcome.SUCCESSFUL.name() + "] URI: ["+webhookUri+"] with the response status code of " + HttpStatus.SC_OK + "! Response reason ["+statusReason+"].";
										LOG.info(msg);
										this.addReportMessage(inboundReport, msg, null, successfulWebhookTitle);
									}
							}
						} catch (IOException e1) {
							final String msg = errorMsg + "IOException occurred!";
							LOG.error(msg, e1);
							this.addReportMessage(inboundReport, msg, e1, failedWebhookTitle);
						}
					} else {
						final String msg = errorMsg + "Rejected by your Jira's Allowlist. Verify that the URI is valid for you Jira's Allowlist via Administration > Security > Allowlist.";
						LOG.error(msg);
						this.addReportMessage(inboundReport, msg, null, failedWebhookTitle);
					}
				} catch (URISyntaxException e)
				{
					final String msg = errorMsg + "URISyntaxException occurred! Ensure that your URI meets the URI Syntax as defined in the RFC 3986 see [https://en.wikipedia.org/wiki/Uniform_Resource_Identifier#Syntax] for more information";
					LOG.error(msg, e);
					this.addReportMessage(inboundReport, msg, e, failedWebhookTitle);
				}
			}
		} else {
			final String msg = "Processing Status Webhook: No audit event created for webhooks to process. No webhooks were fired...";
			LOG.debug(msg);
			if ( result.getReport() != null )
			{
				result.getReport().addMessage("Webhooks", "Processing Status Webhook: " + msg);
			}
		}
	}
	
	/**
	 * The caller must ensure that the audit event is non-null, because its fields are read without
	 * checks. The result's webhook bean must also be non-null.
	 */
	private InboundMailProcessingWebhookBean fixupInboundMailProcessingWebhookBean(final ProfileProcessingResult result)
	{
		final InboundMailProcessingWebhookBean inboundMailProcessingWebhookBean = result.getWebhookBean();
		final InboundMailProcessingReport inboundReport = result.getReport();
		final JEMHAuditEventEntity auditEventEntity = result.getAuditEvent();
		// Null-safe walk through config and message metadata; the catch address stays null if any
		// link in the chain is missing.
		final InternetAddress catchEmailAddress = 
				result.getConfig() != null && 
				result.getConfig().getMessageMetaData() != null && 
				result.getConfig().getMessageMetaData().getCatchEmailMatch() != null ? result.getConfig().getMessageMetaData().getCatchEmailMatch() : null;
		
		inboundMailProcessingWebhookBean.setAuditEventId(auditEventEntity.getID());
		inboundMailProcessingWebhookBean.setProfileId(auditEventEntity.getProfileId());
		// Timestamp fallback order is the audit event's update time, then the report's start time,
		// then the current time, so the bean always gets a timestamp.
		if ( auditEventEntity.getUpdated() != null )
		{
			inboundMailProcessingWebhookBean.setTimestamp(auditEventEntity.getUpdated());
		} else if ( inboundReport != null && inboundReport.getStarted() != null ) {
			final java.sql.Timestamp updated = new java.sql.Timestamp(inboundReport.getStarted().getTime());
			inboundMailProcessingWebhookBean.setTimestamp(updated);
		} else {
			final java.sql.Timestamp updated = new java.sql.Timestamp(System.currentTimeMillis());
			inboundMailProcessingWebhookBean.setTimestamp(updated);
		}
		if ( catchEmailAddress != null )
		{
			inboundMailProcessingWebhookBean.setCatchEmailAddress(catchEmailAddress.getAddress());
		}
		inboundMailProcessingWebhookBean.setProcessedSuccessfully(auditEventEntity.isProcessedOK());
		// Maps the stored outcome id to its enum constant and sends the constant's name.
		inboundMailProcessingWebhookBean.setProcessedOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.getOutcome(auditEventEntity.getProcessOutcomeId()).name());
		inboundMailProcessingWebhookBean.setFilterName(auditEventEntity.getFilterName());
		inboundMailProcessingWebhookBean.setFilterAction(auditEventEntity.getFilterAction());
		inboundMailProcessingWebhookBean.setFilterReason(auditEventEntity.getFilterReason());
		inboundMailProcessingWebhookBean.setEmailSubject(auditEventEntity.getEmailSubject());
		inboundMailProcessingWebhookBean.setEmailSenderAddress(auditEventEntity.getFromAddress());
		inboundMailProcessingWebhookBean.setParentIssueKey(auditEventEntity.getIssueKey());
		// The audit event stores issue keys as one delimited string; they are split into arrays
		// for the payload.
		inboundMailProcessingWebhookBean.setCreatedIssueKeys(EMHStringUtils.extractMultipleValuesFrom(auditEventEntity.getCreatedIssues()));
		inboundMailProcessingWebhookBean.setCommentedIssueKeys(EMHStringUtils.extractMultipleValuesFrom(auditEventEntity.getCommentedIssues()));
		inboundMailProcessingWebhookBean.setUpdatedIssueKeys(EMHStringUtils.extractMultipleValuesFrom(auditEventEntity.getUpdatedIssues()));
		// The link points at the auditing admin page for this event id and is only set when
		// inbound auditing is enabled.
		if ( fAuditTrailManager.isInboundAuditingEnabled()  )
		{
			inboundMailProcessingWebhookBean.setAuditEntryLink(fBaseUrl + "/secure/admin/jemh/JEMHAuditing.jspa?reportId=" + auditEventEntity.getID() );
		}
		// Hints
		final ArrayList<String> hints = new ArrayList<>();
		if ( inboundReport != null )
		{
			// Only report entries filed under the "Hints" key are copied; the raw cast assumes
			// those entries are IJEMHReportEntry instances.
			List<IJEMHReportEntry> messages = (List) inboundReport.getMessages().get("Hints");
			if ( messages != null )
			{
				for (IJEMHReportEntry reportEntry : messages)
				{
					hints.add(reportEntry.getMessage());
				}
				// Hints are set only when a "Hints" entry exists, so otherwise the bean keeps
				// whatever hints it already had.
				inboundMailProcessingWebhookBean.setHints(hints.toArray(new String[hints.size()]));
			}
		}
		return inboundMailProcessingWebhookBean;
	}

	/**
	 * A no-op when the report is null. Entries with an exception keep it. The title groups entries
	 * under "Webhooks" as successful or failed.
	 */
	private void addReportMessage(final IJEMHInboundReport inboundReport, final String msg, final Exception e, final String title)
	{
		if ( inboundReport != null )
		{
			ReportEntryBean reportEntryBean;
			if ( e == null )
			{
				reportEntryBean = new ReportEntryBean(msg);
			} else {
				reportEntryBean = new ReportEntryBean(msg, e);
			}
			
			reportEntryBean.setTitle(title);
				
			inboundReport.addMessage("Webhooks", reportEntryBean);
		}
	}

}
