/*
 * Base for the mail-handler field processors, which turn an extracted field map from one incoming
 * email into either a newly built Jira issue or a set of changes merged into an existing issue.
 * init must run first; it stores the configuration, message and any related issue and builds the
 * mail, user and manager helpers. getIssueObject then picks creation or lookup depending on
 * whether a related issue is known, and handleCommentOrPostIssueCreationActions applies watchers,
 * worklog, comment, workflow and other updates through EMHIssueUtils. Problems are collected as
 * DirectiveHint objects and events as EMHEventWrapper objects, both kept on this instance, and the
 * events are handed to the caller at the end.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.service.util.handler.MessageErrorHandler;
import com.atlassian.jira.web.bean.FieldVisibilityBean;
import com.atlassian.jira.web.bean.I18nBean;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.rentavan.jira.emh.service.IEmailEventTypeSink;
import com.rentavan.jira.emh.service.IMessageFieldProcessor;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.opensymphony.user.EntityNotFoundException;
import com.opensymphony.user.User;
import com.opensymphony.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

public abstract class AbstractFieldProcessor implements IMessageFieldProcessor, IEmailEventTypeSink  {
	private static final Logger LOG = Logger.getLogger(AbstractFieldProcessor.class);

	private CommentManager fCommentManager;
	private IssueFactory fIssueFactory;
	private EMHMailUtils fMailUtils;
	private EMHUserUtils fUserUtils;
	private EMHConfiguration fConfiguration = null;
	private Message fMessage;

	/**
	 * Null means the email creates a new issue; non-null means the email updates this existing
	 * issue. It is set by init and may be replaced by a directive in getIssueObject.
	 */
	private GenericValue fRelatedIssue;

	/**
	 * Created on the first addFailureHint call, so getFailureHints returns null while no hint has
	 * been recorded.
	 */
	private List<DirectiveHint> fFailureHints;

	/**
	 * Filled through addEvent and copied into the caller's event list at the end of
	 * handleCommentOrPostIssueCreationActions.
	 */
	private final List<EMHEventWrapper> fEvents = new ArrayList<EMHEventWrapper>();

	private boolean fIsIssueChangeNotifications = true;
	/**
	 * Read from the extracted field map on each getIssueObject call; it stays null when the map
	 * has no such entry.
	 */
	private String fHintOgramOverrideAddress;

	/**
	 * Returns a freshly built issue when no related issue is known, or the stored issue loaded by
	 * its id. It returns null when a built issue fails isIssueValid.
	 */
	public MutableIssue getIssueObject(Map<String, Object> extractedFieldMap, MessageErrorHandler errorHandler, List<EMHEventWrapper> events)
			throws InvalidDirectiveDataException {
		MutableIssue issueObject = null;
		// The raw message is placed in the map so that later consumers of the map can reach it.
		extractedFieldMap.put("_jemhRawMessage", fMessage);

		// casting may throw a CCE, which we choose not to handle, since
		// something has gone badly wrong.
		fHintOgramOverrideAddress = (String) extractedFieldMap.get("overrideHintOgramEmailAddress");
		// Once removed, the override entry is no longer seen by later readers of the map; its
		// value lives on only in fHintOgramOverrideAddress.
		extractedFieldMap.remove("overrideHintOgramEmailAddress");

		// A directive-defined issue replaces the one given to init, but a missing entry leaves the
		// earlier value in place. Because of this, an email can update an issue even when init
		// received null.
		GenericValue gv = (GenericValue) extractedFieldMap.get("_directiveDefinedIssue");
		if (gv != null) {
			fRelatedIssue = gv;
		}

		if (fRelatedIssue == null) {
			issueObject = getIssueObjectViaCreation(extractedFieldMap, errorHandler, events);
		} else {
			// get an issue object from the issue object manager
			issueObject = ComponentManager.getInstance().getIssueManager().getIssueObject(fRelatedIssue.getLong("id"));
		}
		return issueObject;
	}

	/**
	 * Builds the issue with IssueCreationHelper and returns it only if the required fields are
	 * present. A null result tells the caller that this processor could not create the issue.
	 */
	private MutableIssue getIssueObjectViaCreation(Map<String, Object> extractedFieldMap, MessageErrorHandler errorHandler, List<EMHEventWrapper> events) throws InvalidDirectiveDataException {
		MutableIssue issueObject = null;
		boolean valid = false;

		IssueCreationHelper helper = new IssueCreationHelper(fConfiguration, this, extractedFieldMap, this);
		issueObject = helper.getIssue();

		valid = isIssueValid(issueObject);
		if (!valid) {
			LOG.warn("Based on lack of information within the issue, it cannot be created by this handler.  Other handlers will now be tried.");
			issueObject = null;
		} else {
			LOG.info("A MutableIssue has been successfully created from the configured FieldProcessor.");
		}
		return issueObject;
	}

	/*
	 * After an issue is created from the getIssueObject(..) the post-creation
	 * items (watchers, links, worklog, votes, attachments, complex custom
	 * fields) are set up. Otherwise, the changes are merged into the existing
	 * issue here.
	 */
	public Comment handleCommentOrPostIssueCreationActions(MutableIssue issueObject, Collection<ChangeItemBean> changeItemHolder, Map<String, Object> extractedFieldMap, List<EMHEventWrapper> events) {
		Comment comment = null;
		EMHIssueUtils issueUtil = new EMHIssueUtils(fConfiguration, this, issueObject, fRelatedIssue, extractedFieldMap, this);
		User reporter = issueUtil.getApplicableReporter();
		if (reporter == null) {
			IssueProcessingException ex = new IssueProcessingException("handleCommentOrPostIssueCreationActions");
			ex.fillInStackTrace();
			DirectiveHint hint = new DirectiveHint(
					"Unable to process, as no valid reporter has been resolved, through the field [reporter] or through email mathching with valid user.  Likely, your email address is differnt to your registered Jira email address, or you simply do not have an account yet.",
					null, null, ex);
			hint.setCausedRejection(true);
			this.addFailureHint(hint);
			return null;
		}

		try {
			if (fRelatedIssue == null) {
				// A null issue on the creation path records a hint that is not marked as a
				// rejection, so processing carries on.
				if (issueObject != null) {
					issueUtil.setupWatchers(); // WATCHERS
					issueUtil.setupLinkedIssues(); // LINKED ISSUES (SUCH AS
													// GH-PARENT/GH-CHILD)
					issueUtil.setupWorklog(); // WORKLOG
					issueUtil.setupVote(); // VOTES

					issueUtil.setupAttachments();
					issueUtil.setupComplexCustomFields();
				} else {
					IssueProcessingException ex = new IssueProcessingException("performIssueCreationUpdates");
					ex.fillInStackTrace();
					DirectiveHint hint = new DirectiveHint("Unable to configure Post-Issue Creation items as the issue was null.", null, null, ex);
					this.addFailureHint(hint);
				}
			} else {
				// Now, we check everything included in the email that may have
				// changed... very large...
				LOG.info("performIssueCommentUpdates");
				ComponentManager cm = ComponentManager.getInstance();
				Long issueId = fRelatedIssue.getLong("id");
				IssueManager issueMgr = cm.getIssueManager();
				// This freshly loaded issue is used only for its key in the hint below. The
				// project comes from issueObject, which must be non-null on this path.
				MutableIssue issue = issueMgr.getIssueObject(issueId);
				Project issueProj = issueObject.getProjectObject();

				addIfChanged(changeItemHolder, issueUtil.setupReporter(issueProj)); // REPORTER
				List<ChangeItemBean> wlCibs = issueUtil.setupWorklog();
				// When the email carries worklog entries, only the reporter and worklog changes
				// are applied. The comment and every other field update are skipped, so comment
				// stays null.
				if (wlCibs.size() == 0) {
					// Only set comment if no work was found...

					comment = issueUtil.setupComment();

					addIfChanged(changeItemHolder, issueUtil.setupIssueType()); // TYPE
					addIfChanged(changeItemHolder, issueUtil.setupAssignee()); // ASSIGNEE
					addIfChanged(changeItemHolder, issueUtil.setupPriority()); // PRIORITY

					addIfChanged(changeItemHolder, issueUtil.setupAttachments());
					addIfChanged(changeItemHolder, issueUtil.setupWatchers());
					addIfChanged(changeItemHolder, issueUtil.setupLinkedIssues()); // LINKED
																					// ISSUES
					addIfChanged(changeItemHolder, issueUtil.setupWorkflow());
					addIfChanged(changeItemHolder, issueUtil.setupVote()); // VOTING

					addIfChanged(changeItemHolder, issueUtil.setupCustomFields());
					addIfChanged(changeItemHolder, issueUtil.setupComplexCustomFields());

					// Rejects the email when it made no comment and no event has reached addEvent
					// so far, meaning nothing visible came of it.
					if (comment == null && fEvents.size() == 0) {
						IssueProcessingException ex = new IssueProcessingException("handleIssueCommentUpdates");
						ex.fillInStackTrace();
						DirectiveHint hint = new DirectiveHint("During comment update on [" + issue.getKey() + "], no COMMENT was found and no Directives were found.",
								reporter.getFullName() + " / " + reporter.getEmail(), null, ex);

						hint.setCausedRejection(true);
						this.addFailureHint(hint);
					}
				} else {
					addIfChanged(changeItemHolder, wlCibs);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error("Uncaught Exception : " + e.getClass().getName());
			IssueProcessingException ex = new IssueProcessingException("handleIssueCommentUpdates");
			ex.fillInStackTrace();
			DirectiveHint hint = new DirectiveHint("Unhandled Exception (bug) During handleCommentOrPostIssueCreationActions()", null, null, e);

			hint.setCausedRejection(true);
			this.addFailureHint(hint);
		}

		events.addAll(fEvents);

		return comment;
	}
	
	public boolean isNotifyOnEdit() {
		return fIsIssueChangeNotifications;
	}
	
	/**
	 * Controls only the flag returned by isNotifyOnEdit; nothing shown here reads it.
	 */
	public void setNotifyOnEdit(boolean toNotify) {
		fIsIssueChangeNotifications = toNotify;
	}

	/**
	 * Utility method to add the items to the changeItemHolder if there are
	 * items to add, ie: NOT ZERO.
	 * 
	 * @param changeItemHolder
	 * @param items
	 */
	private void addIfChanged(Collection<ChangeItemBean> changeItemHolder, Collection<ChangeItemBean> items) {
		// Null or empty results from a setup step are ignored, so steps that report nothing add
		// nothing.
		if (items != null && items.size() > 0) {
			changeItemHolder.addAll(items);
		}
	}

	/**
	 * Overrides the comment manager otherwise obtained via ComponentManager
	 * in init().
	 * 
	 * @param commentManager
	 */
	public void setCommentManager(CommentManager commentManager) {
		fCommentManager = commentManager;
	}

	/**
	 * Must run before the other methods, because the mail and user helpers are built here.
	 * Managers found through ComponentManager overwrite any set earlier with setCommentManager, so
	 * an override must be applied after init.
	 */
	public void init(EMHConfiguration config, GenericValue relatedIssue, Message message) {
		fConfiguration = config;
		fMessage = message;

		this.fRelatedIssue = relatedIssue;

		fMailUtils = new EMHMailUtils(fConfiguration);
		fUserUtils = new EMHUserUtils(fConfiguration);

		try {
			fCommentManager = (CommentManager) ComponentManager.getComponentInstanceOfType(CommentManager.class);
			fIssueFactory = (IssueFactory) ComponentManager.getComponentInstanceOfType(IssueFactory.class);
		} catch (Exception e) {
			LOG.warn("Unable to initialise factories, could be testing...");
		} catch (Throwable t) {
			LOG.warn("Unable to initialise factories, could be testing...");
		}
	}

	/**
	 * This gets the default assignee, defined as the project lead.
	 * 
	 * @param project
	 * @return the project lead
	 */
	protected User getDefaultAssignee(Project project) {
		return project.getLead();
	}

	/**
	 * this method will get the default assignee for an issue given the selected
	 * project and component...
	 * 
	 * @param project
	 * @param componentId
	 * @return user (component lead, then project lead) or null;
	 */
	protected User getComponentAssignee(Project project, Long componentId) {
		// Returns the lead of the component whose id matches componentId. If that user cannot be
		// found, it falls back to the project lead. It returns null when no component matches or
		// when the lookups fail.
		User user = null;
		ProjectComponentManager projectComponentManager = ComponentManager.getInstance().getProjectComponentManager();
		Collection<GenericValue> components = project.getComponents();
		for (Iterator<GenericValue> iterator = components.iterator(); iterator.hasNext();) {
			GenericValue genericValue = iterator.next();
			String id = genericValue.get("id").toString();
			// Ids are compared as strings, so a component id of 10000 matches componentId 10000L.
			if (id.equals(String.valueOf(componentId))) {
				LOG.info("Found match for component id:" + componentId + " registered to project: " + project.getName());

				try {
					ProjectComponent pc = projectComponentManager.find(componentId);
					String lead = pc.getLead();
					if (lead != null) {
						user = UserManager.getInstance().getUser(lead);
						// The component names a lead, but no user was found under that name, so
						// the project lead name is tried next.
						if (user == null) {
							LOG.info("found component (" + pc.getName() + ") but there was no lead.");
							String leadName = getProjectLeadName(project);
							if (leadName != null) {
								LOG.info("Getting project lead (" + leadName + ")");
								user = UserManager.getInstance().getUser(leadName);
							} else {
								LOG.warn("no component lead set, no project lead set.  No default user assignable.");
								// Each continue skips the break below, so the loop goes on through
								// the remaining components and user stays as it was.
								continue;
							}
						} else {
							LOG.info("found component (" + pc.getName() + ") owner: " + lead);
						}
					} else {
						continue;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				} catch (EntityNotFoundException e) {
					e.printStackTrace();
					continue;
				} catch (com.atlassian.jira.bc.EntityNotFoundException e) {
					e.printStackTrace();
					continue;
				}
				// stop once the matching component has been handled
				break;
			}
		}

		// Null when nothing matched, when the matching component has no lead, or when a lookup
		// failed.
		return user;
	}

	protected String getProjectLeadName(Project project) {
		return project.getLeadUserName();
	}

	protected Project getProjectByID(Long id) {
		ProjectManager pm = ManagerFactory.getProjectManager();
		return pm.getProjectObj(id);
	}

	/**
	 * Tries the value as a project name first, then as a key ignoring case, and finally as a
	 * numeric project id. For example, "10010" matching no name or key is looked up as id 10010,
	 * while "abc" hits NumberFormatException and yields null.
	 */
	protected Project getProjectByKey(String key) {
		Project project = null;
		try {
			ProjectManager pm = ManagerFactory.getProjectManager();
			if (pm != null) {
				project = pm.getProjectObjByName(key);
				if (project == null) {
					project = pm.getProjectObjByKeyIgnoreCase(key);
				}
				if (project == null) {
					// second ditch, check for this being a project id
					try {
						project = pm.getProjectObj(new Long(key));
					} catch (NumberFormatException nfe) {
						// fall through to no project found
					}
				}
			} else {
				LOG.error("No project Manager found, cannot lookup project: " + key + ", could be testing?");
			}
		} catch (NullPointerException e) {
			LOG.error("No project Manager found, cannot lookup project: " + key + ", could be testing?");
			e.printStackTrace();
		}
		return project;
	}

	/**
	 * Takes the name part of the handler's addressee, upper-cases it with the default locale, and
	 * looks it up as a project key; for example, a name part "sales" is looked up as "SALES". It
	 * returns null if there is no matching addressee, no matching project, or the message cannot
	 * be read.
	 */
	protected Project getProjectFromEmail(Message message) {
		// determine the project from the name part of the addressee, which is
		// treated as a project key
		ProjectManager projectManager = ComponentManager.getInstance().getProjectManager();

		Project project = null;
		try {
			InternetAddress ia = getMailUtils().getJemhAddressee(message);
			if (ia != null) {
				String aKey = fMailUtils.getNamePartOfAddress(ia);

				project = projectManager.getProjectObjByKey(aKey.toUpperCase(Locale.getDefault()));
				if (project == null) {
					LOG.warn("getProjectFromEmail() No project could be found.  The to: part of the recipient address [" + ia + "] isn't a project key: " + aKey);
				} else {
					LOG.info("getProjectFromEmail() Identified project: " + project.toString());
				}
			} else {
				LOG.warn("getProjectFromEmail() No matching jemhAddressee (and therefore, project for autoAssign) could be found.");
			}
		} catch (MessagingException addrEx) {
			LOG.error("Unable to proccess email: " + addrEx.getLocalizedMessage());
			addrEx.printStackTrace();
		};
		return project;
	}

	/**
	 * An issue is valid only if it has a project, reporter, summary and issue type. Priority is
	 * also required unless the priority field is hidden in all schemes of the issue's project.
	 */
	private boolean isIssueValid(MutableIssue issueObject) {
		// check required fields for issue creation, this may have to
		// be updated for custom fields required by a screen

		// this check should work, but, priority may be hidden
		// and hence, issueObject is valid regardless of it being
		// set.
		boolean prioIsHidden = false;

		if (issueObject != null) {
			FieldVisibilityBean visibility = new FieldVisibilityBean();
			// Without a project the hidden check cannot run and priority stays required, though
			// the missing project already fails the check below.
			prioIsHidden = issueObject.getProjectObject() != null
					&& visibility.isFieldHiddenInAllSchemes(issueObject.getProjectObject().getId(), "priority");

			if (LOG.isDebugEnabled()) {
				LOG.debug("FieldProcessor: " + getName() + " object details:");
				LOG.debug("- issueObject created: " + (issueObject != null));
				LOG.debug("- projectObject set: " + (issueObject.getProjectObject() != null));
				LOG.debug("- reporter set: " + (issueObject.getReporter() != null));
				LOG.debug("- issueTypeObject set: " + (issueObject.getIssueTypeObject() != null));
				LOG.debug("- priorityObject set: " + (issueObject.getPriorityObject() != null));
			}
		}

		boolean isValid = true;
		if (issueObject == null 
		    || issueObject.getProjectObject() == null
			|| issueObject.getReporter() == null
			|| issueObject.getSummary() == null
			|| issueObject.getIssueTypeObject() == null
			|| (!prioIsHidden && issueObject.getPriorityObject() == null)) {
			isValid = false;
		}

		return isValid;
	}

	public CommentManager getCommentManager() {
		return fCommentManager;
	}

	public IssueFactory getIssueFactory() {
		return fIssueFactory;
	}

	protected I18nBean getI18nBean() {
		return ComponentManager.getInstance().getJiraAuthenticationContext().getI18nBean();
	}

	protected Map<String, Object> createNewDefaultMap(Message message) throws MessagingException {
		return DefaultIssueMapFactory.createMap(fConfiguration, this, message);
	}

	protected EMHMailUtils getMailUtils() {
		return fMailUtils;
	}

	protected EMHUserUtils getUserUtils() {
		return fUserUtils;
	}

	protected EMHConfiguration getConfiguration() {
		return this.fConfiguration;
	}

	protected Message getMessage() {
		return this.fMessage;
	}

	@Override
	public List<DirectiveHint> getFailureHints() {
		return fFailureHints;
	}

	public void addFailureHint(DirectiveHint aHint) {
		// Logs the hint with its provided value, rejection flag and the localized message of its
		// exception's cause. The cause text becomes "null" when there is no cause and stays empty
		// when there is no exception. The hint is then appended to fFailureHints, keeping the
		// order of arrival and any duplicates.
		String causalExceptionMsg = "";
		if (aHint.getException() != null) {
			causalExceptionMsg = aHint.getException().getCause() != null ? aHint.getException().getCause().getLocalizedMessage() : "null";
		} else {
			LOG.warn("BUG? there ought to be an exception associated with the hint for stacktrace information....");
		}
		LOG.warn("hint=[" + aHint.getHintMessage() + "], arg=[" + (aHint.getProvidedValue() != null ? aHint.getProvidedValue() : "null") + "], caused rejection: " + aHint.getCausedRejection()
				+ (causalExceptionMsg != null ? ", causalExceptionMsg: " + causalExceptionMsg : ""));

		if (aHint.getFirstStackElement() != null) {
			LOG.info("EX: fileName=" + aHint.getFirstStackElement().getFileName() + ", className=" + aHint.getFirstStackElement().getClassName() + ", methodName="
					+ aHint.getFirstStackElement().getMethodName() + ", lineNumber=" + aHint.getFirstStackElement().getLineNumber());
		}
		// Lazily created so that a processor with no failures keeps a null list.
		if (fFailureHints == null) {
			fFailureHints = new ArrayList<DirectiveHint>();
		}
		fFailureHints.add(aHint);
	}

	@Override
	public void addEvent(EMHEventWrapper eventid) {
		LOG.info("Got successful event: " + eventid);
		fEvents.add(eventid);
	}

	/**
	 * Reduces a directive line to its first word before any "=" and looks that word up as an
	 * alias. For example, "assignee = bob" becomes "assignee", and "due date=1" becomes "due".
	 * Null comes back when the configuration holds no alias for the word.
	 */
	protected Object getAliasFor(String aLine) {
		int eqIdx = aLine.indexOf("=");
		if (eqIdx != -1) {
			aLine = aLine.substring(0, eqIdx).trim();
		}
		String[] split = aLine.trim().split(" ");
		Object alias = null;
		if (split.length >= 1) {
			alias = fConfiguration.getAlias(split[0]);
		}
		return alias;
	}

	/**
	 * Null unless the last getIssueObject call found an override address in the field map.
	 */
	public String getOverrideHintOgramRecipient() {
		return fHintOgramOverrideAddress;
	}

}
