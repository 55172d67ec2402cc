package com.rentavan.jira.emh.service;

import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.service.util.ServiceUtils;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

/**
 * Inbound mail handler class.
 *
 */
public class CreateOrCommentHandler extends AbstractMessageHandler
{
	/**
	 * Class logger
	 */
	private static final Logger LOG = Logger.getLogger(CreateOrCommentHandler.class);

	/**
	 * Creates or creates+comments, triggers an update of an email is a related issue can be
	 * found, or the search for an associated issue failed to find one and this message handler
	 * is configured to create an issue where none was found.
	 *
	 * @param aMessage the message to process
	 * @return true if the message should be deleted (if no JEMH errors occur which might prevent processing),
	 * false otherwise.
	 */
	public boolean handleMessage(Message aMessage)
	{
		EMHConfiguration config = getConfig();

		if(config == null)
		{
			LOG.error("Configuration could not be loaded (its null), message cannot be handled.");
			return false;
		}

		String jemhVersion = "v[" + config.getJemhVersion() + "] ";
		LOG.debug("JEMH " + jemhVersion + "CreateOrCommentHandler.handleMessage");

		// Stays false on every caught failure, so a message that throws is kept rather than
		// deleted.
		boolean doDelete = false;
		String from = "?";
		String subject = "?";
		try
		{
			//
			//This method should always check if it can handle the message first...
			//
			if(!canHandleMessage(aMessage))
			{
				// Returning here still runs the finally block, so the mail queue is flushed even
				// for messages this handler declines.
				return this.isDeleteEmail();
			}

			from = aMessage.getFrom()[0].toString();
			subject = aMessage.getSubject();
			LOG.debug("Got mail from: " + from + ", subject: " + subject);

			// A key in the subject wins. The mail thread association is tried only when no key is
			// found, and a null issue passed on lets a new issue be created.
			GenericValue issue = ServiceUtils.findIssueInString(subject);

			if (issue == null)
			{
				issue = ManagerFactory.getMailThreadManager().getAssociatedIssue(aMessage);
			}

			EMHIssueHandler emhIssueHandler = new EMHIssueHandler(issue);
			emhIssueHandler.setErrorHandler(this.getErrorHandler());
			emhIssueHandler.init(config);

			//call emhIssueHandler
			doDelete = emhIssueHandler.handleMessage(aMessage);
		}
		catch (MessagingException me)
		{
			LOG.error("Unandled MessagingException: " + me.getLocalizedMessage());
			me.printStackTrace();
			this.getErrorHandler().setError("An Error occured, the message could not be processed but has not been deleted, from '" + from + "', subject: " + subject, me);
			me.printStackTrace();
		}
        catch (NoSuchMethodError nsme)
        {
			LOG.error("Unandled NoSuchMethodError:  " + nsme.getLocalizedMessage());
            nsme.printStackTrace();
            this.getErrorHandler().setError("An NoSuchMethodError occured (Jira API problem), the message could not be processed but has not been deleted, from '" + from + "', subject: " + subject, new Exception(nsme.getLocalizedMessage()));
            nsme.printStackTrace();
        }
		catch (Exception e)
		{
			LOG.error("Unandled Exception: " + e.getLocalizedMessage());
			e.printStackTrace();
			this.getErrorHandler().setError("UNHANDLED Exception (bug) " + jemhVersion + "Unable to process message from '" + from + "', subject: " + subject, e);
		}
		finally
		{
			//If the config says we auto flush the mail queue, do that now!
			if(config.isAutoFlushMailQueue())
			{
				MailQueueUtil.pushMailQueue();
			}
		}

		LOG.info("returning deleteMessage: " + doDelete);

        return doDelete;
    }
}
