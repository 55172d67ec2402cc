package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.integration.beans.AuditEventBean;
import com.rentavan.jira.emh.engine.support.AuditingUtils;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.Multipart;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Forwards inbound messages to configured recipients with rendered templates and audit
 * attachments, and falls back to a fixed text notice when rendering fails.
 */
@Component
public class DefaultJEMHMessageManager implements IJEMHMessageManager
{
	private static final Logger LOG = Logger.getLogger(DefaultJEMHMessageManager.class);

	private final ApplicationProperties fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();

	private final IJEMHVelocityManager fVelocityManager;
	private final IJEMHActiveObjectService fActiveObjectsService;
	private final IJEMHCacheManager fCacheManager;
	private final IJEMHGenericContextProvider fGenericContextProvider;
	private final MessageMgrUtils fMessageMgrUtils;
	private final IJEMHUsageService fUsageService;
	private final IJEMHReportManager fReportManager;
	private final String fWebworkEncoding;

	/**
	 * Sends one forward notification to a single recipient. Most failures are logged rather than
	 * thrown; only a missing recipient raises an exception.
	 */
	private void sendForwardMailToSingleRecipient(final Message message, final String emailRecipient, final ApplicationUser userRecipient, final IJEMHRuntimeConfig config, final JEMHAuditEventEntity auditEvent, final EMHMailAndUserUtils jemhMailAndUserUtils, final IJEMHInboundReport report)
	{
		// At least one recipient is required. When both are given, the email address wins and the
		// user is only added to the template context.
		if ((emailRecipient == null) && (userRecipient == null))
		{
			throw new IllegalArgumentException("No Forward email addresses or users present");
		}
		try
		{
			/*
			 * contextual stuff
			 */
			final Map<String, Object> context = fGenericContextProvider.getGenericContext(null);

			fMessageMgrUtils.updateContextForMessage(config, context, jemhMailAndUserUtils, message);

			final String baseUrl = fJiraApplicationProperties.getString(APKeys.JIRA_BASEURL);
			final String filename = "jemh-audithistory-" + auditEvent.getID() + ".txt";

			final JiraWebActionSupport actionSupport = new JiraWebActionSupport();

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				// The source message is serialised once here. These bytes are later attached when
				// auditing is off.
				message.writeTo(baos);
				context.put("messageAsText", "'" + filename + "'");
			}
			catch (final IOException e1)
			{
				final String msg = "IOException during sendForwardEmail; Failed to serialise source message: " + e1.getLocalizedMessage();
				LOG.error(msg, e1);
				// On failure the template sees the error text instead of the filename. The buffer
				// stays empty or partial, and the attachment step skips it if empty.
				context.put("messageAsText", msg);
			}

			final AuditEventBean auditBean = AuditingUtils.getAuditEventAsBean(auditEvent);
			context.put("auditEvent", auditBean);
			context.put("jemhVersion", config.getJemhVersion());
			context.put("action", actionSupport);

			if (userRecipient != null)
			{
				context.put("recipient", userRecipient);
			}
			context.put("report", report);

			final JEMHTemplateSetEntity forwardTs = fMessageMgrUtils.loadTemplate(config.getForwardEmailTemplate());

			String forwardSubject;
			int cssStyleSource = 0;
			if (forwardTs == null)
			{
				// With no configured template set, the bundled classpath templates are used and
				// cssStyleSource stays 0.
				forwardSubject = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/", "forwardsubject.vm", baseUrl, fWebworkEncoding, context);
			}
			else
			{
				// add the default macros
				final String mergedMacros = fActiveObjectsService.getMergedMacros();
				forwardSubject = fMessageMgrUtils.renderWithRetry(forwardTs.getID(), mergedMacros + forwardTs.getSubject(), baseUrl, context);
				cssStyleSource = forwardTs.getCssStyleSource();
			}

			// A rendered template may span lines, but the subject must go out as a single header
			// line.
			forwardSubject = forwardSubject.replaceAll("\n", "");

			/*
			 * do we inhibit sending?
			 */
			IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context.get("jemhUtils");
			// Rendering the subject template can switch on inhibit through jemhUtils, so this
			// check must come after the subject render. The context must hold "jemhUtils";
			// otherwise the NPE falls into the general catch and the static fail email is sent.
			if (jemhUtils.isInhibitSending())
			{
				LOG.debug("Forward notification INHIBITED during subject render: " + jemhUtils.getInhibitSendingReason());
				return;
			}
			final SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
			if (server != null)
			{
				NotificationRecipient notificationRecipient = null;
				String toAddress = null;
				if (emailRecipient != null)
				{
					notificationRecipient = new NotificationRecipient(emailRecipient);
					toAddress = emailRecipient;
				}
				else
				{
					notificationRecipient = new NotificationRecipient(userRecipient);
					toAddress = userRecipient.getEmailAddress();
				}
				/*
				 * construct email
				 */
				final Email email = fMessageMgrUtils.buildJemhTaggedEmail(toAddress, null, null);
				email.setSubject(forwardSubject);

				/*
				 * add some headers to make this seem more bulk
				 */
				final Map<String, String> headers = email.getHeaders();
				// Whatever value the email builder set, the result is exactly one Precedence
				// header with the value bulk.
				if (!headers.containsKey("Precedence"))
				{
					email.addHeader("Precedence", "bulk");
				}
				else if (!headers.get("Precedence").equals("bulk"))
				{
					email.removeHeader("Precedence");
					email.addHeader("Precedence", "bulk");
				}

				/*
				 * build MIME multipart structure
				 */
				Multipart masterPart;
				// notificationRecipient is always set at this point. Only a non-HTML recipient
				// gets the plain text body; every other recipient gets HTML.
				if ((notificationRecipient != null) && (notificationRecipient.isHtml() == false))
				{
					String plainTextBody;
					if (forwardTs == null)
					{
						plainTextBody = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/text/", "forwarded.vm", baseUrl, fWebworkEncoding, context);
					}
					else
					{
						// The merged macros are prepended to the stored template source so the
						// template can call them.
						final String mergedMacros = fActiveObjectsService.getMergedMacros();
						plainTextBody = fMessageMgrUtils.renderWithRetry(forwardTs.getID(), mergedMacros + forwardTs.getText(), baseUrl, context);
					}

					masterPart = fMessageMgrUtils.createMimeBodyPart(email, null, null, cssStyleSource, plainTextBody, false, 0, 0, false, false, null, null, null, false, null);
				}
				else
				{
					String htmlBody;
					if (forwardTs == null)
					{
						htmlBody = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/html/", "forwarded.vm", baseUrl, fWebworkEncoding, context);
					}
					else
					{
						final String mergedMacros = fActiveObjectsService.getMergedMacros();
						htmlBody = fMessageMgrUtils.renderWithRetry(forwardTs.getID(), mergedMacros + forwardTs.getHtml(), baseUrl, context);
					}
					masterPart = fMessageMgrUtils.createMimeBodyPart(email, null, htmlBody, cssStyleSource, null, false, 0, 0, false, false, null, null, null, false, null);
				}

				/*
				 * add the original email as a body part
				 */

				jemhUtils = (IJEMHVelocityContextUtils) context.get("jemhUtils");
				if (jemhUtils.isInhibitSending() == false)
				{
					final boolean auditEnabled = fCacheManager.getCachedAuditConfig().getAuditingEnabled();
					if (auditEnabled == false)
					{
						// without auditing, the raw source message is attached as a text file
						MimeBodyPart toBeAttached = new MimeBodyPart();
						try
						{
							LOG.info("adding file: " + filename);
							byte[] data = baos.toByteArray();
							// Empty data means the source message could not be serialised, so no
							// attachment is added.
							if ((data != null) && (data.length > 0))
							{
								DataSource fds = new ByteArrayDataSource(data, "text/plain");
								toBeAttached.setDataHandler(new DataHandler(fds));
								toBeAttached.setHeader("Content-ID", "<JEMH-AUDITHISTORY-" + auditEvent.getID() + "-" + filename + ">");
								String encodedFilename = filename;
								try
								{
									// If encoding fails, the unencoded filename is used.
									encodedFilename = MimeUtility.encodeText(filename, "UTF-8", null);
								}
								catch (final UnsupportedEncodingException e)
								{
								}
								toBeAttached.setFileName(encodedFilename);
								toBeAttached.setHeader("Content-Type", "text/plain");
								toBeAttached.setDisposition("attachment");
								masterPart.addBodyPart(toBeAttached);
							}
						}
						catch (final Exception e)
						{
							LOG.error("Unhandled Exception: " + e.getClass().getName() + ", Unable to attach [" + filename + "] to mulitpart: " + e.getLocalizedMessage() + ", perhaps the email could not be 'read' in the first place.", e);
						}
					}

					// The report attachment is tried whether or not auditing is on. A failure here
					// is only logged, and the email is still queued.
					try
					{
						LOG.info("adding report: " + auditEvent.getID());

						// These fields are set on the audit entity before it is passed to
						// renderTemplate.
						auditEvent.setMessageSize(message.getSize());
						auditEvent.setProfileId(config.getProfileId());

						final String renderedHtml = fReportManager.renderTemplate(auditEvent, report);
						if (renderedHtml != null)
						{
							byte[] data = renderedHtml.getBytes();
							DataSource fds = new ByteArrayDataSource(data, "text/html");
							MimeBodyPart toBeAttached = new MimeBodyPart();
							toBeAttached.setDataHandler(new DataHandler(fds));
							toBeAttached.setHeader("Content-ID", "<JEMH-AUDITHISTORY-REPORT-" + auditEvent.getID() + ">");
							String encodedFilename = "report-" + auditEvent.getID() + ".html";
							try
							{
								encodedFilename = MimeUtility.encodeText("report-" + auditEvent.getID() + ".html", "UTF-8", null);
							}
							catch (final UnsupportedEncodingException e)
							{
							}
							toBeAttached.setFileName(encodedFilename);
							toBeAttached.setHeader("Content-Type", "text/html");
							toBeAttached.setDisposition("attachment");
							masterPart.addBodyPart(toBeAttached);
						}
						else
						{
							LOG.error("Report was null");
						}
					}
					catch (final Exception e)
					{
						LOG.error("Unhandled Exception: " + e.getClass().getName() + ", Unable to attach [" + filename + "] to mulitpart: " + e.getLocalizedMessage() + ", perhaps the email could not be 'read' in the first place.", e);
					}

					email.setMultipart(masterPart);
					/*
					 * enqueue email, but record usage first
					 */

					LOG.debug("Enqueueing email in " + (notificationRecipient.isHtml() ? "html" : "plaintext") + " to any Forward Users and Forward Emails");

					final SingleMailQueueItem smqi = new SingleMailQueueItem(email);
					// Once queued, the forward stays sent regardless of the hint outcome below.
					fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, null);

					LOG.debug("Forward email SUCCESS Enqueue");

					/*
					 * do we ogram this as well?
					 */
					final boolean isHintEnabledForForward = config.isHintOgramEnabled() && config.isNotifyOfAllIssueCreationFailure();
					final boolean isCreateIssue = auditEvent.getRelatedIssueId() == null;
					final boolean isMailLoopSafe = (auditEvent.getFilterName() == null) || (auditEvent.getFilterName().contains("X-JIRA-FINGERPRINT") == false);
					final boolean isSenderValid = (auditEvent.getFilterName() == null) || (auditEvent.getFilterName().contains("Valid Email Address") == false);
					if (isHintEnabledForForward && isCreateIssue && isMailLoopSafe && isSenderValid)
					{
						final Map<String, Object> resultMap = new HashMap<String, Object>();
						final Map<Map<String, Object>, IJEMHInboundReport> reportMap = new HashMap<Map<String, Object>, IJEMHInboundReport>();
						// The hint sender takes reports keyed by result map, so the single report
						// is passed under an empty map.
						reportMap.put(resultMap, report);
						sendHintOgramEmail(config, auditEvent, message, reportMap, forwardSubject, jemhMailAndUserUtils);
					}
					else if (isHintEnabledForForward)
					{
						/*
						 * note why no hint notification is sent
						 */
						final StringBuilder msgBuilder = new StringBuilder();
						// The literal true holds because this branch is only reached when
						// isHintEnabledForForward is true.
						msgBuilder.append("Hint Notifications are enabled for forward notifications [").append(true).append("], and was Issue creation [").append(isCreateIssue).append("].");
						if ((isMailLoopSafe == false) || (isSenderValid == false))
						{
							msgBuilder.append(" Hint Notifications blocked due to " + "filter [").append(auditEvent.getFilterName()).append("].");
						}
						LOG.debug(msgBuilder.toString());
						report.addMessage("Outcome", msgBuilder.toString());
					}

				}
				else
				{
					LOG.debug("Forward notification was INHIBITED : " + jemhUtils.getInhibitSendingReason());
				}

			}
			else
			{
				// Without a default SMTP server nothing is sent and no fallback is attempted.
				LOG.error("Forward email FAILURE to enqueue mail, perhaps a default mail server has not yet been defined?");
			}

		}
		catch (final MessageRemovedException mre)
		{
			// This catch must stay ahead of the general Exception catch. For a removed message
			// nothing is sent, not even the static fallback.
			LOG.error("The server seemed to be unable to provide all of the message, " + "so it can't be forwarded.  Logging but not sending an email about " + "this as there is no information to communicate", mre);
		}
		catch (final Exception ve)
		{
			final String msg = "Exception during velocity rendering of hint/reject email notification " + ve.getLocalizedMessage();
			LOG.error(msg, ve);
			// Any other failure, including a template error or a missing jemhUtils, triggers the
			// plain fallback notice to the configured forward recipients.
			sendStaticForwardFailEmail(config, auditEvent, jemhMailAndUserUtils, ve);
		}
	}

	/**
	 * Sends a fixed-text notice that the forward failed to all forward users and valid CSV
	 * addresses. Every exception, including a null user set, is logged and swallowed.
	 */
	private void sendStaticForwardFailEmail(final IJEMHRuntimeConfig config, final JEMHAuditEventEntity auditEvent, final EMHMailAndUserUtils jemhMailAndUserUtils, final Exception e)
	{
		try
		{
			final SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
			final Set<JEMHUserBean> forwardUsers = config.getForwardUsers();
			final String forwardEmailCsv = config.getForwardEmails();

			// This is a quick exit when nothing is configured. A null forwardUsers set throws here
			// and ends up in the outer catch.
			if (forwardUsers.isEmpty() && ((forwardEmailCsv == null) || (forwardEmailCsv.isEmpty())))
			{
				LOG.error("No valid forward users found.  Unable to send message.");
				return;
			}

			if (server != null)
			{
				String toAddress = null;

				// Joins user addresses with ", " and skips users without one. The separator is
				// only added while more users remain.
				if (forwardUsers.size() > 1)
				{
					final StringBuilder sb = new StringBuilder();
					final Iterator<JEMHUserBean> iterator = forwardUsers.iterator();
					while (iterator.hasNext())
					{
						final JEMHUserBean aUserBean = iterator.next();
						if ((aUserBean != null) && (aUserBean.getEmailAddress() != null))
						{
							sb.append(aUserBean.getEmailAddress());
							if (iterator.hasNext())
							{
								sb.append(", ");
							}
						}
					}
					toAddress = sb.toString();
				}
				else if (forwardUsers.size() == 1)
				{
					// With exactly one user, this may yield null, in which case the CSV addresses
					// alone become the recipients.
					toAddress = forwardUsers.iterator().next().getEmailAddress();
				}

				/*
				 * now parse the CSV
				 */
				if (forwardEmailCsv != null)
				{
					final String[] csv = forwardEmailCsv.split(",");
					// with no user address, the CSV addresses alone are the recipients
					final boolean noUserAddress = toAddress == null;
					if (noUserAddress)
					{
						toAddress = "";
					}
					if (csv.length > 1)
					{
						final StringBuilder emailSb = new StringBuilder();
						for (int i = 0; i < csv.length; i++)
						{
							try
							{
								final InternetAddress ia = new InternetAddress(csv[i]);
								ia.validate();
								emailSb.append(", ");
								emailSb.append(csv[i]);
							}
							catch (final AddressException ae)
							{
								LOG.error("Recipient email [" + csv[i] + "] is invalid and will be ignored");
							}
						}
						// When user addresses exist, the leading ", " on each CSV entry acts as
						// the separator after them. Invalid CSV entries are logged and left out.
						toAddress = toAddress + emailSb.toString();
					}
					else if (csv.length == 1)
					{
						try
						{
							final InternetAddress ia = new InternetAddress(csv[0]);
							ia.validate();
							toAddress = toAddress + ", " + csv[0];
						}
						catch (final AddressException ae)
						{
							LOG.error("Recipient email [" + csv[0] + "] is invalid and will be ignored");
						}
					}
					if (noUserAddress)
					{
						toAddress = toAddress.isEmpty() ? null : toAddress.substring(2);
					}
				}

				/*
				 * construct base email
				 */
				final Email email = fMessageMgrUtils.buildJemhTaggedEmail(toAddress, null, null);
				email.setSubject("JEMH Mail Handler - forward notification " + "could not be sent");
				// toAddress may be null here if no user or CSV address was usable.
				email.setTo(toAddress);

				/*
				 * add some headers to make this seem more bulk
				 */
				final Map<String, String> headers = email.getHeaders();
				if (!headers.containsKey("Precedence"))
				{
					email.addHeader("Precedence", "bulk");
				}
				else if (!headers.get("Precedence").equals("bulk"))
				{
					email.removeHeader("Precedence");
					email.addHeader("Precedence", "bulk");
				}

				final StringBuilder sb = new StringBuilder();
				sb.append("Hello,\n");
				sb.append("This is a message from Enterprise Mail Handler for " + "JIRA (JEMH).  You are receiving this because you are nominated " + "in configuration as a 'forward' user to be notified in case " + "of problems.\n\n");
				sb.append("It appears that a message was received, and was " + "due to be forwarded, however, an error has occured sending this:" + "\n\n");
				sb.append(EMHStringUtils.getExceptionSnippet(e)).append("\n\n");
				sb.append("As the message could not be 'forwarded', JEMH will not " + "signal for this message to be removed.  Potentially this could result " + "in a blocked mail queue, so you'll need to go and check the queue:" + "\n\n");
				sb.append("Timestamp : ").append(new Date().toGMTString()).append("\n");
				sb.append("Instance URL : ").append(fJiraApplicationProperties.getString(APKeys.JIRA_BASEURL)).append("\n");

				// The body points to the audit event only when auditing was on; otherwise only the
				// logs hold more detail.
				final boolean auditEnabled = fCacheManager.getCachedAuditConfig().getAuditingEnabled();
				if (auditEnabled)
				{
					sb.append("Auditing : was enabled at this time, see Audit Event #").append(auditEvent.getID()).append(" for possibly more information\n");
				}
				else
				{
					sb.append("Auditing : was not enabled at this time, no further " + "information is available, other than logging\n");
				}
				sb.append("Profile ID : ").append(config.getProfileId()).append("\n");
				sb.append("Profile Name : ").append(config.getProfileName()).append("\n\n");
				sb.append("Best Regards,\n");
				sb.append("Your JEMH!");
				final String body = sb.toString();
				email.setBody(body);

				/*
				 * enqueue email
				 */
				final SingleMailQueueItem smqi = new SingleMailQueueItem(email);
				fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, null);
			}
		}
		catch (final Exception me)
		{
			LOG.error("Unhandled Exception during sendStaticForwardFailEmail :: OK, we give up :: The forward message couldn't be sent, and neither can the static fallback message: " + me.getLocalizedMessage(), me);
		}
	}
}
