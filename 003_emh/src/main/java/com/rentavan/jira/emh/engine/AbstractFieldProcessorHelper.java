/*
 * Normalises the field map pulled from an inbound mail before the issue is created or updated,
 * resolving users, target issue, project, dates, text and grouped parameters in place. fixup runs
 * the steps in a fixed order, and later steps read state set by earlier ones: fixupReporter fills
 * fReporter, which the issue-key query needs, and fixupIssueKey may replace fLocalRelatedIssue and
 * set project before fixupProject and fixupDescription read them. Most bad values become failure
 * hints through addFailureHint instead of exceptions, so processing continues and the hints decide
 * the outcome later.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.core.user.UserUtils;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.mail.MailUtils;
import com.atlassian.query.Query;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.opensymphony.user.EntityNotFoundException;
import com.opensymphony.user.User;

import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Subclasses inherit the whole fixup pipeline and only need to supply the abstract processor
 * behaviour; init must run before fixup because every step reads fConfig and fEMHUserUtils.
 */
public abstract class AbstractFieldProcessorHelper extends AbstractFieldProcessor {

	private static final Logger LOG = Logger.getLogger(AbstractFieldProcessorHelper.class);

	private EMHConfiguration fConfig;
	private EMHUserUtils fEMHUserUtils;

	/**
	 * Starts as the issue handed to init and can be replaced by a resolved issueKey directive;
	 * fixupDescription reads it to decide whether the mail is a reply whose quoted text should be
	 * stripped.
	 */
	private GenericValue fLocalRelatedIssue;
	/**
	 * Set by fixupReporter from the sender or the configured default reporter, and used as the
	 * searching user in the issueKey query lookup, which is why the reporter step runs first.
	 */
	private User fReporter = null;


	/**
	 * The superclass is initialised first so that getUserUtils, getMessage and the other inherited
	 * helpers are usable before the fields here are captured.
	 */
	@Override
	public void init(EMHConfiguration config, GenericValue relatedIssue, Message message) {
		super.init(config, relatedIssue, message);
		fConfig = config;
		fLocalRelatedIssue = relatedIssue;
		fEMHUserUtils = getUserUtils();
	}

	/**
	 * Steps mutate extractedFieldMap in sequence, so reordering them changes results: project must
	 * be known before the default-component logic, and the wl. and workflow. keys are regrouped
	 * last so earlier steps still see them as plain entries.
	 */
	protected void fixup(Map<String, Object> extractedFieldMap, LineNumberReader reader) throws InvalidDirectiveDataException, EMHProcessingFailureException {
		try {
			fixupReporter(extractedFieldMap);
			fixupHandler(extractedFieldMap);
			//possible to switch the related issue changing all fixups that go after that (or possibly that require it)
			fixupIssueKey(extractedFieldMap);
			fixupProject(extractedFieldMap);
			fixupAssignee(extractedFieldMap);
			fixupDueDate(extractedFieldMap);
			fixupSummary(extractedFieldMap);
			fixupDescription(extractedFieldMap, reader);
			fixupAttachments(extractedFieldMap);
			fixupWatchers(extractedFieldMap);
			fixupCustomFieldsAndOperations(extractedFieldMap);
			fixupWorklogParams(extractedFieldMap);
			fixupWorkflowParams(extractedFieldMap);
			checkForNotifyOnEdit(extractedFieldMap);
		} catch (InvalidDirectiveDataException ide) {
			throw ide;
		} catch (EMHProcessingFailureException epf) {
			throw epf;
		} catch (Exception e) {
			LOG.error("fixup failed (bug) "+e.getClass()+" : "+e.getLocalizedMessage());
		}
	}

	private void checkForNotifyOnEdit(Map<String,Object> extractedFieldMap) {
		LOG.info("Checking for notifyOnEdit");
		String notifyOnEdit = (String)extractedFieldMap.get("notifyOnEdit");
		// Only an explicit false-like value turns notifications off: parseBoolean is
		// case-insensitive, so "false" or "no" disables them, "TRUE" leaves them on, and an absent
		// directive changes nothing.
		if (notifyOnEdit != null && !Boolean.parseBoolean(notifyOnEdit)) {
			LOG.info("setting flag to disable notifications");
			setNotifyOnEdit(false);
		}
	}

	/**
	 * Accepts either a real issue key or a comma-separated list of customField=value terms; a key
	 * match wins, and only when no issue was found is the value parsed as a query.
	 */
	private void fixupIssueKey(Map<String, Object> extractedFieldMap) throws EMHProcessingFailureException {
		String issueKey = (String) extractedFieldMap.get("issueKey");
		if (issueKey != null) {
			issueKey = issueKey.trim();
			//check if its a key..
			IssueManager mgr = ComponentManager.getInstance().getIssueManager();
			GenericValue gvIssue = null;
			try {
				gvIssue = mgr.getIssue(issueKey);
				if (gvIssue != null) {
					LOG.info("Provided issueKey ["+issueKey+"] resolved to an issue, using : "+gvIssue.getString("id"));
					//if that's ok use it..
					fLocalRelatedIssue = gvIssue;
					extractedFieldMap.put("_directiveDefinedIssue", fLocalRelatedIssue);
					// The project is stored as the issue's project id string, so fixupProject
					// later sees a numeric value and resolves it with getProjectByID rather than
					// by key.
					Object project = gvIssue.getString("project");
					LOG.info("Setting project: "+project);
					extractedFieldMap.put("project", project);
				} else {
					String msg = "JEMH was provided an issuekey ["+issueKey+"] that could not be looked up, further checks will be made to see if its a lookup query";
					LOG.info(msg);
				}
			} catch (DataAccessException e) {
				String msg = "JEMH was provided an issuekey ["+issueKey+"] that could not be looked up, an exception occurred: "+e.getLocalizedMessage();
				LOG.info(msg);
			} catch (GenericEntityException e) {
				String msg = "JEMH was provided an issuekey ["+issueKey+"] that could not be looked up, an exception occurred: "+e.getLocalizedMessage();
				LOG.info(msg);
			}
			// Lookup exceptions above are logged and fall through to here with gvIssue still null,
			// so a failed key lookup is treated the same as a value that is not a key.
			if (gvIssue == null) {
				//need a reporter for the query lookup to work...
				if (fReporter == null) {
					String msg = "Unable to do a query lookup, the reporter was not set, which will cause rejection anyway";
					LOG.error(msg);
					throw new EMHProcessingFailureException(msg);
				}
				//is the query formatted correctly?
				String[] searchTerms = issueKey.split(",");
				for (int i = 0; i < searchTerms.length; i++) {
					// A value that itself contains '=' splits into three or more parts and is
					// rejected as invalid syntax, as is a term with no '=' at all.
					String[] aSearchTerm = searchTerms[i].split("=");
					if (aSearchTerm.length == 2) {
						//lets lookup the provided search item.
						String searchTermKey = aSearchTerm[0].trim();
						String searchTermValue = aSearchTerm[1].trim();
						//first lets get the CF for that key..
						CustomFieldManager cfm = ComponentManager.getInstance().getCustomFieldManager();

						// The custom field is sought three ways in turn: exact name, numeric id
						// (so "10010=ABC" finds the field with id 10010), then a case-insensitive
						// scan of every custom field name.
						CustomField cf = cfm.getCustomFieldObjectByName(searchTermKey);
						if (cf != null){
							LOG.info("Found CF by name [" + searchTermKey + "]");
						}else {
							LOG.info("CF search term not found by name [" + searchTermKey + "], checking as Long type");

							try {
								Long id = new Long(searchTermKey);
								cf = cfm.getCustomFieldObject(id);
							} catch (NumberFormatException nfe) {
								LOG.info("CF search term not viable for Long type: " + nfe.getLocalizedMessage());
							}
						}
						if (cf == null) {
							LOG.info("resorting to full CF name scan to identify CF from search term: ["+searchTermKey+"]");
							List allCustomFields = cfm.getCustomFieldObjects();
							for (Iterator<CustomField> iterator = allCustomFields.iterator(); iterator
							.hasNext();) {
								CustomField aCF = iterator.next();
								String aCfName = aCF.getName();
								if (searchTermKey.equalsIgnoreCase(aCfName)) {
									LOG.info("Found matching CF for searchTerm ["+searchTermKey+"] : ["+aCfName+"]");
									cf = aCF;
									break;
								}
							}
						}
						if (cf == null) {
							String msg = "search term ["+searchTermKey+"] does not identify a custom field";
							LOG.error(msg);
							throw new EMHProcessingFailureException(msg);
						}
						SearchProvider searchProvider = ComponentManager.getInstance().getSearchProvider();
						JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder();
						// Builds an equality clause on the field id, so "Customer Ref=ABC123"
						// becomes a search for issues whose Customer Ref value equals ABC123.
						Query query = builder.customField(cf.getIdAsLong()).eq(searchTermValue).buildQuery();
						try {
							// The search runs as fReporter with no page limit, so every matching
							// issue visible to that user counts toward the exactly-one rule.
							SearchResults searchResultsObj = searchProvider.search(query, fReporter, PagerFilter.getUnlimitedFilter());
							List<Issue> searchResults = searchResultsObj.getIssues();
							if (searchResults.size() == 1) {
								Issue anIssue = searchResults.get(0);
								//this is IT!
								LOG.info("Found single issue match for query: "+anIssue.getString("key"));
								fLocalRelatedIssue = anIssue.getGenericValue();
								extractedFieldMap.put("_directiveDefinedIssue", fLocalRelatedIssue);
							} else {
								String msg = "JEMH was provided an issuekey expression ["+issueKey+"] that returned "+searchResults.size()+" results, 1 was expected.";
								LOG.error(msg);
								throw new EMHProcessingFailureException(msg);
							}
						} catch (SearchException e) {
							String msg = "unable to execute search with term ["+issueKey+"]";
							LOG.error(msg);
							throw new EMHProcessingFailureException(msg);
						}
					} else {
						String msg = "search term was invalid syntax ["+searchTerms[i]+"], requires [key=value]";
						LOG.error(msg);
						throw new EMHProcessingFailureException(msg);
					}
				}
			}
		}
	}

	private void fixupWorklogParams(Map<String, Object> extractedFieldMap) {
		// Keys are matched case-insensitively on the wl. prefix but copied with their original
		// case, unlike the workflow grouping which lowercases the stored keys.
		Map<String, String> parameters = new HashMap<String, String>();
		//build properties from keys that match wl.xxxxx
		for (Iterator<String> iterator = extractedFieldMap.keySet().iterator(); iterator
		.hasNext();) {
			String aKey = iterator.next();
			String lcKey = aKey.toLowerCase();
			String WORKLOG_DOT = "wl.";
			if (lcKey.startsWith(WORKLOG_DOT)) {
				String aVal = (String)extractedFieldMap.get(aKey);
				parameters.put(aKey, aVal);
			}
		}

		// Removal happens in a second loop over the collected keys because removing from
		// extractedFieldMap while iterating its key set would fail; afterwards the entries live
		// only inside the wl.params map.
		if (parameters.size() > 0) {
			//move the wl.xxxxxx params into a hash map which we store to wl.params as a wrapper
			for (Iterator<String> iterator = parameters.keySet().iterator(); iterator
			.hasNext();) {
				String aKey = iterator.next();
				extractedFieldMap.remove(aKey);
			}
			extractedFieldMap.put("wl.params", parameters);
		}
	}

	/**
	 * Groups workflow.* directives into a single workflow.params map keyed by the lowercased
	 * suffix, so "Workflow.Resolution" is stored as "resolution" while the original key is
	 * remembered in toRemove for deletion.
	 */
	private void fixupWorkflowParams(Map<String, Object> extractedFieldMap) {
		Map<String, String> parameters = new HashMap<String, String>();
		List<String> toRemove = new ArrayList<String>();
		//build properties from keys that match workflow.xxxxx
		for (Iterator<String> iterator = extractedFieldMap.keySet().iterator(); iterator
		.hasNext();) {
			String aKey = iterator.next();
			if (aKey.toLowerCase().startsWith("workflow.")) {
				// Only the text after the first dot becomes the key, so "workflow.a.b" yields
				// "a.b".
				String realKey = aKey.substring(aKey.indexOf('.')+1).toLowerCase();
				parameters.put(realKey, (String)extractedFieldMap.get(aKey));
				toRemove.add(aKey);
			}
		}

		if (parameters.size() > 0) {
			//move the workflow.xxxxxx params into a hash map which we store to workflow.params as a wrapper
			for (Iterator<String> iterator = toRemove.iterator(); iterator
			.hasNext();) {
				String aKey = iterator.next();
				extractedFieldMap.remove(aKey);
			}
			extractedFieldMap.put("workflow.params", parameters);
		}
	}

	/**
	 * A processorName directive naming a different processor, compared case-insensitively with
	 * getName, only records a failure hint; processing of the remaining fields continues.
	 */
	private void fixupHandler(Map<String, Object> extractedFieldMap){
		String hintStr = (String)extractedFieldMap.get("processorName");
		if (hintStr != null && !hintStr.equalsIgnoreCase(getName())){
			//Issue here... need to chuck a fail
			IssueProcessingException ex = new IssueProcessingException("fixupAttachments");
			ex.fillInStackTrace();
			DirectiveHint hint = new DirectiveHint("Unable to process field [processorName], the wanted handler doesnt match the current one ["+getName()+"].", hintStr, null, ex);
			addFailureHint(hint);
		}
	}

	/**
	 * Stores the attachment array under "attachments" only when at least one exists, so later code
	 * can treat a missing key as no attachments; read failures become hints rather than aborting
	 * the fixup.
	 */
	private void fixupAttachments(Map<String, Object> extractedFieldMap) {
		LOG.debug("fixupAttachments...");
		Message message = getMessage();
		try {
			MailUtils.Attachment[] atts = getMailUtils().getAttachments(message);
			LOG.debug("Atlassian Mail Utils says there are: " + (atts != null ? "" + atts.length : "no") + " attachments.");
			if (atts != null && atts.length > 0) {
				extractedFieldMap.put("attachments", atts);
			}
		} catch (MessagingException e) {
			String msg = "Unable to get attachments, got an IO error: "+e.getLocalizedMessage();
			IssueProcessingException ex = new IssueProcessingException("fixupAttachments", e);
			ex.fillInStackTrace();
			DirectiveHint hint = new DirectiveHint(msg, null, null, ex);
			addFailureHint(hint);
		} catch (IOException e) {
			String msg = "Unable to get attachments, got an IO error: "+e.getLocalizedMessage();
			IssueProcessingException ex = new IssueProcessingException("fixupAttachments", e);
			ex.fillInStackTrace();
			DirectiveHint hint = new DirectiveHint(msg, null, null, ex);
			addFailureHint(hint);
		}
	}


	/**
	 * Validates the dueDate directive against its dueDateFormat directive, or the configured
	 * format when none is given; if neither format exists nothing is checked and dueDate is left
	 * as it is.
	 */
	private void fixupDueDate(Map<String,Object> extractedFieldMap){
		String dueDateValue = (String)extractedFieldMap.get("dueDate");
		String dueDateFormatValue = (String)extractedFieldMap.get("dueDateFormat");
		if (dueDateValue != null){
			if (dueDateFormatValue == null){
				dueDateFormatValue = fConfig.getDueDateFormat();
			}
			if (dueDateFormatValue != null){
				boolean worked = false;
				// The loop body runs exactly once; the string value stays in the map and the
				// parsed date is only used to prove the value is readable.
				for (@SuppressWarnings("unused")
				int i = 0; i < 1; i++) {
					try {
						LOG.debug("About to create a SimpleDateFormat with: ["+dueDateFormatValue+"]");
						DateFormat formatter = new SimpleDateFormat(dueDateFormatValue);
						LOG.debug("About to parse the raw date: ["+dueDateValue+"]");
						// DateFormat.parse(String) only needs a parseable leading part of the text
						// and SimpleDateFormat is lenient by default, so trailing extra characters
						// or out-of-range day numbers can still pass.
						Date date = formatter.parse(dueDateValue);
						LOG.debug("About to generate a timestamp from the value");
						@SuppressWarnings("unused")
						Timestamp stamp = new Timestamp(date.getTime());
						LOG.debug("Due Date format and value parsing completed");
						worked = true;
					} catch (IllegalArgumentException ia){
						String msg = "Unable to process DueDate dateformat, got an IllegalArgumentException: "+ia.getLocalizedMessage()+", need a valid SimpleDateFormat descriptor.";
						IssueProcessingException ex = new IssueProcessingException("fixupDueDate", ia);
						ex.fillInStackTrace();
						DirectiveHint hint = new DirectiveHint(msg, dueDateFormatValue, null, ex);
						addFailureHint(hint);
					} catch (NullPointerException npe){
						String msg = "Unable to process DueDate dateformat, got a NullPointerException, possible a bug.";
						IssueProcessingException ex = new IssueProcessingException("fixupDueDate", npe);
						ex.fillInStackTrace();
						DirectiveHint hint = new DirectiveHint(msg, dueDateFormatValue, null, ex);
						addFailureHint(hint);
					} catch (ParseException pe){
						String msg = "Unable to process DueDate dateformat, got an ParseException: "+pe.getLocalizedMessage()+", given value needs to match either a provided SimpleDateFormat descriptor (via dueDateFormat directive)";
						IssueProcessingException ex = new IssueProcessingException("fixupDueDate", pe);
						ex.fillInStackTrace();
						DirectiveHint hint = new DirectiveHint(msg, dueDateFormatValue, null, ex);
						addFailureHint(hint);
					} finally {
						// Any failure clears both keys, so a bad format or value drops the due
						// date entirely instead of passing unparseable text onward; the hint
						// records the format that was tried.
						if (!worked){
							//reset the directive value and dateformat, since it won't work.
							extractedFieldMap.remove("dueDate");
							extractedFieldMap.remove("dueDateFormat");
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the description from the remaining body lines only when no description directive was
	 * supplied, so an explicit directive always wins over the mail text.
	 */
	protected void fixupDescription(Map<String, Object> extractedFieldMap, LineNumberReader lnr) {

		if (extractedFieldMap.get("description") == null) {
			LOG.debug("Using email body as description");

			StringBuffer buff = new StringBuffer();
			// The optional processed-by banner is added before the body, so it is also passed
			// through the quote stripper on replies.
			if (fConfig.isIndicateWhichHandlerProcessedMail()) {
				buff.append("(i) *Processed by EMH processor: name="+getName()+", priority="+getParsePriority()+"*\n\n");
			}
			try {
				// Lines are joined with newlines between them but not after the last one, so a
				// body of two lines yields "a\nb".
				String line = lnr.readLine();
				while (line != null) {
					buff.append(line);
					line = lnr.readLine();
					if (line != null) {
						buff.append("\n");
					}
				}
				String initialBody = buff.toString();

				boolean strip = fConfig.isStripQuotes();

				//per directive disabling of comment parsing.
				String stripCommentStr = (String) extractedFieldMap.get("stripComments");
				// A stripComments directive overrides the configured stripQuotes setting for this
				// mail in either direction.
				if (stripCommentStr != null){
					strip = Boolean.parseBoolean(stripCommentStr);
				}
				// Quote stripping applies only when a related issue is known, either from init or
				// from the issueKey directive, because only replies carry quoted earlier text.
				if ((fLocalRelatedIssue != null) && (strip)) {
					//its a reply to an issue so strip out quoted stuff.
					AccessibleQuotedCommentHandler stripper = new AccessibleQuotedCommentHandler();
					try {
						String strippedLines = stripper.getStrippedBody(initialBody);

						//Outlook 2007/2010 replies (HTML part generated by Word 12) carry a
						//From:/Sent:/Subject: reply header, strip it out of the body.
						String htmlContent = (String)EMHMailUtils.getMessageContent(getMessage(), "text/html");
						// The extra reply-header strip is applied only when the HTML part carries
						// that exact generator meta tag, and it works on the already-stripped
						// plain text.
						if (htmlContent != null && htmlContent.contains("<meta name=Generator content=\"Microsoft Word 12 (filtered medium)\">")){
							strippedLines = EMHMailUtils.regexStrip(strippedLines, "/From:(.|\\n)*?Sent:(.|\\n)*?Subject:/");
						}
						strippedLines = strippedLines.trim();
						// An empty result leaves description unset rather than storing an empty
						// string, both here and in the non-reply branch below.
						if (strippedLines.length() > 0) {
							extractedFieldMap.put("description", strippedLines);
						}
					} catch (MessagingException e) {
						String msg = "Unable to strip quoted comment : "+e.getLocalizedMessage();
						LOG.error(msg);
						IssueProcessingException ex = new IssueProcessingException("fixupDescription", e);
						ex.fillInStackTrace();
						DirectiveHint hint = new DirectiveHint("Unable to process Description", initialBody, null, ex);
						addFailureHint(hint);
					}
				} else {
					String trimmedBody = buff.toString().trim();
					if (trimmedBody.length() > 0) {
						extractedFieldMap.put("description", trimmedBody);
					}
				}
			} catch (IOException ioe) {
				String msg = "Unable to load the message conentent : "+ioe.getLocalizedMessage();
				LOG.error(msg);
				IssueProcessingException ex = new IssueProcessingException("fixupDescription", ioe);
				ex.fillInStackTrace();
				DirectiveHint hint = new DirectiveHint("Unable to load the message conentent", null, null, ex);
				addFailureHint(hint);
			}
		}
	}


	/**
	 * Uses the mail subject as the summary when no summary directive exists; a null subject
	 * becomes an empty summary.
	 */
	private void fixupSummary(Map<String,Object> extractedFieldMap) throws InvalidDirectiveDataException {
		Message message = getMessage();
		if (extractedFieldMap.get("summary") == null) {
			LOG.debug("Using email subject line as summary");

			try {

				String subject = message.getSubject();
				if (subject == null) {
					subject = "";
				}

				//remove Re:/Fw: prefixes from the subject
				String lowerSubject = subject.toLowerCase();
				// Only one leading prefix is removed and the check is case-insensitive, so "RE:
				// Fw: Order" becomes "Fw: Order"; a "Fwd:" prefix does not match "fw:" and is
				// kept.
				if (lowerSubject.startsWith("re:") || lowerSubject.startsWith("fw:")) {
					subject = subject.substring(3).trim();
				}

				subject = subject.trim();
				extractedFieldMap.put("summary", subject);

			} catch (MessagingException e) {
				IssueProcessingException ex = new IssueProcessingException("fixupSummary", e);
				ex.fillInStackTrace();
				DirectiveHint hint = new DirectiveHint("Unable to process Summary", null, null, ex);
				hint.setCausedRejection(true);
				addFailureHint(hint);
			}
		}
	}


	/**
	 * Normalises assignee to a plain string in the configured user id case; an InternetAddress
	 * contributes just its address part, and values of any other type are left unchanged.
	 */
	private void fixupAssignee(Map<String,Object> extractedFieldMap) {
		Object assigneeObj = extractedFieldMap.get("assignee");
		if (assigneeObj != null) {
			String updatedAssignee = null;
			if (assigneeObj instanceof String) {
				updatedAssignee = translateCaseIfNeeded((String)extractedFieldMap.get("assignee"));
				extractedFieldMap.put("assignee", updatedAssignee);
			} else if (assigneeObj instanceof InternetAddress) {
				InternetAddress basicEmail = (InternetAddress)extractedFieldMap.get("assignee");
				updatedAssignee = translateCaseIfNeeded(basicEmail.getAddress());
				extractedFieldMap.put("assignee", updatedAssignee);
			}
		}
	}

	/**
	 * Resolves the sender to a user id stored as emailSenderAsUser, validates any reporter
	 * directive, and sets fReporter from emailSenderAsUser; the reporter directive itself never
	 * changes fReporter.
	 */
	private void fixupReporter(Map<String, Object> extractedFieldMap) throws InvalidDirectiveDataException {
		Message message = getMessage();
		Object reporterValue = extractedFieldMap.get("reporter");
		String userID = null;
		try {
			InternetAddress senderEmailAddress = (InternetAddress)message.getFrom()[0];
			// Only the first From address is used; with createUsers on, an unknown sender is
			// created and then looked up again.
			String senderId = fEMHUserUtils.getUserByEmail(senderEmailAddress);

			if (senderId == null && fConfig.isCreateUsers()) {
				fEMHUserUtils.createUserFromEmailAddress(senderEmailAddress);
				senderId = fEMHUserUtils.getUserByEmail(senderEmailAddress);
			}

			if (senderId != null) {
				extractedFieldMap.put("emailSenderAsUser", senderId);
			}

			// A reporter directive that resolves is written back unchanged; one that does not
			// resolve only adds a hint and stays in the map.
			if (reporterValue != null) {
				//look up the user..
				userID = (String) reporterValue;
				User aUser = fEMHUserUtils.getUserByValue(userID);
				if (aUser != null) {
					extractedFieldMap.put("reporter", userID);
				} else {
					String msg = "Unable to set field [reporter], the user could not be found in Jira (and createUsers is off).";
					IssueProcessingException ex = new IssueProcessingException("fixupReporter");
					ex.fillInStackTrace();
					DirectiveHint hint = new DirectiveHint(msg, userID, null, ex);
					addFailureHint(hint);
				}
			}
			// The default reporter name is used as emailSenderAsUser without checking that such a
			// user exists; the lookup below only logs if it fails.
			if (senderId == null) {
				userID = fConfig.getDefaultReporterUserName();
				if (userID != null) {
					LOG.info("No user could be assocaited by email, using default user: "+userID);
					extractedFieldMap.put("emailSenderAsUser", userID);
				}
			}

			// A failed lookup here leaves fReporter as it was, so fixupIssueKey later rejects any
			// query lookup that needs it.
			String id = (String) extractedFieldMap.get("emailSenderAsUser");
			if (id != null) {
				try {
					fReporter = UserUtils.getUser(id);
				} catch (Throwable t) {
					LOG.error("Unable to lookup user ["+userID+"] : "+t.getLocalizedMessage());
				}
			}
		} catch (MessagingException me){
			throw new InvalidDirectiveDataException("Unable to lookup a user ["+userID+"] : "+me.getLocalizedMessage());
		}
	}

	/**
	 * Resolves comma-separated watcher tokens as given, without trimming, then optionally merges
	 * CC users; the final list of User objects replaces the watchers string only when at least one
	 * user resolved.
	 */
	private void fixupWatchers(Map<String, Object> extractedFieldMap) throws InvalidDirectiveDataException {
		List<User> ccWatcherList = new ArrayList<User>();
		String watcherList = (String) extractedFieldMap.get("watchers");
		if (watcherList != null) {
			String[] watcherListStr = watcherList.split(",");
			for (int i = 0; i < watcherListStr.length; i++) {
				User watcher = fEMHUserUtils.getUserByValue(watcherListStr[i]);
				if (watcher != null) {
					ccWatcherList.add(watcher);
				} else {
					String msg = " Unable to process part of field [watchers], " +
						" the user could not be found (createUsers is set to: "+fConfig.isCreateUsers()+") by ID or email, in Jira.";
					IssueProcessingException ex = new IssueProcessingException("fixupWatchers", null);
					ex.fillInStackTrace();
					DirectiveHint hint = new DirectiveHint(msg, watcherListStr[i], null, ex);
					addFailureHint(hint);
				}
			}
		}
		String ccHandling = fConfig.getCCHandling();
		List<User> ccUsers = null;
		// CC users become watchers only in the toWatcher mode; the toCustomField mode is handled
		// by fixupCustomFieldsAndOperations instead.
		if (ccHandling != null && ccHandling.equals("toWatcher")) {
			//there could be WATCHERS so lets decode them...
			ccUsers = getValidWatcherUsersFromCC(extractedFieldMap);
			for (Iterator<User> iterator = ccUsers.iterator(); iterator
			.hasNext();) {
				User aUser = iterator.next();
				//is he already a watcher?
				boolean exists = false;
				for (Iterator<User> iterator2 = ccWatcherList.iterator(); iterator2
				        .hasNext();) {
					User aWatcherUser = iterator2.next();
					// Names are compared case-insensitively against the growing list, so a CC user
					// already named in the directive, or repeated in the CC list, is added once.
					if (aWatcherUser.getName().equalsIgnoreCase(aUser.getName())){
						exists = true;
						break;
					}
				}
				if (!exists){
					LOG.info("adding ccwatcher: "+aUser.getName());
					ccWatcherList.add(aUser);
				}
			}
		}
		if (ccWatcherList.size() > 0) {
			LOG.debug("Setting new watchers list: "+ccWatcherList);
			extractedFieldMap.put("watchers", ccWatcherList);

		}
	}

	//	 work out the project to set
	private void fixupProject(Map<String, Object> extractedFieldMap) {
		// Project resolution falls through four sources in order: the project directive, the To
		// address when projectAutoAssign is on, per-project sender domain rules, then the
		// configured default project.
		Message message = getMessage();
		Project proj = null;
		String projKey = (String) extractedFieldMap.get("project");
		boolean isNumericID = isNumericID(projKey);

		// A directive value that parses as an int is treated as a project id, so an issue-derived
		// "10000" is looked up by id while "ABC" is looked up by key; an unknown value is removed
		// so the fallbacks can run.
		if (projKey != null) {
			if (isNumericID) {
				proj = getProjectByID(new Long(projKey));
			} else {
				proj = getProjectByKey(projKey);
			}
			if (proj == null) {
				LOG.info("Unable to find project with provided key: ["+projKey+"]");
				extractedFieldMap.remove("project");
			}
		}
		if (extractedFieldMap.get("project") == null) {
			if (fConfig.isProjectAutoAssign()) {
				LOG.info("No project set through directives, projectAutoAssign is set, checking to: address for project match");
				proj = getProjectFromEmail(message);
				if (proj != null) {
					LOG.info("Project found: " + proj.getName());
					extractedFieldMap.put("project", proj.getKey());
				}
			}
			// Domain lookup errors only print a stack trace and leave proj null, so the default
			// project can still apply.
			if (proj == null) {
				try {
					proj = getPossibleDefaultProjectBySenderAddress(extractedFieldMap);
					if (proj != null) {
						extractedFieldMap.put("project", proj.getKey());
					}
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
			// The default component is only considered together with the default project and only
			// when no components directive was given.
			if (proj == null && fConfig.getDefaultProject() != null) {
				LOG.info("No project found by directive or projectAutoAssign, falling back to default project");
				extractedFieldMap.put("project", fConfig.getDefaultProject());
				//try and apply the correct defaults for components as well.
				Object componentVal = extractedFieldMap.get("components");
				String[] values = EMHStringUtils.extractMultipleValuesFrom(componentVal);
				//if there isnt one set, and there is a default, set the default.
				if (values == null) {
					String defaultComponent = fConfig.getDefaultComponent();
					if (defaultComponent != null){
						LOG.info("And also setting default component: "+defaultComponent);
						extractedFieldMap.put("components", defaultComponent);
					}
				} else {
					LOG.info("No default component set through server config 'defaultComponent'.  The issue will be created under the project default (ie no component)");
				}
			}
		}
	}

	/**
	 * Returns the project whose domainMatches patterns match the sender's first From address, or
	 * null when none does.
	 */
	private Project getPossibleDefaultProjectBySenderAddress(Map<String, Object> fieldMap) throws MessagingException {
		Project project = null;
		InternetAddress senderAddress = (InternetAddress)getMessage().getFrom()[0];
		String senderActualAddress = senderAddress.getAddress();
		LOG.info("getPossibleDefaultProjectBySenderAddress() sender="+senderActualAddress);
		Map<String, Properties> projectDefaults = fConfig.getProjectDefaults();
		for (Iterator<?> iterator = projectDefaults.keySet().iterator(); iterator
		.hasNext();) {
			String aProjectKey = (String) iterator.next();
			Properties props = projectDefaults.get(aProjectKey);
			String domains = props.getProperty("domainMatches");
			LOG.info("checking domains: "+domains);
			if (domains != null){
				// Each comma-separated pattern is a regular expression that must match the whole
				// address because String.matches is anchored, so a bare domain needs a leading
				// wildcard part.
				String[] splits = domains.split(",");
				for (int i = 0; i < splits.length; i++) {
					LOG.info("checking if sender from: address ["
							+ senderActualAddress + "] matches domain regexp ["
							+ splits[i] + "]");
					if (senderActualAddress.matches(splits[i])) {
						project = ComponentManager.getInstance()
						.getProjectManager().getProjectObjByKey(
								aProjectKey);
						// The break only ends the pattern loop for this project; later projects
						// are still checked and a later match replaces an earlier one, so with
						// several matching entries the result follows the map's iteration order.
						break;
					}
				}
			}
		}
		LOG.info("Default project found for domain : "
				+ (project != null ? "[" + project.getKey() + ":"
						+ project.getName() + "]" : "none found"));
		return project;
	}

	/**
	 * Acts only in the toCustomField CC mode: with a target field name the CC users are stored
	 * under that name, otherwise a ccusers directive is reported as unusable.
	 */
	private void fixupCustomFieldsAndOperations(Map<String,Object> extractedFieldMap){
		String configuredCCTargetCustomFieldName = fConfig.getCCHandlingTargetCustomFieldName();
		String ccHandling = fConfig.getCCHandling();
		if (ccHandling != null && ccHandling.equals("toCustomField")) {
			//just specified the CF to use? lets find that then
			if (configuredCCTargetCustomFieldName != null) {
				LOG.info("fixing up CC -> custom field ["+configuredCCTargetCustomFieldName+"]");
				fixupValidCustomFieldUsersFromCC(configuredCCTargetCustomFieldName, extractedFieldMap);
			} else {
				String ccusers = (String) extractedFieldMap.get("ccusers");
				if (ccusers != null) {
					String msg = "Unable to process field [ccusers] as the system is configured for CustomField rather than watcher, but no CustomField has been identified. ";
					IssueProcessingException ex = new IssueProcessingException("fixupCustomFieldsAndOperations", null);
					ex.fillInStackTrace();
					DirectiveHint hint = new DirectiveHint(msg, ccusers, null, ex);
					addFailureHint(hint);
				}
			}
		}
	}

	//	 Utility methods
	protected boolean isNumericID(String projKey) {
		// Uses int parsing, so a value beyond int range such as "12345678901" returns false and is
		// treated as a key, while "-5" returns true.
		try {
			if (projKey == null) {
				return false;
			}
			Integer.parseInt(projKey);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * The configured mode is matched case-insensitively; any value other than toLower or toUpper,
	 * or no value, returns the name unchanged.
	 */
	protected String translateCaseIfNeeded(String name) {
		String force = fConfig.getForceUserIdCase();
		String modifiedValue = name;
		if (force != null) {
			if (force.equalsIgnoreCase("toLower")) {
				modifiedValue = modifiedValue.toLowerCase();
			} else if (force.equalsIgnoreCase("toUpper")) {
				modifiedValue = modifiedValue.toUpperCase();
			}
		}
		return modifiedValue;
	}

	/**
	 * Maps a directive name to the canonical casing in STANDARD_JIRA_ISSUE_ATTRIBUTES, so
	 * "SUMMARY" returns the listed spelling; an unknown name returns null.
	 */
	protected String getDirective(String aKey) {
		String correctedCaseKey = null;
		for (int i = 0; i < STANDARD_JIRA_ISSUE_ATTRIBUTES.length; i++) {
			if (STANDARD_JIRA_ISSUE_ATTRIBUTES[i].equalsIgnoreCase(aKey)) {
				correctedCaseKey = STANDARD_JIRA_ISSUE_ATTRIBUTES[i];
				break;
			}
		}
		return correctedCaseKey;
	}

	/**
	 * Combines users from the ccusers directive with users from the CC header; a user named in
	 * both appears twice here, and fixupWatchers removes the repeat.
	 */
	private List<User> getValidWatcherUsersFromCC(Map<String, Object> extractedFieldMap) {
		//get the CC values
		String userlistStr = (String) extractedFieldMap.get("ccusers");
		List<User> targetValues = new ArrayList<User>();
		if (userlistStr != null) {
			String[] currValues = userlistStr.split(",");
			for (int i = 0; i < currValues.length; i++) {
				User aUser = fEMHUserUtils.getUserByValue(currValues[i]);
				if (aUser != null) {
					targetValues.add(aUser);
				} else {
					String msg = "Unable to find user from field [ccusers], " +
						"the user could not be found in Jira by ID or email (inc alternate lookup).";
					LOG.error(msg);
					IssueProcessingException ex = new IssueProcessingException("processCCForWatcherUse", null);
					ex.fillInStackTrace();
					DirectiveHint hint = new DirectiveHint(msg, currValues[i], null, ex);
					addFailureHint(hint);
				}
			}
		}
		// Header CC users are appended after the directive users, so directive users keep their
		// order at the front of the list.
		updateUserListFromCC(targetValues);
		return targetValues;
	}

	/**
	 * Same collection rules as the watcher path, but the result is stored under the configured
	 * custom field name, and only when at least one user resolved.
	 */
	private void fixupValidCustomFieldUsersFromCC(String configuredCustomFieldName, Map<String, Object> extractedFieldMap) {
		//just get valid users in a list, for adding to the CF
		//get the CC values also
		List<User> targetValues = new ArrayList<User>();
		String userlistStr = (String) extractedFieldMap.get("ccusers");
		if (userlistStr != null) {
			String[] currValues = userlistStr.split(",");
			for (int i = 0; i < currValues.length; i++) {
				User aUser = fEMHUserUtils.getUserByValue(currValues[i]);
				if (aUser != null) {
					targetValues.add(aUser);
				} else {
					String msg = "Unable to find user from field [ccusers], " +
						"the user could not be found in Jira by ID or email (inc alternate lookup).";
					LOG.error(msg);
					IssueProcessingException ex = new IssueProcessingException("fixupValidCustomFieldUsersFromCC", null);
					ex.fillInStackTrace();
					DirectiveHint hint = new DirectiveHint(msg, currValues[i], null, ex);
					addFailureHint(hint);
				}
			}
		}
		updateUserListFromCC(targetValues);
		if (targetValues.size() > 0) {
			extractedFieldMap.put(configuredCustomFieldName, targetValues);
		}

	}

	/**
	 * Appends to the caller's list rather than returning a new one; a failure to read the CC
	 * header adds a hint and leaves the list as it was.
	 */
	private void updateUserListFromCC(List<User> targetValues) {
		Address[] ccAddressees = null;
		try {
			ccAddressees = getMessage().getRecipients(
					Message.RecipientType.CC);
			if (ccAddressees != null) {
				for (int i = 0; i < ccAddressees.length; i++) {
					InternetAddress anAddress = (InternetAddress)ccAddressees[i];
					// CC addresses that fail the addressee match are skipped without any hint;
					// only matching ones are resolved to users.
					if (getMailUtils().isAddressJemhAddresseeMatch(anAddress)) {
						String aUserID = fEMHUserUtils.getUserByEmail(anAddress);
						if (aUserID == null && fConfig.isCreateUsers()) {
							fEMHUserUtils.createUserFromEmailAddress(anAddress);
							aUserID = fEMHUserUtils.getUserByEmail(anAddress);
						}
						User aUser = null;
						if (aUserID != null) {
							aUser = fEMHUserUtils.getUserByValue(aUserID);
						}
						// Covers an email that maps to a user id whose account lookup still fails:
						// with createUsers on, the account is created for that id and fetched
						// again.
						if (aUserID != null) {
							//createuser is on
							if (aUser == null) {
								if (fConfig.isCreateUsers()) {
									fEMHUserUtils.createUser(aUserID, anAddress);
									try {
										aUser = UserUtils.getUser(aUserID);
									} catch (EntityNotFoundException e) {
										String msg = "While parsing field [ccAssignee], " +
											"the user did not exist and 'createUsers' was set.  The create failed for some reason.";
										LOG.error(msg);
										IssueProcessingException ex = new IssueProcessingException(
										"fixupValidCustomFieldUsersFromCC",
										e);
										ex.fillInStackTrace();
										DirectiveHint hint = new DirectiveHint(msg, aUserID, null, ex);
										addFailureHint(hint);
									}
								}
							}
						}
						// Every matching CC address that still has no user at this point adds a
						// hint naming the address, so the caller sees each unresolved recipient.
						if (aUser != null) {
							//they resolved, add them to the targetValues
							LOG.info("adding user from email cc: field : "+aUser.getName());
							targetValues.add(aUser);
						} else {
							String msg = "Unable to find user from field [ccAssignee], " +
								"the user could not be found in Jira by ID or email (inc alternate lookup).";
							LOG.error(msg);
							IssueProcessingException ex = new IssueProcessingException(
							"fixupValidCustomFieldUsersFromCC",
							null);
							ex.fillInStackTrace();
							DirectiveHint hint = new DirectiveHint(msg, ccAddressees[i].toString(), null, ex);
							addFailureHint(hint);
						}
					}
				}
			}
		} catch (MessagingException e1) {
			String msg = "Unable to get cc: type recipients from email :"
					+ e1.getLocalizedMessage();
			LOG.error(msg);
			IssueProcessingException ex = new IssueProcessingException(
			"fixupValidCustomFieldUsersFromCC", null);
			ex.fillInStackTrace();
			DirectiveHint hint = new DirectiveHint(msg, null, null, ex);
			addFailureHint(hint);
		}
	}
}
