package com.rentavan.jira.emh.service;

import com.atlassian.core.user.UserUtils;
import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.core.util.DateUtils;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.mail.JiraMailQueueUtils;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.service.util.handler.MessageErrorHandler;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.util.OutlookDate;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailUtils;
import com.atlassian.mail.server.SMTPMailServer;
import com.rentavan.jira.emh.engine.AbstractFieldProcessor;
import com.rentavan.jira.emh.engine.ClassFinder;
import com.rentavan.jira.emh.engine.DirectiveHintWrapper;
import com.rentavan.jira.emh.engine.EMHMailUtils;
import com.rentavan.jira.emh.engine.EMHStringUtils;
import com.rentavan.jira.emh.engine.EMHUserUtils;
import com.rentavan.jira.emh.engine.EmailAliasHelper;
import com.opensymphony.user.EntityNotFoundException;
import com.opensymphony.user.User;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

public abstract class AbstractMessageHandler implements MessageHandler
{
	private static final Logger LOG = Logger.getLogger(AbstractMessageHandler.class);

	public static final String ISSUE = "issue";
	public static final String NAME = "name";

	/** folder in plugin where email templates and other things can be found */
	public static final String JEMH_TEMPLATE_DIRNAME = "templates/email/jemh/";
	public static final String HTML_EMAIL_TEMPLATE_DIRNAME = JEMH_TEMPLATE_DIRNAME + "html/";
	public static final String TEXT_EMAIL_TEMPLATE_DIRNAME = JEMH_TEMPLATE_DIRNAME + "text/";

	public static final String ERROR_HINT_EMAIL_FILENAME = "errorhint.vm";
	public static final String ERROR_HINT_EMAIL_SUBJECT_FILENAME = "errorhintsubject.vm";
	public static final String ISSUE_CREATED_EMAIL_FILENAME = "issuecreated.vm";

	private static final Integer PADSIZE = new Integer(20);

	private MessageErrorHandler errorHandler;
	private final CommentManager fCommentManager;
	private final IssueFactory fIssueFactory;
	private final ApplicationProperties fApplicationProperties;
	private EmailAliasHelper fEmailAliasHelper;
	private WhiteGreyBlackListingHelper fWhiteGreyBlackListingHelper;

	private EMHConfiguration fConfig;
	/**
	 * This flag lives on the handler instance and is never reset at the start of a message.
	 * Whatever the previous message left here carries over unless a step in canHandleMessage
	 * writes it again.
	 */
	private boolean fDeleteEmail = true; // unless indicated otherwise, the email will be deleted (if correctly formed to begin with)

	protected AbstractMessageHandler()
	{
		// This constructor looks up its collaborators from the ComponentManager. The other
		// constructor lets them be passed in directly.
		this(	(CommentManager)ComponentManager.getComponentInstanceOfType(CommentManager.class),
				(IssueFactory)ComponentManager.getComponentInstanceOfType(IssueFactory.class),
				ComponentManager.getInstance().getApplicationProperties());
	}
	protected AbstractMessageHandler(CommentManager commentManager,
											IssueFactory issueFactory,
											ApplicationProperties applicationProperties)
	{
		fCommentManager = commentManager;
		fIssueFactory = issueFactory;
		fApplicationProperties = applicationProperties;
	}

	/**
	 * Gets invoked by the framework.
	 */
	public void init(Map params)
	{
		// set up configuration
		fConfig = new EMHConfiguration(params, fApplicationProperties);
		// The alias helper is built first because the listing helper takes it as an argument.
		fEmailAliasHelper = new EmailAliasHelper(fConfig);
		fWhiteGreyBlackListingHelper = new WhiteGreyBlackListingHelper(fConfig, fEmailAliasHelper);
	}

	@Override
	public abstract boolean handleMessage(Message message) throws MessagingException;

	protected boolean canHandleMessage(Message message) throws MessagingException
	{
		boolean canHandle = true;

		// this is used to find the "to field"
		Address[] addresses = message.getAllRecipients();

		// Check the Precedence header
		//
		String precedenceHeader = this.getPrecedenceHeader(message);
		// Only the values "bulk" and "Auto-Submitted" trigger the bulk policy, compared ignoring
		// case.
		if (precedenceHeader != null &&
				(precedenceHeader.equalsIgnoreCase("bulk") || precedenceHeader.equalsIgnoreCase("Auto-Submitted")))
		{
			String bulkValue = this.fConfig.getBulk(); // ignore, forward, delete

			// With no bulk setting configured, or with an unrecognised value, bulk mail is
			// processed like any other.
			if (bulkValue != null)
			{

				if ("ignore".equalsIgnoreCase(bulkValue))
				{
					LOG.debug("Ignoring email with bulk precedence header");
					canHandle = false;
				}
				else if ("forward".equalsIgnoreCase(bulkValue))
				{
					// Forwarding is expressed by recording an error on the error handler; nothing
					// is sent from here.
					final String forward_email_error = "Forwarding email with bulk precedence header";
					LOG.debug(forward_email_error);
					MessageErrorHandler errorHandler = this.getErrorHandler();
					errorHandler.setError(forward_email_error);
					canHandle = false;

				}
				else if ("delete".equalsIgnoreCase(bulkValue))
				{
					// Marks the message for deletion. The catchemail checks below can still set
					// the flag back to false, and the filter step never runs once canHandle is
					// false.
					this.fDeleteEmail = true;
					LOG.debug("Deleting email with bulk precedence header");
					canHandle = false;
				}
			}
		}

		// Only handle messages with catchemail in the To: field if the service is configured to watch a catchemail.
		//
		String catchEmailAddress = this.fConfig.getCatchEmailAddress();
		// Even when the catchemail address cannot be parsed, the To: check below still runs
		// against the raw configured string.
		if (catchEmailAddress != null) 
		{
			// check the it's a valid address
			try
			{
				// test catcher email address if it exists
				new InternetAddress(catchEmailAddress);
			}
			catch (AddressException exception)
			{
				// this is a non-recoverable error, so indicate so
				this.fDeleteEmail = false;
				LOG.debug("Could not parse message recipients. Assuming message is bad.", exception);
				this.getErrorHandler().setError("Bad Destination address", exception);
				canHandle = false;
			}

			// if it's not in the to, then fail quickly...
			boolean matchedCatchEmail = false;
			Address[] toRecipients = message.getRecipients(Message.RecipientType.TO);
			if (toRecipients == null)
			{
				toRecipients = new Address[0];
			}
			for (int i = 0; i < toRecipients.length; i++)
			{

				InternetAddress anAddress = (InternetAddress)toRecipients[i];
				String anAddressStr = anAddress.getAddress();
				LOG.debug("Found to: addressee: " + anAddressStr);
				// The match is on the bare address ignoring case; display names play no part.
				if (anAddressStr.equalsIgnoreCase(catchEmailAddress))
				{
					matchedCatchEmail = true;
					LOG.debug("Catchemail addressee match: " + anAddressStr);
					break;
				}
			}
			if (!matchedCatchEmail)
			{
				// this is a non-recoverable error, so indicate so
				this.fDeleteEmail = false;
				logCantHandleAddresses(message.getAllRecipients(), "Cant handle, the addresses [" + EMHStringUtils.extractMultipleValuesFrom(toRecipients) + "] don't match the catchemail: " + catchEmailAddress);
				canHandle = false;
			}
		}

		// Verify message content can be read
		//
		if (canHandle)
		{
			boolean hasContent = false;
			try
			{
				// An IOException leaves hasContent false, so the finally block rejects the
				// message. A null content is rejected the same way.
				hasContent = message.getContent() != null;
			}
			catch (IOException e)
			{
			}
			finally
			{
				if (!hasContent)
				{
					logCantHandleAddresses(addresses, "Cannot get message content: " + message.getSubject() + ", from: " + message.getFrom()[0]);
					this.getErrorHandler().setError("Cannot get message content: " + message.getSubject() + ", from: " + message.getFrom()[0]);
					canHandle = false;
				}
			}
		}

		// perform some basic checks to see if we can handle the message at all...
		//
		if (canHandle)
		{
			if (message.isExpunged())
			{
				logCantHandleAddresses(addresses, "Message was expunged: " + message.getSubject() + ", from: " + message.getFrom()[0]);
				this.getErrorHandler().setError("Message was expunged: " + message.getSubject() + ", from: " + message.getFrom()[0]);
				canHandle = false;
			}
			else if (catchEmailAddress != null && !this.fConfig.isProjectAutoAssign())
			{
				// The catchemail isn't projectautoassign, so if there isn't a match, die here.
				boolean messageRecipientMatch = MailUtils.hasRecipient(catchEmailAddress, message);
				if (!messageRecipientMatch)
				{
					logCantHandleAddresses(addresses, "Recipient failed to match catchEmail / no projectAutoAssign");
					this.getErrorHandler().setError("Recipient failed to match catchEmail / no projectAutoAssign" + ": " + addresses[0].toString());
					canHandle = false;
				}
			}
		}
		// filter the message as specified by the configuration
		//
		if (canHandle)
		{
			// When reached, the filter result replaces both canHandle and fDeleteEmail, so its
			// decision wins over every earlier flag. It only runs if all earlier checks passed, so
			// a message rejected above keeps the delete flag those checks set.
			WhiteGreyBlackListingHelper.FilterResult filterResult = this.fWhiteGreyBlackListingHelper.process(message, this.errorHandler);
			LOG.info(filterResult);
			canHandle = filterResult.canHandle;
			this.fDeleteEmail = filterResult.delete;
		}

		return canHandle;
	}

	/**
	 * Only the first Precedence header is considered. A missing or blank value is reported as
	 * null, which skips the bulk policy.
	 */
	protected String getPrecedenceHeader(Message message) throws MessagingException
	{
		String[] precedenceHeaders = message.getHeader("Precedence");
		if (precedenceHeaders != null && precedenceHeaders.length > 0)
		{

			String precedenceHeader = precedenceHeaders[0];

			if (TextUtils.stringSet(precedenceHeader))
			{
				return precedenceHeader;

			}

		}
		return null;
	}

	/**
	 * Only the first Message-Id and the first From address are recorded. A message with no
	 * Message-Id records nothing, and one with no From records a null sender.
	 */
	public static void recordMessageId(final String type, final Message message, final Long issueId) throws MessagingException
	{
		final String[] messageIds = message.getHeader("Message-Id");
		if (messageIds != null && messageIds.length > 0)
		{
			Address[] froms = message.getFrom();
			String fromAddress = null;
			if (froms != null && froms.length > 0)
			{
				InternetAddress from = (InternetAddress) froms[0];
				fromAddress = from.getAddress();
			}

			ManagerFactory.getMailThreadManager().createMailThread(type, issueId, fromAddress, messageIds[0]);
		}
	}

	/**
	 * set the MessageErrorHandler implementation for this message handler
	 * @param errorHandler the MessageErrorHandler implementation for this message handler
	 */
	public void setErrorHandler(final MessageErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;
	}

	/**
	 * gets the MessageErrorHandler implementation for this message handler
	 * @return the MessageErrorHandler implementation for this message handler
	 */
	protected MessageErrorHandler getErrorHandler()
	{
		return this.errorHandler;
	}

	/**
	 * Null entries are skipped. Non-null entries are cast to InternetAddress.
	 */
	static void logCantHandleAddresses(Address[] addresses, String reason)
	{
		if (addresses == null || addresses.length == 0)
		{
			LOG.debug("Cannot handle message.  No recipient addresses found.");
		}
		else
		{
			StringBuffer recipients = new StringBuffer();
			
			for (int i = 0; i <addresses.length; i++)
			{
				InternetAddress email = (InternetAddress) addresses[i];
				if (email != null)
				{
					recipients.append(email.getAddress());

					if (i + 1 < addresses.length)
					{
						recipients.append(", ");
					}
				}
			}
			LOG.debug("Cannot handle message for the addresses [" + recipients.toString() + "], reason: " + reason);
		}
	}

	protected List<IMessageFieldProcessor> getMessageFieldProcessors()
	{
		List<IMessageFieldProcessor> processorList = new ArrayList<IMessageFieldProcessor>();

		// Each package is scanned on its own. A failure in one package is logged and the loop
		// moves on to the next.
		String[] processorPackages = this.fConfig.getEmailFieldProcessorPackageList();

		if (processorPackages != null)
		{

			final int lowerLimit = this.fConfig.getEmailFieldProcessorPriorityLowerLimit();
			final int upperLimit = this.fConfig.getEmailFieldProcessorPriorityUpperLimit();
																
			if (processorPackages.length > 0)
			{
				for (int i = 0; i < processorPackages.length; i++)
				{
					LOG.info("Attempting to find FieldProcessors in package: " + processorPackages[i]);

					try
					{
						List<?> pkgFieldProcessors = ClassFinder.getsubClassessOfSuperclass(processorPackages[i], AbstractFieldProcessor.class);
						if (pkgFieldProcessors.size() > 0)
						{
							Iterator<?> iterator = pkgFieldProcessors.iterator();
							while (iterator.hasNext())
							{
								Class<?> aProcessorClazz = (Class<?>) iterator.next();

								try
								{
									// aProcessorClazz would be an AbstractFieldProcessor...
									if (aProcessorClazz != null)
									{
										// newInstance needs an accessible no-argument constructor.
										// Classes that fail are logged and left out.
										IMessageFieldProcessor fieldProcessor = (IMessageFieldProcessor) aProcessorClazz.newInstance();

										final int parsePriority = fieldProcessor.getParsePriority();
										// Both limits are inclusive. With lower=0 and upper=100, a
										// priority of 100 is kept and 101 is skipped.
										if (parsePriority >= lowerLimit && parsePriority <= upperLimit) {
											processorList.add(fieldProcessor);
										} else {
											LOG.info("Not adding processor: " + fieldProcessor.getName() + " with Priority " + parsePriority + " due to bounded limits: lower=" + lowerLimit + ", upper=" + upperLimit );
										}
									}
									else
									{
										LOG.warn("Unable to load fieldProcessor class: " + aProcessorClazz);
									}
								}
								catch (NoClassDefFoundError ncdfe)
								{
									LOG.error("ClassNotFoundException - The fieldProcessor class was not found: ");
									ncdfe.printStackTrace();
								}
								catch (InstantiationException e)
								{
									LOG.error("InstantiationException - The fieldProcessor class was not found: ");
									e.printStackTrace();
								}
								catch (IllegalAccessException e)
								{
									LOG.error("IllegalAccessException - The fieldProcessor class was not found: ");
									e.printStackTrace();
								}
							}
						}
						else
						{
							LOG.warn("No field processors were found, no mail will be processed (or deleted) as a result of this.  Check that the key [emailFieldProcessorPackageList] is present and referes to a package that exists.  Also, this happens in development when you've rebuilt the JAR after jira has started.  Try restarting Jira.");
						}
					}
					catch (ClassNotFoundException cnfe)
					{
						LOG.error("Unable to find message field processor class: " + cnfe.getLocalizedMessage());
					}
					catch (Throwable t)
					{
						LOG.error("Bug: " + t.getLocalizedMessage());
					}
				}
			}
		}
		else
		{
			LOG.warn("No field processors were found, no mail will be processed (or deleted) as a result of this.  Check that the key [emailFieldProcessorPackageList] is present and referes to a package that exists.");
		}

		// Callers must check for null rather than an empty list. An empty result, including the
		// case where every processor fell outside the priority limits, is returned as null.
		if (processorList.size() == 0)
		{
			// indicate failure by set to null
			processorList = null;
		}
		else
		{
			// Sorts ascending, so a lower parse priority runs first. The comparison avoids
			// subtracting priorities, so extreme values cannot overflow. Collections.sort is
			// stable, so processors with equal priority keep their discovery order.
			Collections.sort(processorList, new Comparator<IMessageFieldProcessor>()
			{
				@Override
				public int compare(IMessageFieldProcessor o1, IMessageFieldProcessor o2)
				{
					int o1Priority = o1.getParsePriority();
					int o2Priority = o2.getParsePriority();
					int ret;
					if (o1Priority == o2Priority)
					{
						ret = 0;
					}
					else if (o1Priority < o2Priority)
					{
						ret = -1;
					}
					else
					{
						ret = 1;
					}
					return ret;
				}
			});
		}
		return processorList;
	}

	protected boolean isDeleteEmail()
	{
		return this.fDeleteEmail;
	}
	protected ApplicationProperties getApplicationProperties()
	{
		return this.fApplicationProperties;
	}
	protected CommentManager getCommentManager()
	{
		return this.fCommentManager;
	}
	protected IssueFactory getIssueFactory()
	{
		return this.fIssueFactory;
	}
	public EMHConfiguration getConfig()
	{
		return this.fConfig;
	}

	

	protected void sendIssueCreatedToEmailSender(Message message, List<MutableIssue> createdIssues) throws MessagingException
	{
		LOG.info("Issues requiring creation notification: " + createdIssues.size());

		try
		{
			boolean isHtmlFormat = false;
			boolean notifyOfOwnChanges = true;
			// The sender is the first From address. It maps to a Jira user only if the alias
			// helper finds one.
			String senderInJiraIfExists = fEmailAliasHelper.findUserByEmail( (InternetAddress) message.getFrom()[0]);
			User remoteUser = senderInJiraIfExists != null ? UserUtils.getUser(senderInJiraIfExists) : null;

			// choose the right template based on configuration parameters
			String templateDirname = TEXT_EMAIL_TEMPLATE_DIRNAME;
			String notifyOnCreation = this.fConfig.getNotifyUsersOnIssueCreation();

			// Index 0 of the notification values, or an unset value, means no creation mail is
			// ever sent. Index 1 skips senders who are Jira users, and index 2 skips senders who
			// are not.
			if (notifyOnCreation == null || notifyOnCreation.equalsIgnoreCase(EMHConfiguration.NOTIFY_USERS_ON_ISSUE_CREATION_VALUES[0]))
			{
				LOG.info("Not sending mail, notifyOnCreation set to: " + (notifyOnCreation != null ? notifyOnCreation : "(null)"));
				return;
			}
			else if (remoteUser != null && notifyOnCreation.equalsIgnoreCase(EMHConfiguration.NOTIFY_USERS_ON_ISSUE_CREATION_VALUES[1]))
			{
				LOG.info("Not sending mail, user is a jira user, notifyOnCreation set to: " + notifyOnCreation);
				return;
			}
			else if (remoteUser == null && notifyOnCreation.equalsIgnoreCase(EMHConfiguration.NOTIFY_USERS_ON_ISSUE_CREATION_VALUES[2]))
			{
				LOG.info("Not sending mail, user is not a jira user, notifyOnCreation set to: " + notifyOnCreation);
				return;
			}

			if (remoteUser != null)
			{
				NotificationRecipient ruNr = new NotificationRecipient(remoteUser);

                Preferences prefs = ComponentManager.getInstance().getUserPreferencesManager().getPreferences(remoteUser);
                notifyOfOwnChanges = prefs.getBoolean("user.notify.own.changes");

				LOG.info(remoteUser.getName() + " has notifyOfOwnChanges: " + notifyOfOwnChanges);

				if (ruNr.isHtml())
				{
					NotificationRecipient nr = new NotificationRecipient(remoteUser);
					// The HTML template is chosen only for an HTML recipient who does not get
					// notified of their own changes. Every other case uses the text template.
					if (nr.isHtml() && !notifyOfOwnChanges)
					{
						isHtmlFormat = true;
						templateDirname = HTML_EMAIL_TEMPLATE_DIRNAME;
					}
				}
			}

			// a jira user who is notified of his/her own actions already gets a notification,
			// so reduce noise by not sending this duplicate
			//
			if (remoteUser != null && (remoteUser == null || notifyOfOwnChanges))
			{
				LOG.info("Not sending issue creation email as user has 'notify me of my own actions' set, which will result in two notifications, reducing noise by not sending this duplicate.");
				return;
			}

			String to = ((InternetAddress) message.getFrom()[0]).getAddress();
			LOG.info("Sending an issue created notificaton to: " + to);
			HashMap<String, Object> contextAdditions = new HashMap<String, Object>();
			TemplateIssueFactory tif = (TemplateIssueFactory) ComponentManager.getComponentInstanceOfType(TemplateIssueFactory.class);
			
			// This is a fallback when the direct component lookup returns null. It takes the first
			// registered component that is a TemplateIssueFactory. If neither lookup finds one, no
			// mail is sent and only a warning is logged.
			if (tif == null)
				{
					// late attempt, looking through all components of the type
					LOG.info("TemplateIssueFactory not found through: getComponentInstanceOfType, trying getComponentsOfType (wont work on <3.13)");
					@SuppressWarnings("unchecked")
					Collection<Object> c = ComponentManager.getComponentsOfType(TemplateIssueFactory.class);
					for (Object object : c)
					{
						LOG.info("got " + object.getClass());
						if (object instanceof TemplateIssueFactory)
						{
							tif = (TemplateIssueFactory) object;
							break;
						}
					}
				}
		
			if (tif != null)
				{
				List<TemplateIssue> templateIssues = new ArrayList<TemplateIssue>();
				Iterator<MutableIssue> iterator = createdIssues.iterator();
				while (iterator.hasNext())
				{
					MutableIssue mutableIssue = iterator.next();
					TemplateIssue ti = tif.getTemplateIssue(mutableIssue);
					templateIssues.add(ti);
				}
				contextAdditions.put("createdIssues", templateIssues);
				// The subject lists the count and the comma-joined keys, for example "2 Issue(s)
				// created: KEY-1,KEY-2".
				encodeAndSendEmail(templateDirname, ISSUE_CREATED_EMAIL_FILENAME, "" + createdIssues.size() + " Issue(s) created: " + issueListToCSV(createdIssues), contextAdditions, remoteUser, to, isHtmlFormat);
				}
			else
				{
				LOG.warn("Unable to send created issue email, couldn't get TemplateIssueFactory...");
				}
		}
		catch (EntityNotFoundException e)
		{
			// Only a failed user lookup propagates to the caller. Every other failure, including a
			// MessagingException from encodeAndSendEmail, is logged and swallowed, so issue
			// creation is not undone by a notification failure.
			throw new MessagingException("Unable to send issue creation notification, due to user lookup failure in order to setup i18n for html rendering: " + e.getLocalizedMessage(), e);
		}
		catch (Exception e)
		{
			LOG.error("Uncaught exceptions sending issueCreatedEmail: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Keys are joined with "," and no spaces. An empty list gives "".
	 */
	private String issueListToCSV(List<MutableIssue> createdIssues)
		{
		StringBuilder buff = new StringBuilder();
		for (Iterator<MutableIssue> iterator = createdIssues.iterator(); iterator.hasNext();)
			{
			MutableIssue mutableIssue = iterator.next();
			buff.append(mutableIssue.getKey());
			if (iterator.hasNext()) {
				buff.append(",");
			}
			}
			
		return buff.toString();
		}

	/**
	 * Send a neat html(if supported by the client) email to the end user by
	 * listing hints from the content we failed to import.
	 *
	 * @param message
	 *            The message in question that we have hints for, we use this to
	 *            find the user's email from address.
	 * @param rejectOrhintMap
	 *            The hints for the field processing problems we encountered.
	 *
	 * @throws MessagingException
	 */
	protected void sendErrorHintsToEmailSender(Message message, Map<Map<String, Object>, DirectiveHintWrapper> rejectOrhintMap) throws MessagingException
	{
		InternetAddress addr = (InternetAddress) message.getFrom()[0];
		String to = addr.getAddress();
		sendErrorHintsToEmailSender(to, message, rejectOrhintMap);
	}

	/**
	 * Send a neat html(if supported by the client) email to the end user by
	 * listing hints from the content we failed to import.
	 *
	 * @param message
	 *            The message in question that we have hints for, we use this to
	 *            find the user's email from address.
	 * @param rejectedMap
	 *            The reject or hints for the field processing problems we encountered.
	 *
	 * @throws MessagingException
	 */
	protected void sendErrorHintsToEmailSender(String overrideRecipient, Message message, Map<Map<String, Object>, DirectiveHintWrapper> rejectedMap) throws MessagingException
	{
		// count rejections and hints
		int rejected = 0;
		int hinted = 0;
		// The first pass only counts for the log line. Any wrapper that is not rejected counts as
		// a hint.
		for (Iterator<Map<String, Object>> iterator = rejectedMap.keySet().iterator(); iterator.hasNext();)
		{
			Map<String, Object> aRejectedMap = iterator.next();
			DirectiveHintWrapper rejectHintWrapper = rejectedMap.get(aRejectedMap);

			if (rejectHintWrapper.getRejected())
			{
				rejected++;
			}
			else
			{
				hinted++;
			}
		}
		LOG.info("Rejecting " + rejected + " email(s). Returning hints for " + hinted + " email(s).");

		//
		// send rejection/hint emails
		//
		try
		{
			for (Iterator<Map<String, Object>> iterator = rejectedMap.keySet().iterator(); iterator.hasNext();)
			{
				Map<String, Object> aRejectedMap = iterator.next();
				DirectiveHintWrapper rejectHintWrapper = rejectedMap.get(aRejectedMap);

				// One hint or reject email is sent per entry in the map, each rendered with that
				// entry's wrapper.
				if (rejectHintWrapper != null)
				{
					InternetAddress fromAddress = (InternetAddress) message.getFrom()[0];
					String senderInJiraIfExists = fEmailAliasHelper.findUserByEmail(fromAddress);
					boolean isHtmlFormat = false;
					User remoteUser = senderInJiraIfExists != null ? UserUtils.getUser(senderInJiraIfExists) : null;
					// choose the right template based on configuration parameters
					String templateDirname = TEXT_EMAIL_TEMPLATE_DIRNAME;

					if (remoteUser != null)
					{
						NotificationRecipient nr = new NotificationRecipient(remoteUser);
						if (nr.isHtml())
						{
							isHtmlFormat = true;
							templateDirname = HTML_EMAIL_TEMPLATE_DIRNAME;
						}
					}

					Map<String, Object> contextAdditions = new HashMap<String, Object>();
					contextAdditions.put("jemhHintWrapper", rejectHintWrapper);

					// add a few things so that they can be shown in the message context
					contextAdditions.put("message", message);
					if (message.getSentDate() != null)
					{
						contextAdditions.put("sentDate", DateUtils.formatDateISO8601(message.getSentDate()));
					}
					else
					{
						contextAdditions.put("sentDate", "unknown");
					}
					if (message.getReceivedDate() != null)
					{
						contextAdditions.put("receivedDate", DateUtils.formatDateISO8601(message.getReceivedDate()));
					}
					else
					{
						contextAdditions.put("receivedDate", "unknown");
					}
					InternetAddress[] fromArray = (InternetAddress[]) message.getFrom();
					contextAdditions.put("fromAddress", fromArray);

					InternetAddress[] toArray = (InternetAddress[]) message.getRecipients(Message.RecipientType.TO);
					contextAdditions.put("toAddresses", toArray);

					InternetAddress[] ccArray = (InternetAddress[]) message.getRecipients(Message.RecipientType.CC);
					if (ccArray != null)
					{
						contextAdditions.put("ccAddresses", ccArray);
					}
					// add in EMHUserUtils so that templates can resolve userid to full name etc
					contextAdditions.put("emhUserUtils", new EMHUserUtils(this.fConfig));

					// include the original email headers in a List
					Enumeration<Header> e = message.getAllHeaders();
					List<Header> headers = new ArrayList<Header>();
					while (e.hasMoreElements())
					{
						Header h = e.nextElement();
						headers.add(h);
					}
					contextAdditions.put("headers", headers);

					// include the original email body as a String
					EMHMailUtils mu = new EMHMailUtils(this.fConfig);
					try
					{
						String originalBody;
						originalBody = mu.getBody(message);
						String contentType = message.getContentType().toLowerCase();
						// Only a content type beginning with "multipart/alternative;" is
						// collapsed. Every doubled CRLF becomes a single one, so "a\r\n\r\nb"
						// becomes "a\r\nb". Genuine blank lines in that body are merged the same
						// way.
						if (contentType.startsWith("multipart/alternative;"))

						{
							// the following line is a hack to fix the multipart/alternative parts from adding an extra
							// newline between each line, this is only seen when the mail is handled as plain text and has multipart/alternative
							originalBody = originalBody.replaceAll("\r\n\r\n", "\r\n");
						}
						contextAdditions.put("jemhOriginalBody", originalBody);

					}
					catch (IOException ioException)
					{
						ioException.printStackTrace();
						contextAdditions.put("jemhOriginalBody", "Ooops: " + ioException.getLocalizedMessage()); // so we can test for in templates
					}
					// include the list of jira admins, so it can be worked out who to contact
					contextAdditions.put("adminUsers", EMHUserUtils.getUsersInGroup("jira-administrators"));

					String to = overrideRecipient != null ? overrideRecipient : ((InternetAddress) message.getFrom()[0]).getAddress();
					// The subject is rendered with the i18n bean for remoteUser, which may be null
					// for senders who are not Jira users.
					String subject = createSubject(rejectHintWrapper, remoteUser);
					encodeAndSendEmail(templateDirname, ERROR_HINT_EMAIL_FILENAME, subject, contextAdditions, remoteUser, to, isHtmlFormat);
				}
				else
				{
					LOG.info("No reject hints found.");
				}
			}
		}
		catch (EntityNotFoundException entityNotFoundException)
		{
			LOG.error("Unable to send hint email: " + entityNotFoundException.getLocalizedMessage());
			entityNotFoundException.printStackTrace();
		}
		catch (Exception exception)
		{
			// Rendering and sending failures from encodeAndSendEmail end up here. They are logged
			// and not rethrown, so the caller carries on as if the hints were sent.
			LOG.error("UnhandledException - unable to send hint email: " + exception.getLocalizedMessage());
			exception.printStackTrace();
		}
	}

	/**
	 * Send an email rendered from the given template with the provided context additions.
	 *
	 * @param templateDirname
	 *            The path to the email template in the classpath as a jar
	 *            resource.
	 * @param filename
	 *            the filename of the template
	 * @param subject
	 *            The subject of the email.
	 * @param contextAdditions
	 *            The context additions that reperesent the variables and plain
	 *            text that will be used to fill space in the template.
	 * @param remoteUser
	 *            Used to find the i18n information so that the user can see
	 *            form and field name localisations.
	 * @param toAddress
	 *            Who to send this email to
	 * @param isHtmlFormat
	 *            Is this a html email? True otherwise false.
	 * @throws MessagingException
	 */
	@SuppressWarnings("unchecked")
	private void encodeAndSendEmail(String templateDirname, String filename, String subject, Map<String, Object> contextAdditions, User remoteUser, String toAddress, boolean isHtmlFormat)
			throws MessagingException

	{
		// The context starts from the standard mail body parameters, and then the additions are
		// copied over them. The i18n, stringUtils, padSize, dateformatter and jemhVersion entries
		// are put last, so they replace any addition with the same key.
		Map context = JiraMailQueueUtils.getContextParamsBody(contextAdditions);
		context.putAll(contextAdditions);
		I18nHelper i18nBean = this.fConfig.getI18Bean(remoteUser);
		context.put("i18n", i18nBean);
		context.put("stringUtils", new StringUtils());
		// Boxed so it can go into the raw context map.
		context.put("padSize", PADSIZE); // used by spacesUpTo.vm
		context.put("dateformatter", new OutlookDate(i18nBean.getLocale()));
		context.put("jemhVersion", this.fConfig.getJemhVersion());

		ApplicationProperties p = ComponentManager.getInstance().getApplicationProperties();
		String baseUrl = p.getString("jira.baseurl");
		String webworkEncoding = ManagerFactory.getApplicationProperties().getString("webwork.i18n.encoding");

		String fromName = this.fConfig.getCustomEmailFromName();
		String fromAddress = this.fConfig.getCustomEmailFromAddress();

		try
		{
			SMTPMailServer server = ComponentManager.getInstance().getMailServerManager().getDefaultSMTPMailServer();
			// With no default SMTP server the method returns after a warning and throws nothing,
			// so callers cannot tell the mail was not sent.
			if (server != null)
			{
				// Only a null configured value falls back to the server defaults. A configured
				// empty string is used as it is.
				if (fromAddress == null)
				{
					// use the default from jira administration if nothing is
					// supplied
					fromAddress = server.getDefaultFrom();
				}
				if (fromName == null)
				{
					fromName = server.getName();
				}

				Email e = new Email(toAddress).setSubject(subject).setFrom(fromAddress).setFromName(fromName);
				// Both branches render the same template file. The only difference is that the
				// HTML branch sets text/html, while the plain branch leaves the Email default mime
				// type.
				if (isHtmlFormat)
				{
					String htmlBody = ManagerFactory.getVelocityManager().getEncodedBody(templateDirname, filename, baseUrl, webworkEncoding, context);
					e.setBody(htmlBody);
					e.setMimeType("text/html");
				}
				else
				{
					String plainTextBody = ManagerFactory.getVelocityManager().getEncodedBody(templateDirname, filename, baseUrl, webworkEncoding, context);
					e.setBody(plainTextBody);
				}

				LOG.info("Sending email in " + (isHtmlFormat ? "html" : "plaintext") + " to " + toAddress);
				server.send(e);
				LOG.info("Sent");
			}
			else
			{
				LOG.warn("Unable to send mail, look slike no default mail server exists...");
			}
		}
		catch (VelocityException ve)
		{
			String msg = "Exception during velocity rendering of hint/reject email notification " + ve.getLocalizedMessage();
			LOG.error(msg);
			ve.printStackTrace();
			throw new MessagingException(msg, ve);
		}
		catch (MailException e)
		{
			LOG.error("Unable to send hint email, configuration problem? : " + e.getLocalizedMessage());
			e.printStackTrace();
			throw new MessagingException("Unable to send hint email to " + toAddress + ", due to : " + e.getLocalizedMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private String createSubject(DirectiveHintWrapper rejectHintWrapper, User remoteUser) throws MessagingException
	{
		Map context = JiraMailQueueUtils.getContextParamsBody(new HashMap());
		I18nHelper bean = this.fConfig.getI18Bean(remoteUser);
		context.put("i18n", bean);
		context.put("stringUtils", new StringUtils());
		context.put("rejectHintWrapper", rejectHintWrapper);
		context.put("issueKey", rejectHintWrapper.getIssueKey());
		context.put("hintCount", rejectHintWrapper.getHints().size());

		ApplicationProperties p = ComponentManager.getInstance().getApplicationProperties();
		String baseUrl = p.getString("jira.baseurl");
		String webworkEncoding = ManagerFactory.getApplicationProperties().getString("webwork.i18n.encoding");

		String subjectText = null;
		try
		{
			subjectText = ManagerFactory.getVelocityManager().getEncodedBody(JEMH_TEMPLATE_DIRNAME, ERROR_HINT_EMAIL_SUBJECT_FILENAME, baseUrl, webworkEncoding, context);
			// A subject must be a single line, so the rendered template's newlines are removed.
			// Only "\n" is stripped; any "\r" is kept.
			subjectText = subjectText.replaceAll("\n", "");
		}
		catch (Exception exception)
		{
			throw new MessagingException("Unable to create subject, a bug occurred causing: " + exception.getLocalizedMessage(), exception);
		}
		return subjectText;
	}
}
