package com.rentavan.jira.emh.service;

import com.atlassian.core.user.UserUtils;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.JiraException;
import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.util.ImportUtils;
import com.rentavan.jira.emh.engine.DirectiveHint;
import com.rentavan.jira.emh.engine.DirectiveHintWrapper;
import com.rentavan.jira.emh.engine.EMHEventWrapper;
import com.opensymphony.user.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

/**
 * Inbound mail handler class.
 *
 */
public class EMHIssueHandler extends AbstractMessageHandler {
	/**
	 * Class logger
	 */
	private static final Logger LOG = Logger.getLogger(EMHIssueHandler.class);
	
	
	/**
	 * Config object
	 */
	private EMHConfiguration fConfiguration;
	
	/**
	 * Related issue
	 */
	private final GenericValue fRelatedIssue;
	
	/**
	 * Issue Updater 
	 */
	private final IssueUpdater fIssueUpdater;
	
	public EMHIssueHandler(GenericValue anIssue) {
		fRelatedIssue = anIssue;
		fIssueUpdater = ComponentManager.getInstance().getIssueUpdater();
	}
	
	public void init(EMHConfiguration config) {
		super.init(config.getParams());
		fConfiguration = config;
	}
	
    /**
     * @see com.rentavan.jira.emh.service.IMessageHandler#handleMessage(javax.mail.Message)
     */
    @SuppressWarnings("unchecked")
    public boolean handleMessage(Message message) throws MessagingException
    {
		LOG.info("Message: To: " + ((message.getAllRecipients() != null && message.getAllRecipients().length > 0 && message.getAllRecipients()[0] != null) ? (message.getAllRecipients()[0].toString()) : "not found!"));
		LOG.info("Message: From: " + ((message.getFrom() != null && message.getFrom().length > 0 && message.getFrom()[0] != null) ? (message.getFrom()[0].toString()) : "not found!"));
		LOG.info("Message: Subject: " + ((message.getSubject() != null) ? (message.getSubject()) : "not found!"));
		LOG.info("Message: Sent: " + ((message.getSentDate() != null) ? (message.getSentDate().toString()) : "not found!"));
    	
    	List<MutableIssue> createdIssueList = null;
    	List<MutableIssue> updatedIssueList = null;
    	List<MutableIssue> commentedIssueList = null;
    	
    	Map<Map<String, Object>, DirectiveHintWrapper> rejectOrHintMap = null;
    	
    	List<IMessageFieldProcessor> emailProcessors = getMessageFieldProcessors();
    	
    	IMessageFieldProcessor bestProcessor = null;

        // Only a null list keeps the message. An empty list runs no processor and the message is
        // reported as deletable.
        if(emailProcessors == null)
        {
        	LOG.warn("No email field processors could be found, no mail can be processed.  Check package names.");
        	return false;
        }
    	
		try
		{
	    	// Starting at zero with a strict comparison, a processor that finds no directives is
	    	// never chosen. On a tie the earliest in the list is kept.
	    	int bestFieldCount = 0;
	    	for(IMessageFieldProcessor aMessageFieldProcessor : emailProcessors)
	    	{
	    		//set related issue
	    		aMessageFieldProcessor.init(this.fConfiguration, this.fRelatedIssue, message);
	    		int givenProcessorDirectiveMatchesFound = aMessageFieldProcessor.getDirectiveCount();

	    		LOG.info("Tested processor: " + aMessageFieldProcessor.getName() + ", it found " + givenProcessorDirectiveMatchesFound + " directives.");
	    		if(givenProcessorDirectiveMatchesFound > bestFieldCount)
	    		{
	    			LOG.info("Tested processor: " + aMessageFieldProcessor.getName() + " is new best candidate");
	    			bestProcessor = aMessageFieldProcessor;
	    			bestFieldCount = givenProcessorDirectiveMatchesFound;
	    		}
	    	}
	    	
			createdIssueList = new ArrayList<MutableIssue>();
			updatedIssueList = new ArrayList<MutableIssue>();
			commentedIssueList = new ArrayList<MutableIssue>();
			rejectOrHintMap = new HashMap<Map<String, Object>, DirectiveHintWrapper>();

	    	if(bestFieldCount <= 0)
	    	{
	        	LOG.info("Unable to find a FieldProcessor that could find at least one directive, running through all available processors");
	    		
	        	for(IMessageFieldProcessor aMessageFieldProcessor : emailProcessors)
	        	{
		        	LOG.info("Running FieldProcessor: " + aMessageFieldProcessor.getName());
	        		//process email
	        		runProcessor(message, createdIssueList, updatedIssueList, commentedIssueList, rejectOrHintMap, aMessageFieldProcessor);
	        		// Success means more created, updated and commented issues than rejected
	        		// entries in the hint map; soft hints are not counted. The lists are not cleared
	        		// between processors, so results add up.
	        		if((createdIssueList.size() + updatedIssueList.size() + commentedIssueList.size()) > rejectOrHintMap.values().stream().filter(DirectiveHintWrapper::getRejected).count())
	        		{
	        			//we successfully did something with at least one of the items.
	        			bestProcessor = aMessageFieldProcessor;
	        			break;
	        		}
	        	}
	    	}
	    	else
	    	{
	        	LOG.info("Running best match (" + bestFieldCount + ") FieldProcessor: " + bestProcessor.getName());
	    		//process email
	    		runProcessor(message, createdIssueList, updatedIssueList, commentedIssueList, rejectOrHintMap, bestProcessor);
	    	}

	    	StringBuffer createdSummary = new StringBuffer();
	    	for(Iterator<MutableIssue> createdIterator = createdIssueList.iterator(); createdIterator.hasNext();)
	    	{
	    		MutableIssue anIssue = createdIterator.next();
	    		createdSummary.append(anIssue.getKey());
	    		if(createdIterator.hasNext()) createdSummary.append(",");
	    	}
	    	
	    	StringBuffer updatedSummary = new StringBuffer();
	    	for(Iterator<MutableIssue> updatedIterator = updatedIssueList.iterator(); updatedIterator.hasNext();)
	    	{
	    		MutableIssue anIssue = updatedIterator.next();
	    		updatedSummary.append(anIssue.getKey());
	    		if(updatedIterator.hasNext()) updatedSummary.append(",");
	    	}

	    	StringBuffer commentedSummary = new StringBuffer();
	    	for(Iterator<MutableIssue> commentedIterator = commentedIssueList.iterator(); commentedIterator.hasNext();)
	    	{
	    		MutableIssue anIssue = commentedIterator.next();
	    		commentedSummary.append(anIssue.getKey());
	    		if(commentedIterator.hasNext()) commentedSummary.append(",");
	    	}	    	

			LOG.info("Issue Processing Summary:" + 
						" C" + "reated " + createdIssueList.size() + " [" + createdSummary.toString() + "]," +
						" U" + "pdated " + updatedIssueList.size() + " [" + updatedSummary.toString() + "]," +
						" Commented " + commentedIssueList.size() + " [" + commentedSummary.toString() + "]." +
						" Rejections required: " + rejectOrHintMap.size()
					);
			
			//notify the sender about newly created issues, if configured to do so.
			
			boolean configuredToNotify = this.fConfiguration.getNotifyUsersOnIssueCreation() != null && !this.fConfiguration.getNotifyUsersOnIssueCreation().equalsIgnoreCase("none");
			// Notification is on unless the setting is null or "none", compared ignoring case.
			if(createdIssueList.size() > 0 && configuredToNotify)
			{
				sendIssueCreatedToEmailSender(message, createdIssueList);
			}
			
			if(rejectOrHintMap.size() > 0)
			{
				// Hints go to the best processor's override recipient when it names one, otherwise
				// to the sender. With no best processor, as when the fallback loop found nothing
				// useful, they always go to the sender.
				if(bestProcessor != null)
				{
					String overrideRecipient = bestProcessor.getOverrideHintOgramRecipient();
					if(overrideRecipient == null)
					{
						sendErrorHintsToEmailSender(message, rejectOrHintMap);
					}
					else
					{
						sendErrorHintsToEmailSender(overrideRecipient, message, rejectOrHintMap);
					}
				}
				else
				{
					sendErrorHintsToEmailSender(message, rejectOrHintMap);
				}
			}
		}
		catch(InvalidDirectiveDataException idde)
		{
			LOG.info("Processing failed for message, deleting mail and notifying user with reasons for rejection.");
			// The maps are created only after every processor has been initialised and counted. If
			// this exception arrives before then, no hints are sent, and the method still returns
			// true below.
			if(rejectOrHintMap != null)
			{
				if(bestProcessor != null)
				{
					String overrideRecipient = bestProcessor.getOverrideHintOgramRecipient();
					if(overrideRecipient == null)
					{
						sendErrorHintsToEmailSender(message, rejectOrHintMap);
					}
					else
					{
						sendErrorHintsToEmailSender(overrideRecipient, message, rejectOrHintMap);
					}
				}
				else
				{
					sendErrorHintsToEmailSender(message, rejectOrHintMap);
				}
			}
		}
		catch (MessagingException me)
		{
			LOG.error("Rethrowing exception: " + me.getLocalizedMessage(), me);
			throw me;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			String msg = "Unhandled Exception (probable bug).  Unable to process mail from " + message.getFrom()[0].toString() + " : " + e.getLocalizedMessage();
			LOG.error(msg, e);
			throw new MessagingException(msg, e);
		}
		
		// True asks the caller to delete the message. This is also reached after an
		// InvalidDirectiveDataException, since that catch does not rethrow.
		return true;
	}

	
	/**
	 * Quick method to prevent text duplication
	 * 
	 * @param message The Mail message to process
	 * @param createdIssues A list of created issues
	 * @param updatedIssues A list of issues updated
	 * @param commentedIssues A list of issues commented on
	 * @param rejectedOrHintableMapList A list of rejections and hints
	 * @param aMessageFieldProcessor The Message field Processor to run
	 * @throws MessagingException Upon error processing the message
	 * @throws CreateException Upon error creating an issue 
	 * @throws InvalidDirectiveDataException Upon critical error
	 */	
	private void runProcessor(Message message, 
								List<MutableIssue> createdIssues, 
								List<MutableIssue> updatedIssues, 
								List<MutableIssue> commentedIssues, 
								Map<Map<String, Object>, 
								DirectiveHintWrapper> rejectedOrHintableMapList, 
								IMessageFieldProcessor aMessageFieldProcessor
							) throws MessagingException, CreateException, InvalidDirectiveDataException
	{
		try {
			List<Map<String, Object>> processedFieldList = aMessageFieldProcessor.extractFieldsAndBody();
			
			Iterator<Map<String, Object>> iterator = processedFieldList.iterator();
			while (iterator.hasNext()) {			
				Map<String, Object> aMap = (Map<String, Object>) iterator.next();
				LOG.debug("Building issue object from map");
				//Create an issue change holder
				Collection<ChangeItemBean> changeItemBeanHolder = new ArrayList<ChangeItemBean>();
				
				List<EMHEventWrapper> events = new ArrayList<EMHEventWrapper>();
				MutableIssue anIssueObject = aMessageFieldProcessor.getIssueObject(aMap, this
						.getErrorHandler(), events);
				
				// Creates only when this handler has no related issue and the field map names no
				// issue of its own. Otherwise the issue object is treated as an update.
				boolean isCreating = fRelatedIssue == null && !aMap.containsKey("_directiveDefinedIssue");
				GenericValue afterProcessingIssueGV = null;
				Comment comment = null;
	
				//there is no issue object.  remember it for notification later.
				if(anIssueObject == null)
				{
					// A map yielding no issue is recorded as a rejection with no issue key, so it
					// never blocks reindexing of another issue. The processor's failure hints come
					// first and the generic message last.
					DirectiveHintWrapper hintWrapper = new DirectiveHintWrapper();
					hintWrapper.setRejected(true);
					String msg = "Insufficient valid information was found, no issue was created.";
					DirectiveHint exHint = new DirectiveHint(msg, null, null, null);
					List<DirectiveHint> hints = aMessageFieldProcessor.getFailureHints();
					if(hints == null)
					{
						hints = new ArrayList<DirectiveHint>();
					}
					
					hints.add(exHint);
					hintWrapper.setHints(hints);
					rejectedOrHintableMapList.put(aMap, hintWrapper);
					continue;
				}
				//save the new issue
				else if (isCreating) 
				{
					Map<String, Object> fields = new HashMap<String, Object>();
					fields.put("issue", anIssueObject);
					LOG.info("Saving issue, ready for post-create actions");
					// Write the issue to the database.
					ManagerFactory.getIssueManager().createIssue(anIssueObject.getReporter(),
							fields);
					createdIssues.add(anIssueObject);
					recordMessageId("ISSUE_CREATED_FROM_EMAIL", message, anIssueObject.getId());
				}
				else
				{
					afterProcessingIssueGV = anIssueObject.getGenericValue();
				}
	
	
				LOG.debug("filling in post create items");
				comment = aMessageFieldProcessor.handleCommentOrPostIssueCreationActions(anIssueObject, changeItemBeanHolder, aMap, events);
				
				//the anIssueObject does not represent the state before processing at this stage
				MutableIssue mi = ComponentManager.getInstance().getIssueManager().getIssueObject(anIssueObject.getKey());
				GenericValue beforeProcessingIssueGV = mi.getGenericValue();
				
				//need to know if any rejections relate to this same issue in order to avoid reindexing
				String key = anIssueObject.getKey();
				boolean rejected = false;
				// With no key there is no reindex and nothing is added to the lists, yet rejected
				// stays false and an update event is still sent below.
				if(key != null)
				{
					for (Iterator<Map<String, Object>> fieldMapIter = rejectedOrHintableMapList.keySet().iterator(); fieldMapIter.hasNext();)
					{
						Map<String, Object> fieldMap = fieldMapIter.next();
						DirectiveHintWrapper wrapper = rejectedOrHintableMapList.get(fieldMap);
						String relatedIssueKey = wrapper.getIssueKey();
						// Only wrappers marked rejected whose key matches, ignoring case, block
						// the reindex and the update event. Soft hints do not.
						if(relatedIssueKey != null && key.equalsIgnoreCase(relatedIssueKey) && wrapper.getRejected() == true)
						{
							rejected = true;
							break;
						}
					}
					
					if(!rejected)
					{
						Issue issueToReindex = ManagerFactory.getIssueManager().getIssueObject(anIssueObject.getKey());
						LOG.info("Reindexing issue after modification: " + issueToReindex.getKey());
						// The global indexing flag is forced on so the reindex happens even when
						// indexing is switched off, then put back to its prior value.
						boolean wasIndexing = ImportUtils.isIndexIssues();
						ImportUtils.setIndexIssues(true);
						ManagerFactory.getIndexManager().reIndex(issueToReindex);
						ImportUtils.setIndexIssues(wasIndexing);
						if(!isCreating)
						{
							if(comment != null)
							{
								commentedIssues.add(anIssueObject);
							}
							else
							{
								updatedIssues.add(anIssueObject);
							}
							// Recorded under the commented type for both commented and updated
							// issues.
							recordMessageId("ISSUE_COMMENTED_FROM_EMAIL", message, anIssueObject.getId());
						}
					}
				}				
				
				LOG.info("comment was found: " + (comment != null));
				
				//Not a new issue, and not rejected, generate update notification
				if(!rejected && !isCreating)
				{
					LOG.info("Triggering Issue Updated notification");
					//Determin the user who is making the update
					String userStr = (String) aMap.get("emailSenderAsUser");
					User changeUser = UserUtils.getUser(userStr);
					
					EMHEventWrapper eventWrapper = null;
					if (!fConfiguration.isUseGenericEventEnabled()) {
						eventWrapper = getEventType(events);
					} else {
						eventWrapper = new EMHEventWrapper(EventType.ISSUE_UPDATED_ID);
					}
					
					//need to send EventType.ISSUE_COMMENTED_ID events first if the params has a comment, and we should always
					//send ISSUE_COMMENTED if comments are attached and we're not already sending commented
					
					boolean commentEventAlreadySent = eventWrapper.getEvent().longValue() == EventType.ISSUE_COMMENTED_ID.longValue();
					boolean alwaysSendACommentEvent = this.fConfiguration.isUpdateWithCommentsAlwaysToTriggerUpdateEvents();
					// With a comment present, a chosen event other than commented, and the config
					// flag set, two events go out. A commented one goes first, then the chosen
					// one, both carrying the same comment and change items.
					if(comment != null && !commentEventAlreadySent && alwaysSendACommentEvent)
					{
						LOG.info("But first, triggering a comment event");
						sendUpdates(aMessageFieldProcessor.isNotifyOnEdit(), changeItemBeanHolder, new EMHEventWrapper(EventType.ISSUE_COMMENTED_ID), beforeProcessingIssueGV, afterProcessingIssueGV, changeUser, comment);
					}
					
					sendUpdates(aMessageFieldProcessor.isNotifyOnEdit(), changeItemBeanHolder, eventWrapper, beforeProcessingIssueGV, afterProcessingIssueGV, changeUser, comment);
				}
	
				// there are also "soft" acceptance hints
				List<DirectiveHint> hints = aMessageFieldProcessor.getFailureHints();
				// Soft hints are tied to the issue key so the hint mail can word its footer per
				// issue, since one message can create or update several.
				if(hints != null && hints.size() > 0)
				{
					DirectiveHintWrapper hintWrapper = new DirectiveHintWrapper();
					hintWrapper.setHints(hints);
					// if we have an issue, we need to link it in so the correct footer / text for inclusion can be
					//found in E-Mails.  This is because a single message can trigger the creation of one or more new
					//issues, or updates of existing issues, or both.
					if(anIssueObject != null)
					{
						hintWrapper.setIssueKey(anIssueObject.getKey());
					}
					else if(fRelatedIssue != null)
					{
						hintWrapper.setIssueKey(fRelatedIssue.getString("key"));	
					}
					// Keyed by field map. A map rejected above never reaches here because of the
					// continue.
					rejectedOrHintableMapList.put(aMap, hintWrapper);
				}
			}
		}
		catch (MessagingException me)
		{
			LOG.error("Problem processing issue: " + me.getLocalizedMessage());
			this.getErrorHandler().setError(me.getLocalizedMessage(), me);
			throw me;
		}
		catch(Exception e)
		{
			// Any other exception is reported to the error handler and wrapped in a
			// MessagingException, so callers see one exception type. Errors caught below lose
			// their cause.
			String msg = " Unhandled Exception processing issue (bug): " + e.getLocalizedMessage();
			LOG.error(msg);
			MessagingException me = new MessagingException(msg, e);
			this.getErrorHandler().setError(msg, e);
			throw me;
		}
		catch(Throwable t)
		{
			String msg = " Unhandled Exception processing issue (bug): " + t.getLocalizedMessage();
			LOG.error(msg);
			MessagingException me = new MessagingException(msg);
			this.getErrorHandler().setError(msg);
			throw me;
		}
	}

	/**
	 * Determine type of event to fire event.
	 * 
	 * @param events Events
	 * @return Event wrapper
	 */
	private EMHEventWrapper getEventType(List<EMHEventWrapper> events)
	{
		LOG.info("Determining email event type");


		// No events gives ISSUE_COMMENTED. Any ISSUE_UPDATED events merge into one ISSUE_UPDATED.
		// A single other event is used as is, and several others merge into ISSUE_UPDATED. For
		// [UPDATED{a}, X, UPDATED{b}] the result is UPDATED{a,b} and the caller's list is left as
		// [X].
		EMHEventWrapper eventWrapper = null;
		// so many choices! what to use?!
		if (events.size() == 0)
		{
			eventWrapper = new EMHEventWrapper(EventType.ISSUE_COMMENTED_ID);
			LOG.info("No events were found, as every inbound mail has content, it must be a comment, so using ISSUE_COMMENTED event");

		}
		else
		{
			int issueFieldsUpdated = 0;
			List<EMHEventWrapper> toRemove = new ArrayList<EMHEventWrapper>();
			
			// if user modifies any issue fields using the "!FieldName:value" or
			// simply by specifying "FieldName: value" then
			// we should use EventType.ISSUE_UPDATED as we not only possibly
			// modify the issue but also add a comment reporting the changes.
			//
			// If we have multiple issue updates, we could consolidate the
			// parameters into one giant parameters block
			//
			for (Iterator<EMHEventWrapper> iterator = events
					.iterator(); iterator.hasNext();)
			{
				EMHEventWrapper aWrapper = iterator.next();
				long evId = aWrapper.getEvent().longValue();
				LOG.info("have event type: " + evId);

				if (evId == EventType.ISSUE_UPDATED_ID.longValue())
				{
					issueFieldsUpdated++;
					toRemove.add(aWrapper);
				}
			}

			LOG.info("found " + toRemove.size() + " ISSUE_UPDATED events");
			//remove out the issue updated items (if any) since they're aggregated.
			events.removeAll(toRemove);
			
			if (issueFieldsUpdated > 0)
			{
				eventWrapper = new EMHEventWrapper(
						EventType.ISSUE_UPDATED_ID);
				Map<String, Object> sharedMap = eventWrapper.getMap();

				for (Iterator<EMHEventWrapper> iterator = toRemove.iterator(); iterator.hasNext();)
				{
					EMHEventWrapper emhEventWrapper = iterator.next();
					Map<String, Object> aMap = emhEventWrapper
							.getMap();
					for (Iterator<String> keyIterator = aMap.keySet()
							.iterator(); keyIterator.hasNext();)
					{
						String aKey = keyIterator.next();
						// Maps are merged in list order, so a key present in several keeps the
						// last value.
						sharedMap.put(aKey, aMap.get(aKey));
					}
				}
				LOG.info("Deciding that ISSUE_UPDATED is most appropriate due to " + issueFieldsUpdated + " such events being found");
			} 
			else
			{
				if (events.size() == 1)
				{
					// Returned as is, so its own map is the one sendUpdates adds parameters to.
					eventWrapper = events.get(0);
					LOG.info("Deciding that as only one event type was found (" + eventWrapper.getEvent().longValue() + ") it should be used");
				}
				else
				{
					eventWrapper = new EMHEventWrapper(
							EventType.ISSUE_UPDATED_ID);
					Map<String, Object> sharedMap = eventWrapper.getMap();
					for (Iterator<EMHEventWrapper> eventsIterator = events
							.iterator(); eventsIterator.hasNext();)
					{
						EMHEventWrapper emhEventWrapper = eventsIterator.next();
						Map<String, Object> aMap = emhEventWrapper
								.getMap();
						for (Iterator<String> keyIterator = aMap.keySet()
								.iterator(); keyIterator.hasNext();)
						{
							String aKey = keyIterator.next();
							sharedMap.put(aKey, aMap.get(aKey));
						}
					}
					// if we use ISSUE_UPDATED again, make sure to clear out the
					// events first
					// for now we keep adding up the events together and choose
					// issue updated.
					LOG.info("Fallback decision, multiple non-ISSUE_UPDATED events were found, using ISSUE_UPDATED by default");
				}
			}
		}
		return eventWrapper;
	}

	/**
	 * Send an update to the event listeners.
	 * 
	 * @param isNotifyEvent Should notification of event occur?
	 * @param changeItemBeans changes to include
	 * @param eventWrapper Event Wrapper
	 * @param changedIssue The issue which needs to be updated
	 * @param originalIssue The issue as it was orignally
	 * @param reporter The user making the change
	 * @param comment The comment requested to be included
	 * @throws JiraException Upon Error
	 */
	private void sendUpdates(boolean isNotifyEvent, Collection<ChangeItemBean> changeItemBeans, EMHEventWrapper eventWrapper, GenericValue changedIssue, GenericValue originalIssue, User reporter, Comment comment) throws JiraException
	{
		//Create the list of issue updates
		IssueUpdateBean issueUpdateBean =
            new IssueUpdateBean(changedIssue, originalIssue, eventWrapper.getEvent().longValue(), reporter);
		
		issueUpdateBean.setComment(comment);
		
		// Change items are set only when there are some. An empty collection leaves the bean's
		// default.
		if(changeItemBeans != null && !changeItemBeans.isEmpty())
		{
			issueUpdateBean.setChangeItems(changeItemBeans);
		}
		
		//notify the users
		issueUpdateBean.setDispatchEvent(isNotifyEvent);

		// This is the wrapper's own map, so the eventsource and remoteUser entries are written
		// into it.
		Map<String, Object> params = eventWrapper.getMap();
		params.put("eventsource", "action");
		params.put("remoteUser", reporter);
		issueUpdateBean.setParams(params);
		
		// A worklog entry must be a Worklog or the cast fails.
		if(params.containsKey("worklog"))
		{
			//we have a worklog too!
			issueUpdateBean.setWorklog((Worklog)params.get("worklog"));
		}
		
		LOG.info("Updating, triggering notification");
		fIssueUpdater.doUpdate(issueUpdateBean, isNotifyEvent);
	}
}
