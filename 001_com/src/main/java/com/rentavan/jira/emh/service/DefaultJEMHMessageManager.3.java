package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUserEventConfigEntity;
import java.io.IOException;
import java.util.Map;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHMessageManager implements IJEMHMessageManager
{

	/**
	 * Static final class logger.
	 */
	private static final Logger LOG = Logger.getLogger(DefaultJEMHMessageManager.class);

	/**
	 * The Application Properties to be used in methods.
	 */
	private final ApplicationProperties	fJiraApplicationProperties	= ComponentAccessor.getApplicationProperties();

	private final IJEMHVelocityManager					fVelocityManager;

	/**
	 * The injected Active Objects Service
	 */
	private final IJEMHActiveObjectService				fActiveObjectsService;

	/**
	 * The injected Notification Event Audit Service
	 */
	private final IJEMHNotificationSourceAuditingService		fNotificationEventAuditService;

	/**
	 * The injected Notification Recipient Audit Service
	 */
	private final IJEMHNotificationRecipientAuditingService	fNotificationRecipientAuditingService;

	/**
	 * The injected Generic Context Provider
	 */
	private final IJEMHGenericContextProvider			fGenericContextProvider;

	/**
	 * MessageMgrUtils, injected during construction.
	 */
	private final MessageMgrUtils						fMessageMgrUtils;

	private final IJEMHUsageService						fUsageService;

	private final String								fWebworkEncoding;

	/**
	 * Renders and queues one user event email to aTarget, using the custom template set from
	 * aConfig if one is set for the event, else the bundled templates.
	 */
	@Override
	public void sendUserEventEmail(JEMHUserEventConfigEntity aConfig, int aEventID, ApplicationUser aTarget,
			NotificationTracker aTracker) throws MessagingException, IOException
	{
		LOG.info(">> Send UserEvent #" + aEventID + " to " + aTarget.getName() + " / " + aTarget.getEmailAddress());
		Map<String, Object> context = fGenericContextProvider.getGenericContext(aTarget);
		String baseURL = fJiraApplicationProperties.getString("jira.baseurl");
		if (aTarget != null)
			context.put("recipient", aTarget);

		// Pick the template file and any configured custom template set for the event
		JEMHTemplateSetEntity template = null;
		String filename = null;
		// Event ids 0 to 4 each map to one bundled template file; any other id throws before
		// anything is rendered or queued.
		switch (aEventID)
		{
			case 0:
				filename = "usercreated.vm";
				// A configured id above zero selects a custom template set; zero or less keeps the
				// bundled template for this event.
				if (aConfig.getNotifyOnUserCreated() > 0)
					template = fActiveObjectsService.getCachedTemplateSetById(aConfig.getNotifyOnUserCreated());
				break;
			case 1:
				filename = "usersignup.vm";
				if (aConfig.getNotifyOnUserSignup() > 0)
					template = fActiveObjectsService.getCachedTemplateSetById(aConfig.getNotifyOnUserSignup());
				break;
			case 2:
				filename = "forgotusername.vm";
				if (aConfig.getNotifyOnForgotUser() > 0)
					template = fActiveObjectsService.getCachedTemplateSetById(aConfig.getNotifyOnForgotUser());
				break;
			case 3:
				filename = "forgotpassword.vm";
				if (aConfig.getNotifyOnForgotPass() > 0)
					template = fActiveObjectsService.getCachedTemplateSetById(aConfig.getNotifyOnForgotPass());
				break;
			case 4:
				filename = "usercannotchangepassword.vm";
				if (aConfig.getNotifyOnCantChangePass() > 0)
					template = fActiveObjectsService.getCachedTemplateSetById(aConfig.getNotifyOnCantChangePass());
				break;
			default:
				throw new IllegalStateException("Illegal User Event : " + aEventID);
		}

		// Get the subject and perform a basic clean up of newlines.
		String subject = null;
		if (template == null)
		{
			subject = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/userevent/subject/",
					filename, baseURL, fWebworkEncoding, context);
		} else
		{
			String macros = fActiveObjectsService.getMergedMacros();
			// The merged macros are prepended so that macros used by the custom subject are
			// defined before it is rendered.
			subject = fMessageMgrUtils.renderWithRetry(template.getID(), macros + template.getSubject(), baseURL,
					context);
		}
		// Newlines are removed so the rendered subject stays on one header line.
		subject = subject.replaceAll("\n", "");
		// Now, we should check to see if this event is inhibited.
		IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context.get("jemhUtils");
		// This check comes after the subject is rendered because rendering is what can set the
		// inhibit flag on jemhUtils; returning here queues nothing.
		if (jemhUtils.isInhibitSending())
		{
			LOG.debug("UserEvent notification INHIBITED during subject render: "
					+ jemhUtils.getInhibitSendingReason());
			return;
		}

		// Try to get default mail server
		try
		{
			// Without a default SMTP server only a warning is logged and the method returns
			// normally, so callers cannot tell that nothing was sent.
			final SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
			if (server != null)
			{
				// Send email
				// Create a JEMH tagged email
				final Email email = fMessageMgrUtils.buildJemhTaggedEmail(aTarget.getEmailAddress(), null, null);
				email.setSubject(subject);

				// Get the recipient
				final NotificationRecipient recipient = new NotificationRecipient(aTarget);

				// This key is added after the subject is rendered, so only the body templates can
				// use it.
				context.put("recipientEmail", aTarget.getEmailAddress());

				// see if we send it in HTML or Plain text content type and
				// render the content
				if (recipient.isHtml())
				{
					// Get the body in HTML
					String body = null;
					// The recipient's HTML or text preference picks both the bundled template
					// folder and which custom template field is rendered.
					if (template == null)
					{
						body = fVelocityManager.getEncodedBody(
								"templates/com/rentavan/jira/jemh/email/userevent/html/", filename, baseURL,
								fWebworkEncoding, context);
					} else
					{
						String macros = fActiveObjectsService.getMergedMacros();
						body = fMessageMgrUtils.renderWithRetry(template.getID(), macros + template.getHtml(), baseURL,
								context);
					}
					// A null body adds no MIME part, and the email is still queued.
					if (body != null)
					{
						// Add in the body as a message part
						fMessageMgrUtils.createMimeBodyPart(email, null, body, 0, null, false, 0, 0, false, false,
								null, null, null, false, null);
					}

				} else
				{
					String body = null;
					if (template == null)
					{
						body = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/userevent/text/",
								filename, baseURL, fWebworkEncoding, context);
					} else
					{
						String macros = fActiveObjectsService.getMergedMacros();
						body = fMessageMgrUtils.renderWithRetry(template.getID(), macros + template.getText(), baseURL,
								context);
					}
					if (body != null)
					{
						fMessageMgrUtils.createMimeBodyPart(email, null, null, 0, body, false, 0, 0, false, false,
								null, null, null, false, null);
					}

				}

				// Add static resources
				if (email.getMultipart() != null)
					fMessageMgrUtils.addStaticResourceAttachments(email.getMultipart(), jemhUtils);
				LOG.debug("Enqueueing email in " + (recipient.isHtml() ? "html" : "plaintext") + " to user "
						+ aTarget.getKey() + " / " + aTarget.getEmailAddress());
				final SingleMailQueueItem smqi = new SingleMailQueueItem(email);
				// Queueing goes through the usage service so outbound usage is recorded for every
				// message sent.
				fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, null);
				// Audit the queued notification when source auditing is enabled
				if (fNotificationEventAuditService.isNotificationSourceAuditingEnabled())
				{
					// The recipient audit uses the caller's tracker and runs only when source
					// auditing is on.
					fNotificationRecipientAuditingService.auditMailQueueItem(smqi, aTracker, "default-email");
				}
				LOG.debug("Enqueued");
			} else
			{
				LOG.warn("Unable to send mail, perhaps a default mail server has not yet been defined?");
			}
		} catch (VelocityException ve)
		{
			// Velocity failures are rethrown as MessagingException so callers only handle the
			// declared exception types.
			String msg = "Exception during velocity rendering of hint/reject email notification "
					+ ve.getLocalizedMessage();
			LOG.error(msg, ve);
			throw new MessagingException(msg, ve);
		}
	}

}
